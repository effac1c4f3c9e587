/*
 * Static helpers for an Android app that share one application Context and the default
 * SharedPreferences, both stored by init; init must run before any member that reads them, or
 * those calls throw NullPointerException (getString instead returns null). Files builds app
 * folders, reads whole streams into memory through readDataChunked, and searches storage for a
 * named folder in three widening phases. UI posts toasts and dialogs to the activity's UI thread,
 * so callers may be on any thread, and skips showing them once the activity is finishing. Device
 * reads connectivity, telephony, build and package facts through the same stored Context.
 */
package com.welvavex.mobile.android.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.lib.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds only static members and nested helper classes; being abstract, it is never instantiated.
 */
public abstract class Utils
{
	/**
	 * Default shared preferences of the context passed to init; null until init runs.
	 */
	static SharedPreferences prefs;
	/**
	 * Context given to init, used by every helper that needs system services, resources or files.
	 */
	static Context applicationContext;

	/**
	 * Call once with the application Context; calling again replaces both the stored context and
	 * the preferences taken from it.
	 */
	public static void init(Context appContext)
	{
		applicationContext = appContext;
		prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
	}

	public static Context getApplicationContext()
	{
		return applicationContext;
	}

	/**
	 * Returns -1 when no "user_id" has been stored.
	 */
	public static int getUserId()
	{
		return prefs.getInt("user_id", -1);
	}

	public static SharedPreferences getPreferences()
	{
		return prefs;
	}

	public static SharedPreferences.Editor editPreferences()
	{
		return prefs.edit();
	}

	/**
	 * The 'Z' is quoted, so it is written and expected as a literal character, not parsed as a
	 * zone offset.
	 */
	private static final String ISO_8601_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/**
	 * Builds a new formatter on every call, so callers never share one; SimpleDateFormat is not
	 * thread-safe.
	 */
	public static SimpleDateFormat getDateFormat()
	{
		return new SimpleDateFormat(ISO_8601_FORMAT_STRING, java.util.Locale.US);
	}

	/**
	 * The intent carries only the action string, so receivers registered with
	 * LocalBroadcastManager for that action receive it with no extras.
	 */
	public static void sendLocalBroadcast(String identifier)
	{
		LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(new Intent(identifier));
	}

