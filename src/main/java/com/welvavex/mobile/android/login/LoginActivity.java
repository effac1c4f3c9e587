package com.welvavex.mobile.android.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.config.ConfigurationManager;

/**
 * The Login Activity presents to the user a login screen.
 * 
 * <ul>Intent(s):
 * <li>Meant to be started for a result, the result sent lets the calling Activity know if the login
 * succeeded.
 * <li><b>Appearance / Notes:</b>
 * <li>May include a view with an id of R.id.header_text, its text will be replaced with the R.string.login
 * string (with " (vdev)" appended when the vdev server is used).
 * <li>May include an EditText with an id of R.id.edit_username, if this is present then the user will be able
 * to provide the username.
 * <li>Must include an EditText with an id of R.id.edit_password, where the user provides the password;
 * hitting "Done" on the keyboard performs the login.
 * <li>May include a CheckBox with an id of R.id.news_lettercheckBox for the newsletter setting.
 * </ul>
 */
public class LoginActivity extends WelvavexBaseActivity {

  /** The view that contains the header of the screen. */
  protected TextView headerText;

  /** The view that allows the user to supply a username, depending on settings. */
  protected EditText usernameView;

  /** The view that allows the user to supply a password. */
  protected EditText passwordView;

  /** What to put inside the username field on launch. */
  protected String username = "";

  /** What to put inside the password field on launch. */
  protected String password;

  /** Set to a value representing this application can use email addresses for usernames. */
  protected boolean canUseEmailAsUsername = false;

  /** Set to a value indicating if this activity has a username or not. */
  protected boolean hasUsername = true;
  
  /** Determines if this login has been cancelled or not. */
  protected volatile boolean loginCancelled = false;
  
  private CheckBox newsletterCheckBox;

  /**
   * Creates the windows and adds the view.
   * 
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // The title feature must be requested before super.onCreate and setContentView, since window
    // features cannot be changed once content is added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    setContentView(layoutRes());
    setupViews();

    // Both login outcomes arrive as local broadcasts sent by LoginManager; this activity only
    // reacts to them and never runs the request itself.
    registerForLocalBroadcast("com.welvavex.mobile.android.login.LOGIN_COMPLETED");
    registerForLocalBroadcast("com.welvavex.mobile.android.login.LOGIN_FAILED");
  }

  /**
   * Called by various implementations to set the layout that should be displayed.
   * @return An integer layout resource id that should be displayed.
   */
  protected int layoutRes() {
    return R.layout.login;
  }

  @Override
  protected void broadcastReceived(final Context context, final String action, final Intent intent) {
    super.broadcastReceived(context, action, intent);
    if ("com.welvavex.mobile.android.login.LOGIN_COMPLETED".equals(action)) {

      // A cancelled login can still complete in the background; the flag keeps a late broadcast
      // from setting a result or storing credentials the user backed out of.
      if (!loginCancelled) {
        dismissProgressDialog();
        setResult(Activity.RESULT_OK);
        
        // The fields were already stored before the request, but are stored again here so the
        // values that actually succeeded are what remain.
        getLoginManager().updateCredentials(username, password);

        if (canUseEmailAsUsername) {
          ConfigurationManager.userEmail.set(username);
        }
        
        // When isTNPApp() is true the activity stays open after a successful login and only the
        // result is set.
        if (!isTNPApp()) {
          finish();
        }
      }

    } else if ("com.welvavex.mobile.android.login.LOGIN_FAILED".equals(action)) {

      // The error text is optional; a missing extra falls back to the generic login-failed string
      // below.
      String errorMessage = null;
      if (intent.getExtras() != null) {
        errorMessage = intent.getExtras().getString("extra_error_message");
      }
      
      if (!loginCancelled) {
        dismissProgressDialog();
  
        // make sure the password is not left in ConfigurationManager.password after a failed login
        if (errorMessage == null) {
          errorMessage = getString(R.string.error_login_failed);
          showToast(errorMessage);
        } else if (errorMessage.length() <= 60) {
          showToast(errorMessage);
        } else {
          showDialog(getString(R.string.error_login_failed), errorMessage);
        }
        // Clearing after a failure means credentialsSet() turns false, so a later login() shows
        // the screen instead of retrying the same bad pair.
        getLoginManager().updateCredentials("", "");
        if (canUseEmailAsUsername) {
          ConfigurationManager.userEmail.set("");
        }
      }
    }
  }

  /**
   * Hooks up the view pieces and prepopulates values if needed.
   */
  protected void setupViews() {
    headerText = (TextView) findViewById(R.id.header_text);

    usernameView = (EditText) findViewById(R.id.edit_username);
    // The username field is optional in the layout; hasUsername records whether it exists so later
    // code can skip it when it is absent.
    hasUsername = usernameView != null;
    if (hasUsername) {
      username = getLoginManager().getUsername();
      if (username.length() > 0) {
        usernameView.setText(username);
      }
    }

    // The password field is required; a layout without it fails with a NullPointerException on the
    // next few lines.
    passwordView = (EditText) findViewById(R.id.edit_password);
    password = getLoginManager().getPassword();
    if (password.length() > 0) {
      passwordView.setText(password);
    }

    passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        boolean handled = false;

        // Only the Done action logs in; other IME actions return false so the default handling
        // still applies.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          doLogin(passwordView);
          handled = true;
        }

