/*
 * Handles push messages that a wakeful broadcast receiver hands to this IntentService, on the
 * service's worker thread. onHandleIntent keeps only regular messages and passes their extras to
 * handleMessage, which takes one of three paths. A "dwn_pid" place id makes it record the bundle
 * URLs through updateDirectDownloadDB and queue a map download. The action "DownloadProTrip"
 * fetches the current user's trip and saves it through setTripFlagsAndSave. Anything else is
 * treated as a message notice that fetches messages and may post a notification. The wake lock is
 * released as soon as onHandleIntent returns, while the REST calls it started may still be
 * finishing in their listeners.
 */
package com.welvavex.mobile.android.messages;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.map.MapBundleDownloadHelper;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.DrmGetDownloadUrl;
import com.welvavex.outdoors.gpsapp.restapi.GetTrip;

public class GoogleCloudMessagingService extends IntentService {
	/**
	 * The name given to super names the worker thread on which onHandleIntent runs, one intent at
	 * a time.
	 */
	public GoogleCloudMessagingService() {
		super("GoogleCloudMessagingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An intent with no extras is not handled at all; only the wake lock below is released.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type; only regular GCM
			 * messages are handled, any other type is ignored.
			 * **/
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// do nothing to handle errors
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				// deleted messages are ignored
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.i("GCMService", "Received: " + (extras != null ? extras.toString() : "null"));
				handleMessage(null, extras);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GoogleCloudMessagingReceiver.completeWakefulIntent(intent);
	}

    /**
     * Handles a received message: starts a map bundle download, downloads a
     * trip, or fetches new messages and shows a notification.
     **/
    private void handleMessage(String msg, Bundle extras) {
        try {
            if (extras != null) {
                try {
                    // A present place id wins over any action value, so such a push is never
                    // treated as a trip or message notice.
                    String placeIdToDownload = extras.getString("dwn_pid");
                    String action = extras.getString("action");
                    if (placeIdToDownload != null) {
                        // A place id that is not a number throws NumberFormatException here, which
                        // the catch below prints, and the push is dropped.
                        new DrmGetDownloadUrl(Integer.parseInt(placeIdToDownload),
                                new RestAPISuccessFailureListener() {
                            @Override
                            public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                                DrmGetDownloadUrl.DirectDownloadInfo downloadInfo = ((DrmGetDownloadUrl) successfulMethod).getDirectDownloadInfo();
                                // The bundle rows go into the local table before the download is
                                // queued, and only when the server granted access.
                                updateDirectDownloadDB(downloadInfo, Integer.parseInt(placeIdToDownload));
                                // The wifi-only preference reads as false when the user never set
                                // it.
                                MapBundleDownloadHelper.getInstance().enqueueDownload(downloadInfo,
                                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("download_dmb_over_wifi_only", false),
                                        true, true, true);
                            }
                            @Override
                            public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                                e.printStackTrace();
                            }
                        }).execute(true);
                    } else if (action.equals("DownloadProTrip")) {
                        int tripOwnerId = Integer.valueOf(extras.getString("user_id"));
                        // Trip pushes meant for another user id are ignored without any request.
                        if (tripOwnerId == (int) ConfigurationManager.userId.get()) {
                            // For this action the trip's server id travels in the "message" extra
                            // and the notification title in "title".
                            final int tripId = Integer.valueOf(extras.getString("message"));
                            final String titleText = extras.getString("title");
                            new GetTrip(new RestAPISuccessFailureListener() {
                                @Override
                                public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                                    Trip trip = ((GetTrip) successfulMethod).getTrip();
                                    // A canceled call skips the save but still posts the
                                    // notification below.
                                    if (!successfulMethod.isCanceled()) {
                                        setTripFlagsAndSave(trip);
                                    }
                                    @SuppressWarnings("unchecked")
                                    OutdoorsApplication oa = ((OutdoorsApplication) WelvavexBaseApplication.getInstance());
                                    Intent notificationIntent = new Intent(GoogleCloudMessagingService.this, oa.getMyTripsActivityClass());
                                    // The local id is looked up only after the save, so a trip
                                    // stored for the first time already has its local row to point
                                    // the notification at.
                                    notificationIntent.putExtra("tripId", TripManager.getInstance().getTripLocalIdByServerId(tripId));
                                    ((OutdoorsApplication) WelvavexBaseApplication.getInstance()).showNotification(tripId, notificationIntent,
                                            titleText, R.string.trip_downloaded_successfully, R.drawable.status_map,
                                            R.drawable.status_sync_tab);
                                }

                                @Override
                                public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                                    e.printStackTrace();
                                }
                            }, tripId).execute(true);
                        }
                    } else {
                        // A missing or non-numeric "messageId" throws here, so no toast is shown
                        // and no fetch starts.
                        final int messageId = Integer.valueOf(extras.getString("messageId"));
                        final String messageType = extras.getString("type");
                        String subject = extras.getString("subject");
                        Toast.makeText(WelvavexBaseApplication.getInstance().getApplicationContext(), "Received messageId: " + messageId + ", messageType " + messageType + ", subject: "
                                + subject, Toast.LENGTH_LONG).show();
                        if (messageType != null && messageType.equals("OpenMessage")) {
                            @SuppressWarnings("unchecked")
                            final OutdoorsApplication oa = (OutdoorsApplication) WelvavexBaseApplication.getInstance();
                            // The handler is bound to the main looper, so the fetch result is
                            // handled on the UI thread rather than on this worker thread, which
                            // may have finished by then; a null msg.obj is taken as a successful
                            // fetch.
                            Handler handler = new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    // An app without a message screen (null class) posts no
                                    // notification; an Intent of a null class would throw here,
                                    // outside any catch, and end the process.
                                    if (msg.obj == null && oa.getMessageViewActivityClass() != null) {
                                        final Intent notificationIntent = new Intent(GoogleCloudMessagingService.this, oa.getMessageViewActivityClass());
                                        notificationIntent.putExtra("_id", messageId);
                                        ((OutdoorsApplication) WelvavexBaseApplication.getInstance()).showNotification(messageId, notificationIntent,
                                                R.string.new_message, R.drawable.status_mail, R.drawable.status_mail_tab);
                                    }
                                }
                            };
                            MessageManager.getInstance().fetchMessagesFromServer(handler);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
        }
    }

    /**
     * Does nothing unless the server reply exists and grants access. The place code and name come
     * from the local places table; if the place has no row there, moveToFirst fails and no
     * download rows are written. The topo and GMU entries are stored with a last-modified of 0,
     * while each private land entry keeps its own value. The cursor is closed in the finally block
     * even if an insert throws.
     */
    private void updateDirectDownloadDB(DrmGetDownloadUrl.DirectDownloadInfo downloadInfo, int placeId) {
        if (downloadInfo != null && downloadInfo.hasAccess) {
            DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
            Cursor c = PlacesManager.getInstance().getPlace(placeId);
            try {
                if (c.moveToFirst()) {
                    String placeCode = c.getString(c.getColumnIndex("place_code"));
                    String placeName = c.getString(c.getColumnIndex("place_name"));
                    if (downloadInfo.topoUrl != null) {
                        dmbm.insertDownloadInfo(downloadInfo.placeId, downloadInfo.topoUrl.url,
                                downloadInfo.topoUrl.size, placeCode, placeName,
                                0L, null, null);
                    }
                    if (downloadInfo.gmuUrl != null) {
                        dmbm.insertDownloadInfo(downloadInfo.placeId, downloadInfo.gmuUrl.url,
                                downloadInfo.gmuUrl.size, placeCode, placeName,
                                0L, null, null);
                    }
                    for (DrmGetDownloadUrl.DownloadUrl privateLandUrl: downloadInfo.privateLandInfo) {
                        dmbm.insertDownloadInfo(downloadInfo.placeId, privateLandUrl.url,
                                privateLandUrl.size, placeCode, placeName,
                                privateLandUrl.lastModified, null, null);
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Merges the fetched trip with any local copy before saving. A trip already stored locally
     * takes over the local sync-dirty flags and flags, so the download does not reset them. A new
     * trip gets Integer.MAX_VALUE as its dirty mask, which sets all 31 low bits, plus flags 11 and
     * 15. In both cases the owner becomes the current user.
     */
    private void setTripFlagsAndSave(Trip trip) {
        int localID = TripManager.getInstance().getTripLocalIdByServerId(trip.getServerId());
        // -1: the trip is not stored locally yet
        if (localID != -1) {
        	Trip localTrip = TripManager.getInstance().getFullTrip(localID);
            trip.setSyncDirtyFlags(localTrip.getSyncDirtyFlags());
            trip.setFlags(localTrip.getFlags());
        } else {
			trip.setSyncDirtyFlags(Integer.MAX_VALUE);
			trip.setFlag(11, true);
			trip.setFlag(15, true);
        }
		trip.setServerOwnerId((int) ConfigurationManager.userId.get());
		// The cast requires the trip manager to be the SQLite implementation, whose saveTrip
		// stores the merged trip.
		SQLiteTripManager tm = (SQLiteTripManager)TripManager.getInstance();
		tm.saveTrip(trip);
    }
}
