/*
 * Shows one trip's details as a stack of collapsible sections, with an optional map view, popup
 * actions for its tracks, waypoints and routes, and a local save for trips fetched from the
 * server. setupTrip finds the trip from the first source that is set: a Trip already passed in,
 * the trip being recorded, a local id, a product id or a server id. Loading runs on worker threads
 * or network callbacks, and the result always goes through setTrip. Completion is reported to the
 * UIUpdater handler as TRIP_READY or ERROR, which rebuilds the sections through setupTripItems or
 * shows an error, and in both cases dismisses the progress dialog. mActivity is set in
 * onActivityCreated and must be present before onResume starts this work.
 */
package com.welvavex.mobile.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.GetInAppProductContent;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The Fragment Class that supports the main view for representing Trip details.
 */
public class TripDetailsFragment extends OutdoorsFragment {

	/**
	 * Current trip. Worker threads replace it only through setTrip. While it is null,
	 * setupTripItems builds nothing.
	 */
	protected Trip trip;
	/**
	 * Recomputed on every onResume. It is true only when a recording is running and that
	 * recording's id equals tripId.
	 */
	protected boolean isActiveTrip;
	/**
	 * Each id uses -1 for unset. setupTrip checks a passed-in trip, the active trip, tripId,
	 * productId and serverId in that order and uses the first one present.
	 */
	protected int tripId = -1;
	/**
	 * Server-side id, used by setupTrip only when no trip, active trip, tripId or productId is
	 * set.
	 */
	protected int serverId = -1;
	/**
	 * Product id, looked up locally first and otherwise fetched through GetInAppProductContent.
	 */
	protected int productId = -1;

	/**
	 * Set to false when the trip comes from the server, which makes the summary show its save
	 * button.
	 */
	protected boolean tripIsLocal = true;
	/**
	 * Set after the first setup in onResume, so later resumes skip reloading unless the trip is
	 * the one being recorded.
	 */
	protected boolean isTripDetailsFragmentLoaded = false;
	/**
	 * When false, every action item gets a null label and shows only its icon.
	 */
	protected boolean showQuickActionLabels = false;

	/**
	 * Found lazily in setupOrUpdateMapView, so every lifecycle call checks it for null first.
	 */
	protected WelvavexMapView mapView = null;
	protected WelvavexBaseActivity mActivity;

	/*
	 * Handler messages
	 */
	protected static final int TRIP_READY = 0;
	/**
	 * ERROR messages may carry an Exception in obj, which the handler uses to choose the toast
	 * text.
	 */
	protected static final int ERROR = 3;

	/**
	 * Set when the user cancels the progress dialog. Once true, the handler ignores both
	 * TRIP_READY and ERROR. Being volatile, the write is visible to other threads.
	 */
	protected volatile boolean cancelled;

	/**
	 * A Handler built without a Looper binds to the looper of the thread that creates the
	 * fragment, so messages sent from worker threads are handled there.
	 */
	private final UIUpdater uiUpdater = new UIUpdater(this);

	/**
	 * The max number of media to display along with the fragment.
	 */
	protected static final int MAX_DOWNLOADED_MEDIA_DISPLAYED = 30;

	/**
	 * Override onResume to re-setup UI if trip is active/was recording else first time
	 */

	@Override
	public void onResume() {
		super.onResume();
		// Recomputed because a recording may have started or stopped while the fragment was
		// paused. The && short-circuits, so getRecordingTrip is only called while a trip is
		// active.
		isActiveTrip = getOutdoorsApplication().tripActive()
		&& tripId == getOutdoorsApplication().getRecordingTrip().getId();
		// Runs the first time, and on every resume of the recording trip. When a Trip was passed
		// in, setupTripItems builds at once and TRIP_READY rebuilds again, with the old views
		// cleared first. Otherwise the trip is still null and the first call builds nothing.
		if (isActiveTrip || !isTripDetailsFragmentLoaded) {
			setupTripItems();
			setupTrip();
			isTripDetailsFragmentLoaded = true;
		}

		// The map only exists after setupOrUpdateMapView has run, so it is resumed only then.
		if (mapView != null) {
			mapView.onResume();
		}

		// Paired with the unregister in onPause, so trip updates sent while the fragment is paused
		// are not received here.
		registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");

	}

	/**
	 * Override onPause to pause the mapView.
	 */
	@Override
	public void onPause() {
		// Mirrors onResume in reverse: receivers are removed first, then the map is paused, then
		// the superclass.
		unregisterLocalBroadcastReceivers();
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}


	/**
	 * Inflates the trip details layout.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.trip_details_fragment, container, false);
	}

	/**
	 * Get a reference to the WelvavexBaseActivity Activity that will support this fragment.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// The host activity must be a WelvavexBaseActivity, otherwise this cast throws. Most
		// methods here dereference mActivity.
		mActivity = (WelvavexBaseActivity)getActivity();
	}


	/**
	 * Capture Broadcast updates
	 */
	@Override
	protected void broadcastReceived(Context context, String aBroadcastName, Intent intent) {
		if ("BROADCAST_TRIP_UPDATED".equals(aBroadcastName)) {
			// This local shadows the field, so the comparison below needs this.tripId. A missing
			// extra gives -1.
			final int tripId = intent.getIntExtra("EXTRA_TRIP_ID", -1);
			final long updateTime = intent.getLongExtra("EXTRA_UPDATE_TIME", -1);
			if (this.tripId == tripId) {
				// Reloads only when the broadcast's timestamp differs from the loaded trip's. For
				// example, 1000 against 1000 is skipped and 1000 against 1200 reloads. A broadcast
				// that arrives before a trip is loaded is ignored.
				if (trip != null && trip.getUpdateTimestamp() != updateTime) {
					// apply trip update
					updatedTrip();
				}
			}
		}
	}