        return (handled);
      }
    });

    newsletterCheckBox = (CheckBox) findViewById(R.id.news_lettercheckBox);
    
    updateHeader();
  }

  /**
   * Updates the header and indicates production or vdev.
   */
  protected void updateHeader() {
    if (headerText != null) {
      // Any server URL containing "vdev" counts as non-production.
      final boolean isProduction = ConfigurationManager.serverUrl.get().indexOf("vdev") == -1;
      if (!isProduction) {
        headerText.setText(getString(R.string.login) + " (vdev)");
      } else {
        headerText.setText(getString(R.string.login));
      }
    }
  }

  /**
   * Sets up the TextWatcher for the form fields.
   * @param textWatcher
   */
  protected void setupTextWatcher(final TextWatcher textWatcher) {
    if (hasUsername) {
      usernameView.addTextChangedListener(textWatcher);
    }
    passwordView.addTextChangedListener(textWatcher);
  }

  /**
   * Looks for / performs and cleans up the username if developer mode is requested, if not done then the
   * username is left alone.
   */
  protected void checkEasterEgg() {

    // if the username contains $vdev then:
    // 1. set the config to use the vdev server (when not already on it)
    // 2. clear the session key and the places timestamp
    // 3. scrub the $vdev out of the username
    // 4. update the screen to include "(vdev)" at the end of the login string
    // $prod does the reverse and switches back to the production server
    int tempIndex = -1;
    // Only a marker after at least one character counts (index > 0); a username that starts with
    // "$vdev" is left as it is.
    final boolean isProduction = ConfigurationManager.serverUrl.get().indexOf("vdev") == -1;
    // Both sides of this test are the same check, so only "$vdev" is matched here.
    if (((tempIndex = username.indexOf("$vdev")) > 0) || ((tempIndex = username.indexOf("$vdev")) > 0)) {
      if (isProduction) {

        ConfigurationManager.serverUrl.set(ConfigurationManager.SERVER_TEST);
        ConfigurationManager.protocolName = "http://";
        // The session key and places timestamp belong to the previous server, so they are cleared
        // to force fresh ones from the new server.
        ConfigurationManager.sessionKey.set("");
        ConfigurationManager.lastPlacesXmlDateTime.clearSetting();
      }
      // Everything from the marker onward is dropped, for example "bob$vdevxyz" becomes "bob";
      // this happens even when the server is already vdev.
      username = username.substring(0, tempIndex);
    } else if ((tempIndex = username.indexOf("$prod")) > 0) {
      if (!isProduction) {
        ConfigurationManager.serverUrl.set(ConfigurationManager.SERVER_PRODUCTION);
        ConfigurationManager.protocolName = "https://";
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putBoolean("restApiLogging", false).commit();
        ConfigurationManager.sessionKey.set("");
        ConfigurationManager.lastPlacesXmlDateTime.clearSetting();
      }
      username = username.substring(0, tempIndex);
    }

    // Called even when no marker was found, so the header always matches the current server.
    updateHeader();
  }

  /**
   * Checks the form of input, performing the easter egg check as well.
   * @return True if the input is OK, false if not.
   */
  protected boolean checkLoginInput() {
    // Must run before the password check and before updateCredentials() so the marker is stripped
    // before the username is stored.
    checkEasterEgg();
    return checkPassword();
  }

  /**
   * Checks to see if the password provided by the user meets minimum password requirements.
   * @return True if the password is good, false if it fails pre-validation.
   */
  protected boolean checkPassword() {
    boolean result = true;

    // Length must be between 5 and 64 characters inclusive; the same bounds are passed to the
    // message so the two stay in step.
    if (password.length() < 5 || password.length() > 64) {

      showToast(String.format(getString(R.string.error_password_length), 5, 64));
      result = false;
    }

    return result;
  }

  /**
   * Reads the current values from the GUI controls, call before calling updateCredentials().
   */
  protected void updateValues() {
    if (hasUsername) {
      // Leading and trailing spaces are dropped from both fields, so " pass1 " is checked and
      // stored as "pass1".
      username = usernameView.getText().toString().trim();
    }
    password = passwordView.getText().toString().trim();
  }

  /**
   * Takes the potentially changes to value and stores them into the ConfigurationManager, this call must come
   * after the call to updateValues().
   */
  protected void updateCredentials() {
    getLoginManager().updateCredentials(username, password);
    if (canUseEmailAsUsername) {
      ConfigurationManager.userEmail.set(username);
    }
    if(newsletterCheckBox != null) {
      ConfigurationManager.usernewsLetter.set(newsletterCheckBox.isChecked());
      }
  }

  /**
   * Called by views in the layout to trigger that the user wants to perform a login. Performs the input
   * checks and then proceeds to forward the call to the LoginManager to perform.
   * @param view The view that initiated this call.
   */
  public void doLogin(final View view) {

    // Reset first so a cancel from an earlier attempt does not suppress this attempt's broadcasts.
    loginCancelled = false;
    updateValues();
    if (checkLoginInput()) {

      // perform a local hiding of the keyboard (so the user does not try to tap Done on the keyboard
      // again)
      updateCredentials();
      final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

      // now show the progress dialog
      showProgressDialog(R.string.login, loginCancelListener(), false);

      // LoginManager reads the credentials saved just above, so updateCredentials() must run
      // before this call.
      getLoginManager().login(getClass().getName());
    }
  }

  /**
   * Returns the cancel listener callback to be used when the progress dialog is shown for login.
   * @return The cancel listener for login.
   */
  protected DialogInterface.OnCancelListener loginCancelListener() {
    return new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(final DialogInterface dialog) {
        // This listener runs on the UI thread while broadcasts are checked in broadcastReceived;
        // the field is volatile so a cancel is visible there.
        loginCancelled = true;
        getLoginManager().updateCredentials("", "");
        if (canUseEmailAsUsername) {
          ConfigurationManager.userEmail.set("");
        }
      }
    };
  }

  @Override
  public boolean onSearchRequested() {
    // Returning false blocks the search key from opening search over the login screen.
    return false;
  }

}
