/*
 * Serves as the shared Android Application base for the apps: on process start it enables strict
 * mode and turns analytics off outside production, starts a toast looper thread, creates the
 * platform GpsApp singleton and then, in initMyApp, installs crash reporting, the global managers
 * and the SQLite trip and profile managers before finishing slower setup on a worker thread that
 * sets the initialized flag. After that it acts as a static hub for location, connectivity, toasts
 * and developer-issue notifications. It also holds the recording and guide trips and turns
 * trip-manager callbacks into local broadcasts. Activity lifecycle counters become app-wide
 * visibility and foreground hooks for subclasses.
 */
package com.welvavex.mobile.android;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.dialogs.DialogCreateTrip;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.gps.LeapLocationManager;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.locations.UserLocationManager;
import com.welvavex.mobile.android.login.LoginActivity;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.login.RegisterActivity;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.messages.GoogleCloudMessagingReceiver;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.user.SQLiteUserProfileManager;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.android.widgets.ExpandableListItem;
import com.welvavex.mobile.android.widgets.WelvavexExpandableListActivity;
import com.welvavex.mobile.config.ConfigurationItem;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.outdoors.geographiclibandroid.GeographicPlatformUtil;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager;
import com.welvavex.outdoors.gpsapp.android.GpsApp;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.init.UserProfileManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.uservoice.uservoicesdk.Config;

import io.fabric.sdk.android.Fabric;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Common base application class for all the welvavex mobile android apps. Contains functionality needed across
 * multiple apps.
 */
public abstract class WelvavexBaseApplication extends Application implements TripManager.TripChangeObserver, Debug.DeveloperNotificationListener, RestAPIMethod.InternetConnectionChecker {

    /**
     * 30 days × 24 h × 60 min × 60 s × 1000 ms = 2,592,000,000 ms; the L suffix is required
     * because the value exceeds Integer.MAX_VALUE.
     */
    protected static final long THIRTY_DAYS_MILLIS = 2592000000L;
    /**
     * Static and replaced in onCreate with the concrete subclass's simple name, so every log call,
     * including those from static helpers, uses that subclass name.
     */
    protected static String DEBUG_TAG = "WelvavexBaseApplication>?";
    /**
     * Assigned in onCreate after super.onCreate; the static helpers test it for null because they
     * can be reached before that assignment.
     */
    private static WelvavexBaseApplication instance;
    /**
     * Set to true only at the end of the background init thread started by initMyApp; atomic
     * because it is written on that worker and read from other threads.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Once setSocialNetworksUpdated runs it stays true for the life of the process; nothing in
     * this class clears it.
     */
    private static boolean socialNetworksUpdated = false;
    /**
     * Keeps checkGPSAvailabilityOrWarn from stacking GPS dialogs; it is set when a dialog is shown
     * and cleared when that dialog is cancelled or dismissed.
     */
    private static boolean gpsDisabledAlertShowing = false;
    /**
     * Every developer issue since the last clearDevLogs call; the whole list goes into each
     * developer notification.
     */
    private static final ArrayList<ExpandableListItem> devLogs = new ArrayList<ExpandableListItem>();
    /**
     * Message codes for toastHandler: a message with LOOPER_TOAST shows a toast, and any other
     * code makes the looper quit.
     */
    private static final int LOOPER_STOP = 1;
    private static final int LOOPER_TOAST = 2;
    /**
     * App-wide counts of resumed and started activities; only the 0→1 and 1→0 changes fire the
     * foreground and visibility hooks.
     */
    private static int resumed = 0;
    private static int started = 0;
    /**
     * Created on first use by getTracker, under that method's lock.
     */
    private Tracker mTracker = null;
    /**
     * Counts created activities not yet destroyed; unlike resumed and started it is an instance
     * field.
     */
    private int created = 0;
    /**
     * Cached copy of the trip whose id is stored under pref_guide_trip; guideTrip() loads or
     * clears it to match that preference.
     */
    protected Trip guideTrip; //either a ghost or a rival
    /**
     * Null means no trip is recording; getRecordingTrip restores it from
     * ConfigurationManager.currentlyRecordingTripId when it is null.
     */
    protected Trip recordingTrip;
    protected Hashtable<String, ConfigurationItem> settings;
    /**
     * Bound to the looper thread started by startToastLooper; toast() posts to it so callers on
     * any thread can request a toast.
     */
    private Handler toastHandler;
    /**
     * Created on first use by getUserLocationManager.
     */
    private UserLocationManager userLocationManager;
    private AndroidWeatherManager weatherManager;
    /**
     * Static and shared across the process; replacing it through setActivityRecorder releases the
     * old recorder's track mode first.
     */
    protected static ActivityRecorder activityRecorder;

    private MessageManager messageManager;


    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install must run after the base context is attached and before any class from a
        // secondary dex is loaded, which is why it sits here rather than in onCreate.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Hook with an empty default; initMyApp calls it after the geographic utility is installed and
     * before any manager is created.
     */
    protected void initAppUrl() {
    }

    @Override
    public void onCreate() {
        // A subclass named MyApp, for example, makes every later log from this class carry the tag
        // "MyApp".
        DEBUG_TAG = getClass().getSimpleName();
        // Production is judged from the default server URL, not the stored one: a default that
        // contains "vdev" gives false, which turns strict mode on and opts analytics out.
        boolean isProductionByDefault = ConfigurationManager.serverUrl.getDefaultValue().indexOf("vdev") == -1;

        // Strict mode is set before super.onCreate so that its policies cover everything that
        // follows, including the disk and network work done during init.
        setupStrictMode(isProductionByDefault);

        super.onCreate();
        instance = this;
        // Must be registered before any activity is created, or the created, started and resumed
        // counters would begin out of step.
        registerActivityLifecycleCallbacks();

        setupGoogleAnalytics(isProductionByDefault);

        startToastLooper(); //needed BEFORE initMyApp, so that any errors can be reported

        //hook the Developer Issue messages with the UI notification listener
        Debug.setDevLogListener(this);

        // RestAPIMethod asks this object for connectivity through checkInternetConnection and
        // checkWifi.
        RestAPIMethod.setInternetConnectionChecker(this);

        //instantiate the Application singleton for the Welvavex Mobile Platform
        try {
            // GpsApp receives the just-assigned instance; if construction fails the process exits
            // at once, because the rest of init depends on that platform singleton.
            com.welvavex.mobile.Application.setInstance(new GpsApp(instance));
        } catch (WelvavexException e) {
            Log.e(DEBUG_TAG, "Error instantiating GpsApp. App now quits...");
            e.printStackTrace();
            System.exit(0);
        }

        // Runs last so that strict mode, analytics, the toast looper and the GpsApp singleton are
        // all in place before any manager is built.
        initMyApp();
    }

