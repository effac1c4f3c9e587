/*
 * Shows a dialog for naming a point of interest and fixing its position, and returns the result to
 * the caller. The position comes from coordinates passed in the intent, a recent good fix, a
 * single-shot location request or a live location listener. onCreate initializes the views, fills
 * defaults, reads extras through extractExtras (which subclasses extend), then refreshes the
 * views. defaultTrackMode decides whether a LocationListener streams fixes into positionEntry;
 * manual editing in the position view detaches the live updates. leftClicked builds the result
 * with createReturnIntent and finishes with result code 2, or cancels when no position is
 * available.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.widgets.PositionEntryView;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Trip;

public class DialogPositionPrompt extends DialogActivity {

	public static final String EXTRA_NAME = "extra_name";

	public static final String EXTRA_DESCRIPTION = "extra_desc";
	public static final String EXTRA_LAT = "extra_lat";
	public static final String EXTRA_LONG = "extra_long";
	public static final String EXTRA_ALT = "extra_alt";
	public static final String EXTRA_POI_ID = "extra_poi_id";
	public static final String EXTRA_IS_NEW_POINT = "extra_is_new_point";

	public static final String EXTRA_BOOL_LOCATION_PROVIDED = "extra_bool_location_provided";
	public static final String EXTRA_MODE = "extra_mode";
	public static final String EXTRA_ACCURACY = "extra_accuracy";
	public static final String EXTRA_TYPE = "extra_type";
	public static final String EXTRA_HAS_MEDIA = "extra_has_media"; //does this have media attached?

	protected TextView nameView;
	protected TextView descView;

	protected int poiId = -1;
	protected String poiName;
	protected String poiDesc;

	/**
	 * Latest accepted fix; its mode and altitude flags decide which extras createReturnIntent
	 * adds.
	 */
	private GpsFixData localcurrentWaypointPosition;

	protected PositionEntryView positionEntry;
	private boolean isNewPoint = false;
	private boolean locationProvided = false;

	/**
	 * Non-null only while live fixes stream in; it is removed on manual editing, on switching
	 * track mode and in onDestroy.
	 */
	private LocationListener locationListener;

	protected String getViewTitle() {
		return getString(R.string.edit_waypoint);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_waypoint;
	}

	protected void setupButtons() {
		if(isNewPoint) {
			setLeftText(R.string.mark);
		} else {
			setLeftText(R.string.save);
		}
		setRightText(R.string.cancel);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden when the dialog opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		if(extras == null) {
			OutdoorsApplication.notifyDeveloperIssue("DialogPositionPrompt", "extras is null!", true);
			finish();
		} else {
			// The first setupOrUpdateViews fills a default name before extras are read; the second
			// applies the extracted name, description and fix.
			initViews();
			setupOrUpdateViews();

			extractExtras(extras);

			setupOrUpdateViews();
		}
	}

	protected void extractExtras(Bundle extras) {
		isNewPoint = extras.getBoolean(EXTRA_IS_NEW_POINT, false);
		locationProvided = extras.getBoolean(EXTRA_BOOL_LOCATION_PROVIDED, false);

		if(locationProvided) {
			positionEntry.setEditOn(locationProvided);

			localcurrentWaypointPosition = GpsFixData.create(extras.getDouble(EXTRA_LAT), extras.getDouble(EXTRA_LONG), System.currentTimeMillis());
			if(extras.containsKey(EXTRA_MODE)) {
				localcurrentWaypointPosition.setMode(extras.getInt(EXTRA_MODE));
			}

			if(extras.containsKey(EXTRA_ACCURACY)) {
				// The extra's accuracy is stored multiplied by 1000 (e.g. 3.5 becomes 3500), the
				// same scale that checkAccuracy and createReturnIntent use.
				localcurrentWaypointPosition.setAccuracy((int)(extras.getDouble(EXTRA_ACCURACY) * 1000));
			}
		}
		else if(!isTNPApp()) {
			// Without provided coordinates, a recent fix is reused when one qualifies; otherwise a
			// one-off location request runs behind a progress dialog.
			localcurrentWaypointPosition = tryGettingRecentGoodFix();
			if(localcurrentWaypointPosition == null) {
				requestSingleShotLocation();
			}
		}

		// Name, description and id are read only when a name extra is present, which marks an
		// existing point being edited.
		if(extras.getString(EXTRA_NAME) != null) {
			poiName = extras.getString(EXTRA_NAME);
			poiDesc = extras.getString(EXTRA_DESCRIPTION);
			poiId = extras.getInt(EXTRA_POI_ID);
		}
	}

	private GpsFixData tryGettingRecentGoodFix() {
		GpsFixData position = null;
		if(getOutdoorsApplication().tripActive()) {
			position = LocationManager.getActiveLocationManager().getLastGoodPosition();
			// A fix is discarded if its accuracy exceeds 2000 on the scaled value or it is more
			// than 2000 ms old; e.g. accuracy 1500 recorded 3000 ms ago is dropped. No fix is
			// reused when no trip is active.
			if(position != null && (position.getLatLonAccuracy() > 2000 || (System.currentTimeMillis() - position.getSystemTimestamp() > 2000))) {
				position = null;
			}
		}
		if(position != null) {
			// A fix that passed the age and accuracy check must also meet the user's accuracy
			// threshold.
			if(!checkAccuracy(position)) {
				position = null;
			}
		}
		return position;
	}

	private void requestSingleShotLocation() {
		final ProgressDialog progressDialog = WelvavexBaseApplication.requestSingleShotLocation(new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// Once the fix arrives, manual editing no longer cancels the request; the fix is
				// kept only if positionEntry accepts it.
				positionEntry.setManualLocationEditingListener(null);
				GpsFixData position = (GpsFixData)msg.obj;
				if(positionEntry.updatePosition(position)) {
					localcurrentWaypointPosition = position;
				}
				return true;
			}
		}), this);
		// Starting manual entry cancels the progress dialog of the pending request and detaches
		// this listener.
		positionEntry.setManualLocationEditingListener(new PositionEntryView.ManualLocationEditingListener() {
			public void onStartEditingManually() {
				positionEntry.setManualLocationEditingListener(null);
				progressDialog.cancel();
			}
		});
	}

	@Override
	protected int defaultTrackMode() {
		// When coordinates were provided, or isTNPApp is false, any live listener is removed and
		// the parent's track mode is used; manual editing then only hides mode and accuracy.
		if(locationProvided || !isTNPApp()) {
			if(locationListener != null) {
				LocationManager.removeListener(locationListener);
				locationListener = null;
				positionEntry.hideStationaryCollectModeToggleButton();
			}
			if(positionEntry != null) {
				positionEntry.setManualLocationEditingListener(new PositionEntryView.ManualLocationEditingListener() {
					public void onStartEditingManually() {
						positionEntry.hideModeAndAccuracy();
					}
				});
			}
			return super.defaultTrackMode();
		} else {
			// Otherwise a live listener is registered only once, so repeated calls return 1
			// without adding another.
			if(locationListener == null) {
				if(WelvavexBaseApplication.isLeapActive()) {
					positionEntry.showStationaryCollectModeToggleButton();
				}
				positionEntry.setManualLocationEditingListener(new PositionEntryView.ManualLocationEditingListener() {
					public void onStartEditingManually() {
						if(locationListener != null) {
							LocationManager.removeListener(locationListener);
							locationListener = null;
							if(localcurrentWaypointPosition != null) {
								// Manual entry marks the kept fix as MANUAL, so the mode returned
								// in the result reflects this.
								localcurrentWaypointPosition.setMode(PrecisionLocation.Mode.MANUAL.getIntValue());
							}
							positionEntry.hideModeAndAccuracy();
							if(WelvavexBaseApplication.isLeapActive()) {
								positionEntry.hideStationaryCollectModeToggleButton();
							}
						}
					}
				});
				locationListener = new LocationListener() {
					public void positionChanged(final GpsFixData position) {
						// Posts the update to the UI thread, where positionEntry is touched and
						// the field is written.
						runOnUiThread(new Runnable() {
							public void run() {
								if(positionEntry.updatePosition(position)) {
									localcurrentWaypointPosition = position;
								}
							}
						});
					}

					public void gpsStatusChange(int newState, long lastPositionTimeMillis) {
					}
				};
				LocationManager.addListener(locationListener);
			}
			return 1;
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the live listener so the location manager holds no reference to the finished
		// dialog.
		if(locationListener != null) {
			LocationManager.removeListener(locationListener);
			locationListener = null;
		}
		super.onDestroy();
	}

	private boolean checkAccuracy(GpsFixData gpsFix) {
		boolean meetsThreshold = true;
		// The threshold preference is scaled by 1000 to match the fix's accuracy: e.g. "5" gives
		// 5000, so an accuracy of 4200 passes and 6000 fails. A fix without accuracy fails, and
		// with no preference set every fix passes.
		String accuracyString = PreferenceManager.getDefaultSharedPreferences(this).getString("accuracy_threshold", null);
		if(accuracyString != null) {
			double accuracyThresholdMillimeters = Double.parseDouble(accuracyString) * 1000;
			meetsThreshold = gpsFix.hasLatLonAccuracy() && gpsFix.getLatLonAccuracy() <= accuracyThresholdMillimeters;
		}
		return meetsThreshold;
	}

	protected void initViews() {
		View layout = findViewById(R.id.name_entry);
		TextView labelView = (TextView) layout.findViewById(R.id.label_view);
		labelView.setText(R.string.name);
		nameView = (TextView) layout.findViewById(R.id.entry_view);

		layout = findViewById(R.id.desc_entry);
		labelView = (TextView) layout.findViewById(R.id.label_view);
		labelView.setText(R.string.description);
		descView = (TextView) layout.findViewById(R.id.entry_view);

		positionEntry = (PositionEntryView) findViewById(R.id.position_entry);
	}

	protected void setupOrUpdateViews() {
		positionEntry.updatePosition(localcurrentWaypointPosition);

		if(poiName == null) {

			String prefix = ConfigurationManager.objectPrefix.get();
			// Example: prefix "AB" gives "AB - ", then the poi string and a space, then the
			// recording trip's next point id, or "1" when no trip is recording. An empty prefix
			// drops the " - ".
			String defaultPoiName = prefix + (prefix.length() > 0 ? " - " : "") + getString( R.string.poi ) + " ";

			Trip trip = getOutdoorsApplication().getRecordingTrip();
			if(trip != null) {
				// The read-lock stamp is released in finally even if getNextPointId throws.
				int readLock = trip.readLock();
				try {
					defaultPoiName += trip.getNextPointId(1);
				} finally {
					trip.readUnlock(readLock);
				}
			} else {
				defaultPoiName += "1";
			}
			if(ConfigurationManager.serverUrl.get().indexOf("vdev") != -1) {
				defaultPoiName = defaultPoiName + " Android";
			}
			nameView.setText(defaultPoiName);
		} else if(poiName != null) {
			nameView.setText(poiName);
			descView.setText(poiDesc);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the edited text and id so they survive re-creation; onRestoreInstanceState puts
		// them back.
		outState.putString("name", nameView.getText().toString());
		outState.putString("desc", descView.getText().toString());
		outState.putInt("id", poiId);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		poiId = savedInstanceState.getInt("id");

		poiName = savedInstanceState.getString("name");
		if(poiName != null) {
			nameView.setText(poiName);
		}

		poiDesc = savedInstanceState.getString("desc");
		if(poiDesc != null) {
			descView.setText(poiDesc);
		}

		// After a restore the left button always reads action_save, even for a new point.
		setLeftText(R.string.action_save);
	}

	/**
	 * Returns null when positionEntry has no position, which leftClicked treats as cancel.
	 * Latitude, longitude and altitude come from the entry view. Mode and accuracy come from the
	 * last fix, with accuracy divided by 1000.0 to undo the scaling applied in extractExtras.
	 */
	protected Intent createReturnIntent() throws WelvavexException {
		Intent intent = null;
		GeodeticCoordinate position = positionEntry.getPosition();
		
		if(position != null) {
			intent = new Intent();
			intent.putExtra(EXTRA_NAME, nameView.getText().toString());
			intent.putExtra(EXTRA_DESCRIPTION, descView.getText().toString());
			intent.putExtra(EXTRA_LAT, position.getLatitude());
			intent.putExtra(EXTRA_LONG, position.getLongitude());
			if(localcurrentWaypointPosition != null) {
				if(localcurrentWaypointPosition.isAltitudeAvailable()) {
					intent.putExtra(EXTRA_ALT, position.getAltitude());
				}
				if(localcurrentWaypointPosition.isModeAvailable()) {
					intent.putExtra(EXTRA_MODE, localcurrentWaypointPosition.getMode());
					intent.putExtra(EXTRA_ACCURACY, localcurrentWaypointPosition.getLatLonAccuracy()/1000.0);
				}
			}
			intent.putExtra(EXTRA_POI_ID, poiId);
		}
		return intent;
	}

	@Override
	public void leftClicked(View sender) {
		try {
			Intent it = createReturnIntent();

			// A non-null intent sets result code 2 and increments the point serial before
			// finishing; a null one is handled as a right-button click.
			if(it != null) {
				// Set the result before finishing
				setResult(2, it);

				// Keep track of how many points were created
				PointOfInterest.incrementSerialInTrip();

				finish();
			} else {
				rightClicked(sender);
			}
		} catch(WelvavexException te) {
			// Errors from createReturnIntent are shown as a toast and the dialog stays open.
			showToast(te.getMessage());
		}
	}
}