	/**
	 * Override onActivityResult for the map pack download request and call Super.
	 */
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 64 is the request code passed to showAlertDialog in setupTrip's product path, so this
		// handles the answer to the map-pack download prompt.
		case 64:
			// Only result code 2 starts the download. Every other result is ignored.
			if (resultCode == 2) {
				// The map pack is fetched on a worker thread, and the trip field is read when the
				// thread runs.
				Thread downloadThread = new Thread() {
					@SuppressWarnings("boxing")
					@Override
					public void run() {
						((OutdoorsApplication)mActivity.getApplication()).getMapPackManager().getMapPack(trip);
					}
				};
				downloadThread.start();
			}
			break;
		default:
			// Any other request code is passed on to the base class unchanged.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}


	/**
	 * Call this to turn on the quick action labels.
	 */
	public void setShowQuickActionLabels(boolean showLabels) {
		// Labels are read when action items are built, so the setting affects only popups shown
		// after this call.
		this.showQuickActionLabels = showLabels;
	}

	/**
	 * Getter for trip
	 * @return
	 */
	public Trip getTrip() {
		return trip;
	}

	/**
	 * Setter for Trip Id. Used if class is instantiated outside of this context.
	 * @param newId
	 */
	public void setTripId(int newId) {
		// Read by onResume and setupTrip, so it must be set before the fragment resumes to take
		// effect.
		this.tripId = newId;

	}

	/**
	 * Setter for Trip. Used if class is instantiated outside of this context.
	 * @param newTrip
	 */
	public void setTrip(Trip newTrip) {
		// Swapping under the old trip's write lock makes the replacement wait until any thread
		// editing the old trip releases it. The new trip is assigned without taking its own lock,
		// and a null newTrip is accepted.
		// Keep a local handle to the old trip, so the trip that is locked is the same one that the
		// finally block unlocks, even if another thread replaces this.trip meanwhile.
		Trip lockedTrip = this.trip;
		if (lockedTrip != null) {
			lockedTrip.writeLock();
			//Just making sure that the old trip gets the write lock before we replace it
			//If objects which had the old one were editing, we need to wait for them to finish
			try {
				this.trip = newTrip;
			}
			finally {
				lockedTrip.writeUnlock();
			}
		} else {
			this.trip = newTrip;
		}
	}

	/**
	 * Setter for ServerId. Used if class is instantiated outside of this context.
	 * @param newId
	 */
	public void setServerId(int newId) {
		// Used by setupTrip only when no trip, active trip, tripId or productId is available.
		this.serverId = newId;

	}

	/**
	 * Setter for ProductId. Used if class is instantiated outside of this context.
	 * @param newId
	 */
	public void setProductId(int newId) {
		// Looked up locally in setupTrip and otherwise fetched from the product API.
		this.productId = newId;
	}


	/**
	 * Override updatedTrip and call Super
	 */
	@Override
	public void updatedTrip() {
		super.updatedTrip();
		// With no local id there is nothing to reload, so only the superclass reacts.
		if (tripId != -1) {
			// getFullTrip runs off the UI thread and its result is swapped in through setTrip.
			// Only the view rebuild is posted back to the UI thread, because views may only be
			// changed there.
			Thread updatedPOIsThread = new Thread() {
				@Override
				public void run() {
					final Trip updatedTrip = TripManager.getInstance().getFullTrip(tripId);
					setTrip(updatedTrip);
					mActivity.runOnUiThread(new Runnable() {

						public void run() {
							setupTripItems();
						}
					});
				}
			};
			updatedPOIsThread.start();
		}
	}

	/**
	 * Override updatedPOIs to call Super
	 */
	@Override
	public void updatedPOIs(){
		super.updatedPOIs();
		// Same reload as updatedTrip: fetch the full trip in the background, swap it in, then
		// rebuild on the UI thread.
		if (tripId != -1) {
			Thread updatedPOIsThread = new Thread() {
				@Override
				public void run() {
					final Trip updatedTrip = TripManager.getInstance().getFullTrip(tripId);
					setTrip(updatedTrip);
					mActivity.runOnUiThread(new Runnable() {

						public void run() {
							setupTripItems();
						}
					});
				}
			};
			updatedPOIsThread.start();
		}
		// Rebuilds at once from the trip already held. The worker thread rebuilds again once the
		// reloaded trip is in place.
		setupTripItems();
	}

	/**
	 * Override onTrackingStarted for Setup and call super
	 */
	@Override
	public void onTrackingStarted() {
		super.onTrackingStarted();
		// Rebuilds the sections so they reflect the newly started tracking state.
		setupTripItems();
	}

	/**
	 * Clean up trip items
	 */
	protected void cleanupTripItems() {

		// The container is looked up in the activity's layout. If it is not found, nothing is
		// removed.
		LinearLayout detailsContent = (LinearLayout) mActivity.findViewById(R.id.detail_content);
		if (detailsContent != null)
			detailsContent.removeAllViews();

	}

	/**
	 * Sections are appended in call order, so this order is the on-screen order. The cleanup call
	 * first prevents duplicated sections on each rebuild. isAdded guards the getString and
	 * getResources calls made by the section builders.
	 */
	protected void setupTripItems() {
		if (this.trip != null) {
			if (this.isAdded()) {
				cleanupTripItems();
				setViewType();
				setupSummaryItem();
				setupMediaItem();
				setupTrailheadItem();
				setupDescriptionItem();
				setupWaypointsItem();
				setupTracksItem();
				setupMoreInfoItem();
				// The map is set up last, after all detail sections.
				setupOrUpdateMapView();
			}

		}
	}