    /**
     * Each call makes a new receiver that is never unregistered, so registering the same action
     * twice makes broadcastReceived run twice for every broadcast; a null priority keeps the
     * filter's default.
     */
    protected void registerForLocalBroadcast(String broadcastAction, Integer priority) {
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Passes the action separately so overrides can switch on it without reading it
                // from the intent.
                broadcastReceived(context, intent.getAction(), intent);
            }
        };

        IntentFilter filter = new IntentFilter(broadcastAction);

        if (priority != null) {
            filter.setPriority(priority);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(br, filter);
    }

    protected void broadcastReceived(Context context, String action, Intent intent) {
        // The default ignores every action, including the single-shot location update; subclasses
        // override this method to react.
        if ("BROADCAST_ACTION_SINGLE_SHOT_LOCATION_UPDATE".equals(action)) {
            //do nothing here.
        }
    }

    private void initCrashlytics() {
        // Fabric.with must come before Crashlytics.getInstance(), which these calls depend on to
        // attach the user id, name, email and server URL to crash reports.
        Fabric.with(this, new Crashlytics());
        // Concatenation with an empty string turns the numeric user id into the String that
        // setUserIdentifier takes.
        Crashlytics.getInstance().core.setUserIdentifier("" + ConfigurationManager.userId.get());
        Crashlytics.getInstance().core.setUserName(ConfigurationManager.username.get());
        Crashlytics.getInstance().core.setUserEmail(ConfigurationManager.userEmail.get());
        Crashlytics.getInstance().core.setString("server", ConfigurationManager.serverUrl.get());
    }


    /**
     * Order matters: crash reporting first so later failures are recorded, then Utils and the
     * geographic utility, the app URL, the global managers, app specifics, team tracking, and
     * finally the trip and profile managers before the worker thread starts.
     */
    protected void initMyApp() {
        initCrashlytics();
        Utils.init(getApplicationContext());

        GeographicPlatformUtil.setInstance(new GeographicAndroidUtil());

        initAppUrl();

        //initialize all necessary resource managers (InAppPayment, Messages, etc.)

        initPurchaseManager();
        initMessageManager();
        // GCM registration is skipped when Play Services is missing or out of date;
        // checkPlayServices returns false in both cases.
        if (checkPlayServices()) {
            GoogleCloudMessagingReceiver.register();
        }
        initLoginManager();
        initPlacesManager();
        initDigitalMapBundlesManager();

        // Runs on the main thread before TripManager and UserProfileManager instances are
        // installed below, so subclass code here cannot rely on them.
        initAppSpecifics();

        TeamTrackingService.init(instance);
        // The worker thread and notifyTripUpdate cast TripManager.getInstance() to
        // SQLiteTripManager, which holds because of this assignment.
        TripManager.setInstance(new SQLiteTripManager(getApplicationContext()));
        UserProfileManager.setInstance(new SQLiteUserProfileManager(getApplicationContext()));

        //start a background Thread to do some more initialization
        new Thread() {
            // The slower setup runs off the main thread; isInitialized reports false until it has
            // finished.
            public void run() {
                initAppSpecificsInSecondaryThread();
                Log.i(DEBUG_TAG, "App init completes.");

                // short delay before the initialized flag is set
                try {
                    // An interruption only shortens the 500 ms pause, because the exception is
                    // ignored and the flag is still set.
                    sleep(500);
                } catch (InterruptedException ignored) {
                }

                initialized.set(true);
            }
        }.start();
    }

    protected void initAppSpecificsInSecondaryThread() {
        // Registers this application so that trip changes reach notifyTripUpdate,
        // notifyTripDeletion and notifyTripRevisionChange; the cast on the next line relies on
        // initMyApp having installed a SQLiteTripManager.
        TripManager.getInstance().registerTripChangeObserver(instance, -1);
        ((SQLiteTripManager) TripManager.getInstance()).setupGpxImportScanner();

        initMaps();

        // Runs after maps init; it can only switch GPS and compass support off in the
        // configuration.
        checkForDeviceSupportedFeature();

        // Abstract; each app decides how to resume a trip left recording, and it runs on the
        // background thread, not the main thread.
        checkSuspendedTrip();
    }


    /**
     * @param isProduction indicates that this is a production build running.
     */
    private void setupStrictMode(boolean isProduction) {
        // In production no policy is installed; otherwise disk, network and leaked SQLite or
        // Closable use is only logged, never fatal, because penaltyLog is the sole penalty.
        if (isProduction == false) {
            Log.i(DEBUG_TAG, "Turning on Strict mode...");
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build());
        }
    }


    /**
     * @param isProduction indicates that this is a production build running.
     */
    protected void setupGoogleAnalytics(boolean isProduction) {
        // Analytics is configured on every start; outside production setAppOptOut stops all hits
        // from being sent.
        GoogleAnalytics gAnalytics = GoogleAnalytics.getInstance(getApplicationContext());

        if (isProduction) {
            // Schedule the request queue to be dispatched every 30 mins
            gAnalytics.setLocalDispatchPeriod(1800);
        } else {
            gAnalytics.setAppOptOut(true);
        }
    }


    /**
     * Return the default tracker. Tracker id is set in the XML file: analytics.xml
     */
    synchronized public Tracker getTracker() {
        // Synchronized so that concurrent first calls build a single Tracker; its configuration
        // comes from the R.xml.analytics resource.
        if (mTracker == null) {
            GoogleAnalytics gAnalytics = GoogleAnalytics.getInstance(getApplicationContext());
            mTracker = gAnalytics.newTracker(R.xml.analytics);
        }
        return mTracker;
    }


    public static boolean isEmulator() {
        // Only the build brand is compared, ignoring case and surrounding spaces, so an emulator
        // image that reports another brand is not detected.
        return Build.BRAND.trim().equalsIgnoreCase("generic");
    }

    /**
     * These flavour checks use substring matching on the package name, so any package containing
     * the fragment qualifies; isMyTopoApp instead compares whole package names, ignoring case.
     */
    public boolean isTNPApp() {
        return getPackageName().contains(".tnm.");
    }

    public boolean isTOApp() {
        return getPackageName().contains(".outdoors.navapple.") || getPackageName().contains(".outdoors.navapp.");
    }

    public boolean isFishApp() {
        return getPackageName().contains(".outdoors.fish") || getPackageName().contains(".outdoors.cabelas.fish");
    }

    public boolean isHuntApp() {
        return getPackageName().contains(".outdoors.cabelas.hunt") || getPackageName().contains(".outdoors.hunt.le");
    }

    public boolean isMyTopoApp() {
        return getPackageName().equalsIgnoreCase("com.welvavex.outdoors.mapviewerpro")
                || getPackageName().equalsIgnoreCase("com.welvavex.outdoors.mapviewer");
    }

    /**
     * A simple check for whether or not an app is installed.
     *
     * @param targetPackage the package name to look for
     * @return true if the package is installed
     */
    public boolean packageExists(String targetPackage) {
        boolean packageInstalled = false;
        // Scans every installed application and stops at the first exact, case-sensitive
        // package-name match; an empty list gives false.
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage)) {
                packageInstalled = true;
                break;
            }
        }
        return packageInstalled;
    }

    //Check for supported feature on the device
    private void checkForDeviceSupportedFeature() {
        // Both flags start false, and only a system feature whose lowercase name contains "gps" or
        // "compass" sets them; "android.hardware.location.gps", for example, sets gpsAvail.
        boolean gpsAvail = false;
        boolean compassAvail = false;
        FeatureInfo[] systemAvailableFeatures = getPackageManager().getSystemAvailableFeatures();
        if (systemAvailableFeatures == null) { // null: the system reports no features
            systemAvailableFeatures = new FeatureInfo[0];
        }

        // Features with a null name are skipped and do not count toward either flag.
        for (FeatureInfo feature : systemAvailableFeatures) {
            if (feature.name != null) {
                Log.i(DEBUG_TAG, "feature.name: " + feature.name);
                if (feature.name.toLowerCase().contains("gps")) {
                    gpsAvail = true;
                }
                if (feature.name.toLowerCase().contains("compass")) {
                    compassAvail = true;
                }
            }
        }

        // Configuration is only ever downgraded here: a missing feature turns the setting off,
        // while a present feature never turns it back on.
        if (!gpsAvail && ConfigurationManager.supportsGPS.get()) {
            ConfigurationManager.supportsGPS.set(false);
        }

        if (!compassAvail && ConfigurationManager.useMagneticCompass.get()) {
            ConfigurationManager.useMagneticCompass.set(false);

        }
    }


    /**
     * Initialize the global PurchaseManager class.
     */
    protected void initPurchaseManager() {
        // Each init method below follows the same pattern: it builds the manager with this
        // application and hands it to that manager's static instantiate, so a subclass can
        // override one method to supply its own instance.
        PurchaseManager.instantiate(new PurchaseManager(this));
    }

    protected void initMessageManager() {
        MessageManager.instantiate(new MessageManager(this));
    }

    protected void initPlacesManager() {
        PlacesManager.instantiate(new PlacesManager(this));
    }

    protected void initDigitalMapBundlesManager() {
        DigitalMapBundlesManager.instantiate(new DigitalMapBundlesManager(this));
    }

    /**
     * Instantiate the LoginManager class.
     */
    protected void initLoginManager() {
        LoginManager.instantiate(new LoginManager(this));
    }

    /**
     * Implementation of the {@link TripManager.TripChangeObserver} interface.
     */
    @Override
    public void notifyTripUpdate(final int tripId, final long updateTime, final boolean metadataOnly) {
        // Every update is sent as BROADCAST_TRIP_UPDATED carrying the id, the metadata-only flag
        // and the update time; EXTRA_ACTIVE is added only for the recording trip.
        Intent it = new Intent("BROADCAST_TRIP_UPDATED");
        it.putExtra("EXTRA_TRIP_ID", tripId);
        it.putExtra("EXTRA_METADATA_ONLY", metadataOnly);
        it.putExtra("EXTRA_UPDATE_TIME", updateTime);

        // For the recording trip, the in-memory copy is saved and then reloaded only when it is
        // older than the update. Example: stored timestamp 100 and update 150 give save, reload
        // and a broadcast; update 100 sends nothing at all.
        if (recordingTrip != null && recordingTrip.getId() == tripId) {
            if (recordingTrip.getUpdateTimestamp() < updateTime) {
                ((SQLiteTripManager) TripManager.getInstance()).saveTrip(recordingTrip);
                ((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(recordingTrip, recordingTrip.getId(), metadataOnly, false);
                it.putExtra("EXTRA_ACTIVE", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(it);
            }
        } else {
            // A matching guide trip is refreshed in place only when stale, but unlike the
            // recording trip the broadcast goes out either way.
            if (guideTrip != null && guideTrip.getId() == tripId && guideTrip.getUpdateTimestamp() < updateTime) {
                ((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(guideTrip, guideTrip.getId(), metadataOnly, false);
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(it);
        }
    }

    @Override
    public void notifyTripDeletion(final int tripId, final boolean remote) {
        // Deletions use the same broadcast action as updates and are told apart by EXTRA_DELETED;
        // EXTRA_REMOTE is present only for deletions that came from the server.
        Intent it = new Intent("BROADCAST_TRIP_UPDATED");
        it.putExtra("EXTRA_TRIP_ID", tripId);

        if (remote) {
            it.putExtra("EXTRA_REMOTE", true);
        }

        it.putExtra("EXTRA_DELETED", true);

        // When the recording trip is deleted remotely it is turned into a new trip and saved, so
        // recording can go on; a local deletion only flags the broadcast as active and names the
        // trip.
        if (isRecordingTripId(tripId)) {
            it.putExtra("EXTRA_ACTIVE", true);
            it.putExtra("EXTRA_NAME", recordingTrip.getName());
            if (remote) {
                makeRecordingTripNew();
            }

        } else if (guideTrip != null && guideTrip.getId() == tripId) {
            //deleted guide trip
            it.putExtra("EXTRA_NAME", guideTrip.getName());
            // Clearing the guide trip also writes -1 to the preference and stops any running race
            // on the recorder.
            resetGuideTrip();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(it);
    }

    @Override
    public void notifyTripRevisionChange(int tripRemoteId, int newRevisionNum) {
        Intent it = new Intent("BROADCAST_TRIP_UPDATED");
        it.putExtra("EXTRA_TRIP_ID", tripRemoteId);

    }

    @Override
    public boolean isActivelyObservingTripChange() {
        // Always true, so this observer stays subscribed to trip changes for the life of the
        // process.
        return true;
    }

    /**
     * Implementation of Debug.DeveloperNotificationListener interface, with default behavior.
     */
    @Override
    public void onNewIssueNotified(String key, String value, boolean resolveNeeded) {
        // Routes the platform's Debug issue reports into the developer notification, which is
        // shown only outside production.
        notifyDeveloperIssue(key, value, resolveNeeded);
    }

    /**
     * @return True if device supports Google Play Services required to run the
     * app. False otherwise.
     */
    public boolean checkPlayServices() {
        // Any result other than SUCCESS returns false; the non-recoverable case only adds a debug
        // log line, and no resolution dialog is shown here.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.d(DEBUG_TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public int getAppVersionCode() {
        try {
            // Looking up this app's own package should always succeed, so a NameNotFoundException
            // is rethrown as an unchecked RuntimeException.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return instance of the current WelvavexBaseApplication object
     */
    public static WelvavexBaseApplication getInstance() {
        return instance;
    }

    public static AndroidLocationManager getLocationManager() {
        // The cast assumes the active platform location manager is an AndroidLocationManager; any
        // other type throws ClassCastException.
        return (AndroidLocationManager) LocationManager.getActiveLocationManager();
    }

    public static boolean isUsingLeapLocationManager() {
        return (getLocationManager() instanceof LeapLocationManager);
    }

    public static boolean isLeapActive() {
        LocationManager lm = getLocationManager();
        // True only when the active manager is a LeapLocationManager and that manager reports
        // location as enabled.
        return (lm instanceof LeapLocationManager)
                && ((LeapLocationManager) lm).isLocationEnabled();
    }

    public static ProgressDialog requestSingleShotLocation(final Handler resultListener, final Context currentContext) {
        // Waits up to 5000 ms for a new fix and accepts a cached fix no older than 3000 ms.
        return requestSingleShotLocation(resultListener, currentContext, 5000, 3000);
    }

    /**
     * Request a single location shot, only once. Within the WaitThreshold, if a newer better position is retrieved from the GPS hardware,
     * then inform and returns just that, ignoring the last known location.
     *
     * @return {@link ProgressDialog} if one is created while getting the position. Null otherwise. This allows the callers to dismiss the dialog if needed.
     */
    public static ProgressDialog requestSingleShotLocation(final Handler resultListener, final Context currentContext, long waitThresholdMillis, long freshnessMillis) {
        // With no listener, or before onCreate, nothing is requested and no message is sent.
        if (resultListener == null || instance == null) {
            return null;
        }

        final long WAIT_THRESHOLD_MILLIS = waitThresholdMillis;
        final long FRESHNESS_THRESHOLD_MILLIS = freshnessMillis;
        // Read once up front; it serves both as the instant answer when fresh and as the fallback
        // when the wait runs out, and it may be null if no fix exists.
        final GpsFixData lastGoodFix = getLocationManager().getLastGoodPosition();

        ProgressDialog progressDialog = null;
        if (currentContext != null) {
            progressDialog = new ProgressDialog(currentContext);
        }

        // sendingResult is claimed through compareAndSet by either the receiver or the timeout
        // thread, so the listener gets exactly one message unless the dialog is cancelled first.
        final AtomicBoolean singleShotCanceled = new AtomicBoolean(false);
        final AtomicBoolean sendingResult = new AtomicBoolean(false);
        // Nothing notifies this object, so its timed wait serves only as a 500 ms sleep between
        // checks of the two flags.
        final Object singleShotBarrier = new Object();

        final ProgressDialog shotDialog = progressDialog;
        final BroadcastReceiver localReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After a cancel, a late broadcast is ignored so the listener gets no result.
                if (singleShotCanceled.get()) {
                    return;
                }

                if (sendingResult.compareAndSet(false, true)) {
                    //unregister the receiver
                    LocalBroadcastManager.getInstance(instance).unregisterReceiver(this);
                    // The receiver unregisters itself first so no second broadcast reaches it; a
                    // missing mode extra falls back to PrecisionLocation.Mode.UNKNOWN.
                    Location singleShotLocation = intent.getExtras().getParcelable("BROADCAST_EXTRA_SINGLE_SHOT_LOCATION");
                    long mode = intent.getExtras().getLong("BROADCAST_EXTRA_SINGLE_SHOT_MODE", PrecisionLocation.Mode.UNKNOWN.getIntValue());
                    final Message result = Message.obtain(resultListener);
                    // The new fix replaces the last good one and carries the mode sent with the
                    // broadcast.
                    GpsFixData gpsFixData = AndroidLocationManager.createGpsFix(singleShotLocation);
                    gpsFixData.setMode(mode);
                    result.obj = gpsFixData;
                    resultListener.sendMessage(result);

                    if (shotDialog != null) {
                        shotDialog.dismiss();
                    }
                }
            }
        };

        // Example: a fix taken 2000 ms ago with a 3000 ms threshold is sent straight away, with no
        // thread and no dialog shown; the dialog that is returned was created but never shown.
        if (lastGoodFix != null && System.currentTimeMillis() - lastGoodFix.getSystemTimestamp() <= FRESHNESS_THRESHOLD_MILLIS) {
            final Message result = Message.obtain(resultListener);
            result.obj = lastGoodFix;
            resultListener.sendMessage(result);
        } else {
            if (progressDialog != null) {
                progressDialog.setMessage(instance.getText(R.string.determining_current_location));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                // Cancelling the dialog sets the flag and removes the receiver, so neither path
                // sends a result after that.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        singleShotCanceled.set(true);
                        LocalBroadcastManager.getInstance(instance).unregisterReceiver(localReceiver);
                    }
                });
                progressDialog.show();
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    IntentFilter intentFilter = new IntentFilter("BROADCAST_ACTION_SINGLE_SHOT_LOCATION_UPDATE");
                    // The receiver is registered before the update is requested so that an answer
                    // arriving at once is not missed.
                    LocalBroadcastManager.getInstance(instance).registerReceiver(localReceiver, intentFilter);

                    // with the Leap location manager, wait for the single shot without a time limit
                    boolean singleShotOnly = false;

                    if (getLocationManager() instanceof com.welvavex.mobile.android.gps.LeapLocationManager) {
                        singleShotOnly = true;
                    }

                    // Asks the location manager for one update; its answer comes back as the
                    // BROADCAST_ACTION_SINGLE_SHOT_LOCATION_UPDATE local broadcast.
                    getLocationManager().requestSingleShotLocationUpdate();

                    long startTime = System.currentTimeMillis();
                    // Polls every 500 ms; with the default 5000 ms threshold the loop ends after
                    // about ten waits unless a result or a cancel comes first.
                    while (!sendingResult.get() && !singleShotCanceled.get()) {
                        try {
                            synchronized (singleShotBarrier) {
                                singleShotBarrier.wait(500);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // For a Leap manager the time limit is skipped and the loop ends only on a
                        // result or a cancel.
                        if (!singleShotOnly && System.currentTimeMillis() - startTime >= WAIT_THRESHOLD_MILLIS) {
                            break;
                        }
                    }

                    // On timeout the old fix is sent instead, which may be null; the compareAndSet
                    // makes sure this does not follow a result the receiver already sent.
                    if (!singleShotCanceled.get() && sendingResult.compareAndSet(false, true)) {
                        //report on time and just return the last good fix (due maybe because of no gps etc.)
                        LocalBroadcastManager.getInstance(instance).unregisterReceiver(localReceiver);
                        final Message result = Message.obtain(resultListener);
                        result.obj = lastGoodFix;
                        resultListener.sendMessage(result);
                    }


                    if (shotDialog != null) {
                        shotDialog.dismiss();
                    }
                }
            }).start();
        }

        return progressDialog;
    }

    public static void trySwitchingToTheMostPowerSavingLocationTrackMode() {
        LocationManager locationManager = LocationManager.getActiveLocationManager();
        // Leaves the choice of mode entirely to the active platform location manager.
        locationManager.trySwitchingToMostPowerSavingMode();
    }

    public static void releaseLocationTrackModeAssociatedWithActivityRecorder() {
        // Does nothing when no recorder is set.
        if (activityRecorder != null) {
            getLocationManager().releaseTrackMode(1, activityRecorder);
        }
    }

    public static boolean isGpsEnabled() {
        boolean isGpsEnabled = false;
        // Without a GPS provider on the device the result is false and the enabled state is never
        // queried.
        boolean gpsProviderAvailableOnDevice = ((AndroidLocationManager) LocationManager.getActiveLocationManager()).isGPSProviderAvailableOnDevice();
        if (gpsProviderAvailableOnDevice) {
            isGpsEnabled = ((AndroidLocationManager) LocationManager.getActiveLocationManager()).isGPSProviderEnabled();
        }
        return isGpsEnabled;
    }

    /**
     * @param toastIfNoInternet display Toast if there is no internet
     * @return if internet is available or not
     */
    public static boolean ensureInternetConnection(boolean toastIfNoInternet) {
        // Defaults to true, so a call made before onCreate reports connectivity and raises a
        // developer issue instead of failing.
        boolean internetExists = true;

        if (instance != null) {
            internetExists = instance.checkInternetConnection();
            if (!internetExists && toastIfNoInternet) {
                // The toast is posted to the main looper through a Handler so that this method can
                // be called from any thread.
                Handler handler = new Handler(instance.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        Toast.makeText(instance, R.string.no_internet_connection_msg, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

                handler.sendEmptyMessage(0);
            }
        } else {
            notifyDeveloperIssue(DEBUG_TAG, "ensureInternetConnection is called prematurely!", true);
        }

        return internetExists;
    }

    /**
     * @param toastIfNoWifi display Toast if there is no wifi
     * @return if wifi is available or not
     */
    public static boolean ensureWifi(boolean toastIfNoWifi) {
        // Same pattern as ensureInternetConnection: optimistic true before onCreate, and a
        // main-thread toast when Wi-Fi is missing.
        boolean wifiExists = true;

        if (instance != null) {
            wifiExists = instance.checkWifi();
            if (!wifiExists && toastIfNoWifi) {
                Handler handler = new Handler(instance.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        Toast.makeText(instance, R.string.no_wifi_msg, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

                handler.sendEmptyMessage(0);
            }
        } else {
            notifyDeveloperIssue(DEBUG_TAG, "ensureWifi is called prematurely!", true);
        }

        return wifiExists;
    }

    /**
     * @return if any internet connection is available
     */
    @Override
    public boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected; with no active network the
        // result is false.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    /**
     * @return if wifi network is available
     */
    @Override
    public boolean checkWifi() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when the active network is Wi-Fi and is connected or connecting; Wi-Fi that is
        // up but not the active network gives false.
        boolean isWifiConnected = activeNetwork != null &&
                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI &&
                activeNetwork.isConnectedOrConnecting();

        return isWifiConnected;
    }

    /**
     * @param log the log to be sent to Crashlytics
     */
    @Override
    public void sendLog(String log) {
        // Produces, for example, "userid: 42, username: sam, appname: X | log: text", so each
        // Crashlytics log line carries the user context.
        String logStr = "userid: " + ConfigurationManager.userId.get()
                + ", username: " + ConfigurationManager.username.get()
                + ", appname: " + ConfigurationManager.applicationName.get()
                + " | log: " + log;
        Crashlytics.log(logStr);
    }

    @Override
    public void sendThrowable(Throwable throwable) {
        Crashlytics.logException(throwable);
    }

    public void takeVideo(WelvavexBaseActivity callback, int requestCode) {
        MediaManager.takeVideo(callback, requestCode);
    }

    public static void notifyDeveloperIssue(String key, String message, boolean requiresResolution) {
        // Unlike onCreate, this reads the current server URL, so pointing the app at a URL
        // containing "vdev" at runtime turns developer notifications on.
        boolean isProduction = ConfigurationManager.serverUrl.get().indexOf("vdev") == -1;

        // NOTE: Stuff like this can potentially
        // de-anonymize users it's up to the developers to ensure that
        // no such leakage takes place
        if (!isProduction) {

            if (message != null) {
                // Issues that need resolution are logged as errors and prefixed for the list; the
                // rest are logged as warnings.
                if (requiresResolution) {
                    Log.e(key, message);
                    message = "Resolution required!: " + message;
                } else {
                    Log.w(key, message);
                }

                ExpandableListItem omp = new ExpandableListItem(key + ":: " + message);

                StringWriter errors = new StringWriter();
                // A fresh Exception captures the caller's stack; it is printed to the log and also
                // copied into the list entry's details.
                Exception e = new Exception();
                e.printStackTrace();
                e.printStackTrace(new PrintWriter(errors));

                // Timestamps use GMT with a numeric zone offset, so entries from devices in
                // different time zones line up.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                StringBuilder stringBuilder = new StringBuilder(sdf.format(new Date(System.currentTimeMillis())));
                stringBuilder.append("\n").append(errors.toString());
                omp.getDetails().add(stringBuilder.toString());
                // The list only grows until clearDevLogs, and every later notification carries all
                // of it.
                devLogs.add(omp);
            }

            // A null message adds nothing, but the notification is still reposted when earlier
            // entries exist.
            if (instance != null && !devLogs.isEmpty()) {
                try {
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(instance)
                                    .setSmallIcon(R.drawable.ic_stat_action_about)
                                    .setContentTitle("Attention Developer!")
                                    .setContentText("Select to view details");

                    Intent intent = new Intent(instance.getApplicationContext(), WelvavexExpandableListActivity.class);
                    // The whole list travels as a parcelable extra to the expandable-list screen
                    // that the notification opens.
                    intent.putParcelableArrayListExtra("EXTRA_LIST_ITEMS", devLogs);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                    // FLAG_UPDATE_CURRENT with a fixed request code makes the pending intent
                    // always carry the latest list.
                    PendingIntent notifyPendingIntent = PendingIntent.getActivity(instance.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(notifyPendingIntent);

                    NotificationManager mNotificationManager =
                            (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);

                    // A fixed notification id makes each call replace the earlier developer
                    // notification instead of adding another.
                    mNotificationManager.notify(3, mBuilder.build());
                } catch (Throwable t) {
                    // Any failure while building or posting the notification is printed and
                    // swallowed, so reporting an issue never throws to the caller.
                    t.printStackTrace();
                }
            }
        }
    }

    public static void clearDevLogs() {
        devLogs.clear();
    }

    public static void toast(final int messageResId, final int dur) {
        if (instance != null) {
            // The string is resolved here because the resource id can only be read once the
            // instance exists.
            toast(instance.getString(messageResId), dur);
        } else {
            notifyDeveloperIssue(DEBUG_TAG, "toast is called prematurely!", true);
        }
    }

    public static void toast(final String message, final int dur) {

        if (instance != null) {
            // The duration travels in arg1 and the text in obj; the looper thread's handler
            // unpacks them.
            instance.toastHandler.sendMessage(Message.obtain(instance.toastHandler, LOOPER_TOAST, dur, 0, message));
        } else {
            notifyDeveloperIssue(DEBUG_TAG, "toast is called prematurely!", true);
        }
    }

    @Override
    public void toast(String key, String message) {
        // Prefixes the message with its key and always uses the long duration.
        toast(key + ": " + message, Toast.LENGTH_LONG);
    }

    private void startToastLooper() {
        // A dedicated thread with its own Looper shows the toasts, so callers on any thread can
        // post to it without touching the main thread.
        new Thread() {
            public void run() {

                try {
                    Looper.prepare();
                    toastHandler = new Handler() {
                        public void handleMessage(Message msg) {
                            if (msg.what == LOOPER_TOAST) {
                                Toast.makeText(getApplicationContext(), (String) msg.obj, msg.arg1).show();
                            } else {
                                // LOOPER_STOP
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    // On API 18 and above quitSafely first delivers messages
                                    // already due, while quit on older versions drops any pending
                                    // toasts.
                                    Looper.myLooper().quitSafely();
                                } else {
                                    Looper.myLooper().quit();
                                }
                            }
                        }
                    };

                    // Blocks this thread until a LOOPER_STOP message makes the looper quit; any
                    // throwable ends the thread silently.
                    Looper.loop();
                } catch (Throwable e) {
                    // OK to ignore
                }
            }
        }.start();
    }

    private void stopToastLooper() {
        // Must not run before the looper thread has created toastHandler.
        toastHandler.sendMessage(Message.obtain(toastHandler, LOOPER_STOP));
    }

    /**
     * Indicates if initialization has been completed.
     *
     * @return whether initialization has completed or it is still in progress.
     */
    public boolean isInitialized() {
        // False while the background part of initMyApp is still running.
        return initialized.get();
    }

    public abstract Class getMapPackRegionSelectClass();

    public void initMaps() {
    }

    protected abstract void checkSuspendedTrip();

    public void setSocialNetworksUpdated() {
        socialNetworksUpdated = true;
    }

    public boolean socialNetworksUpdated() {
        return socialNetworksUpdated;
    }

    public Typeface getTitleFont() {
        return null;
    }

    protected abstract void initAppSpecifics();

    public UserLocationManager getUserLocationManager() {
        if (userLocationManager == null) {
            userLocationManager = new UserLocationManager(getApplicationContext());
        }
        return userLocationManager;
    }

    public String getUserIdentification() {
        return ConfigurationManager.username.get();
    }

    public String getUserDisplayName() {
        // Takes the part of the username before the first "@": "sam@host" gives "sam", and a name
        // without "@" is returned whole.
        return ConfigurationManager.username.get().split("@")[0];
    }

    public Class getLoginActivityClass() {
        return LoginActivity.class;
    }

    public Class getRegisterActivityClass() {
        return RegisterActivity.class;
    }


    public Class getPositionDialogClass() {
        return DialogPositionPrompt.class;
    }

    public Class getDialogCreateTripClass() {
        return DialogCreateTrip.class;
    }

    public Class getOffTheGridActivityClass() {
        return OffTheGridMapsActivity.class;
    }

    public Intent getMapPackHelpIntent() {
        return null;
    }

    /**
     * Displays a list of environment vars to the logger
     */
    public void listEnvironmentVars() {
        Debug.debugWrite("*** Environment variables:");
        // Only variable names are written, never their values.
        final Map<String, String> currentEnv = System.getenv();
        for (String var : currentEnv.keySet()) {
            Debug.debugWrite(var);
        }
    }


    public AndroidWeatherManager getWeatherManager() {
        if (weatherManager == null)
            weatherManager = new AndroidWeatherManager();

        return weatherManager;
    }

    /**
     * A null trip clears the active recording; otherwise the old trip is made inactive under its
     * own lock, the reference is swapped while that lock is held, and the new trip is made active
     * and refreshed under its lock.
     */
    public void setRecordingTrip(Trip trip) {
        //null means no active tnp trip
        if (recordingTrip != null) {
            recordingTrip.writeLock();
            try {
                recordingTrip.setActive(false);
            } finally {
                recordingTrip.writeUnlock();
            }
        }

        if (recordingTrip != null) {
            Trip lockedTrip = null;
            recordingTrip.writeLock();
            try {
                lockedTrip = recordingTrip;
                recordingTrip = trip;
                // The online trip manager is given the same trip, or null, so sync always follows
                // the local recording.
                AndroidOnlineTripManager.getInstance().setRecordingTrip(recordingTrip);
            } finally {
                lockedTrip.writeUnlock();
            }
        } else {
            recordingTrip = trip;
            AndroidOnlineTripManager.getInstance().setRecordingTrip(recordingTrip);
        }

        if (recordingTrip != null) {
            recordingTrip.writeLock();
            try {
                recordingTrip.setActive(true);
                Trip.updateFields(trip);
            } finally {
                recordingTrip.writeUnlock();
            }
        }
    }

    public Trip getInMemRecordingTrip() {
        return recordingTrip;
    }

    /**
     * When nothing is in memory, the id saved in configuration is used to reload the trip, with -1
     * meaning none; a trip missing from the database leaves the result null.
     */
    public Trip getRecordingTrip() {
        if (recordingTrip == null) {
            int tripId = (int) ConfigurationManager.currentlyRecordingTripId.get();
            if (tripId != -1) { //load active tripid from preferences
                Trip theTrip = TripManager.getInstance().getFullTrip(tripId);

                if (theTrip != null) {
                    setRecordingTrip(theTrip);
                    Debug.debugWrite("getCurrentTrip tripId=" + tripId + " trip.getTripID=" + recordingTrip.getId());
                    // add the recorder only if recording tracks is supported
                    if (ConfigurationManager.supportsRecordingTracks.get()) {
                        // The recorder is only rebuilt when the configuration allows recording
                        // tracks, and it uses the last used activity.
                        ActivityRecorder recorder = new ActivityRecorder(getCurrentActivity(), recordingTrip, this.getApplicationContext());
                        setActivityRecorder(recorder);
                    }
                } else {
                    Debug.debugWrite("TBA:getCurrentTrip() trip with tripId= " + tripId + " was null from the DB!!");
                }
            } else {
                Debug.debugWrite("TBA:getCurrentTrip() currentlyRecordingTripId was -1");
            }
        }
        return recordingTrip;
    }

    public boolean isRecordingTripId(int id) {
        // False whenever no trip is recording, whatever the id.
        return (recordingTrip != null && recordingTrip.getId() == id);
    }

    public void makeRecordingTripNew() {
        //mark it new and save it
        recordingTrip.makeThisNewTrip();
        SQLiteTripManager.getInstance().saveTrip(recordingTrip);
    }

    public void setCurrentActivity(Activity activity) {
        // The chosen activity id is persisted, and the saved search-filter activity index is reset
        // to -1 in the default preferences.
        ConfigurationManager.lastUsedActivityId.set(activity.getId());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("search_filters_activity_index", -1);
        editor.commit();
    }

    public Activity getCurrentActivity() {
        int lastId = (int) ConfigurationManager.lastUsedActivityId.get();
        // Resolves the last used activity id saved by setCurrentActivity.
        return ActivityManager.getActivityById(lastId);
    }

    public void setActivityRecorder(ActivityRecorder newRecorder) {
        // The old recorder's track mode is released only when a different recorder replaces it;
        // setting the same recorder again keeps its track mode.
        if (activityRecorder != null) { // If and only if there is an old recorder
            if (activityRecorder != newRecorder) {
                getLocationManager().releaseTrackMode(1, activityRecorder);
            }
        }
        activityRecorder = newRecorder;
    }

    public ActivityRecorder getActivityRecorder() {
        return activityRecorder;
    }

    public boolean guideTripActive() {
        return guideTrip() != null;
    }

    /**
     * Returns the guide trip, whether the trip is ghost or rival
     *
     * @return Either a ghost trip or rival trip, if any
     */
    public Trip guideTrip() {
        // Reads the preference on every call: -1 clears the cached trip under its lock, and any
        // other id loads the full trip when none is cached; a cached trip is returned as it is.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int guideTripId = sharedPref.getInt(getString(R.string.pref_guide_trip), -1);

        if (guideTripId == -1) {//no rival trip
            if (guideTrip != null) {
                Trip lockedTrip = null;
                guideTrip.writeLock();
                try {
                    lockedTrip = guideTrip;
                    guideTrip = null;
                } finally {
                    lockedTrip.writeUnlock();
                }
            } else {
                guideTrip = null;
            }
        } else if (guideTrip == null) {
            guideTrip = TripManager.getInstance().getFullTrip(guideTripId);
        }
        return guideTrip;
    }

    public void setGuideTrip(Trip trip) {
        // The old reference is swapped while the old trip's write lock is held, so readers holding
        // that lock do not see the swap mid-way.
        if (guideTrip != null) {
            Trip lockedTrip = null;
            guideTrip.writeLock();
            try {
                lockedTrip = guideTrip;
                guideTrip = trip;
            } finally {
                lockedTrip.writeUnlock();
            }
        } else {
            guideTrip = trip;
        }

        // With a recorder active, a new guide trip starts a race and a null one stops it.
        if (getActivityRecorder() != null) { //in recording mode
            if (guideTrip == null) {
                getActivityRecorder().stopRace();
            } else {
                getActivityRecorder().startRace(guideTrip, false);
            }
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = sharedPref.edit();

        // The id is persisted, with -1 for no trip, so guideTrip() on a later call or start agrees
        // with this choice.
        prefEditor.putInt(getString(R.string.pref_guide_trip), trip == null ? -1 : trip.getId());
        prefEditor.commit();
    }

    public void resetGuideTrip() {
        setGuideTrip(null);
    }

    public Hashtable<String, ConfigurationItem> getSettings() {
        return settings;
    }

    /**
     * Displays the upgrade information; by default this is the sunset dialog.
     */
    public void showUpgradeActivity(Context context) {
        launchSunsetDialog(context);
    }

    /**
     * The two map preferences are written synchronously with commit, and both methods always
     * return true.
     */
    public boolean changeMapType(final int mapType, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(getString(R.string.pref_map_type), mapType);
        editor.commit();
        return true;
    }

    public boolean changeMapLayer(final int mapLayer, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(getString(R.string.pref_overlay_layer), mapLayer);
        editor.commit();
        return true;
    }

    public boolean changeDatum(final String datum, Context context) {
        // Stores the datum string in configuration and always returns true.
        ConfigurationManager.datum.setStringValue(datum);
        return true;
    }

    public boolean openMapCacheTool(Context context, int tripId) {
        Intent intent;

        // The region-select screen comes from the subclass; CLEAR_TOP brings an existing instance
        // forward instead of stacking another.
        intent = new Intent(context, getMapPackRegionSelectClass());
        intent.putExtra("tripId", tripId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
        return true;
    }

    public boolean checkCacheSizeLimits(android.app.Activity activity, long sizeMB) {
        boolean sizeOK = true;
        // Both limits are inclusive: 1 and 4096 MB pass, while 0 or 4097 fails and shows a toast
        // naming the allowed range.
        long max = 4096, min = 1;
        if ((sizeMB > max) || (sizeMB < min)) {
            sizeOK = false;
            Toast.makeText(activity, getString(R.string.cache_size_limit) + " " + min + getString(R.string.mb_and) + max + getString(R.string.mb), Toast.LENGTH_LONG).show();

        }
        return sizeOK;
    }

    public boolean isThirtyDaysElapsed() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing install date defaults to 0, so the elapsed time is measured from the epoch and
        // the result is true.
        final long appInstallDate = prefs.getLong("app_install_date", 0);
        long currentDate = System.currentTimeMillis();
        return currentDate - appInstallDate > THIRTY_DAYS_MILLIS;
    }

    public long getDaysRemaining() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing install date defaults to now, giving 30. Example: 10.5 days elapsed leaves
        // 19.5 days, that is 28,080 minutes, then 468 hours, and integer division gives 19; after
        // 30 days the result goes negative.
        final long appInstallDate = prefs.getLong("app_install_date", System.currentTimeMillis());
        //get diff in days between appInstallDate and currentDate and subtract from 30 days to get days remaining.
        long currentTime = System.currentTimeMillis();
        long remain = (THIRTY_DAYS_MILLIS - (currentTime - appInstallDate)) / 1000 / 60; //minutes
        remain /= 60;
        remain /= 24; //days
        return remain;
    }

    public static boolean checkGPSAvailabilityOrWarn(final android.app.Activity activity) {
        boolean gpsavailable = true;
        // The Leap location manager is exempt; otherwise disabled GPS returns false and shows at
        // most one settings dialog at a time.
        if (!isGpsEnabled() && !(WelvavexBaseApplication.getLocationManager() instanceof LeapLocationManager)) {
            gpsavailable = false;
            if (!gpsDisabledAlertShowing) {
                gpsDisabledAlertShowing = true;
                AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                adb.setTitle(R.string.gps_title)
                        .setMessage(R.string.gps_disabled)
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.settings,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        activity.startActivity(intent);
                                    }
                                }
                        ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        gpsDisabledAlertShowing = false;
                    }

                }
                );
                // The dismiss listener needs API 17; on older versions only a cancel resets the
                // flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    adb.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            gpsDisabledAlertShowing = false;

                        }
                    });
                }

                adb.show();
            }
        }
        return gpsavailable;
    }

    private void registerActivityLifecycleCallbacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                // A count reaching 0 means no activity is visible any more.
                public void onActivityStopped(android.app.Activity activity) {
                    started--;

                    if (started == 0) {
                        Log.d(DEBUG_TAG, "ActivityLifecycleCallbacks: App is not visible.");
                        onAppBecameInvisible();
                    }
                }

                public void onActivityStarted(android.app.Activity activity) {
                    started++;

                    // Only the first started activity fires onAppBecameVisible; switching between
                    // activities keeps the count above 0.
                    if (started == 1) {
                        Log.d(DEBUG_TAG, "ActivityLifecycleCallbacks: App is visible.");
                        onAppBecameVisible();
                    }
                }

                public void onActivitySaveInstanceState(android.app.Activity activity, Bundle outState) {
                }

                public void onActivityResumed(android.app.Activity activity) {
                    resumed++;

                    // A resumed count of 0→1 is taken as moving to the foreground and 1→0 as
                    // moving to the background.
                    if (resumed == 1) {
                        Log.d(DEBUG_TAG, "ActivityLifecycleCallbacks: App running in foreground.");
                        onAppMovedToForeground();
                    }
                }

                public void onActivityPaused(android.app.Activity activity) {
                    resumed--;

                    if (resumed == 0) {
                        Log.d(DEBUG_TAG, "ActivityLifecycleCallbacks: App running in background.");
                        onAppMovedToBackground();
                    }
                }

                public void onActivityDestroyed(final android.app.Activity activity) {
                    created--;

                    // Reaching 0 created activities fires onLastActivityDestroy, and the next
                    // create fires onFirstActivityCreate again.
                    if (created == 0) {
                        Log.d(DEBUG_TAG, "ActivityLifecycleCallbacks: Last activity was destroyed.");
                        onLastActivityDestroy();
                    }
                }

                public void onActivityCreated(android.app.Activity activity, Bundle savedInstanceState) {
                    created++;
                    Debug.debugWrite(activity.getLocalClassName() + " is created");

                    if (created == 1) {
                        onFirstActivityCreate();
                    }
                }
            });
        }
    }

    public void onLastActivityDestroy() {
    }

    public void onFirstActivityCreate() {
    }

    /**
     * Method invoked when the application goes into the background from foreground.
     */
    public void onAppMovedToBackground() {
    }

    /**
     * Method invoked when the application goes into the foreground from background.
     */
    public void onAppMovedToForeground() {
    }

    /**
     * Method invoked when the application becomes visible.
     */
    public void onAppBecameVisible() {
    }

    /**
     * Method invoked when the application is no longer visible.
     */
    public void onAppBecameInvisible() {
    }

    public static boolean supportAppRunsInBackgroundDetection() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    public static boolean isRunningInForeground() {
        boolean foreground = true;

        // Below Ice Cream Sandwich the counters are never registered, so the method logs a warning
        // and assumes foreground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.w(DEBUG_TAG, "This method should only be used in Ice Cream Sandwich or higher!");
        } else {
            foreground = resumed > 0;
        }

        return foreground;
    }

    /**
     * Get the UserVoice Configuration.
     *
     * @return the UserVoiceConfig object or null if not available.
     */
    public Config getUserVoiceConfig() {
        return null;
    }

    /**
     * Launches the sunset dialog. This method can be overridden for customization.
     *
     * @param context The Activity context object for displaying the dialog.
     */
    public void launchSunsetDialog(final Context context) {
        // Builds an HTML message with a learn-more button that dismisses the dialog and then opens
        // the learning page.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(Html.fromHtml(getSunsetHtmlString()));
        dialogBuilder.setPositiveButton(R.string.learn_more, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendUserToSunsetLearningPage(context);
            }
        });

        dialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Navigates to the sunset learning page. This method can be overridden for customization.
     *
     * @param context The Activity context object for displaying the sunset page.
     */
    public void sendUserToSunsetLearningPage(Context context) {
        // Opens the article in whatever app handles ACTION_VIEW; startActivity throws
        // ActivityNotFoundException if no app can.
        Intent webIt = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example/knowledgebase/articles/848490"));
        context.startActivity(webIt);
    }

    /***
     * Returns HTML string of topic matter for the sunset dialog.
     * @return A string containing the HTML message for the sunset dialog.
     */
    private String getSunsetHtmlString() {
        // Two sections, each with a bold heading line followed by its message, separated by a
        // blank line for Html.fromHtml.
        StringBuffer buffer = new StringBuffer(100);
        buffer.append("<b>").append(getString(R.string.existing_members)).append(":").append("</b><br/>");
        buffer.append(getString(R.string.sunset_msg3)).append("<br/><br/>");
        buffer.append("<b>").append(getString(R.string.not_a_member)).append("</b><br/>");
        buffer.append(getString(R.string.sunset_msg));

        return buffer.toString();
    }
}
