/*
 * Lets the user choose whether to share a trip and on which social networks, first asking them to
 * log in when they are not. A login broadcast leads to onLogin, which makes the logged-in user the
 * trip's server owner, syncs social networks behind a progress dialog and then swaps in the
 * sharing layout whatever the outcome. A second receiver refreshes the network toggles after each
 * sync; both receivers are registered in the constructor and removed in onStop. The caller sets
 * the send button's listener and reads the toggles through the is methods.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.EditTwitterPreference;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;

/**
 * The Class TripPublishDialog.
 */
public class TripPublishDialog extends Dialog {

	/** The share, facebook and twitter toggles. */
	private ToggleButton shareToggle, facebookToggle, twitterToggle;
	
	/** The publish listener. */
	private View.OnClickListener publishListener;
	
	/** The current trip. */
	private Trip currentTrip;
	
	/** The social network and login receivers. */
	private BroadcastReceiver socialNetworkReceiver, loginReceiver;
	
	/** The progress. */
	private ProgressDialog progress;
	
	/** The context. */
	private Context context;

	/** The app. */
	private OutdoorsApplication app;
	
	/**
	 * Instantiates a new trip publish dialog.
	 *
	 * @param context the context
	 * @param app the app
	 * @param trip the trip
	 */
	public TripPublishDialog(final Context context, final OutdoorsApplication app, Trip trip) {
		super(context, R.style.DefaultDialogTheme);
		this.context = context;
		this.app = app;
		
		if (currentTrip != null) {
			Trip lockedTrip = null;
			currentTrip.writeLock();
			try {
				lockedTrip = currentTrip;
				currentTrip = trip;
			} finally {
				if (lockedTrip != null) {
					lockedTrip.writeUnlock();
				}
			}
		} else {
			currentTrip = trip;
		}
		
		// Login state is read only here; a later login reaches the dialog through loginReceiver.
		if(LoginManager.getInstance().isUserLoggedIn()) {
			setupPublishDialog();
		} else {
			setTitle(context.getResources().getString(R.string.not_logged_in));
	    setContentView(R.layout.not_logged_in);
			
			// Login and register leave the dialog open, so it can still receive the login
			// broadcast and switch its content; only skip dismisses.
			Button loginButton = (Button)findViewById(R.id.button_login);
	    loginButton.setOnClickListener(new View.OnClickListener() { 
	        public void onClick(View v) { 
	        	LoginManager.getInstance().login((Activity)context, false, TripPublishDialog.this.getClass().getName());
	        } 
	    });
	    
	    Button registerButton = (Button)findViewById(R.id.button_register);
	    registerButton.setOnClickListener(new View.OnClickListener() { 
	        public void onClick(View v) { 
	        	LoginManager.getInstance().register((Activity)context);
	        } 
	    });
	    
	    Button skipButton = (Button)findViewById(R.id.button_skip);
	    skipButton.setOnClickListener(new View.OnClickListener() { 
	        public void onClick(View v) { 
	        	dismiss();
	        } 
	    });
		}
		
		socialNetworkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Does nothing until setupPublishDialog has built the toggles, as
				// updateSocialNetworkToggles checks for them.
				updateSocialNetworkToggles();
			}
		};
		
		LocalBroadcastManager.getInstance(context).registerReceiver(socialNetworkReceiver, new IntentFilter("com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED"));
		
		loginReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onLogin();	
			}
		};
		
		// Only completion is handled; after a failed login the login choices stay on screen.
		LocalBroadcastManager.getInstance(context).registerReceiver(loginReceiver, new IntentFilter("com.welvavex.mobile.android.login.LOGIN_COMPLETED"));
	}
	
	@Override
	public void onStop() {
		// Once stopped, no further sync or login broadcast reaches the dialog.
		if (socialNetworkReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(socialNetworkReceiver);
		}
		
		if (loginReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(loginReceiver);
		}

		super.onStop();
	}
	
	private void setupPublishDialog() {
		setTitle(app.getResources().getString(R.string.sharing_options));
    setContentView(R.layout.publish);
    
    Button sendButton = (Button)findViewById(R.id.button_send);
    // publishListener may still be null here; setPublishListener attaches a later listener to this
    // button directly.
    sendButton.setOnClickListener(publishListener);
    
    shareToggle = (ToggleButton)findViewById(R.id.toggle_share);
    // The share toggle gates the network toggles: they are enabled only while it is checked.
    shareToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				facebookToggle.setEnabled(isChecked);
				twitterToggle.setEnabled(isChecked);
			}
		});
    
    facebookToggle = (ToggleButton)findViewById(R.id.toggle_facebook);
    facebookToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking Facebook without a session starts its login and unchecks the toggle;
				// when a sync completes, updateSocialNetworkToggles sets it from the login state.
				if (isChecked && !app.isLoggedInToFacebook()) {
					app.loginToFacebook((Activity)context);
					facebookToggle.setChecked(false);
				}
			}
		});
    
    twitterToggle = (ToggleButton)findViewById(R.id.toggle_twitter);
    twitterToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Without Twitter set up, opens the preference screen for a result and unchecks
				// the toggle until setup is done.
				if (isChecked && !ConfigurationManager.twitterSetup.get()) {
					((Activity)context).startActivityForResult(new Intent(context, EditTwitterPreference.class), 0);
					twitterToggle.setChecked(false);
				}
			}
		});
    
    updateSocialNetworkToggles();
	}
	
	private void updateSocialNetworkToggles() {
		if (facebookToggle != null) {
			// setChecked fires the listeners above, but because the value comes from the current
			// state, they start no login or setup.
			facebookToggle.setChecked(app.isLoggedInToFacebook());
			facebookToggle.setEnabled(shareToggle.isChecked());
		}
		
		if (twitterToggle != null) {
			twitterToggle.setChecked(ConfigurationManager.twitterSetup.get());
			twitterToggle.setEnabled(shareToggle.isChecked());
		}
	}
	
	/**
	 * Sets the publish listener.
	 *
	 * @param listener the new publish listener
	 */
	public void setPublishListener(View.OnClickListener listener) {
		publishListener = listener;
		
		// While the login layout is shown no send button exists, so the listener is only kept for
		// setupPublishDialog.
		Button sendButton = (Button)findViewById(R.id.button_send);
		if (sendButton != null) {
			sendButton.setOnClickListener(listener);      
		}		
	}
	
	/**
	 * Checks if is share.
	 *
	 * @return true, if is share
	 */
	public boolean isShare() {
		// Requires the sharing layout, since shareToggle is assigned only in setupPublishDialog.
		return shareToggle.isChecked();
	}
	
	/**
	 * Checks if is facebook.
	 *
	 * @return always false
	 */
	public boolean isFacebook() {
		if (facebookToggle.isChecked()){
		}		
		return false;
	}
	
	/**
	 * Checks if is twitter.
	 *
	 * @return true, if is twitter
	 */
	public boolean isTwitter() {
		return twitterToggle.isChecked();
	}

	public void onLogin() {
		// The user id from configuration is narrowed to int before being stored as the trip's
		// server owner.
		currentTrip.setServerOwnerId((int)ConfigurationManager.userId.get());
		
		progress = new ProgressDialog(context, R.style.DefaultProgressDialogTheme);
		progress.setMessage(context.getString(R.string.please_wait));
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Showing is posted to the UI thread, as are the dismiss and the layout swap
				// below.
				progress.show();
			}
		});
		
		// Success and failure take the same path, so the sharing layout appears even when the sync
		// fails, with toggles showing whatever state the app already has.
		app.syncSocialNetworks(new SuccessFailListener() {
			@Override
			public void success(Object successfulItem) {
				if (progress != null) {
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.dismiss();
							setupPublishDialog();
						}
					});
				}
			}
			
			@Override
			public void failure(Object failureItem, String details) {
				if (progress != null) {
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.dismiss();
							setupPublishDialog();
						}
					});
				}
			}
		});
	}
}
