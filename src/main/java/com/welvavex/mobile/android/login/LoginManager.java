package com.welvavex.mobile.android.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.android.service.TripRecordingService;
import com.welvavex.mobile.android.user.SQLiteUserProfileManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.exceptions.RecordNotFoundException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.init.UserProfileManager;
import com.welvavex.outdoors.gpsapp.restapi.GetAnonymousAuthToken;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginAuthToken;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

/**
 * Process-wide coordinator for logging in and out; it holds the application context and reports
 * outcomes through local broadcasts.
 */
public class LoginManager {

  private static LoginManager instance = null;

  private final Object loginLock = new Object();

  private Handler successHandler;
  private Handler failedHandler;
  protected RestAPISuccessFailureListener apiListener;

  protected final Context context;

  protected SharedPreferences mPrefs;

  private OutdoorsApplication app;

  /**
   * Creates a new instance of the LoginManager, stores the context (must be the application).
   * @param _context
   */
  public LoginManager(Context _context) {
    context = _context;
    // This cast throws ClassCastException unless the context is the OutdoorsApplication instance.
    app = (OutdoorsApplication) context;
    mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    setupCallbacks();
  }

  /**
   * Returns the singleton instance for the class.
   * @return The singleton instance of the LoginManager.
   */
  public static LoginManager getInstance() {
    // This does not throw; callers get null after the developer issue is reported.
    if (instance == null) {
      WelvavexBaseApplication.notifyDeveloperIssue("LM", "LoginManager is not instantiated!", false);
    }
    return instance;
  }

  /**
   * Must be called by the concrete implementation early in the program's execution to set the singleton.
   * @param _instance The instance that is to be set; a developer issue is reported if this is called more
   *          than once.
   */
  public static void instantiate(final LoginManager _instance) {
    // The first instance wins; later calls only report a developer issue and do not replace it.
    if (instance == null) {
      instance = _instance;
    } else {
      WelvavexBaseApplication.notifyDeveloperIssue("LM",
          "Cannot instantiate LoginManager more than once. An instance already exists!", false);
    }
  }

