/*
 * Shows a prompt where the user can log in, register or skip, and reports the outcome to the
 * caller as an activity result. Intent extras can add a subtext message and hide the create
 * option. Login goes through LoginManager, which can report success at once, run a REST login with
 * the stored credentials, or open the login screen. This activity then finishes when it receives
 * the completed or failed broadcast.
 */
package com.welvavex.mobile.android.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.TrackingBaseActivity;

public class LoginRegisterActivity extends TrackingBaseActivity {

  public static final String EXTRA_MESSAGE = "extra_message";
  public static final String EXTRA_HIDE_REGISTER_OPTION = "extra_hide_register_option";

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_create_prompt);

    if (getIntent().getExtras() != null) {
      // EXTRA_MESSAGE carries a string resource id; the default of -1 leaves the subtext hidden.
      final int res = getIntent().getExtras().getInt(EXTRA_MESSAGE, -1);
      if (res != -1) {
        final TextView prompt = (TextView) findViewById(R.id.prompt_subtext);
        prompt.setVisibility(View.VISIBLE);
        prompt.setText(res);
      }

      final boolean hide = getIntent().getExtras().getBoolean(EXTRA_HIDE_REGISTER_OPTION, false);
      // Hiding the register option also retitles the prompt with the login string, since only
      // login remains.
      if (hide) {
        findViewById(R.id.create_button).setVisibility(View.GONE);
        final TextView promptTxt = (TextView) findViewById(R.id.prompt_text);
        promptTxt.setText(R.string.login);
      }
    }

    registerForLocalBroadcast("com.welvavex.mobile.android.login.LOGIN_COMPLETED");
    registerForLocalBroadcast("com.welvavex.mobile.android.login.LOGIN_FAILED");
  }

  @Override
  protected void broadcastReceived(final Context context, final String action, final Intent intent) {
    super.broadcastReceived(context, action, intent);
    // Any completed-login broadcast closes this prompt with RESULT_OK, including one caused by the
    // login screen it launched.
    if ("com.welvavex.mobile.android.login.LOGIN_COMPLETED".equals(action)) {
      setResult(Activity.RESULT_OK);
      finish();
    } else if ("com.welvavex.mobile.android.login.LOGIN_FAILED".equals(action)) {
      // A failed login closes the prompt with RESULT_CANCELED, so the caller does not get the
      // error message.
      setResult(Activity.RESULT_CANCELED);
      finish();
    }
  }

  @Override
  protected boolean showConnectPurchasesDialog() {
    return false;
  }

  @Override
  protected boolean showLoginDialog() {
    return false;
  }

  public void loginSelected(final View view) {
    // With forceLoginScreen false and stored credentials present, no screen is shown and the
    // result arrives only as a broadcast.
    LoginManager.getInstance().login(this, false, getClass().getName());
  }

  public void registerSelected(final View view) {
    LoginManager.getInstance().register(this);
  }

  public void skipSelected(final View view) {
    // Skipping returns the same RESULT_CANCELED as a failed login, so the caller cannot tell the
    // two apart.
    setResult(Activity.RESULT_CANCELED);
    finish();
  }
}
