package com.welvavex.mobile.debug;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.PlatformProvider;
import com.welvavex.mobile.config.ConfigurationManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Cross Platform Debug class. Writes debug output, log files and database logs.
 */
public abstract class Debug {

    private static LogsDBAdapter logDb = null;
    private static DeveloperNotificationListener devLogListener;
    private static Object lock = new Object();

    /**
     * Synchronized on the class, so lines from different threads are not interleaved on standard
     * output.
     */
    public static synchronized void debugWrite(final String message) {
        debugWrite(message, false);
    }

    /**
     * Writes a message to standard output.
     *
     * @param message
     *            the message to write
     * @param forceLog
     *            if true the message is always written
     */
    public static synchronized void debugWrite(final String message, boolean forceLog) {
        // Logging also turns on automatically whenever the server address contains "vdev".
        boolean onVdev = ConfigurationManager.serverUrl.get().indexOf("vdev") != -1;
        if (forceLog || (ConfigurationManager.forceDebug.get() || onVdev)) {
            String data = Thread.currentThread().getName() + " debugWrite :" + System.currentTimeMillis()
                    + ": " + message + "\n";
            System.out.print(data);
        }
    }

    /**
     * Put all environment variables to the log
     */
    public void listEnvironmentVars() {
        Debug.debugWrite("*** Environment variables:");

        for (String var : System.getenv().keySet()) {
            Debug.debugWrite(var + " " + System.getenv(var));
        }
    }

    /**
     * Records a {@link Throwable} that is considered not critical to the successful operation of
     * the application by printing its stack trace.
     */
    public static void logException(Throwable ignore) {
        ignore.printStackTrace();
    }

    public static void i(String important) {
        // One lock serializes database logging, because open and close on the shared adapter must
        // not overlap between threads.
        synchronized (lock) {
            if (initializeLogsDBAdapter()) {
                // The database is opened and closed around each insert, so no connection is held
                // between log calls.
                logDb.open();
                logDb.insertImportantLog(important);
                logDb.close();
            }
        }
    }

    public static void e(String exception) {
        synchronized (lock) {
            if (initializeLogsDBAdapter()) {
                logDb.open();
                logDb.insertExceptionLog(exception);
                logDb.close();
            }
        }
    }

    public static void e(Exception exception) {
        StringWriter trace = new StringWriter();
        // Converts the full stack trace to text so it is stored through the string overload.
        exception.printStackTrace(new PrintWriter(trace));
        e(trace.toString());
    }

    /**
     * Created lazily because the platform context may not exist yet; until it does, i and e
     * silently drop their messages.
     */
    private static boolean initializeLogsDBAdapter() {
        if (logDb == null) {
            PlatformProvider platform = Application.getPlatformProvider();
            if (platform != null) {
                logDb = new LogsDBAdapter(platform.getContext());
            }
        }
        return logDb != null;
    }

    /**
     * logs in file tag and message (forse=false)
     *
     * @param tag the tag
     * @param msg the message
     * @return the full name of the file to which the message was written, null if not
     */
    public static String log(String tag, String msg) {
        return log(tag, msg, false);
    }

