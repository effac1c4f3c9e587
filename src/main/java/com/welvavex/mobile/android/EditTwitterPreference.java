/*
 * Declares a dialog screen for the Twitter account. onCreate fills the username field from the
 * configuration. OK stores both fields and starts a ConnectTwitter request behind a progress
 * dialog. The request's listener then either closes the screen or shows the error while the dialog
 * stays open for another try.
 */
package com.welvavex.mobile.android;

import android.os.Bundle;
import android.widget.EditText;

import com.welvavex.mobile.android.dialogs.DialogActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.ConnectTwitter;

/**
 * Sets up Twitter: the user enters the Twitter username and password, which are stored in the
 * configuration and connected to the Welvavex account on the server. On success Twitter is marked
 * as set up and the screen closes with result 2; Cancel closes it with result 3.
 */
public class EditTwitterPreference extends DialogActivity {

	private EditText usernameField;
	private EditText passwordField;

	@Override
	protected String getViewTitle() {
		return getString(R.string.twitter);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.edit_twitter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		usernameField = (EditText) findViewById(R.id.twitter_username_entry);
		passwordField = (EditText) findViewById(R.id.twitter_password_entry);
		// Only the username is filled in, so the password field always starts empty.
		usernameField.setText(ConfigurationManager.twitterUsername.get());
	}

	@Override
	protected void setupButtons() {
		setLeftText(R.string.ok);
		setRightText(R.string.cancel);
	}

	@Override
	protected void positiveButtonClicked() {
		// The username is trimmed and the password is stored exactly as typed. Both are saved
		// before the request starts, and a failed request does not clear them.
		ConfigurationManager.twitterUsername.set(usernameField.getText().toString().trim());
		ConfigurationManager.twitterPassword.set(passwordField.getText().toString());
		showProgressDialog(R.string.twitter);
		new ConnectTwitter(new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
				// twitterSetup is set on the callback's own thread, before the UI work is posted.
				ConfigurationManager.twitterSetup.set(true);
				// The listener may be called off the UI thread, so dismissing the dialog, setting
				// the result and finishing are posted to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						dismissProgressDialog();
						setResult(2);
						finish();
					}
				});
			}

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod method, final Exception e) {
				runOnUiThread(new Runnable() {
					public void run() {
						dismissProgressDialog();
						// If the exception or its message is null, the generic unexpected-error
						// text is shown. The screen stays open with the entries kept, so the user
						// can retry.
						showToast(e != null && e.getMessage() != null ? e.getMessage() : getString(R.string.errorUnexpected));
					}
				});
			}
		}).execute();
	}
}
