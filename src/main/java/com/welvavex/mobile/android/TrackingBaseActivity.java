/*
 * Holds the screen-level state shared by the tracking screens. Recorder callbacks arrive off the
 * UI thread and are posted to it, then fanned out to every attached OutdoorsFragment. Login
 * broadcasts are registered in onCreate. The resumed flag and the pending flag hold back the
 * connect-purchases prompt until the screen is shown. The active POI fields are set by
 * setActivePoi before dialog 22 or its edit and move actions read them. A sync status listener is
 * registered only for user-started syncs, and it removes itself on the first callback or when the
 * screen is destroyed.
 */
package com.welvavex.mobile.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.welvavex.mobile.android.dialogs.ActionMenuDialogFragment;
import com.welvavex.mobile.android.dialogs.DialogMediaPositionPrompt;
import com.welvavex.mobile.android.fragment.OutdoorsFragment;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.android.map.overlays.PopupMapInfo;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.RecordingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of the screens that follow the tracking state: it passes recording, waypoint and trip events
 * on to the hosted OutdoorsFragments, keeps the POI tapped on the map for the POI menu (dialog 22),
 * starts trip syncs and reacts to login results.
 */
public abstract class TrackingBaseActivity extends OutdoorsBaseActivity implements RecordingListener {

	protected static final int DIALOG_POI_MENU = 22;

	/**
	 * The POI last tapped on the map, the trip it belongs to and the popup shown for it.
	 */
	protected PointOfInterest activePoi;
	protected Trip activePoiParent;
	protected PopupMapInfo activePoiPopup;

	/**
	 * While set, the active POI's marker can be dragged on the map.
	 */
	protected boolean markerMove = false;