  /**
   * Should be called to check if the login user prompt is to be shown or not.
   */
  public boolean shouldPromptForLogin() {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_login_prompt",
        true);
  }

  /**
   * Use this to update the preference so that the login user prompt is no longer shown.
   */
  public void skipInitialLoginPrompt() {
    final SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    preferenceEditor.putBoolean("pref_login_prompt", false);
    preferenceEditor.apply();
  }

  /**
   * Returns the Activity.class that should be used for Login.
   * @param activityContext An instance of the context for the called Activity.
   * @return Class object for the application.
   */
  private Class loginActivityClass(final Activity activityContext) {
    return ((WelvavexBaseApplication) activityContext.getApplication()).getLoginActivityClass();
  }

  /**
   * Returns the Activity.class that should be used for Register/Creating an account.
   * @param activityContext An instance of the context for the called Activity.
   * @return Class object for the application.
   */
  private Class registerActivityClass(final Activity activityContext) {
    return ((WelvavexBaseApplication) activityContext.getApplication()).getRegisterActivityClass();
  }

  /**
   * Displays the activity that the user should use for login purposes. Uses startActivityForResult with
   * request code Constants.Dialog.LOGIN_REQUEST.
   * @param activityContext
   */
  protected void showLoginScreen(final Activity activityContext) {

    final Intent loginIntent = new Intent(activityContext, loginActivityClass(activityContext));
    // REORDER_TO_FRONT brings an existing login activity to the front instead of stacking a second
    // one.
    loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // LOGIN_REQUEST is the code the calling activity sees in onActivityResult for both login and
    // register.
    activityContext.startActivityForResult(loginIntent, Constants.Dialog.LOGIN_REQUEST);
  }

  /**
   * Displays the create an account / register activity used by the application.
   * @param activityContext Context of the source activity.
   */
  public void register(final Activity activityContext) {

    final Intent registerIntent = new Intent(activityContext, registerActivityClass(activityContext));
    registerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    activityContext.startActivityForResult(registerIntent, Constants.Dialog.LOGIN_REQUEST);
  }

  /**
   * Returns the last username stored by the system (or an empty string).
   * @return String of the last username or an empty string.
   */
  public String getUsername() {
    return ConfigurationManager.username.get();
  }

  /**
   * Returns the last password stored by the system (or an empty string is). This should only be used in the
   * login screen to pre-fill the user field only.
   * @return String of the last password or an empty string.
   */
  public String getPassword() {
    return ConfigurationManager.password.get();
  }

  /**
   * Checks existence of the username and password prior to login, if not found then this is false. If exists
   * then it does not mean they are good, only that they exist.
   * @return True if username and password are set, false if not.
   */
  public boolean credentialsSet() {
    return (app.getUserIdentification().length() != 0 && ConfigurationManager.password.get()
        .length() != 0);

  }

  /**
   * Copies the data from the element to the configuration manager for storing.
   * @param username The username provided by the user via the application.
   * @param password The password as provided by the user via the application.
   */
  public void updateCredentials(final String username, final String password) {
    ConfigurationManager.username.set(username);
    ConfigurationManager.password.set(password);
  }

  /**
   * Returns an auth token fetched via a synchronous call to the REST Api. If the session key has expired then
   * it performs a login (or an anonymous token request when not logged in) to get a new session key. If the
   * credentials were cleared by a failed login an InvalidCredentialsException is thrown, and if no session
   * key could be obtained a WelvavexException with the errorUnexpected message is thrown.
   * @return String of the current session key.
   * @throws WelvavexException If no session key could be obtained.
   */
  public String getAuthToken(final String forMethodName) throws WelvavexException {
    // Holding the same lock as login() keeps two threads from fetching a new session key at the
    // same time.
    synchronized (loginLock) {
      if (ConfigurationManager.isSessionKeyExpired()) {

        final RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
          @Override
          public void onRestAPIMethodCallFailure(final RestAPIMethod failedMethod, final Exception e) {
            ConfigurationManager.sessionKey.set("");
            // Only credential errors clear the stored login; other failures just empty the session
            // key so the check below throws.
            if (e instanceof InvalidCredentialsException || e instanceof RecordNotFoundException) {
              logout();
            }
          }

          @Override
          public void onRestAPIMethodCallSuccess(final RestAPIMethod successfulMethod) {
          }
        };

        RestAPIMethod request;
        boolean tryLogin = false;

        if (isUserLoggedIn() && credentialsSet()) {

          tryLogin = true;
          request = getLoginAuthTokenMethod(listener);
          ((GetLoginAuthToken) request).setForMethodName(forMethodName);
        } else {
          request = new GetAnonymousAuthToken(listener);
          ((GetAnonymousAuthToken) request).setForMethodName(forMethodName);
        }

        // Run synchronously (false), so the listener has finished and the session key is final
        // before it is checked below.
        request.execute(false);
        // credentialsSet() turning false here means the failure listener logged the user out
        // because of rejected credentials.
        if (tryLogin && !credentialsSet()) {
          throw new InvalidCredentialsException();
        }

        // An empty key after the request means the fetch failed without a credential error, for
        // example a network error.
        if (ConfigurationManager.sessionKey.isEmpty()) {
          throw new WelvavexException(context.getString(R.string.errorUnexpected));
        }
      }
    }
    return ConfigurationManager.sessionKey.get();
  }
  
  protected void closeActiveTrip() {
		final Trip currentTrip = app.getRecordingTrip();
		if (currentTrip != null) {
      final SharedPreferences.Editor prefEditor = mPrefs.edit();
      // The edits are collected in one editor and applied together; nothing is written until
      // apply().
      prefEditor.putString(context.getString(R.string.pref_cwp_name), null);
			ConfigurationManager.currentlyRecordingTripId.set(-1L);
			ConfigurationManager.currentlyRecordingTripPaused.set(false);
			if (mPrefs.getBoolean("DEMO_MODE", false)) {
				prefEditor.putInt("DEMO_TRIP_ID", -1);
			}
      prefEditor.apply();

			// The trip is saved with flag 11 cleared before recording stops, so the stored trip is
			// no longer marked by that flag.
			currentTrip.setFlag(11, false);
			final SQLiteTripManager tm = (SQLiteTripManager)TripManager.getInstance();
			tm.saveTrip(currentTrip);

			final ActivityRecorder recorder = app.getActivityRecorder();
			// The service is stopped and the trip closed only when a recorder exists; otherwise
			// only the stored flags are reset.
			if (recorder != null) {
				recorder.stop();
				recorder.close();
			
				final Intent intent = new Intent(context, TripRecordingService.class);
				context.stopService(intent);
				app.closeTrip();
			}
		}
	}

  /**
   * Performs a login with the credentials stored in the preferences, without an activity to show the login
   * screen from.
   * @param forMethodName Name of the caller the login is made for.
   */
  public void login(final String forMethodName) {
    login(null, false, forMethodName);
  }

  /**
   * Performs the login of the credentials stored in the preferences. If the user is already logged in with a
   * valid session key the login is reported as successful. If there are no credentials (username and
   * password not set) or the screen is forced then the login screen is shown, when an activity is given.
   * @param activityContext Context of the source activity.
   * @param forceLoginScreen Flag to force the showing of the login screen.
   * @param forMethodName Name of the caller the login is made for.
   */
  public void login(final Activity activityContext, final boolean forceLoginScreen, final String forMethodName) {
    synchronized (loginLock) {

      // With a valid session no request is made; success is broadcast right away and purchases
      // sync in the background.
      if (isUserLoggedIn() && !ConfigurationManager.isSessionKeyExpired()) {
        PurchaseManager.getInstance().syncPurchases(new SuccessFailListener() {

          @Override
          public void success(final Object successfulItem) {
            MessageManager.getInstance().fetchMessagesFromServer(null);
          }

          @Override
          public void failure(Object failureItem, String details) {
            // Nothing
          }
        });
        loginSuccessful();
      } else if (credentialsSet() && !forceLoginScreen) {

        // handle the login case and make the REST call:
        final GetLoginAuthToken gat = getLoginAuthTokenMethod(apiListener);
        gat.setForMethodName(forMethodName);
        // Asynchronous (true): the result comes back through apiListener, which posts to the main
        // thread handlers.
        gat.execute(true);

      } else if (activityContext != null) {

        // Show the login stuff
        showLoginScreen(activityContext);
      }
    }
  }

  /**
   * Forces a login with the stored credentials, never showing the login screen.
   */
  public void forceLogin(final String forMethodName) {
    // This skips the logged-in and credentials checks, so with cleared credentials it sends an
    // empty username and password.
    final GetLoginAuthToken gat = getLoginAuthTokenMethod(apiListener);
    gat.setForMethodName(forMethodName);
    gat.execute(true);
  }

  /**
   * Performs the logout of the credentials stored in the preferences. The data in the ConfigurationManager is
   * wiped as a result, the active trip is closed and purchases are cleared and synced again.
   */
  public void logout() {
    // Credentials are cleared first so the Crashlytics user fields below report the empty values,
    // not the old user.
    updateCredentials("", "");

    ConfigurationManager.userEmail.set("");
    ConfigurationManager.userId.set(-1L);
    ConfigurationManager.sessionKey.set("");
    ConfigurationManager.isUserLoggedIn.set(false);

    // clear social network setup
    ConfigurationManager.facebookSetup.set(false);
    ConfigurationManager.twitterSetup.set(false);

    // clear youtube account
    ConfigurationManager.youtubeUserName.set("");
    ConfigurationManager.youtubePassword.set("");

    ConfigurationManager.weight.set("0.0");
    Crashlytics.getInstance().core.setUserIdentifier("" + ConfigurationManager.userId.get());
    Crashlytics.getInstance().core.setUserName(ConfigurationManager.username.get());
    Crashlytics.getInstance().core.setUserEmail(ConfigurationManager.userEmail.get());
    Crashlytics.getInstance().core.setString("server", ConfigurationManager.serverUrl.get());

    DigitalMapBundlesManager.getInstance().clearCachedMapPackAccess();
    // Closing the active trip keeps its recording from carrying over to the next user.
    closeActiveTrip();
    PurchaseManager.getInstance().clearAllPurchasesFromDB();
    PurchaseManager.getInstance().syncPurchases(new SuccessFailListener() {

      @Override
      public void success(final Object successfulItem) {
        MessageManager.getInstance().fetchMessagesFromServer(null);
      }

      @Override
      public void failure(Object failureItem, String details) {
        // Nothing
      }
    });

    final Intent logoutBroadcast = new Intent("BROADCAST_ACTION_LOGOUT");
    LocalBroadcastManager.getInstance(context).sendBroadcast(logoutBroadcast);
  }

  /**
   * This call logs the user out without deleting their saved credentials (username/password).
   * Unlike logout() it only clears the session and social network state; it does not close the active trip
   * or sync purchases.
   */
 
  public void logoutWithoutClearingCredentials() {
    ConfigurationManager.sessionKey.set("");
    // The timestamp is reset with the key so the session counts as expired, while the username and
    // password stay for a later automatic login.
    ConfigurationManager.sessionKeyTimeStamp.set(-1L);
    ConfigurationManager.isUserLoggedIn.set(false);

    // clear social network setup
    ConfigurationManager.facebookSetup.set(false);
    ConfigurationManager.twitterSetup.set(false);
  }

  /*
   * The login was successful, call this method on all other classes / sub classes so that it gets notified
   * properly.
   */
  public void loginSuccessful() {
    // A Crashlytics failure must not stop the success broadcast below.
    try {
      Crashlytics.getInstance().core.setUserIdentifier("" + ConfigurationManager.userId.get());
      Crashlytics.getInstance().core.setUserName(ConfigurationManager.username.get());
      Crashlytics.getInstance().core.setUserEmail(ConfigurationManager.userEmail.get());
      Crashlytics.getInstance().core.setString("server", ConfigurationManager.serverUrl.get());
    } catch (final Exception e) {
    }
    final Intent loginBroadcast = new Intent("com.welvavex.mobile.android.login.LOGIN_COMPLETED");
    LocalBroadcastManager.getInstance(context).sendBroadcast(loginBroadcast);
  }

  /*
   * The login failed or it was aborted, call this method on all other classes / sub classes so that it gets
   * notified properly.
   */
  public void loginFailedOrAborted(final int errorRes, final Object error) {
    final Context _context = context;

    String errorMessage;

    // Only WelvavexException messages are shown to the user; any other error falls back to the
    // errorRes string.
    if (error != null && error instanceof WelvavexException) {
      errorMessage = ((Exception) error).getMessage();
    } else {
      errorMessage = _context.getString(errorRes);
    }

    Intent loginFailed = new Intent("com.welvavex.mobile.android.login.LOGIN_FAILED");
    loginFailed.putExtra("extra_error_message", errorMessage);
    LocalBroadcastManager.getInstance(_context).sendBroadcast(loginFailed);
  }

  /**
   * Returns the GetLoginAuthToken or a sub-class of it to perform login actions on.
   * @return The configured login token call.
   */
  public GetLoginAuthToken getLoginAuthTokenMethod(final RestAPISuccessFailureListener listener) {
    return new GetLoginAuthToken(listener);
  }

  /**
   * Returns whether the user is logged in.
   */
  public boolean isUserLoggedIn() {
    return ConfigurationManager.isUserLoggedIn.get();
  }

  private void setupCallbacks() {
    // Both handlers use the main looper so the broadcasts and UI work run on the UI thread
    // whatever thread the REST call used.
    failedHandler = new Handler(context.getMainLooper()) {
      @Override
      public void handleMessage(final Message message) {
        loginFailedOrAborted(message.what, message.obj);
      }
    };

    successHandler = new Handler(context.getMainLooper()) {
      @Override
      public void handleMessage(final Message message) {
        loginSuccessful();
      }
    };

    apiListener = new RestAPISuccessFailureListener() {

      @Override
      public void onRestAPIMethodCallFailure(final RestAPIMethod failedMethod, final Exception exception) {
        final Message failMessage = new Message();
        // The error string id travels in what and the exception in obj; loginFailedOrAborted reads
        // them back in that order.
        failMessage.what = R.string.error_login_failed;
        failMessage.obj = exception;
        failedHandler.sendMessage(failMessage);
      }

      @Override
      public void onRestAPIMethodCallSuccess(final RestAPIMethod successfulMethod) {
        // Any trip being recorded is claimed by the user id from the login just completed.
        if(app.getRecordingTrip() != null)
          app.getRecordingTrip().setServerOwnerId((int)ConfigurationManager.userId.get());
        
        SQLiteUserProfileManager usrMgr = (SQLiteUserProfileManager) UserProfileManager.getInstance();
        usrMgr.ensureUser(ConfigurationManager.username.get()); //DB adapter user always updated on login
        
        PurchaseManager.getInstance().syncPurchases(new SuccessFailListener() {

          @Override
          public void success(final Object successfulItem) {
            DigitalMapBundlesManager.getInstance().syncDigitalMapBundles(true, false, null);
            MessageManager.getInstance().fetchMessagesFromServer(null);
          }
          
          @Override
          public void failure(Object failureItem, String details) {
            DigitalMapBundlesManager.getInstance().syncDigitalMapBundles(true, false, null);
          }
        });
        app.syncSocialNetworks(null);

        app.syncTrips();

        // no map pack manager without external storage
        if (app.getMapPackManager() != null)
          app.getMapPackManager().syncMapPacks(true, null);

        MessageManager.getInstance().fetchMessagesFromServer(null);
        // Sync work is started before success is reported, but only started; login completion does
        // not wait for it.
        successHandler.sendEmptyMessage(0);
      }
    };

  }

}
