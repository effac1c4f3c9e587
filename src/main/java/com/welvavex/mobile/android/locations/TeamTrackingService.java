/*
 * Runs as a started Android service that, while sharing is allowed, periodically posts this
 * device's fix, battery level, interval and an optional message or SOS type to a live-tracking
 * endpoint, and separately polls the tracked team's member locations. Most state is static and
 * shared between the service instance and static entry points, so init must run first because it
 * sets app and prefs. Preference flags record whether sending and polling are enabled so
 * restoreState can resume them, and AtomicBooleans stop a second start from scheduling a second
 * timer. Sending runs on a Timer thread that reuses a recent fix or waits for a single-shot fix
 * delivered by local broadcast. Polling runs on its own Timer whose start and stop are static, so
 * it is not tied to the service's lifecycle.
 */
package com.welvavex.mobile.android.locations;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.GetLiveTrackingInfo;
import com.welvavex.outdoors.gpsapp.restapi.UpdateLiveTrackingInfo;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Team tracking service that
 * - fetches the locations of the tracked team
 * - sends current position
 */

public class TeamTrackingService extends Service {
  /**
   * Action that makes onStartCommand clear the persisted send flag and stop the service; any other
   * action restarts the send timer.
   */
  private static final String ACTION_STOP = "ACTION_STOP";
  private static final int GET_LOCATIONS_INTERVAL = 60; // sec
  public static final int SEND_LOCATION_INTERVAL_DEFAULT = 60; // sec
  public static final String GPS_DISABLED = "gps_disabled";
  /**
   * Set by getSendLocationInterval and sent with every update; it stays 0 until sending has been
   * started once.
   */
  private static int currentSendLocationInterval;
  private static SharedPreferences prefs;
  private static Timer sendLocationTimer;
  private static Timer getLocationsTimer;
  private static Team currentlyTrackingTeam;
  private static final Object teamLock = new Object();
  /**
   * True from a successful startLocationUpdates until stopLocationUpdates; compareAndSet on it
   * makes repeated starts and stops do nothing.
   */
  private static AtomicBoolean isSendingLocationUpdates = new AtomicBoolean();
  private static AtomicBoolean isGettingLocationUpdates = new AtomicBoolean();
  /**
   * Set in onCreate and cleared in onDestroy; static code checks it for null before stopping the
   * service or updating the notification from a send callback.
   */
  private static TeamTrackingService instance;
  private static OutdoorsApplication app;
  private static GpsFixData lastSentLocation;
  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;
  private BroadcastReceiver singleShotLocationUpdateBroadcastReceiver;
  /**
   * Written by the single-shot receiver and read, then cleared, by sendLocationUpdate; barrier is
   * the monitor the receiver notifies to wake that waiting sender.
   */
  private static Location singleShotLocation;
  private static final Object barrier = new Object();
  /**
   * In milliseconds, and used twice: as the oldest a last good fix may be and still be reused, and
   * as the longest wait for a single-shot fix.
   */
  private static final long MAX_GOOD_FIX_AGE = 5000;
  private static String currentLiveTrackingMessage;
  private static String currentMessageType;
  /**
   * Keeps the last non-null sticky battery intent, so a missing battery intent on a later tick
   * reuses the previous reading.
   */
  private static Intent lastBatteryStatus;
  /**
   * Set when the message changes so that the next send result, success or failure, shows one
   * confirming toast.
   */
  private static boolean toConfirmMessageSent = false;

  @Override
  public void onCreate() {
    Log.i("TeamTrackingService", "Team Tracking service created.");
    super.onCreate();
    // The team is loaded and both locks are taken before any timer runs, so the CPU and Wi-Fi stay
    // awake between ticks with the screen off.
    updateCurrentlyTrackingTeam();
    acquireWakeLock();
    acquireWifiLock();
    // Registered before sending starts so that single-shot fixes requested by sendLocationUpdate
    // can reach it.
    registerSingleShotLocationBroadastReceiver();
    OutdoorsApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
    instance = this;
  }