    /**
     * @param tag the tag
     * @param msg the message
     * @param forceLog if true log force
     * @return the full name of the file to which the message was written, null if not
     */
    public static String log(String tag, String msg, boolean forceLog) {
        boolean onVdev = ConfigurationManager.serverUrl.get().indexOf("vdev") != -1;
        // Unlike debugWrite, the forceDebug setting has no effect here; only forceLog or a "vdev"
        // server turns file logging on.
        if (forceLog || onVdev) {
            try {
                String appName = ConfigurationManager.applicationName.get();
                //file name: log_<yyyy-MM-dd>.txt
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // One file per calendar day, for example log_2020-01-31.txt, in the device's
                // default time zone.
                String filename = "log_" + sdf.format(new Date(System.currentTimeMillis())) + ".txt";
                //writing to external storage needs the WRITE_EXTERNAL_STORAGE permission
                File dir = new File(Environment.getExternalStorageDirectory(), appName + "_logs");
                //dir=<sdcard>/<appName>_logs/
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, filename);
                // Opened in append mode so each entry adds to the day's file instead of replacing
                // it.
                PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                String message = sdf1.format(new Date(System.currentTimeMillis())) + " | " + tag + " | " + msg;
                writer.println(message);
                writer.println("-----------------------------------------------------------------------------\n\n");
                writer.close();
                // The path is returned only after the writer closes, so the entry has been flushed
                // to the file.
                return file.getAbsolutePath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    public static void setDevLogListener(DeveloperNotificationListener listener) {
        devLogListener = listener;
    }

    /**
     * Passes a developer issue to the registered listener, if any.
     *
     * @param requiresDevResolution Whether to require the developer to inspect the issue and potentially resolve it.
     */
    public static void notifyDeveloperIssue(String tag, String message, boolean requiresDevResolution) {
        // With no listener registered, the issue is dropped.
        if (devLogListener != null) {
            devLogListener.onNewIssueNotified(tag, message, requiresDevResolution);
        }
    }

    public static void toast(String title, String message) {
        if (devLogListener != null) {
            devLogListener.toast(title, message);
        }
    }

    /**
     * An interface for listening to developer notifications from the {@link Debug#notifyDeveloperIssue(String, String, boolean)}
     * calls throughout the application.
     */
    public interface DeveloperNotificationListener {
        /**
         * Callback that a new developer issue has been notified.
         *
         * @param tag                   the issue's tag
         * @param message               the issue's message
         * @param requiresDevResolution whether the issue requires the developer's resolve
         */
        void onNewIssueNotified(String tag, String message, boolean requiresDevResolution);

        void toast(String title, String message);
    }


    public static void dumpDirsPaths(Context context) {

        final String TAG = "Debug";

        File ExternalStorageDirectory = Environment.getExternalStorageDirectory();
        Log.i(TAG, "ExternalStorageDirectory: " + ExternalStorageDirectory.toString());

        File ExternalCacheDir = context.getExternalCacheDir();
        // Each of these calls can return null when external storage is unavailable, and toString
        // would then throw.
        Log.i(TAG, "ExternalCacheDir: " + ExternalCacheDir.toString());

        File CacheDir = context.getCacheDir();
        Log.i(TAG, "CacheDir: " + CacheDir.toString());

        File FilesDir = context.getFilesDir();
        Log.i(TAG, "FilesDir: " + FilesDir.toString());

        File ExternalFilesDirPics = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Log.i(TAG, "ExternalFilesDirPICTURES: " + ExternalFilesDirPics.toString());

        File ExternalFilesDirDCIM = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        Log.i(TAG, "ExternalFilesDirDCIM: " + ExternalFilesDirDCIM.toString());

        File ExternalFilesDirMOVIES = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        Log.i(TAG, "ExternalFilesDirMOVIES: " + ExternalFilesDirMOVIES.toString());

        File ExternalFilesDirMUSIC = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        Log.i(TAG, "ExternalFilesDirMUSIC: " + ExternalFilesDirMUSIC.toString());


        File ExternalStoragePublicDirectoryPICTURES = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Log.i(TAG, "ExternalStoragePublicDirectoryPICTURES: " + ExternalStoragePublicDirectoryPICTURES.toString());

        File ExternalStoragePublicDirectoryDCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        Log.i(TAG, "ExternalStoragePublicDirectoryDCIM: " + ExternalStoragePublicDirectoryDCIM.toString());

        File ExternalStoragePublicDirectoryMOVIES = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        Log.i(TAG, "ExternalStoragePublicDirectoryMOVIES: " + ExternalStoragePublicDirectoryMOVIES.toString());

        File ExternalStoragePublicDirectoryMUSIC = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        Log.i(TAG, "ExternalStoragePublicDirectoryMUSIC: " + ExternalStoragePublicDirectoryMUSIC.toString());

    }

}
