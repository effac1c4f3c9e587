/*
 * Every screen of the app extends this class. A static counter ties the billing helper's lifetime
 * to the screens that are alive. The alert receiver follows the resume and pause cycle, while
 * receivers for named actions live from registration until onDestroy. A single progress dialog
 * field makes each show replace the one before, and onDestroy dismisses any left. Login and
 * purchase state come from singleton managers.
 */
package com.welvavex.mobile.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.utilities.Utils;

import java.util.HashMap;

/**
 * Root of the app's screens: the shared managers, toasts, dialogs and the progress dialog, and
 * local broadcasts delivered to broadcastReceived.
 */
public class WelvavexBaseActivity extends FragmentActivity implements BaseActivity {

	/**
	 * Counts the created and not yet destroyed screens of the process. The billing helper is set up
	 * when the first one is created and released when the last one is destroyed, because
	 * PurchaseManager keeps a single helper for all of them.
	 */
	private static int liveActivities = 0;

	/**
	 * One receiver per action; registering an action twice keeps the first receiver, so each
	 * broadcast reaches broadcastReceived once.
	 */
	private final HashMap<String, BroadcastReceiver> localBroadcastReceivers = new HashMap<String, BroadcastReceiver>();
	/**
	 * Created on the first resume and reused after that. It is registered in onResume and
	 * unregistered in onPause.
	 */
	private BroadcastReceiver alertDialogReceiver;
	/**
	 * The progress dialog now showing, or null when none is.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Answer of the dialog opened by showEditDialog.
	 */
	public interface EditDialogListener {
		void ok(String input);
		void cancel();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The post-increment compares the old count, so only the step from 0 to 1 registers the
		// helper.
		if (liveActivities++ == 0) {
			getPurchaseManager().register(getApplicationContext());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Start and stop use the same check, so analytics reports come in pairs.
		if (automaticallyTrackThisActivity()) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (automaticallyTrackThisActivity()) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

	/**
	 * Screens that report their own view name to analytics return false.
	 */
	protected boolean automaticallyTrackThisActivity() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Alerts sent by shared code (e.g. a trip growing too big) are shown only by the screen in
		// the foreground.
		if (alertDialogReceiver == null) {
			alertDialogReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String title = intent.getStringExtra("EXTRA_TITLE");
					String message = intent.getStringExtra("EXTRA_MESSAGE");
					AlertDialog.Builder builder = new AlertDialog.Builder(WelvavexBaseActivity.this);
					// The title is optional, but a message is always set.
					if (title != null) {
						builder.setTitle(title);
					}
					builder.setMessage(message);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					// Nothing is shown once the screen is finishing.
					if (!isFinishing()) {
						builder.create().show();
					}
				}
			};
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(alertDialogReceiver, new IntentFilter("ACTION_SHOW_ALERT_DIALOG"));
	}