	/**
	 * True between onResume and onPause; broadcast handlers check it to decide whether a dialog
	 * may show now.
	 */
	private boolean resumed = false;
	/**
	 * Set when a login completes while the screen is not resumed; the next onResume clears it and
	 * shows the prompt.
	 */
	private boolean connectPurchasesPending = false;
	/**
	 * Non-null only while a user-started sync is being watched, so only one listener is registered
	 * at a time.
	 */
	private CallbackHandler tripSyncStatusListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate rather than onResume, so login results also arrive while the
		// screen is paused. The base class unregisters them in onDestroy.
		registerForLocalBroadcast("com.welvavex.mobile.android.login.LOGIN_COMPLETED");
		registerForLocalBroadcast("com.welvavex.mobile.android.login.LOGIN_FAILED");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// resumed is set before the pending prompt runs, so the flags agree if a broadcast arrives
		// during it.
		resumed = true;
		if (connectPurchasesPending) {
			connectPurchasesPending = false;
			promptConnectPurchases();
		}
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause, so broadcasts from here on are deferred.
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops the sync service from calling back into a destroyed screen.
		if (tripSyncStatusListener != null) {
			TripSyncService.removeListner(tripSyncStatusListener);
			tripSyncStatusListener = null;
		}
		super.onDestroy();
	}

	/**
	 * The name under which analytics counts this screen's view; null for the activity's own name.
	 */
	protected String getViewNameForGoogleAnalytics() {
		return null;
	}

	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		super.broadcastReceived(context, action, intent);
		if ("com.welvavex.mobile.android.login.LOGIN_COMPLETED".equals(action)) {
			// The login screen usually covers this one when the login completes, so the prompt
			// waits until this screen is shown again.
			if (showConnectPurchasesDialog()) {
				if (resumed) {
					promptConnectPurchases();
				} else {
					connectPurchasesPending = true;
				}
			}
		} else if ("com.welvavex.mobile.android.login.LOGIN_FAILED".equals(action)) {
			// A login with the stored credentials failed in the background: the user may log in
			// again.
			if (resumed && showLoginDialog()) {
				new AlertDialog.Builder(this).setTitle(R.string.error_login_failed).setMessage(intent.getStringExtra("extra_error_message"))
						.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								promptLoginRegister();
							}
						}).setNegativeButton(R.string.cancel, null).create().show();
			}
		}
	}

	/**
	 * Purchases made on this device before logging in can be moved to the account.
	 */
	private void promptConnectPurchases() {
		// Both conditions are checked when the prompt runs, so a prompt deferred to onResume
		// checks them again then.
		if (getLoginManager().isUserLoggedIn() && SQLitePurchaseManager.getInstance().hasValidAnonymousPurchases()) {
			new AlertDialog.Builder(this).setTitle(R.string.connect_purchases_title).setMessage(R.string.connect_purchases_msg)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getPurchaseManager().moveAnonymousPurchasesToThisUser();
						}
					}).setNegativeButton(R.string.no, null).create().show();
		}
	}

	/**
	 * Whether this screen offers to move the device's purchases to the account after a login.
	 */
	protected boolean showConnectPurchasesDialog() {
		return true;
	}

	/**
	 * Whether this screen offers a new login when a background login fails.
	 */
	protected boolean showLoginDialog() {
		return true;
	}

	/**
	 * Starts a trip sync. A sync the user asked for reports why it cannot start and shows the sync
	 * status until it ends; other syncs start quietly.
	 */
	public void startSyncingTrips(boolean userInitiated) {
		// The running-sync check comes before the network check, and each returns early. For
		// automatic syncs these returns are silent.
		if (TripSyncService.isRunning()) {
			if (userInitiated) {
				showToast(R.string.sync_notification_wait);
			}
			return;
		}
		if (!isConnectedToNetwork()) {
			if (userInitiated) {
				showToast(R.string.no_internet_connection_msg);
			}
			return;
		}
		if (userInitiated) {
			// Status is shown before the sync starts, so it is visible even if the sync ends at
			// once.
			showTripSyncStatus(true);
			// An existing listener is reused, so repeated taps during one sync do not register it
			// twice.
			if (tripSyncStatusListener == null) {
				tripSyncStatusListener = new CallbackHandler() {
					@Override
					public boolean callbackAction(Object object, String message) {
						// Any callback, whatever its message, ends the watch: the listener removes
						// itself and the status is hidden, on the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								// The field may already have been cleared by onDestroy or by an
								// earlier queued callback, hence the null check.
								if (tripSyncStatusListener != null) {
									TripSyncService.removeListner(tripSyncStatusListener);
									tripSyncStatusListener = null;
								}
								showTripSyncStatus(false);
							}
						});
						return true;
					}
				};
				TripSyncService.registerListener(tripSyncStatusListener);
			}
		}
		// Reached only when no sync is running and the network is up, whether or not the user
		// asked.
		getOutdoorsApplication().syncTrips();
	}

	public boolean isAppInstalledFromAmazonAppStore() {
		// The constant is on the left of equals, so a null installer name gives false instead of
		// throwing.
		return "com.amazon.venezia".equals(getPackageManager().getInstallerPackageName(getPackageName()));
	}

	/**
	 * Remembers the POI tapped on the map; the POI menu (dialog 22) acts on it.
	 */
	public void setActivePoi(PointOfInterest poi, Trip parent, PopupMapInfo popupInfo) {
		activePoi = poi;
		activePoiParent = parent;
		activePoiPopup = popupInfo;
		// A null POI clears the selection. A new POI takes over the current marker-move mode.
		if (poi != null) {
			poi.setMarkerMovePOI(markerMove);
		}
	}

	public void setMarkerMove(boolean move) {
		markerMove = move;
		// Only the current active POI gets the new flag.
		if (activePoi != null) {
			activePoi.setMarkerMovePOI(move);
		}
	}

	/**
	 * Shows the go-to and details menu of a route, route point or track.
	 */
	public void showActionMenuForTripOrNestedObject(Object obj, Object child1, Object child2) {
		ActionMenuDialogFragment menu = ActionMenuDialogFragment.newInstance();
		menu.setTripOrNestedObject(obj);
		menu.setChildObjects(child1, child2);
		// Only the listener interfaces this screen implements are passed to the menu; the others
		// stay unset.
		if (this instanceof ActionMenuDialogFragment.RoutePointActionSelectedListener) {
			menu.setRoutePointActionSelectedListener((ActionMenuDialogFragment.RoutePointActionSelectedListener) this);
		}
		if (this instanceof ActionMenuDialogFragment.RouteActionSelectedListener) {
			menu.setRouteActionSelectedListener((ActionMenuDialogFragment.RouteActionSelectedListener) this);
		}
		if (this instanceof ActionMenuDialogFragment.TrackActionSelectedListener) {
			menu.setTrackActionSelectedListener((ActionMenuDialogFragment.TrackActionSelectedListener) this);
		}
		menu.show(getSupportFragmentManager(), Constants.Fragment.Tag.ActionMenuDialogFragment);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		if (id == DIALOG_POI_MENU) {
			// Title and message are filled in onPrepareDialog, because the dialog is reused for
			// every POI tapped.
			return new AlertDialog.Builder(this).setTitle(" ").setMessage(" ")
					.setPositiveButton(R.string.goto_label, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The active POI may have been cleared between showing the dialog and
							// the click, so each button checks it first.
							if (activePoi != null) {
								setCurrentWaypointLocation(activePoi);
								showToast(R.string.wpt_set);
							}
						}
					}).setNeutralButton(R.string.pane_edit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (activePoi != null) {
								editActivePoi();
							}
						}
					}).setNegativeButton(R.string.poi_menu_move, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (activePoi != null) {
								moveActivePoi();
							}
						}
					}).create();
		}
		// Any other dialog id is handled by the base class.
		return super.onCreateDialog(id);
	}

	/**
	 * Opens the position dialog on the active POI; its result (with the POI's id) comes back to
	 * onActivityResult as DIALOG_POSITION_PROMPT.
	 */
	protected void editActivePoi() {
		// The map popup is closed before the prompt opens over it.
		if (activePoiPopup != null) {
			activePoiPopup.dismiss();
		}
		// The application chooses the default prompt class; the media branch below replaces it.
		Intent intent = new Intent(this, getOutdoorsApplication().getPositionDialogClass());
		// A media waypoint is edited in the media prompt, which gets the media's fields.
		Media media = activePoi.getMedia();
		if (media != null) {
			intent.setClass(this, DialogMediaPositionPrompt.class);
			intent.putExtra(DialogMediaPositionPrompt.EXTRA_HAS_MEDIA, true);
			intent.putExtra(DialogMediaPositionPrompt.EXTRA_MEDIA_CONTENT_URI, media.getFilename());
			intent.putExtra(DialogMediaPositionPrompt.EXTRA_MEDIA_TYPE, media.getType());
			intent.putExtra(DialogMediaPositionPrompt.EXTRA_MEDIA_CONTENT_TYPE, media.getContentType());
			intent.putExtra(DialogMediaPositionPrompt.EXTRA_MEDIA_SIZE, media.getSize());
			intent.putExtra(DialogMediaPositionPrompt.EXTRA_MEDIA_AUTHOR, media.getAuthor());
			intent.putExtra(DialogMediaPositionPrompt.EXTRA_MEDIA_COPYRIGHT, media.getCopyright());
			intent.putExtra(DialogMediaPositionPrompt.EXTRA_MEDIA_CONTENT_TIMESTAMP, media.getTimestamp());
		}
		// These extras are sent to both prompt classes; the POI id lets the result be matched to
		// this POI.
		intent.putExtra("extra_poi_id", activePoi.getId());
		intent.putExtra("extra_name", activePoi.getName());
		intent.putExtra("extra_desc", activePoi.getDescription());
		// The POI's own coordinates are passed as a given location.
		intent.putExtra("extra_bool_location_provided", true);
		intent.putExtra("extra_lat", activePoi.getLatitude());
		intent.putExtra("extra_long", activePoi.getLongitude());
		startActivityForResult(intent, Constants.Dialog.DIALOG_POSITION_PROMPT);
	}

	/**
	 * Lets the active POI's marker be dragged on the map; the screen showing the map takes the
	 * drag.
	 */
	protected void moveActivePoi() {
		if (activePoiPopup != null) {
			activePoiPopup.dismiss();
		}
		// setMarkerMove also sets the flag on the active POI.
		setMarkerMove(true);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// If no POI is active, the dialog keeps the placeholder title and message it was created
		// with.
		if (id == DIALOG_POI_MENU && activePoi != null) {
			AlertDialog poiMenu = (AlertDialog) dialog;
			poiMenu.setTitle(activePoi.getName());
			String description = activePoi.getDescription();
			// Locale.US keeps a decimal point whatever the device locale. Six decimals turn
			// 45.1234567 into "45.123457".
			String position = String.format(Locale.US, "%.6f, %.6f", activePoi.getLatitude(), activePoi.getLongitude());
			// An empty or null description shows only the position; otherwise the description, a
			// newline and the position.
			poiMenu.setMessage(description != null && description.length() > 0 ? description + "\n" + position : position);
		}
	}

	/**
	 * Called once a new trip was created, or a trip opened, and made the recording trip: when tracks
	 * are recorded, a recorder starts the trip's track and the recording service keeps it going in
	 * the background.
	 */
	public void createdTrip() {
		// The recorder is made only when recording tracks is supported, but fragments are told
		// about the trip in either case.
		if (ConfigurationManager.supportsRecordingTracks.get()) {
			ActivityRecorder rec = new ActivityRecorder(getOutdoorsApplication().getCurrentActivity(), getOutdoorsApplication().getRecordingTrip(), getApplicationContext());
			getOutdoorsApplication().setActivityRecorder(rec);
			// The listener is set before start, so the recorder's first callbacks already reach
			// this screen.
			registerRecordingListener(rec);
			rec.start();
			ensureRecordingService();
		}
		for (OutdoorsFragment fragment : outdoorsFragments()) {
			fragment.createdTrip();
		}
	}

	@Override
	public void updatedWaypoint() {
		super.updatedWaypoint();
		for (OutdoorsFragment fragment : outdoorsFragments()) {
			fragment.updatedWaypoint();
		}
	}

	/**
	 * Refreshes the views that show the tracking state.
	 */
	protected void updateViews() {
		for (OutdoorsFragment fragment : outdoorsFragments()) {
			fragment.updateViews();
		}
	}

	/**
	 * Builds a new list on every call; a null fragment list gives an empty result.
	 */
	private List<OutdoorsFragment> outdoorsFragments() {
		ArrayList<OutdoorsFragment> result = new ArrayList<OutdoorsFragment>();
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				// instanceof also skips null entries, and isAdded drops fragments that are no
				// longer attached.
				if (fragment instanceof OutdoorsFragment && fragment.isAdded()) {
					result.add((OutdoorsFragment) fragment);
				}
			}
		}
		return result;
	}

	@Override
	protected void registerRecordingListener(ActivityRecorder rec) {
		// Makes this screen the recorder's listener, so the callbacks below receive its events.
		rec.setRecordingListener(this);
	}

	// Recorder callbacks come from the location thread; the views are updated on the UI thread.

	@Override
	public void recordingUpdate() {
		runUpdateViews();
	}

	@Override
	public void onNewPosition() {
		// A new position calls only locationChanged on the fragments, not a full view update.
		runOnUiThread(new Runnable() {
			public void run() {
				for (OutdoorsFragment fragment : outdoorsFragments()) {
					fragment.locationChanged();
				}
			}
		});
	}

	@Override
	public void gpsLostUpdate() {
		runUpdateViews();
	}

	@Override
	public void gpsFoundUpdate() {
		runUpdateViews();
	}

	@Override
	public void lapUpdate() {
		runUpdateViews();
	}

	private void runUpdateViews() {
		// updateViews is overridable (ChartsActivity adds a stats refresh), so the override runs
		// on the UI thread too.
		runOnUiThread(new Runnable() {
			public void run() {
				updateViews();
			}
		});
	}
}