	/**
	 * Starts an ACTION_VIEW intent for the parsed URI from the stored application context rather
	 * than from an activity.
	 */
	public static void launchUrl(String url)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri u = Uri.parse(url);
		intent.setData(u);
		applicationContext.startActivity(intent);
	}

	/**
	 * Every byte read through the DigestInputStream is also fed to the MD5 digest, so draining the
	 * stream is enough to hash the file; the result is the 16-byte digest.
	 */
	public static byte[] getMD5Checksum(File file) throws NoSuchAlgorithmException, IOException
	{
		int bufferSize_64 = 64;

		MessageDigest md = MessageDigest.getInstance("MD5");

		FileInputStream fis;
		fis = new FileInputStream(file);
		try
		{
			DigestInputStream dis;
			dis = new DigestInputStream(fis, md);
			try
			{
				byte[] buffer = new byte[bufferSize_64];
				// The read data is discarded; the loop exists only to push the whole file through
				// the digest.
				while (dis.read(buffer, 0, buffer.length) != -1) {}

				return md.digest();
			}
			finally
			{
				if (dis != null) dis.close();
			}
		}
		finally
		{
			if (fis != null) fis.close();
		}
	}

	/**
	 * Recurses depth-first so children are removed before their directory. deleteDirContentOnly
	 * applies only to the top call, because children always recurse with false. Example: for
	 * a/b/c.txt with (a, true), c.txt and b are deleted and a remains. Null or missing paths do
	 * nothing, and failed deletes are ignored.
	 */
	public static void deleteFileOrDir(File fileOrDir, boolean deleteDirContentOnly)
	{
		if (fileOrDir != null  &&  fileOrDir.exists())
		{
			if (fileOrDir.isDirectory())
			{
				File list[] = fileOrDir.listFiles();
				if (list != null  &&  list.length > 0)
				{
					for (File f : list) deleteFileOrDir(f, false);
				} 
				if (!deleteDirContentOnly)
				{
					fileOrDir.delete();
				}
			}
			else if (fileOrDir.isFile())
			{
				fileOrDir.delete();
			}
		}
	}

	public static String getString(int resId)
	{
		// Returns null instead of throwing when init has not run.
		return applicationContext == null ? null : applicationContext.getString(resId);
	}

	public static class Math
    {
        /**
         * Rounds half up by scaling, adding 0.5 and flooring. Example: round(1.25, 1) gives 12.5,
         * then floor(13.0) = 13, then 1.3; round(-1.25, 1) gives floor(-12.0), which is -1.2, so
         * ties go toward positive infinity. The scaled value must fit in an int, because Java
         * narrowing clamps larger values to Integer.MAX_VALUE or MIN_VALUE.
         */
        public static double round(double value, int places) 
        {
            double tmp = value * java.lang.Math.pow(10.0, places);
            int tmp1 = (int)java.lang.Math.floor(0.5 + tmp);
            double result = tmp1 / java.lang.Math.pow(10.0, places);
            return result;
        }
    }

	public static class Files
	{
		/**
		 * Returns null when the folder neither exists as a directory nor can be created, so
		 * callers must check for null.
		 */
		public static File getWelvavexMapBundlesFolder(boolean external)
		{
			File mapBundlesFolder = new File(external ? applicationContext.getExternalFilesDir(null) : applicationContext.getFilesDir(),
					Constants.MAP_BUNDLES_FOLDER_NAME);
			if (!mapBundlesFolder.isDirectory() && !mapBundlesFolder.mkdirs())
			{
				mapBundlesFolder = null;
			}

			return mapBundlesFolder;
		}

		/**
		 * Percent-escapes control characters, characters at 127 or above, the file separator, '%'
		 * itself and a leading '.', all in lowercase hex. Example: "a/b%" becomes "a%2fb%25" and
		 * ".x" becomes "%2ex"; a dot later in the name is kept.
		 */
		public static String encodeFilename(String filename)
		{
			char fileSep = File.separatorChar;
			char escape = '%';
			int len = filename.length();
			StringBuilder sb = new StringBuilder(len);
			for (int i = 0; i < len; i++) 
			{
				char ch = filename.charAt(i);
				if ((ch < ' ') || (ch >= 127) ||
						(ch == fileSep) ||
						((ch == '.') && (i == 0)) ||
							(ch == escape)) 
				{
					sb.append(escape);
					// Only the padding zero is conditional, so '\n' (10) becomes "%0a"; the hex
					// digits on the next line are appended for every escaped character, and codes
					// above 0xff produce more than two digits.
					if (ch < 16) sb.append('0');
						sb.append(Integer.toHexString(ch));
				} 
				else 
				{
					sb.append(ch);
				}
			}
			return sb.toString();
		}

		/**
		 * Creates the public Downloads folder if it is missing; the result of mkdirs is ignored,
		 * so the returned directory may still not exist.
		 */
		public static File getDownloadsDirectory()
		{
		    File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		    if (!downloadsFolder.exists())
            {
		        downloadsFolder.mkdirs();
            }

			return downloadsFolder;
		}
		
		/**
		 * The subdirectory sits under the app cache directory and is created on demand; creation
		 * failure is not reported.
		 */
		public static File getCacheDirectory(String cacheSubdirectory)
		{
			File cacheDir = new File(applicationContext.getCacheDir(), cacheSubdirectory);
			if (!cacheDir.isDirectory())
			{
				cacheDir.mkdirs();
			}

			return cacheDir;
		}

		/**
		 * Loads the whole file into memory; the stream is closed even when reading throws.
		 */
		public static byte[] readFileContents(String path) throws IOException
		{
			byte[] contents;
			FileInputStream is = null;
			try
			{
				is = new FileInputStream(path);
				contents = readDataChunked(is);
			} 
			finally
			{
				if (is != null) is.close();
			}

			return contents;
		}

		/**
		 * The name is resolved by openFileInput inside the app's private files directory, so it
		 * must not contain a path separator.
		 */
		public static byte[] readPrivateFileContents(String name) throws IOException
		{
			byte[] contents;
			FileInputStream is = null;
			try
			{
				is = applicationContext.openFileInput(name);
				contents = readDataChunked(is);
			} 
			finally
			{
				if (is != null) is.close();
			}

			return contents;
		}

		/**
		 * Creates or truncates the file, then hands the stream to the shared helper, which closes
		 * it.
		 */
		public static void writeToFile(File file, InputStream is, boolean closeInputStream) throws IOException
		{
			FileOutputStream out = new FileOutputStream(file);
			writeToFile(out, is, closeInputStream);
		}

		/**
		 * MODE_PRIVATE replaces any existing private file with this name.
		 */
		public static void writeToPrivateFile(String filename, InputStream is, boolean closeInputStream) throws IOException
		{
			FileOutputStream out = applicationContext.openFileOutput(filename, Context.MODE_PRIVATE);
			writeToFile(out, is, closeInputStream);
		}

		/**
		 * Buffers the entire input in memory before writing. The output is always closed, and the
		 * input is closed only when closeInputStream is true; exceptions thrown while closing are
		 * swallowed.
		 */
		static void writeToFile(FileOutputStream out, InputStream is, boolean closeInputStream) throws IOException
		{
			try
			{
				out.write(readDataChunked(is));
			} 
			finally
			{
				try
				{
					if (out != null) out.close();
					if (closeInputStream) is.close();
				}
				catch (Exception e){}
			}
		}

		/**
		 * Copies 1 KB at a time until read returns -1 and returns exactly the bytes read, an empty
		 * array for an empty stream. It does not close the stream.
		 */
		public static byte[] readDataChunked(InputStream is) throws IOException
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead;
			while((bytesRead = is.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}

			return out.toByteArray();
		}
		
		/**
		 * Builds <external storage root>/<app name without spaces>/Gpx, creating it if needed; for
		 * example, an app named "My App" gives .../MyApp/Gpx.
		 */
		public static File getGpxFolder()
        {
        	String s = Environment.DIRECTORY_DCIM;
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
            }

        	File parentFolder = new File(Environment.getExternalStorageDirectory() + "/" + Utils.getApplicationContext().getString(R.string.app_name).replace(" ", ""));
        	
        	File gpxFolder = new File(parentFolder, "Gpx");
        	if (!gpxFolder.exists())
        	{
        		gpxFolder.mkdirs();
        	}
        	return gpxFolder;
        }
        
        /**
         * Calling this also creates the parent Gpx folder through getGpxFolder.
         */
        public static File getExportGpxFolder()
        {
            File parentFolder = getGpxFolder();
            
            File gpxFolder = new File(parentFolder, "Export");
            if (!gpxFolder.exists())
            {
                gpxFolder.mkdirs();
            }
            return gpxFolder;
        }

		/**
		 * Searches in three phases. First, every directory along each app external files path is
		 * checked for a child with the target name, and all matches are returned. Only if none is
		 * found, the primary external storage is searched three levels deep, then the fixed
		 * candidate roots are probed. Candidates are de-duplicated by path and by canonical path,
		 * and canonical paths under emulated/legacy/ are dropped.
		 */
		public static ArrayList<File> parseFolders(Context context, String targetFolderName)
		{
			ArrayList<File> folders = new ArrayList<File>();
			ArrayList<File> canonFolders = new ArrayList<File>();

			//  First scan along the paths of the app's external files directories.
			File[] absPathsToExtStorages = ContextCompat.getExternalFilesDirs(context, null);
			for (File extStorage : absPathsToExtStorages)
			{
				if (extStorage != null)
				{
					ArrayList<File> candidates = parseFoldersAlongPath(targetFolderName, extStorage);
					for (File c : candidates)
					{
						Log.d("DMBM", "parseFolders -  candidate found: "+ c.getAbsolutePath());
						// A candidate whose canonical path cannot be resolved is still added, but
						// it is not recorded in canonFolders for later duplicate checks.
						if (!folders.contains(c))
						{
							File canonTemp = null;
							try
							{
								canonTemp = c.getCanonicalFile();
							} 
							catch (IOException exp)
							{
								exp.printStackTrace();
							}

							//  Skip emulated/legacy paths and paths whose canonical form was already found
							//    (symbolic links expose the same location under different paths).
							if (canonTemp != null  &&  (canonTemp.getAbsolutePath().contains("emulated/legacy/")  ||  canonFolders.contains(canonTemp)))
							{
								continue;
							}

							folders.add(c);
							
							if (canonTemp != null)
							{
								canonFolders.add(canonTemp);
							}
						}
					}
				}
			}

			// A non-empty first phase ends the search here, so the storage probes below run only
			// when nothing was found along the app paths.
			if (!folders.isEmpty())
			{
				Log.d("DMBM", "parseFolders:  "+ targetFolderName +" found");
				for (File folder : folders)
				{
					Log.d("DMBM", "parseFolders:  "+ folder.getAbsolutePath());
				}
			}
			else
			{
				File extStorageDir = null;

				//  If primary external storage is mounted, add any instances of the folder found there.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                {
                    extStorageDir = Environment.getExternalStorageDirectory();
                    // With returnFirstFind false, this collects every match up to three levels
                    // below the storage root.
                    ArrayList<File> candidates = parseFolders(targetFolderName, extStorageDir, false);
                    for (File c : candidates)
                    {
                        if (!folders.contains(c))
                        {
                            File canonTemp = null;
                            try
                            {
                                canonTemp = c.getCanonicalFile();
                            }
                            catch (IOException exp)
                            {
                                exp.printStackTrace();
                            }

                            //  Skip emulated/legacy paths and paths whose canonical form was already found.
                            if (canonTemp != null  &&  (canonTemp.getAbsolutePath().contains("emulated/legacy/")  ||  canonFolders.contains(canonTemp)))
                            {
                                continue;
                            }

                            folders.add(c);

                            if (canonTemp != null)
                            {
                                canonFolders.add(canonTemp);
                            }
                        }
                    }
                }


				// Each root is combined with each name, for example "/storage/" + "sdcard1" + "/".
				// The empty name stands for the root itself, and that search stops at the first
				// match.
				String[] possibleRoots = {"/storage/", "/"};
				String[] possibleSDCardDirNames = {"extSdCard", "sdcard", "sdcard0", "sdcard1", "sdcard2", "sdcard3", "emulated/0", "mnt", "external_sd", "ext_sd", ""};

				//  Probe common storage locations; return at the first new find.
				for (String possibleRoot : possibleRoots)
				{
					for (String possibleSDCardName : possibleSDCardDirNames)
					{
						boolean rootOnly = possibleSDCardName.equals("");
						File startingDir = new File(possibleRoot + (rootOnly ? "" : possibleSDCardName +"/"));
						if 
						(
							startingDir.exists() &&
							( (extStorageDir == null ) || !startingDir.equals(extStorageDir))
						)
						{
							ArrayList<File> candidates = parseFolders(targetFolderName, startingDir, rootOnly);
							for (File c : candidates)
							{
								if (!folders.contains(c))
								{
									File cannonTemp = null;
									try
									{
										cannonTemp = c.getCanonicalFile();
									} 
									catch (IOException exp)
									{
										exp.printStackTrace();
									}

									//  Skip emulated/legacy paths and paths whose canonical form was already found.
									if (cannonTemp != null  &&  (cannonTemp.getAbsolutePath().contains("emulated/legacy/")  ||  canonFolders.contains(cannonTemp)))
									{
										continue;
									}
									
									if (cannonTemp != null)
									{
										canonFolders.add(cannonTemp);
									}

									folders.add(c);

									Log.d("DMBM", "parseFolders:  "+ targetFolderName +" found");
									Log.d("DMBM", "parseFolders:  "+ c.getAbsolutePath());
									// Returns at the first new folder, so the probe phase adds at
									// most one folder to those found on primary storage.
									return folders;
								}
							}
						}
					}
				}

				// Reached only when the probes added nothing, so any folders logged here come from
				// the primary storage phase.
				if (!folders.isEmpty())
				{
					Log.d("DMBM", "parseFolders:  "+ targetFolderName +" found");
					for (File folder : folders)
					{
						Log.d("DMBM", "parseFolders:  "+ folder.getAbsolutePath());
					}
				}
			}

			return folders;
		}

		/**
		 * Looks for folders named folderName (case insensitive) among the children, grandchildren and
		 * great-grandchildren of the starting directory. If returnFirstFind is set, returns as soon as
		 * one is found.
		 */
		protected static ArrayList<File> parseFolders(String folderName, File startingDir, boolean returnFirstFind)
		{
			ArrayList<File> folders = new ArrayList<File>();

			FileFilter dirFilter = new FileFilter()
			{
				public boolean accept(File file)
				{
					return (file.isDirectory());
				}
			};


			FileFilter targetFilter = new FileFilter()
			{
				public boolean accept(File file)
				{
					// The filter checks only the name, so a plain file with the target name is
					// collected as well.
					return (file.getName().equalsIgnoreCase(folderName));
				}
			};

			//  Look among the starting folder's immediate children:
			File[] targetFolders = startingDir.listFiles(targetFilter);
			// listFiles returns null for unreadable or missing directories; those levels are
			// skipped.
			if (targetFolders != null)
			{
				for (int i = 0; i < targetFolders.length; i++)
				{
					if (!folders.contains(targetFolders[i]))
					{
						folders.add(targetFolders[i]);

						if (returnFirstFind)
						{
							return folders;
						}
					}
				}
			}

			//  Get top level directories
			File[] rootFolders = startingDir.listFiles(dirFilter);
			if (rootFolders != null)
			{
				//  Look for the target folder amongst this level's folders' immediate children first:
				for (File folder : rootFolders)
				{
					//  First, look among this folder's immediate sub-folders, then the sub-folder's immediate sub-folders:
					targetFolders = folder.listFiles(targetFilter);
					if (targetFolders != null)
					{
						for (int i = 0; i < targetFolders.length; i++)
						{
							if (!folders.contains(targetFolders[i]))
							{
								folders.add(targetFolders[i]);

								if (returnFirstFind)
								{
									return folders;
								}
							}
						}

					}


					File[] subFolders = folder.listFiles(dirFilter);
					if (subFolders == null  ||  subFolders.length == 0)
					{
						continue;
					}

					for (File sf : subFolders)
					{
						targetFolders = sf.listFiles(targetFilter);
						if (targetFolders != null)
						{
							for (int i = 0; i < targetFolders.length; i++)
							{
								if (!folders.contains(targetFolders[i]))
								{
									folders.add(targetFolders[i]);

									if (returnFirstFind)
									{
										return folders;
									}
								}
							}
						}
					}
				}
			}

			return folders;
		}

		/**
		 * Checks the children of every ancestor of the path, and of the path itself, for the
		 * target name.
		 */
		protected static ArrayList<File> parseFoldersAlongPath(String targetFolderName, File pathToScan)
		{

			ArrayList<File> folders = new ArrayList<File>();

			FileFilter targetFilter = new FileFilter()
			{
				public boolean accept(File file)
				{
					return (file.getName().equalsIgnoreCase(targetFolderName));
				}
			};




			//  Process the path along the way, scanning each immediate subfolder:
			StringBuilder pathSoFar = new StringBuilder();
			// Splitting an absolute path yields an empty first element, so the loop starts with
			// "/". Example: for /storage/emulated/0 it scans "/", "/storage/",
			// "/storage/emulated/" and "/storage/emulated/0/" in turn.
			String[] dirsAlongPath = pathToScan.getAbsolutePath().split("/");


			for (String currentDirName : dirsAlongPath)
			{
				pathSoFar.append(currentDirName).append("/");

				Log.d("DMBM", "parseFoldersAlongPath -  pathSoFar: "+ pathSoFar.toString());

				File currentDir = new File(pathSoFar.toString());
				File[] targetFolders;



				// Stops at the first part of the path that is missing or is not a directory;
				// deeper parts are not scanned.
				if (!currentDir.exists()  ||  !currentDir.isDirectory())
				{
					break;
				}

				//  First, look among this folder's immediate sub-folders:
				targetFolders = currentDir.listFiles(targetFilter);

				if (targetFolders != null)
				{
					for (int i = 0; i < targetFolders.length; i++)
					{
						if (!folders.contains(targetFolders[i]))
						{
							folders.add(targetFolders[i]);
						}
					}
				}
			}

			return folders;
		}
	}

	public static class UI
	{
		public static void showToast(final Activity context, final int resId)
		{
			showToast(context, context.getString(resId));
		}

		/**
		 * Posting to the UI thread lets background threads call this; the toast uses the long
		 * duration.
		 */
		public static void showToast(final Activity context, final String msg)
		{
			context.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
					
	            }
			});
		}

		public static void showDialog(final Activity context, final int titleId, final int msgId)
		{
			showDialog(context, context.getString(titleId), context.getString(msgId));
		}

		/**
		 * The OK button only closes the dialog. Nothing is shown if the activity is already
		 * finishing when the runnable runs.
		 */
		public static void showDialog(final Activity context, final String title, final String msg)
		{
			context.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder dialog = new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// nothing to do
							}
						});
					
					if (!context.isFinishing())
					{
						dialog.show();
					}
	            }
			});
		}
		
		/**
		 * ok receives the edited text when the positive button is pressed, and cancel runs only
		 * for the cancel button; dismissing by other means calls neither.
		 */
		public static interface EditDialogListener
		{
			void ok(String value);
			void cancel();
		}

		public static void showEditDialog(final Activity context, int titleId, final int msgId, final String initialText,
                final EditDialogListener listener, int inputType)
        {
			showEditDialog(context, titleId, msgId, initialText, -1, listener, inputType);
        }

		/**
		 * A value of -1 for titleId or msgId leaves out the title or message, and -1 for
		 * positiveButtonTxtId uses R.string.ok. Title and message are set on the calling thread;
		 * the input view and buttons are added on the UI thread.
		 */
		public static void showEditDialog(final Activity context, int titleId, final int msgId, final String initialText,
				final int positiveButtonTxtId, final EditDialogListener listener, int inputType) 
		{
			final AlertDialog.Builder alert = new AlertDialog.Builder(context);
			final int posButtonTxtIdFinal = positiveButtonTxtId == -1 ? R.string.ok : positiveButtonTxtId;
			
	        if (titleId != -1)
            {
	            alert.setTitle(titleId);
            }
	        
	        if (msgId != -1)
            {
	            alert.setMessage(msgId);
            }
	        
	        context.runOnUiThread(new Runnable() {
				public void run() {
	        
			        final EditText input = new EditText(context);
			        input.setInputType(inputType);
			        input.setText(initialText);
			        alert.setView(input);
			        
			        alert.setPositiveButton(posButtonTxtIdFinal, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                listener.ok(input.getText().toString());
			            }
			        });
			
			        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                listener.cancel();
			            }
			        });

			        final AlertDialog dialog = alert.create();
			        
			        // Forces the soft keyboard open once the field gains focus, which requestFocus
			        // below triggers before the dialog is shown.
			        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus)
							{
								dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});
			        
			        input.requestFocus();

			        if (!context.isFinishing())
					{
			        	dialog.show();
					}
				}});
		}

		/**
		 * The dialog is returned at once but configured and shown later on the UI thread, so it
		 * may not be showing yet when the caller gets it. It can be cancelled by the user only
		 * when a cancel listener is given.
		 */
		public static ProgressDialog showProgressDialog(final Activity context, final String msg,
				final DialogInterface.OnCancelListener listener)
		{
			final ProgressDialog progress = new ProgressDialog(context, android.R.style.Theme_Dialog);
			context.runOnUiThread(new Runnable() {
				public void run() {

					if (listener != null)
                    {
                        progress.setCancelable(true);
                        progress.setOnCancelListener(listener);
                    }
                    else
                    {
                        progress.setCancelable(false);
                    }


                    progress.setMessage(msg);

					if (!context.isFinishing())
					{
						progress.show();
					}
			}});

			return progress;
		}

		/**
		 * Dismisses only a dialog that is showing while the activity is not finishing; exceptions
		 * raised while dismissing are swallowed.
		 */
		public static void dismissProgressDialog(final Activity context, final ProgressDialog progress)
		{
	        context.runOnUiThread(new Runnable() {
	            public void run() {
					try
					{
						if (!context.isFinishing())
						{
							if (progress != null && progress.isShowing())
							{
								progress.dismiss();
							}
						}
					}
					catch (Exception e)
	        		{
	        		}
            }
	        });
		}
	}
	
	public static class Device
	{			
		/**
		 * Only Wi-Fi and mobile networks count; any other network type reports false.
		 */
		public static boolean isConnectedToNetwork()
	    {
	        boolean isConnected = false;
	        
			ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService( Context.CONNECTIVITY_SERVICE );
			
	        if (cm != null)
	        {
	        	NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        	NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        	if ((wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) ||
	        			(mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED))
	        	{
	        		isConnected = true;
	        	}	
	        }
	        
	        return isConnected;
	    }
		
		/**
		 * Returns "Unknown" when reading the operator name throws SecurityException; otherwise it
		 * returns the operator name as given.
		 */
		public static String getCarrier()
		{
			String s = "Unknown";
			try
			{
				TelephonyManager tm = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
				
				s = tm.getNetworkOperatorName();
			}
			catch (SecurityException e) {}
			return s;
		}
		
		public static String getManufacturer() { return Build.MANUFACTURER; }
		/**
		 * Uses the telephony device id when it is readable and not null, and otherwise falls back
		 * to Settings.Secure.ANDROID_ID.
		 */
		public static String getDeviceId()
		{
			try
			{
				TelephonyManager tm = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE); 
				if (tm.getDeviceId() != null)
				{
					return tm.getDeviceId();
				}
			} catch (SecurityException e) { }
			
			return Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);  
			
		}
		public static String getDeviceName() { return Build.MODEL; }
		public static String getFirmwareVersion() { return Build.VERSION.RELEASE; }
		
		/**
		 * Joins carrier, manufacturer and model with single spaces, so an empty carrier name
		 * leaves a leading space.
		 */
		public static String getUserAgent()
		{
			return getCarrier() +" "+ getManufacturer() +" "+ getDeviceName();
		}
		
		public static String getAppName()
		{
			return applicationContext.getString(R.string.app_name);
		}
		
		/**
		 * Returns an empty string if the app's own package cannot be found.
		 */
		public static String getAppVersion()
		{
			String versionName = "";
			try {
				PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(
						applicationContext.getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return versionName;
		}

		/**
		 * Returns the density bucket in dots per inch, for example 320 for
		 * DisplayMetrics.DENSITY_XHIGH.
		 */
		public static int getDisplayDensity()
		{
			DisplayMetrics metrics = applicationContext.getResources().getDisplayMetrics();

			return metrics.densityDpi;
		}
	}
}