	@Override
	protected void onPause() {
		if (alertDialogReceiver != null) {
			// This unregistration pairs with the registration on every resume, which is what keeps
			// alerts to the foreground screen.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(alertDialogReceiver);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		// Every action receiver registered through registerForLocalBroadcast is removed here.
		for (BroadcastReceiver receiver : localBroadcastReceivers.values()) {
			lbm.unregisterReceiver(receiver);
		}
		localBroadcastReceivers.clear();
		// A progress dialog still showing is dismissed, so it does not outlive the screen.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		// The pre-decrement compares the new count: the step from 1 to 0 detaches the helper.
		if (--liveActivities == 0) {
			getPurchaseManager().detach();
		}
		super.onDestroy();
	}

	@Override
	public LoginManager getLoginManager() {
		return LoginManager.getInstance();
	}

	public PurchaseManager getPurchaseManager() {
		return PurchaseManager.getInstance();
	}

	public DigitalMapBundlesManager getDigitalMapBundlesManager() {
		return DigitalMapBundlesManager.getInstance();
	}

	public WelvavexBaseApplication getBaseApplication() {
		return (WelvavexBaseApplication) getApplication();
	}

	public boolean isTNPApp() {
		return getBaseApplication().isTNPApp();
	}

	public boolean isHuntApp() {
		return getBaseApplication().isHuntApp();
	}

	public boolean isFishApp() {
		return getBaseApplication().isFishApp();
	}

	/**
	 * Delivers the local broadcasts of this action to broadcastReceived until the screen is
	 * destroyed.
	 */
	protected void registerForLocalBroadcast(String action) {
		// A repeated registration of the same action returns early.
		if (localBroadcastReceivers.containsKey(action)) {
			return;
		}
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The action passed on is the one on the delivered intent.
				broadcastReceived(context, intent.getAction(), intent);
			}
		};
		localBroadcastReceivers.put(action, receiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(action));
	}

	/**
	 * Subclasses override this to act on the actions they registered for, calling super first.
	 */
	protected void broadcastReceived(Context context, String action, Intent intent) {
	}

	public void showToast(String msg) {
		Utils.UI.showToast(this, msg);
	}

	public void showToast(int resId) {
		Utils.UI.showToast(this, resId);
	}

	public void showDialog(String title, String msg) {
		Utils.UI.showDialog(this, title, msg);
	}

	public void showDialog(int titleId, int msgId) {
		Utils.UI.showDialog(this, titleId, msgId);
	}

	/**
	 * Wraps the caller's listener in Utils' listener type. Whichever answer the dialog gives is
	 * passed on to the caller's listener.
	 */
	public void showEditDialog(int titleId, int msgId, String initialText, final EditDialogListener listener, int inputType) {
		Utils.UI.showEditDialog(this, titleId, msgId, initialText, new Utils.UI.EditDialogListener() {
			@Override
			public void ok(String value) {
				listener.ok(value);
			}

			@Override
			public void cancel() {
				listener.cancel();
			}
		}, inputType);
	}

	public void showProgressDialog(String msg) {
		showProgressDialog(msg, null, false);
	}

	public void showProgressDialog(int resId) {
		showProgressDialog(getString(resId), null, false);
	}

	/**
	 * With a cancel listener the user can cancel the dialog; cancelOnTouchOutside also lets a touch
	 * outside it cancel it.
	 */
	public void showProgressDialog(int resId, DialogInterface.OnCancelListener listener, boolean cancelOnTouchOutside) {
		showProgressDialog(getString(resId), listener, cancelOnTouchOutside);
	}

	/**
	 * Only one progress dialog is kept: a new one replaces the one showing.
	 */
	private void showProgressDialog(String msg, DialogInterface.OnCancelListener listener, boolean cancelOnTouchOutside) {
		// The previous dialog is dismissed first, so only one field ever points at a shown dialog.
		dismissProgressDialog();
		progressDialog = Utils.UI.showProgressDialog(this, msg, listener);
		// A touch outside cancels only when a listener exists. For example, a null listener with
		// true still gives false.
		progressDialog.setCanceledOnTouchOutside(listener != null && cancelOnTouchOutside);
	}

	public void dismissProgressDialog() {
		// Calling this with no dialog does nothing, so it may be called any number of times.
		if (progressDialog != null) {
			Utils.UI.dismissProgressDialog(this, progressDialog);
			progressDialog = null;
		}
	}

	/**
	 * Offers login or registration once, to a user who is not logged in and has not been asked
	 * before.
	 */
	public void checkLogin() {
		LoginManager loginManager = getLoginManager();
		if (!loginManager.isUserLoggedIn() && loginManager.shouldPromptForLogin()) {
			// The prompt is marked as skipped before login starts, so the user is asked only once
			// even if they back out.
			loginManager.skipInitialLoginPrompt();
			promptLoginRegister();
		}
	}

	/**
	 * Logs in with the stored credentials, or opens the login screen when there are none.
	 */
	public void promptLoginRegister() {
		// No login is started from a finishing screen.
		if (!isFinishing()) {
			getLoginManager().login(this, false, getClass().getName());
		}
	}
}