	public void setupTrip() {
		// The dialog opens before any branch runs. Each branch below closes it by a TRIP_READY or
		// ERROR message, a dismiss, or finishing the activity. If the user cancels it, the
		// activity is finished.
		mActivity.showProgressDialog(R.string.loading,
				new DialogInterface.OnCancelListener(){

			public void onCancel(DialogInterface arg0) {
				// Marks the load as abandoned so a late result neither rebuilds views nor shows
				// errors.
				cancelled = true;
				mActivity.finish();
			}},false);
		//First, check if it was passed in
		if (trip != null) {
			// The trip is already present. Posting TRIP_READY still routes the rebuild and the
			// dialog dismissal through the handler.
			uiUpdater.sendEmptyMessage(TRIP_READY);
		} else if (isActiveTrip) {
			// The recording trip is read on a worker thread, and readiness is then posted to the
			// handler.
			Thread activeTripThread = new Thread() {
				@Override
				public void run() {
					setTrip(getOutdoorsApplication().getRecordingTrip());
					uiUpdater.sendEmptyMessage(TRIP_READY);
				}
			};
			activeTripThread.start();
		} else if (tripId != -1 ) {
			Thread tripLoadThread = new Thread() {
				@Override
				public void run() {
					setTrip(TripManager.getInstance().getFullTrip(tripId));
					uiUpdater.sendEmptyMessage(TRIP_READY);
				}
			};
			tripLoadThread.start();
		} else if (productId != -1 ){
			// This lookup runs on the calling thread and overwrites tripId. -1 means the product
			// is not stored locally.
			tripId = ((SQLiteTripManager)TripManager.getInstance()).getTripIdByProductId(productId);
			if (tripId != -1) {
				Thread thread = new Thread() {
					@Override
					public void run() {
						setTrip(TripManager.getInstance().getFullTrip(tripId));
						uiUpdater.sendEmptyMessage(TRIP_READY);
					}
				};
				thread.start();
			} else {
				//Download the product content and, if purchased, offer to download its map pack
				GetInAppProductContent getProductContent = new GetInAppProductContent(new RestAPISuccessFailureListener() {

					@SuppressWarnings("boxing")
					@Override
					public void onRestAPIMethodCallSuccess(
							RestAPIMethod successfulMethod) {
						GetInAppProductContent getProductContent = (GetInAppProductContent) successfulMethod;
						Vector<?> products = getProductContent.getProductContent();

						// When the result list is empty, or its first element is not a Trip, an
						// error message is sent so the progress dialog is dismissed.
						if (products.size() > 0 && products.firstElement() instanceof Trip) {
							// Only the first element is used, and productId is copied onto it.
							setTrip((Trip)products.firstElement());
							trip.setProductId(productId);
							// For a purchased product, the trip gets the same owner, flags and
							// dirty marks as saveLocalCopyOfTrip and is saved. The user is then
							// asked about the map pack, and the answer comes back to
							// onActivityResult as request 64.
							boolean purchased = mActivity.getPurchaseManager().isPurchased(productId);
							if (purchased) {
								trip.setServerOwnerId((int) ConfigurationManager.userId.get());
								trip.setFlag(11, true);
								trip.setSyncDirtyFlags(Integer.MAX_VALUE);//Synchronize everything
								trip.setFlag(15, true);
								TripManager.getInstance().saveTrip(trip);
								// The prompt is the confirm text, then " (", the Wi-Fi note, ",
								// ~", and the estimated pack size formatted for the device locale.
								StringBuffer buffer = new StringBuffer(getString(R.string.action_confirm_map_download));

								//estimate file size
								buffer.append(" (" + getString(R.string.wifi_recommended) + ", ~");
								long size = ((OutdoorsApplication)mActivity.getApplication()).getMapPackManager().getPackSizeEstimate(trip);
								buffer.append(Formatter.formatFileSize(mActivity, size));
								((UtilBarBaseActivity) mActivity).showAlertDialog(TripDetailsFragment.this,
										64,
										R.string.action_download,
										buffer.toString(),
										R.string.action_download,
										R.string.later);
							}
							// Sent whether or not the product was purchased, so the details appear
							// in both cases.
							uiUpdater.sendEmptyMessage(TRIP_READY);
						} else {
							Message msg = new Message();
							msg.what = ERROR;
							uiUpdater.sendMessage(msg);
						}
					}

					@Override
					public void onRestAPIMethodCallFailure(
							RestAPIMethod failedMethod, Exception e) {
						Message msg = new Message();
						// The exception travels in obj, so the handler can show a
						// WelvavexException's own message.
						msg.obj = e;
						msg.what = ERROR;
						uiUpdater.sendMessage(msg);

					}
				}
				, productId);
				getProductContent.execute(true);
			}
		} else if (serverId != -1) {
			// Shared by both server download paths. A Trip leads to TRIP_READY and an Exception
			// leads to ERROR. Any other object sends no message. It always returns true.
			final CallbackHandler callbackHandler = new CallbackHandler() {
				@Override
				public boolean callbackAction(final Object object, String message) {
					if (object instanceof Trip) {
						setTrip((Trip) object);
						uiUpdater.sendEmptyMessage(TRIP_READY);
					} else if (object instanceof Exception) {
						Message msg = new Message();
						msg.obj = object;
						msg.what = ERROR;
						uiUpdater.sendMessage(msg);
					}
					return true;
				}
			};
			// Checks whether this server trip already has a local copy. tripId becomes that id, or
			// -1.
			tripId = ((SQLiteTripManager)TripManager.getInstance()).getTripLocalIdByServerId(serverId);
			if (tripId != -1) {
				// Negative button: download the server version. Positive button: show the local
				// copy. Cancelling the dialog finishes the activity.
				new AlertDialog.Builder(mActivity)
				.setTitle(R.string.trip_downloaded)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.use_downloaded_trip)
				.setNegativeButton(R.string.action_download,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Marks the trip as remote, so the summary offers the save button.
						tripIsLocal = false;
						//User will see the server version of the trip
						Thread downloadThread = new Thread(new Runnable() {
							@Override
							public void run() {
								AndroidOnlineTripManager.getInstance()
								.getTrip(callbackHandler, serverId, false, -1);
							}
						});
						downloadThread.start();
					}
				}
				)
				.setPositiveButton(R.string.local,
						new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {
						//User will see the local version of the trip
						setTrip(TripManager.getInstance().getFullTrip(tripId));
						uiUpdater.sendEmptyMessage(TRIP_READY);
					}
				}
				)
				.setCancelable(true)
				.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(
									DialogInterface dialog) {
								mActivity.finish();
							}
						})
						.create().show();
			} else {
				// No local copy exists, so the server version is always fetched.
				tripIsLocal = false;
				Thread downloadThread = new Thread(new Runnable() {
					@Override
					public void run() {
						AndroidOnlineTripManager.getInstance()
						.getTrip(callbackHandler, serverId, false, -1);
					}
				});
				downloadThread.start();
			}
		} else {
			// No source is set: nothing is loaded and no sections are built, only the dialog is
			// closed.
			mActivity.dismissProgressDialog();
		}
	}

	/**
	 * Sets up Summary Tab
	 */
	@SuppressWarnings("boxing")
	protected void setupSummaryItem() {
		final UnitFormatter unitFormatter = new UnitFormatter();
		LinearLayout summaryContainer
		= addDetailEntry(getString(R.string.summary).toUpperCase());
		summaryContainer.setPadding(3, 3, 3, 3);

		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// With a null parent, the layout parameters of the XML root are not applied.
		LinearLayout summaryEntry = (LinearLayout) inflater.inflate(R.layout.summary_item, null);

		TextView tripName = (TextView) summaryEntry.findViewById(R.id.tripName);
		tripName.setText(trip.getName());

		TextView tripDesc = (TextView) summaryEntry.findViewById(R.id.tripDesc);
		tripDesc.setText(trip.getSummary());

		TextView tripStats = (TextView) summaryEntry.findViewById(R.id.tripStats);
		// Produces for example "Distance: <formatted distance> | Activity: <name>". Only the
		// distance label is localised. trip.getActivity() must not be null.
		tripStats.setText(getString(R.string.distance) + ": " + unitFormatter.getDistanceValue(trip.getTotalDistance())
				+ " | Activity: " + trip.getActivity().getName());

		// Shown only for server-fetched trips. It is disabled on the first click, so each shown
		// summary saves at most once.
		if (!tripIsLocal) {
			final Button purchaseButton = (Button) summaryEntry.findViewById(R.id.buttonPurchase);
			purchaseButton.setVisibility(View.VISIBLE);
			purchaseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					purchaseButton.setEnabled(false);
					// Runs on the UI thread, including the media writes and the database save.
					saveLocalCopyOfTrip();
					mActivity.showToast(R.string.trip_saved);
				}
			});
		}
		summaryContainer.addView(summaryEntry);
	}

	/**
	 * Saves a local copy of the trip in the database.
	 */
	public void saveLocalCopyOfTrip() {
		// The write lock covers the flag changes and the media copy. saveTrip runs after it is
		// released.
		trip.writeLock();
		try {
			trip.setServerOwnerId((int) ConfigurationManager.userId.get());
			trip.setFlag(11, true);
			trip.setSyncDirtyFlags(Integer.MAX_VALUE);//Synchronize everything
			trip.setFlag(15, true);
			// Media bytes come from the thumbnails the media fragment has loaded. Without that
			// fragment, the trip is saved without media data.
			TripMediaFragment tmf = (TripMediaFragment) getFragmentManager().findFragmentByTag("tripMediaFragment");
			if (tmf != null ) {
				ArrayList<TripMediaFragment.Thumbnail> thumbnails = tmf.getThumbnails();
				// Every thumbnail is compared with every point by media server id, skipping -1.
				// For example, 3 thumbnails and 20 points make 60 comparisons. Each point is cast
				// to PointOfInterest.
				for (int i = 0; i < thumbnails.size(); i++) {
					for (int j = 0; j < trip.getPoints().size(); j++) {
						Media media = ((PointOfInterest)trip.getPoints().get(j)).getMedia();
						if (media != null && thumbnails.get(i).media.getServerId() == media.getServerId() && media.getServerId() != -1 ) {
							try {
								MediaManager.saveMediaData(mActivity, media, thumbnails.get(i).data);
							} catch (IOException e) {
								// A failed write is only logged, and the loop carries on with the
								// remaining media.
								e.printStackTrace();
							}
						}
					}
				}
			}
		} finally {
			trip.writeUnlock();
		}
		// Called outside the lock, after the flags and media are in place.
		TripManager.getInstance().saveTrip(trip);
	}

	/**
	 * Setup for description tab
	 */
	protected void setupDescriptionItem() {
		// Added only for a non-empty description, which is rendered as HTML.
		if (trip.getDescription() != null && trip.getDescription().length() != 0) {
			LinearLayout descriptionContainer
			= addDetailEntry(getString(R.string.description).toUpperCase());
			descriptionContainer.setPadding(3, 3, 3, 3);

			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			LinearLayout descriptionEntry = (LinearLayout) inflater.inflate(R.layout.description_item, null);

			TextView descriptionText = (TextView) descriptionEntry.findViewById(R.id.descriptionText);
			descriptionText.setText(Html.fromHtml(trip.getDescription()));

			descriptionContainer.addView(descriptionEntry);
		}
	}

	/**
	 * Setup for Trailhead tab
	 */
	protected void setupTrailheadItem() {
		// The trailhead is plain text in a TextView built in code, not inflated from a layout.
		if (trip.getTrailHead() != null && trip.getTrailHead().length() != 0) {
			LinearLayout trailheadContainer
			= addDetailEntry(getString(R.string.trailhead).toUpperCase());
			trailheadContainer.setPadding(3, 3, 3, 3);

			TextView trailheadText = new TextView(mActivity);
			trailheadText.setTextColor(getResources().getColor(R.color.DefaultTextColor));
			trailheadText.setText(trip.getTrailHead());
			trailheadContainer.addView(trailheadText);
		}
	}

	/**
	 * Setup for Waypoints tab
	 */
	protected void setupWaypointsItem() {
		final AdvancedVector points = trip.getPoints();

		// No waypoint section is added when the trip has no points.
		if (points.size() != 0) {
			final LinearLayout waypointContainer
			= addDetailEntry(getString(R.string.waypoints).toUpperCase());
			waypointContainer.setPadding(0, 0, 0, 0);

			final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// readLock returns a hold count that must be handed back to readUnlock. The finally
			// block does this right after the thread is started.
			int readHolds = trip.readLock();
			try {

				// Waypoint entries are built off the UI thread and added one by one
				Thread thread = new Thread() {
					@SuppressWarnings("boxing")
					@Override
					public void run() {
						for (Object pointObject : points) {
							final PointOfInterest point = (PointOfInterest) pointObject;
							String locationString = point.formatLocationWithCurrentLocationFormat();
							String descriptionString;
							if (point.getDescription() == null) {
								descriptionString = "";
							} else {
								// Starts with a newline, and another is added below. Location "L"
								// with description "D" gives "L\n\nD", and with altitude it gives
								// "L\nElevation: E\n\nD".
								descriptionString = "\n" + point.getDescription();
							}
							final LinearLayout waypointEntry = (LinearLayout) inflater.inflate(R.layout.list_item_waypoint, null);

							TextView waypointName = (TextView) waypointEntry.findViewById(R.id.waypointName);
							waypointName.setText(point.getName());

							TextView waypointDesc = (TextView) waypointEntry.findViewById(R.id.waypointDesc);
							String textToDisplay = locationString;
							if (point.isAltitudeAvailable()) {
								textToDisplay += "\n" + getString(R.string.tripfield_elevation_s) + ": "
										+ new UnitFormatter().getElevationValue(point.getAltitude());
								// Multi-line mode is switched on only when a second line is added.
								waypointDesc.setSingleLine(false);
							}

							// descriptionString is never null here. The trim check skips
							// descriptions that are empty or only whitespace.
							if (descriptionString != null && descriptionString.trim().length() > 0) {
								textToDisplay = textToDisplay + "\n" + descriptionString;
								waypointDesc.setSingleLine(false);
							}

							waypointDesc.setText(textToDisplay);

							PrecisionLocation precLoc = point.getPrecisionLocation();
							if (precLoc != null) {
								// The RTX logo is shown only for points whose precision mode is
								// RTX.
								if (precLoc.getMode() == PrecisionLocation.Mode.RTX.getIntValue())
									((ImageView) waypointEntry.findViewById(R.id.rtx_logo)).setVisibility(View.VISIBLE);
							}

							waypointEntry.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Each row opens a popup of waypoint actions anchored to
									// itself.
									showActionBarForPOI(v, point.getId(), point);
								}
							});
							// Checked for every entry. Once it is false, the loop stops and the
							// remaining points are not shown.
							if (canUpdateUI()) {
								mActivity.runOnUiThread(new Runnable() {
									public void run() {
										waypointContainer.addView(waypointEntry);
									}
								});
							} else {
								break;
							}
						}
					}
				};
				thread.start();
			} finally {
				trip.readUnlock(readHolds);
			}
		}
	}

	/**
	 * Setup Tracks tab
	 */
	@SuppressWarnings("boxing")
	protected void setupTracksItem() {
		// Unlike waypoints, the tracks section is always added, even when the trip has no tracks.
		final UnitFormatter unitFormatter = new UnitFormatter();
		final LinearLayout tracksContainer
		= addDetailEntry(getString(R.string.tracks).toUpperCase());
		final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Thread thread = new Thread() {
			@Override
			public void run() {
				// The tracks are read on the worker thread without taking the trip's read lock.
				final AdvancedVector tracks = trip.getTracks();
				for (Object trackObject : tracks) {
					final Track track = (Track) trackObject;
					final LinearLayout trackEntry = (LinearLayout) inflater.inflate(R.layout.list_item_goto, null);

					TextView trackName = (TextView) trackEntry.findViewById(R.id.NameView);
					trackName.setText(track.getName());

					TextView trackStats = (TextView) trackEntry.findViewById(R.id.InfoView);
					// Produces for example "Distance: <formatted distance> | Points: 42", with
					// English literals.
					trackStats.setText("Distance: " + unitFormatter.getDistanceValue(track.getDistance())
							+ " | Points: " + track.getPositions().size());

					trackEntry.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							showActionBarForTrack(arg0, track.getId(), track);
						}
					});
					// Same pattern as the waypoints: post each row to the UI thread, and stop once
					// the UI can no longer be updated.
					if (canUpdateUI()) {
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								tracksContainer.addView(trackEntry);
							}
						});
					} else {
						break;
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Setup MoreInfo tab
	 */
	protected void setupMoreInfoItem() {
	}

	/**
	 * Setup for Media tab -- Initializes the TripMediaFragment
	 */
	protected void setupMediaItem() {
		// The media section is created only when the trip has at least one media item.
		if (trip.getMediaCount() != 0) {
			LinearLayout mediaContainer
			= addDetailEntry(getString(R.string.media).toUpperCase());
			mediaContainer.setGravity(Gravity.CENTER_HORIZONTAL);


			// Uses the activity's fragment manager, so the tag is looked up across the whole
			// activity.
			FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();


			TripMediaFragment tripMediaFragment= new TripMediaFragment();
			// check if old fragment added, if so remove it
			Fragment old_fragment = fragmentManager.findFragmentByTag("tripMediaFragment");
			// The old fragment is removed and the new one added in one transaction, keeping a
			// single fragment under this tag.
			if (old_fragment != null) {
				fragmentTransaction.remove(old_fragment);
			}
			// Added without a container view. It fills the mediaContainer handed to it below.
			fragmentTransaction.add(tripMediaFragment, "tripMediaFragment");
			// Allows committing after the activity state was saved, in which case the transaction
			// may be lost.
			fragmentTransaction.commitAllowingStateLoss();


			//Initialize the TripMediaFragment
			tripMediaFragment.setMaxDownloadedMediaDisplayed(getMaxMediaToDownload());
			tripMediaFragment.setTrip(trip);
			tripMediaFragment.setMediaContainer(mediaContainer);

		}
	}

	/**
	 * Returns the constant limit of 30. Overriding this changes how many media items the media
	 * fragment displays.
	 */
	protected int getMaxMediaToDownload () {
		return MAX_DOWNLOADED_MEDIA_DISPLAYED;
	}


	/**
	 * Add a detail entry for the requested title and return the
	 * linear layout for the entry content placeholder so that further
	 * customization can be performed.
	 *
	 * @param title
	 * @return
	 */
	protected LinearLayout addDetailEntry(String title) {

		// The entry is appended to the activity's detail_content, so the order of calls becomes
		// the order on screen.
		LinearLayout detailsContent = (LinearLayout) mActivity.findViewById(R.id.detail_content);
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout detailEntry = (LinearLayout) inflater.inflate(R.layout.trip_detail_item, null);


		final LinearLayout collapsableContent = (LinearLayout) detailEntry.findViewById(R.id.entry_content);

		// The title is used for both toggle states, so the text never changes when toggled.
		ToggleButton expandButton = (ToggleButton) detailEntry.findViewById(R.id.entry_title);
		if (expandButton != null) {
			expandButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// GONE becomes VISIBLE, and any other state becomes GONE.
					collapsableContent.setVisibility(collapsableContent.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
				}
			});
			expandButton.setText(title);
			expandButton.setTextOff(title);
			expandButton.setTextOn(title);
		}
		detailsContent.addView(detailEntry);
		// Returns the collapsible body, not the whole entry, so callers fill only the content
		// area.
		return collapsableContent;
	}

	/**
	 * Shows the ActionBar for tracks list items
	 * @param anchorView
	 * @param trackId
	 * @param track
	 */
	protected void showActionBarForTrack(View anchorView, int trackId, Track track) {
		// A new popup is built on every click and anchored to the clicked row.
		PopupActionBar actionBar = new PopupActionBar(anchorView);
		addActionItemsForTracks(actionBar, trackId, track);
		actionBar.show(anchorView);
	}

	/**
	 * Shows the ActionBar for POI list items
	 * @param anchorView
	 * @param POIid
	 * @param POI
	 */
	protected void showActionBarForPOI(View anchorView, int POIid, PointOfInterest POI) {
		PopupActionBar actionBar = new PopupActionBar(anchorView);
		addActionItemsForPOIs(actionBar, POIid, POI);
		actionBar.show(anchorView);
	}

	/**
	 * Shows the ActionBar for Routes list items
	 * @param anchorView
	 * @param routeId
	 * @param route
	 */
	protected void showActionBarForRoute(View anchorView, int routeId, Route route) {
		PopupActionBar actionBar = new PopupActionBar(anchorView);
		addActionItemsForRoutes(actionBar, routeId, route);
		actionBar.show(anchorView);
	}

	/**
	 * Add track action items
	 * @param actionBar
	 * @param trackId
	 * @param track
	 */
	protected void addActionItemsForTracks(PopupActionBar actionBar, int trackId, final Track track) {
		// The view action is built here but added below only when this trip is the one being
		// recorded.
		ActionBarItem viewItem = new ActionBarItem(R.drawable.icon_trip_view,
				(showQuickActionLabels ? getString(R.string.action_view) : null),
						new ActionBarItem.ItemAction() {
			public void action(PopupActionBar actionBar) {
				// CLEAR_TOP brings back an existing map activity and clears the activities above
				// it.
				Intent intent = new Intent(mActivity, getOutdoorsApplication().getMapActivityClass());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				GeoRegion extents = track.getExtents();
				// The extra is ordered north, south, east, west. Without extents, the map opens
				// with no zoom extra.
				if (extents != null) {
					double[] extentsArray = new double[] {
							extents.getNorthBoundary(),
							extents.getSouthBoundary(),
							extents.getEastBoundary(),
							extents.getWestBoundary()};
					intent.putExtra("extra_zoom_extents", extentsArray);
				}

				TripDetailsFragment.this.startActivity(intent);
				actionBar.dismiss();
			}
		});

		// Same check as onResume: a recording is active and its id equals tripId.
		if (getOutdoorsApplication().tripActive() && tripId == getOutdoorsApplication().getRecordingTrip().getId()) {
			actionBar.addActionItem(viewItem);
		}

		ActionBarItem gotoStartItem = new ActionBarItem(R.drawable.icon_point_goto_start,
				(showQuickActionLabels ? getString(R.string.action_goto_start) : null),
						new ActionBarItem.ItemAction() {
			public void action(PopupActionBar actionBar) {
				// An empty track only shows a toast. A first position without position data does
				// nothing beyond closing the popup.
				if (track.getPositions().size() == 0)
					Toast.makeText(mActivity, R.string.error_no_waypoints, Toast.LENGTH_SHORT).show();
				else {
					GpsPosition startPoint = track.getPositions().firstElement();
					if (startPoint.hasPositionData()) {
						getOutdoorsActivity().setCurrentWaypointLocation(getString(R.string.start), 0,
								startPoint.getGpsFixData().getLatitude(),
								startPoint.getGpsFixData().getLongitude(),
								"TRACK_POINT");
						Toast.makeText(mActivity, R.string.wpt_set, Toast.LENGTH_SHORT).show();
					}
				}
				actionBar.dismiss();
			}
		});
		actionBar.addActionItem(gotoStartItem);


		ActionBarItem gotoEndItem = new ActionBarItem(R.drawable.icon_point_goto_end,
				(showQuickActionLabels ? getString(R.string.action_goto_end) : null),
						new ActionBarItem.ItemAction() {
			public void action(PopupActionBar actionBar) {
				if (track.getPositions().size() == 0)
					Toast.makeText(mActivity, R.string.error_no_waypoints, Toast.LENGTH_SHORT).show();
				else {
					// Same as go-to-start, but uses the track's last position.
					GpsPosition endPoint = track.getPositions().lastElement();
					if (endPoint.hasPositionData()) {
						getOutdoorsActivity().setCurrentWaypointLocation(getString(R.string.stop), 0,
								endPoint.getGpsFixData().getLatitude(),
								endPoint.getGpsFixData().getLongitude(),
								"TRACK_POINT");
						Toast.makeText(mActivity, R.string.wpt_set, Toast.LENGTH_SHORT).show();
					}
				}
				actionBar.dismiss();
			}
		});
		actionBar.addActionItem(gotoEndItem);
	}

	/**
	 * Add POI action items
	 * @param actionBar
	 * @param POIid
	 * @param POI
	 */
	protected void addActionItemsForPOIs(PopupActionBar actionBar, int POIid, final PointOfInterest POI) {
		ActionBarItem viewItem = new ActionBarItem(R.drawable.icon_trip_view,
				(showQuickActionLabels ? getString(R.string.action_view) : null),
						new ActionBarItem.ItemAction() {
			public void action(PopupActionBar actionBar) {

				// Every boundary comes from the POI's own latitude and longitude.
				GeoRegion extents = new GeoRegion(POI.getLatitude(), POI.getLatitude(), POI.getLongitude(), POI.getLongitude());
				double[] extentsArray = new double[] {
						extents.getNorthBoundary(),
						extents.getSouthBoundary(),
						extents.getEastBoundary(),
						extents.getWestBoundary()};

				Intent intent = new Intent(mActivity, getOutdoorsApplication().getMapActivityClass());

				intent.putExtra("extra_zoom_extents", extentsArray);

				// only show the exact trip if not actively recording, else show the recording trip
				if (!getOutdoorsApplication().tripActive() || tripId != getOutdoorsApplication().getRecordingTrip().getId()) {
					intent.putExtra("extra_trip_id_to_show", tripId);
				}

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				TripDetailsFragment.this.startActivity(intent);
				actionBar.dismiss();
			}
		});
		actionBar.addActionItem(viewItem);

		ActionBarItem gotoItem = new ActionBarItem(R.drawable.icon_point_goto,
				(showQuickActionLabels ? getString(R.string.action_goto) : null),
						new ActionBarItem.ItemAction() {
			public void action(PopupActionBar actionBar) {
				// The toast is shown before the waypoint is set.
				Toast.makeText(mActivity, R.string.wpt_set, Toast.LENGTH_SHORT).show();
				getOutdoorsActivity().setCurrentWaypointLocation(POI);
				actionBar.dismiss();
			}
		});
		actionBar.addActionItem(gotoItem);
	}

	/**
	 * Add Route action items
	 * @param actionBar
	 * @param routeId
	 * @param route
	 */
	protected void addActionItemsForRoutes(PopupActionBar actionBar, int routeId, final Route route) {
		ActionBarItem item = new ActionBarItem(R.drawable.icon_trip_view,
				(showQuickActionLabels ? getString(R.string.action_view) : null),
						new ActionBarItem.ItemAction() {
			public void action(PopupActionBar actionBar) {

				Intent intent = new Intent(mActivity, getOutdoorsApplication().getMapActivityClass());

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				GeoRegion extents = route.getExtents();
				if (extents != null) {
					double[] extentsArray = new double[] {
							extents.getNorthBoundary(),
							extents.getSouthBoundary(),
							extents.getEastBoundary(),
							extents.getWestBoundary()};
					intent.putExtra("extra_zoom_extents", extentsArray);
				}

				TripDetailsFragment.this.startActivity(intent);
				actionBar.dismiss();
			}
		});

		// As with tracks, the route's view action is offered only while this trip is being
		// recorded.
		if (getOutdoorsApplication().tripActive() && tripId == getOutdoorsApplication().getRecordingTrip().getId()) {
			actionBar.addActionItem(item);
		}
	}

	/**
	 * Called when Details button is clicked
	 * @param sender
	 */
	public void selectedDetails(View sender) {
		// Rebuilds every section and then hides the map.
		setupTripItems();
		if (mapView != null)
			mapView.setVisibility(View.GONE);
	}

	/**
	 * Called when Map button is clicked
	 * @param sender
	 */
	public void selectedMap(View sender) {
		// Switching to the map removes all detail sections, which selectedDetails rebuilds later.
		cleanupTripItems();//Clean up trip items EACH time they click Map

		setupOrUpdateMapView();
		if (mapView != null)
			mapView.setVisibility(View.VISIBLE);
	}

	/**
	 * Called to initialize the View Type radio button type (map vs. details).
	 */
	public void setViewType() {
		// Stays false when there is no tripId, which keeps the view-type switch hidden.
		boolean isShowMapViewType = false;
		if (tripId != -1) {
			// Shown for any stored trip except the one being recorded. For example, tripId 7 while
			// trip 7 records hides it, and while trip 9 records shows it.
			isShowMapViewType = !(getOutdoorsApplication().tripActive() && tripId == getOutdoorsApplication().getRecordingTrip().getId());

			if (mapView != null) {
				mapView.setVisibility(View.GONE);
			}

			// Each rebuild resets to the details view: the map is hidden and the Details radio
			// button is checked.
			RadioButton rbDetails = (RadioButton)findViewById(R.id.details_button);
			rbDetails.setChecked(true);
		}

		// handles the case where trip is local on actively recording
		if (isShowMapViewType) {
			findViewById(R.id.view_type).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.view_type).setVisibility(View.GONE);
		}
		// The map pack button is hidden only when no user is logged in and isTNPApp is true.
		if (!LoginManager.getInstance().isUserLoggedIn() && WelvavexBaseApplication.getInstance().isTNPApp()) {
			findViewById(R.id.map_pack_button).setVisibility(View.GONE);
		} else {
			findViewById(R.id.map_pack_button).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Setup the MapView. If it is already initialized, update.
	 */
	protected void setupOrUpdateMapView() {
		// An existing map loses its child views and is redrawn. The overlays set up at creation
		// are kept.
		if (mapView != null) {
			//invalidate map
			mapView.removeAllViewsInLayout();
			mapView.invalidate();
		} else {
			// First call only: the map comes from the activity layout and is configured once.
			mapView = (WelvavexMapView) mActivity.findViewById(R.id.map_view);
			mapView.setBuiltInZoomControls(true);
			
			mapView.setMultiTouchControls(true);
			
			// osmdroid 3.0.10's built-in zoom buttons (enabled above) take no padding, so no setZoomControllerPadding here.
			registerForContextMenu(mapView);
			// Saved state is restored before the overlays are added. zoomToTripExtent runs last,
			// so the trip's extent decides the final view.
			mapView.restoreMapViewState();
			mapView.setupTripOverlay(true, trip, null);
			mapView.setupRouteOverlay(true, trip, null);
			mapView.setupPoiOverlay(true, null, trip);
			mapView.setupScaleBarOverlay();
			mapView.setupLocationOverlay();
			mapView.zoomToTripExtent(trip);
		}
	}

	/**
	 * Static, with a weak reference, so queued messages do not keep the fragment in memory. If the
	 * fragment has been collected, messages are dropped.
	 */
	private static class UIUpdater extends Handler {
		private WeakReference<TripDetailsFragment> fragmentWeakRef;

		public UIUpdater(TripDetailsFragment fragment) {
			this.fragmentWeakRef = new WeakReference<TripDetailsFragment>(fragment);
		}

		/**
		 * Handle Messages (Dismiss Progress dialog when necessary)
		 */
		public void handleMessage(Message handlerMessage) {
			final TripDetailsFragment fragment = fragmentWeakRef.get();
			if (fragment != null) {

				// Both branches are skipped once the user has cancelled the dialog.
				if (handlerMessage.what == TRIP_READY && !fragment.cancelled)
				{
					fragment.setupTripItems();
					fragment.mActivity.dismissProgressDialog();
				}
				else if (handlerMessage.what == ERROR && !fragment.cancelled) {
					String errorMessage;
					// Only a WelvavexException supplies its own text. Any other exception, or a
					// null obj, shows the generic network error, and either way the activity is
					// finished.
					if (handlerMessage.obj != null && handlerMessage.obj instanceof WelvavexException) {
						errorMessage = ((WelvavexException) handlerMessage.obj).getMessage();
					}
					else {
						errorMessage = fragment.mActivity.getString(R.string.networkUnexpectedError);
					}

					fragment.mActivity.showToast(errorMessage);
					fragment.mActivity.dismissProgressDialog();
					// On any error, the toast is shown, the dialog is closed and the activity is
					// finished.
					fragment.mActivity.finish();
				}
			}
		}
	}
}
