/*
 * Offers the user a choice to log in, register or skip; choosing login starts it through the login
 * manager and closes the dialog, while a local broadcast receiver set up in the constructor stays
 * alive to pass the login outcome to the listener. The loginPending flag ties together the click
 * handler, onStop and the receiver: onStop removes the receiver only when no login is awaited, and
 * otherwise the receiver removes itself after the first completed or failed broadcast.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.login.LoginManager;

/**
 * The Class LoginRequiredDialog.
 */
public class LoginRequiredDialog extends Dialog {

	/** The m context. */
	private Context mContext;
	
	/** The login receiver. */
	private BroadcastReceiver loginReceiver;
	
	/** Whether a login result is still awaited. */
	private boolean loginPending;
	
	/**
	 * Instantiates a new login required dialog.
	 *
	 * @param context the context
	 * @param loginManager the login manager
	 * @param listener the listener
	 */
	public LoginRequiredDialog(final Context context, final LoginManager loginManager, final SuccessFailListener listener) {
		super(context, R.style.DefaultDialogTheme);
		mContext = context;
		
		setTitle(context.getResources().getString(R.string.not_logged_in));
		setContentView(R.layout.not_logged_in);
		
		Button loginButton = (Button)findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
            	// Set before dismiss, because dismissing stops the dialog and onStop would
            	// otherwise unregister the receiver before the login result arrives.
            	loginPending = true;
            	// The context must be an Activity, as the cast throws otherwise; the register
            	// button has the same requirement.
            	loginManager.login((Activity)context, false, this.getClass().getName());
            	dismiss();
            } 
        });
        
        Button registerButton = (Button)findViewById(R.id.button_register);
        registerButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
            	// Registering leaves loginPending false, so the dismiss below also unregisters the
            	// receiver and no result reaches the listener.
            	loginManager.register((Activity)context);
            	dismiss();
            } 
        });
        
        Button skipButton = (Button)findViewById(R.id.button_skip);
        skipButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
            	dismiss();
            } 
        });
        
        loginReceiver = new BroadcastReceiver() {

        	@Override
			public void onReceive(Context context, Intent intent) {
        		// Clears the flag and unregisters before calling the listener, so each dialog
        		// reports at most one outcome; an intent with any other action is ignored.
        		if ("com.welvavex.mobile.android.login.LOGIN_COMPLETED".equals(intent.getAction())) {
        			loginPending = false;
        			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
        			listener.success(intent);
        		} else if ("com.welvavex.mobile.android.login.LOGIN_FAILED".equals(intent.getAction())) {
        			loginPending = false;
        			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
        			listener.failure(intent, null);
        		}
			}
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(loginReceiver, new IntentFilter("com.welvavex.mobile.android.login.LOGIN_COMPLETED"));	
        LocalBroadcastManager.getInstance(context).registerReceiver(loginReceiver, new IntentFilter("com.welvavex.mobile.android.login.LOGIN_FAILED"));	
	}
	
	@Override
	protected void onStop() {
        // A single unregister removes the receiver for both actions. While a login is pending the
        // receiver stays registered and removes itself once the result arrives.
        if (loginReceiver != null && !loginPending) {
        	LocalBroadcastManager.getInstance(mContext).unregisterReceiver(loginReceiver);
        }
		
		super.onStop();
	}
}
