/*
 * Declares the base class of the app's fragments. onAttach stores the host as a
 * WelvavexBaseActivity, and the application lookup, broadcast registration and UI-update checks
 * all rely on it. Action receivers are kept one per action and removed in onDestroy, or earlier
 * through unregisterLocalBroadcastReceivers. onResume sends a screen view only when a subclass
 * gives a view name.
 */
package com.welvavex.mobile.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Base of the app's fragments: the hosting WelvavexBaseActivity, view lookup in the fragment's own
 * view, local broadcasts delivered to broadcastReceived, and the analytics view name.
 */
public class WelvavexFragment extends Fragment {

	/**
	 * The hosting activity, set on attach so it is there from onCreate on.
	 */
	protected WelvavexBaseActivity mActivity;

	/**
	 * One receiver per action; a repeated registration keeps the first one.
	 */
	private final HashMap<String, BroadcastReceiver> localBroadcastReceivers = new HashMap<String, BroadcastReceiver>();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws if the host is not a WelvavexBaseActivity, so these fragments can only
		// live in such screens.
		mActivity = (WelvavexBaseActivity) context;
	}

	/**
	 * A fragment with a view name is counted by analytics as a screen of its own when it shows.
	 */
	@Override
	public void onResume() {
		super.onResume();
		String viewName = getViewNameForGoogleAnalytics();
		if (viewName != null) {
			// The tracker comes from the application, so the fragment must be attached when this
			// runs.
			Tracker tracker = getBaseApplication().getTracker();
			tracker.setScreenName(viewName);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before super.onDestroy, while mActivity is still set.
		unregisterLocalBroadcastReceivers();
		super.onDestroy();
	}

	/**
	 * The name under which analytics counts this fragment's view; null for none.
	 */
	protected String getViewNameForGoogleAnalytics() {
		return null;
	}

	/**
	 * Looks the id up in this fragment's view; null before the view is created.
	 */
	public View findViewById(int id) {
		View view = getView();
		// Returns null before onCreateView has produced a view and after the view is destroyed.
		return view != null ? view.findViewById(id) : null;
	}

	public WelvavexBaseApplication getBaseApplication() {
		// Needs mActivity, which is set only once the fragment is attached.
		return mActivity.getBaseApplication();
	}

	/**
	 * Refreshes what the fragment shows; fragments shown again by their host override it.
	 */
	public void updateFragment() {
	}

	/**
	 * Whether work running off the UI thread may still post view updates: false once the fragment
	 * has left its activity or the activity is finishing.
	 */
	protected boolean canUpdateUI() {
		// Each condition must hold: attached, not being removed, host known and host not
		// finishing.
		return isAdded() && !isRemoving() && mActivity != null && !mActivity.isFinishing();
	}

	/**
	 * Delivers the local broadcasts of this action to broadcastReceived until
	 * unregisterLocalBroadcastReceivers or the fragment's destruction.
	 */
	protected void registerForLocalBroadcast(String action) {
		if (localBroadcastReceivers.containsKey(action)) {
			return;
		}
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcastReceived(context, intent.getAction(), intent);
			}
		};
		localBroadcastReceivers.put(action, receiver);
		// Uses mActivity, so registration works only after onAttach.
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(receiver, new IntentFilter(action));
	}

	protected void unregisterLocalBroadcastReceivers() {
		// Without a host nothing can have been registered; the map is cleared either way, so a
		// later registration starts fresh.
		if (mActivity != null) {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mActivity);
			for (BroadcastReceiver receiver : localBroadcastReceivers.values()) {
				lbm.unregisterReceiver(receiver);
			}
		}
		localBroadcastReceivers.clear();
	}

	/**
	 * Subclasses override this to act on the actions they registered for.
	 */
	protected void broadcastReceived(Context context, String action, Intent intent) {
	}
}