  public static void init(Application theApp) {
    app = (OutdoorsApplication) theApp;
    prefs = PreferenceManager.getDefaultSharedPreferences(theApp.getApplicationContext());
  }
  /**
   * -1 means the app was in the foreground at the last send; otherwise it holds when
   * sendLocationUpdate first saw it in the background.
   */
  private static long backgroundTimestamp = -1;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i("TeamTrackingService", "Team Tracking service started.");
    String receivedAction = intent.getAction();
    if (ACTION_STOP.equals(receivedAction)) {
      prefs.edit().putBoolean("allow_sending_my_location", false).commit();
      stopSelf();
    } else {
      // Stopping first lets a repeated start command reschedule the timer with the current
      // interval preference; without it, compareAndSet would refuse to start again.
      stopLocationUpdates();
      startLocationUpdates();
    }
    // START_REDELIVER_INTENT has the system restart a killed service and redeliver the last
    // intent, so a stop or start request is replayed.
    return START_REDELIVER_INTENT;
  }

  @Override
  public void onDestroy() {
    Log.i("TeamTrackingService", "Team Tracking service destroyed.");
    unregisterSingleShotLocationBroadastReceiver();
    stopLocationUpdates();
    releaseWifiLock();
    releaseWakeLock();
    instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Start sending my location asynchronously.
   */
  public static void startSendingLocationUpdates() {
    // The flag is persisted so restoreState can resume sending after the app restarts.
    prefs.edit().putBoolean("allow_sending_my_location", true).commit();
    Intent it = new Intent(app.getApplicationContext(), TeamTrackingService.class);
    app.getApplicationContext().startService(it);
  }

  /**
   * Restores the state of location sending.
   */
  public static void restoreState() {
    // Sending resumes only while GPS is enabled, but polling resumes whenever its flag was left
    // on.
    if (prefs.getBoolean("allow_sending_my_location", false)
        && WelvavexBaseApplication.isGpsEnabled()) {
      startSendingLocationUpdates();
    }

    if (prefs.getBoolean("getting_team_locs_enabled", false)) {
      startGetLocations();
    }
  }

  /**
   * Stop sending my location
   */
  public static void stopSendingLocationUpdates() {
    // Does nothing while not sending, so the persisted flag is left untouched in that case.
    if (isSendingLocationUpdates()) {
      prefs.edit().putBoolean("allow_sending_my_location", false).commit();
      Intent it = new Intent(app.getApplicationContext(), TeamTrackingService.class);
      app.getApplicationContext().stopService(it);
    }
  }

  private void registerSingleShotLocationBroadastReceiver() {
    if (singleShotLocationUpdateBroadcastReceiver == null) {
      // Created once and reused, so re-registering never makes a second receiver.
      singleShotLocationUpdateBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
          // Stored before notify so the waiting sender finds it non-null once woken; the waiter
          // also polls every 500 ms, so a notify that comes before its wait only delays it.
          singleShotLocation = intent.getExtras().getParcelable(
              "BROADCAST_EXTRA_SINGLE_SHOT_LOCATION");
          synchronized (barrier) {
            barrier.notify();
          }
        }
      };
    }

    IntentFilter intentFilter = new IntentFilter("BROADCAST_ACTION_SINGLE_SHOT_LOCATION_UPDATE");
    LocalBroadcastManager.getInstance(this).registerReceiver(singleShotLocationUpdateBroadcastReceiver, intentFilter);
  }

  private void unregisterSingleShotLocationBroadastReceiver() {
    if (singleShotLocationUpdateBroadcastReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(singleShotLocationUpdateBroadcastReceiver);
    }
  }

  /**
   * Acquires PARTIAL_WAKE_LOCK to keep CPU turned on
   */
  private void acquireWakeLock() {
    PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
    // A partial wake lock keeps the CPU running with the screen off so Timer tasks still fire;
    // releaseWakeLock must balance it.
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TeamTrackingService.wakeLock");
    wakeLock.acquire();
  }

  /**
   * Releases the PARTIAL_WAKE_LOCK acquired by acquireWakeLock.
   * Should be called in pair with acquireWakeLock.
   */
  private void releaseWakeLock() {
    if (wakeLock != null) {
      wakeLock.release();
      wakeLock = null;
    }
  }

  /**
   * Acquires WIFI_MODE_FULL to keep wifi service turned on
   */
  private void acquireWifiLock() {
    WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "TeamTrackingService.wifiLock");
    wifiLock.acquire();
  }

  /**
   * Releases the WIFI_MODE_FULL lock acquired by acquireWifiLock.
   * Should be called in pair with acquireWifiLock
   */
  private void releaseWifiLock() {
    if (wifiLock != null) {
      wifiLock.release();
      wifiLock = null;
    }
  }


  /**
   * @return true if can send team tracking status updates.
   */
  public static boolean canSendTeamTrackingUpdates() {
    // Needs a logged-in user and the "teams_enable" preference, then also enabled location
    // services.
    boolean yes = LoginManager.getInstance().isUserLoggedIn()
        && prefs.getBoolean("teams_enable", false);

    // When location is off it returns false and broadcasts the failure with reason GPS_DISABLED so
    // listeners can tell the user.
    if (yes && !((AndroidLocationManager)LocationManager.getActiveLocationManager()).isLocationEnabled()) {
      yes = false;
      // notify listeners that location is disabled
      final Intent it = new Intent("BROADCAST_ACTION_TEAM_TRACKING_UPDATE_FAILED");
      it.putExtra("BROADCAST_EXTRA_TEAM_TRACKING_UPDATE_FAILURE_REASON", GPS_DISABLED);
      LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(it);
    }
    return yes;
  }

  /**
   * Reset the latest team to track
   */
  public static void clearCurrentlyTrackingTeam() {
    synchronized (teamLock) {
      prefs.edit().remove("team_tracking_id").commit();
      currentlyTrackingTeam = null;
    }
  }

  /**
   * Update the latest team to track
   */
  public static void updateCurrentlyTrackingTeam() {
    // -1 means no team id is saved; the tracked team is then null.
    int savedTeamId = prefs.getInt("team_tracking_id", -1);
    synchronized (teamLock) {
      if (savedTeamId != -1) {
        // The full team is read from the local SQLite store, with the current team object passed
        // in along with the id.
        currentlyTrackingTeam = ((SQLiteTripManager)TripManager.getInstance())
            .getFullTeam(savedTeamId, currentlyTrackingTeam);
      } else {
        currentlyTrackingTeam = null;
      }
    }
  }

  /**
   * Gets the team whose locations are tracked.
   * @return the currently tracked team, or null if none is saved.
   */
  public static Team getCurrentlyTrackingTeam() {
    synchronized (teamLock) {
      // Reloads lazily and still returns null when no id is saved; calling
      // updateCurrentlyTrackingTeam inside teamLock works because Java monitors are reentrant.
      if (currentlyTrackingTeam == null) {
        updateCurrentlyTrackingTeam();
      }

      return currentlyTrackingTeam;
    }
  }

  /**
   * Sets the message to send and, if it changed, sends a location update with it right away.
   */
  public static void setLiveTrackingMessage(String message) {
    // message must not be null, since equals is called on it; an unchanged message sends nothing.
    if (!message.equals(currentLiveTrackingMessage)) {
      toConfirmMessageSent = true;
      currentLiveTrackingMessage = message;
      // A new thread is used because sendLocationUpdate may block up to 5 s for a fix and does
      // network work; it runs even when periodic sending is off, subject only to
      // canSendTeamTrackingUpdates.
      new Thread() {
        public void run() {
          sendLocationUpdate();
        }
      }.start();
    }
  }

  public static String getLiveTrackingMessage() {
    return currentLiveTrackingMessage;
  }

  /**
   * @return true if the current message has "SOS" type.
   */
  public static boolean isSOS() {
    return currentMessageType != null && currentMessageType.equals("SOS");
  }

  /**
   * Sets "SOS" type for the current message.
   */
  public static void setSOS(boolean isSOS) {
    if (isSOS) {
      currentMessageType = "SOS";
    } else {
      currentMessageType = null;
    }
  }

  protected void setLastSentLocation(GpsFixData fix) {
    lastSentLocation = fix;
  }

  public GpsFixData getLastSentLocation() {
    return lastSentLocation;
  }

  /**
   * The preference is stored as a string, so a non-numeric value makes Integer.valueOf throw; "30"
   * gives 30 s, a 30000 ms timer period.
   */
  private int getSendLocationInterval() {
   String userChoice = prefs.getString("send_my_location_interval_in_secs", null);
    if (userChoice != null) {
      currentSendLocationInterval = Integer.valueOf(userChoice);
    } else {
      currentSendLocationInterval = SEND_LOCATION_INTERVAL_DEFAULT;
    }

    Log.i("TeamTrackingService", "currentSendLocationInterval: " + currentSendLocationInterval);
    return currentSendLocationInterval;
  }

  private void startLocationUpdates() {
    if (canSendTeamTrackingUpdates()) {
      // Only the first caller schedules; a delay of 0 sends at once, then every interval, e.g. 60
      // s by default gives 60000 ms.
      if (isSendingLocationUpdates.compareAndSet(false, true)) {
        sendLocationTimer = new Timer();
        sendLocationTimer.schedule(new sendLocationTask(), 0, getSendLocationInterval() * 1000L);
        // Makes the service foreground with the "no location sent yet" title until the first
        // successful send.
        showOrUpdateNotification(false);
        Intent it = new Intent("BROADCAST_ACTION_TEAM_TRACK_LOC_UPDATE_STATE_CHANGED");
        LocalBroadcastManager.getInstance(app).sendBroadcast(it);

        // Toast needs a Looper thread, hence the helper.
        runOnLooperEnabledThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(app.getApplicationContext(), R.string.team_location_updates_started, Toast.LENGTH_SHORT)
              .show();
          }
        });
      }
    } else {
      // When updates cannot be sent the flag is cleared so restoreState does not retry, and the
      // service stops.
      prefs.edit().putBoolean("allow_sending_my_location", false).commit();
      stopSelf();
    }
  }

  private void stopLocationUpdates() {
    // The timer is cancelled even if the flag is already false, so no stray timer keeps ticking.
    if (sendLocationTimer != null) {
      sendLocationTimer.cancel();
      sendLocationTimer = null;
    }
    // The notification removal, state broadcast and toast happen only on a real transition from
    // sending to stopped.
    if (isSendingLocationUpdates.compareAndSet(true, false)) {
      removeNotification();
      Intent it = new Intent("BROADCAST_ACTION_TEAM_TRACK_LOC_UPDATE_STATE_CHANGED");
      LocalBroadcastManager.getInstance(app).sendBroadcast(it);

      runOnLooperEnabledThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(app.getApplicationContext(), R.string.team_location_updates_stopped, Toast.LENGTH_SHORT)
          .show();
        }
      });
    }
  }

  static class getLocationsTask extends TimerTask {
    public void run() {
      // The lock is held while the team is reloaded and the request is started; the success
      // callback takes teamLock again before updating the team's users.
      synchronized (teamLock) {
        updateCurrentlyTrackingTeam();
        if (currentlyTrackingTeam != null) {
          new GetLiveTrackingInfo(new RestAPISuccessFailureListener() {

            @Override
            public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
              // The member list is refreshed only when the server reports new members; the update
              // broadcast goes out on every success.
              if(((GetLiveTrackingInfo) successfulMethod).hasNewMembers() == true) {
                synchronized (teamLock) {
                AndroidOnlineTripManager.getInstance().updateUsersForTeam(currentlyTrackingTeam);
                }
              }

              LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(
                  new Intent("com.welvavex.mobile.android.BROADCAST_ACTION_TEAM_TRACKING_UPDATED"));
            }

            @Override
            public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception) {
              LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(
                  new Intent("BROADCAST_ACTION_TEAM_TRACKING_UPDATE_FAILED"));
            }
          }, currentlyTrackingTeam).execute();
        } else {
          // With no saved team, polling stops and its flag is cleared; a TimerTask may cancel its
          // own Timer this way.
          stopGetLocations();
        }
      }
    }
  }

  class sendLocationTask extends TimerTask {
    public void run() {
      sendLocationUpdate();
    }
  }

  public static void startGetLocations() {
    // The persisted flag lets restoreState resume polling; first poll is immediate, then every 60
    // × 1000 = 60000 ms.
    if (isGettingLocationUpdates.compareAndSet(false, true)) {
      prefs.edit().putBoolean("getting_team_locs_enabled", true).commit();
      getLocationsTimer = new Timer();
      getLocationsTimer.schedule(new getLocationsTask(), 0, GET_LOCATIONS_INTERVAL * 1000);
    }
  }

  public static void stopGetLocations() {
    if (isGettingLocationUpdates.get()) {
      prefs.edit().putBoolean("getting_team_locs_enabled", false).commit();
      if (getLocationsTimer != null) {
        getLocationsTimer.cancel();
      }
      isGettingLocationUpdates.set(false);
    }
  }

  /**
   * Runs off the main thread and blocks for up to MAX_GOOD_FIX_AGE while waiting for a fix.
   */
  private static void sendLocationUpdate() {
    // Called both from the timer and from setLiveTrackingMessage's thread; when sending is no
    // longer allowed it clears the flag and stops the service.
    if (!canSendTeamTrackingUpdates()) {
      prefs.edit().putBoolean("allow_sending_my_location", false).commit();
      if (instance != null) {
        instance.stopSelf();
      }
    } else {
      // After background_timeout_in_secs in the background, e.g. 600 giving 600000 ms, each tick
      // switches to the power-saving mode and returns without sending; returning to the foreground
      // resets the clock.
      if (!WelvavexBaseApplication.isRunningInForeground()) {
        if (backgroundTimestamp == -1) {
          backgroundTimestamp = System.currentTimeMillis();
        }
        int timeout = prefs.getInt("background_timeout_in_secs", -1);
        if (timeout != -1) {
          long timeoutMillis = timeout * 1000L;
          long deltaTime = System.currentTimeMillis() - backgroundTimestamp;
          if (deltaTime > timeoutMillis) {
            OutdoorsApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
            return;
          }
        }
      } else {
        backgroundTimestamp = -1;
      }

      AndroidLocationManager androidLM = WelvavexBaseApplication.getLocationManager();
      GpsFixData theFix = null;
      GpsFixData lastGoodFix = androidLM.getLastGoodPosition();

      // A last good fix under 5000 ms old, by its system timestamp, is reused; e.g. one 3 s old is
      // sent, one 7 s old triggers a single-shot request.
      if (lastGoodFix == null || (System.currentTimeMillis() - lastGoodFix.getSystemTimestamp() > MAX_GOOD_FIX_AGE)) {
        androidLM.requestSingleShotLocationUpdate();

        long startTime = System.currentTimeMillis();
        // Waits in 500 ms slices until the receiver supplies a fix or 5000 ms have passed; an
        // interrupt is only logged and the wait continues.
        while (singleShotLocation == null) {
          try {
            synchronized (barrier) {
              barrier.wait(500);
            }
          } catch (InterruptedException e1) {
            e1.printStackTrace();
          }
          if (System.currentTimeMillis() - startTime >= MAX_GOOD_FIX_AGE) {
            break;
          }
        }

        if (singleShotLocation != null) {
          theFix = AndroidLocationManager.createGpsFix(singleShotLocation);
          // Cleared so the next call waits for a new broadcast instead of resending this one.
          singleShotLocation = null;
        }
      } else {
        theFix = lastGoodFix;
      }

      // With no fix, nothing is sent on this tick.
      if (theFix != null) {
        final GpsFixData fix = theFix;
        boolean useMockLocations = WelvavexBaseApplication.isEmulator() || AndroidLocationManager.isUsingMockLocations(app);
        boolean isRepetedFix = checkFixRepetation(fix);

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the sticky battery intent without actually
        // registering anything.
        Intent batteryStatus = app.registerReceiver(null, ifilter);
        if (batteryStatus != null) {
          lastBatteryStatus = batteryStatus;
        }
        // The cast makes this floating-point, e.g. level 45 of scale 100 gives 45.0.
        double batteryLevel = (double)lastBatteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            / lastBatteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100) * 100;

        Debug.debugWrite("TTM::Sending team tracking fix: " + fix);
        new UpdateLiveTrackingInfo(new RestAPISuccessFailureListener() {

          @Override
          public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
            // Updated only on success, so the repeat check compares against the last fix the
            // server accepted.
            lastSentLocation = fix;
            if (toConfirmMessageSent) {
              toConfirmMessageSent = false;
              runOnLooperEnabledThread(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(app.getApplicationContext(), R.string.message_sent, Toast.LENGTH_SHORT).show();
                }
              });
            }
            if (instance != null) {
              // The title changes to the last-sent form; the null check covers sends made after
              // the service was destroyed.
              showOrUpdateNotification(true);
            }
          }

          @Override
          public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception exception) {
            // On failure only the pending message toast is shown; the notification is left
            // unchanged.
            if (toConfirmMessageSent) {
              toConfirmMessageSent = false;
              runOnLooperEnabledThread(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(app.getApplicationContext(), R.string.error_sending_message, Toast.LENGTH_SHORT).show();
                }
              });
            }
          }
        }, fix, isRepetedFix, useMockLocations, currentLiveTrackingMessage, currentMessageType,
           batteryLevel, currentSendLocationInterval).execute();
      }
    }
  }

  /**
   * Checks if new fix is repeated.
   * Fix is repeated if any one of the following true:
   * - it has same timestamp
   * - it has same lat, lon and quality
   * 
   * @param newFix - new fix to check
   * @return true if new fix is repeated.
   */
  private static boolean checkFixRepetation(GpsFixData newFix) {
    // False when there is no previously sent fix; otherwise true when timestamps match or when
    // latitude, longitude and quality all match.
    return lastSentLocation != null && newFix != null
        && (lastSentLocation.getTimestamp() == newFix.getTimestamp()
            || (lastSentLocation.getLatitude() == newFix.getLatitude())
            && lastSentLocation.getLongitude() == newFix.getLongitude()
            && lastSentLocation.getQuality() == newFix.getQuality());
  }

  private static void runOnLooperEnabledThread(final Runnable runnable) {
    // A thread that already has a Looper, such as the main thread, runs the task inline; otherwise
    // a new thread prepares a Looper, posts the task to its Handler and loops.
    if (Looper.myLooper() != null) {
      runnable.run();
    } else {
      new Thread() {
        public void run() {
          Looper.prepare();
          new Handler(Looper.myLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
              runnable.run();
              return true;
            }
          }).sendEmptyMessage(0);
          Looper.loop();
        }
      }.start();
    }
  }


  private static void showOrUpdateNotification(boolean locationSent) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(app);
    builder.setSmallIcon(R.drawable.ic_stat_team)
        .setContentText(app.getString(R.string.send_location_updates_on))
        .setOngoing(true);
    if (!locationSent) {
      // A when of 0 marks the "no location has been sent" state.
      builder.setWhen(0);
      builder.setContentTitle(app.getText(R.string.no_location_has_been_sent));
    } else {
      builder.setContentTitle(app.getText(R.string.location_last_sent_at));
    }

    Context appContext = app.getApplicationContext();
    Intent resultIntent = new Intent(appContext, app.getMainActivityClass());
    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    resultIntent.setAction(Intent.ACTION_MAIN);

    // FLAG_UPDATE_CURRENT with request code 0 makes repeated calls update the same pending intent
    // that opens the main activity.
    PendingIntent pi = PendingIntent.getActivity(appContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(pi);

    // The fixed id 5 makes each call replace the same ongoing notification; instance must be
    // non-null here.
    instance.startForeground(5, builder.build());
  }

  private void removeNotification() {
    // true also removes the ongoing notification.
    stopForeground(true);
  }


  public static boolean isSendingLocationUpdates() {
    return isSendingLocationUpdates.get();
  }
}
