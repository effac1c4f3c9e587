/*
 * Shows the media of the application's recording trip in a Gallery and opens a media viewer for a
 * tapped item. The views are built in onCreate and rebuilt when a local trip-updated broadcast
 * names the current trip with a time that differs from its stored update timestamp. Each rebuild
 * fetches the recording trip again and installs a new adapter and click listener.
 */
package com.welvavex.mobile.android.media;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.outdoors.gpsapp.dao.Trip;

public class GalleryActivity extends WelvavexBaseActivity {

	private Gallery mediaGallery;
	private Trip trip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_view);
		setupOrUpdateViews();

		registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");
	}

	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		super.broadcastReceived(context, action, intent);

		if ("BROADCAST_TRIP_UPDATED".equals(action)) {
			// Both extras default to -1 when absent.
			int updatedTripId = intent.getIntExtra("EXTRA_TRIP_ID", -1);
			long updateTime = intent.getLongExtra("EXTRA_UPDATE_TIME", -1);

			if (trip != null && trip.getId() == updatedTripId) {
				// this update is already reflected in the current trip
				if (trip.getUpdateTimestamp() == updateTime)
					return;

				setupOrUpdateViews();
			}
		}
	}

	private void setupOrUpdateViews() {
		if (trip != null) {
			Trip lockedTrip = null;
			// The old trip's write lock is held while the field is replaced, and the finally block
			// releases it on that old object even if the fetch throws.
			trip.writeLock();
			try {
				lockedTrip = trip;
				trip = this.getBaseApplication().getRecordingTrip();
			} finally {
				lockedTrip.writeUnlock();
			}
		} else {
			trip = this.getBaseApplication().getRecordingTrip();
		}

		if (mediaGallery == null)
			mediaGallery = (Gallery) findViewById(R.id.media_gallery);

		final TripGalleryAdapter adapter = new TripGalleryAdapter(this, trip, false);

		mediaGallery.setAdapter(adapter);
		mediaGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// The tapped position selects the adapter's point of interest, whose media is
				// opened.
				MediaManager.launchMediaViewer(GalleryActivity.this, adapter.getPoi(position).getMedia());
			}
		});

	}

}
