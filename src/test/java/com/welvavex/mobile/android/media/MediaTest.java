/*
 * Drives the media flow as a user would, under Robolectric: a simulated GPS fix gives the
 * position, the main screen's menu starts MediaActivity, and a fake camera activity is registered
 * so the capture intent resolves. Each started intent is taken from the shadows and its activity
 * built by hand, and results go back through receiveResult, so every step relies on the one before
 * having started exactly that intent. The stored trip is then reloaded through TripManager by its
 * id. The same photo Uri must come out of the waypoint editor, the trip details thumbnail and
 * GalleryActivity.
 */
package com.welvavex.mobile.android.media;

import static com.welvavex.outdoors.mapviewer.Screens.createTrip;
import static com.welvavex.outdoors.mapviewer.Screens.idle;
import static com.welvavex.outdoors.mapviewer.Screens.mediaThumbnails;
import static com.welvavex.outdoors.mapviewer.Screens.mainController;
import static com.welvavex.outdoors.mapviewer.Screens.openPoiMenu;
import static com.welvavex.outdoors.mapviewer.Screens.openRow;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static com.welvavex.outdoors.mapviewer.Screens.waitForPane;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogMediaPositionPrompt;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.fragments.TripDetailsFragment;

import org.osmdroid.util.GeoPoint;

/**
 * Media on the open trip: the main screen's "Add media" opens the media screen, whose photo goes
 * to the device's camera app; the photo it returns becomes a waypoint of the trip at the current
 * position, edited in the media prompt, listed in the trip's details and in the media screen's
 * gallery. A cancelled capture adds nothing and leaves no file.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Test
	public void photoTakenOnTheOpenTripIsStoredOnItsWaypointAndListedInItsDetails() throws Exception {
		MapViewerMapActivity main = startMainScreen();
		createTrip(main, "Canyon photos");
		// Later checks reload the trip from TripManager by this id, so they see what the media
		// screen stored.
		int tripId = main.getOutdoorsApplication().getRecordingTrip().getId();
		// Must come before the capture, because the waypoint takes this position; it is checked at
		// the end with a 1E-6 tolerance.
		feedFix(40.25, -105.5);

		// Main screen menu → the media screen
		clickMenu(main, main.getString(R.string.map_viewer_menu_add_media));
		// The shadow only records the start, so the test builds MediaActivity itself from this
		// same intent.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaActivity.class.getName(), started.getComponent().getClassName());
		// The main screen goes to the background while the media screen is in front; it is resumed
		// only after the media screen finishes.
		mainController().pause();
		MediaActivity media = Robolectric.buildActivity(MediaActivity.class, started).setup().get();

		// The device has its storage mounted and a camera app; the photo button asks it for a photo written to a file of the app
		ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		// An implicit intent resolves only to activities whose filter declares CATEGORY_DEFAULT,
		// so without it the capture intent would find no camera.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registering both the component and its filter lets the package manager resolve
		// ACTION_IMAGE_CAPTURE to this camera.
		shadowOf(media.getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(media.getPackageManager()).addIntentFilterForActivity(camera, filter);
		// A first capture is cancelled in the camera: its reserved file goes and nothing is added
		media.findViewById(R.id.menu_take_photo_button).performClick();
		ShadowActivity.IntentForResult cancelled = shadowOf(media).getNextStartedActivityForResult();
		// The output file already exists before the camera answers, so the media screen creates it
		// when it starts the capture.
		File reserved = new File(((Uri) cancelled.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(reserved.exists());
		// A cancel comes with null data; the reserved file must then be deleted, the screen must
		// stay open and the trip must still have no points.
		shadowOf(media).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
		assertFalse(reserved.exists());
		assertFalse(media.isFinishing());
		assertEquals(0, TripManager.getInstance().getFullTrip(tripId).getPoints().size());

		// A second press reserves a new output file and starts a new capture request.
		media.findViewById(R.id.menu_take_photo_button).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(media).getNextStartedActivityForResult();
		assertNotNull(capture);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Uri output = (Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(output);

		// The camera writes the photo there and answers OK without data, as camera apps do with an output
		File photo = new File(output.getPath());
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		// The 100 extra bytes make the file longer than the bare JPEG, so the stored size can only
		// match if the app measures the whole file.
		out.write(new byte[100]);
		out.close();
		// Read after close, so every written byte is counted; the media record must carry exactly
		// this length.
		long size = photo.length();
		// OK with null data, so the app has to take the photo from the Uri it reserved and not
		// from the result intent.
		shadowOf(media).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertTrue(media.isFinishing());
		mainController().resume();

		// Stored: one waypoint of the trip at the fix, carrying the photo
		Trip stored = TripManager.getInstance().getFullTrip(tripId);
		assertEquals(1, stored.getPoints().size());
		PointOfInterest poi = (PointOfInterest) stored.getPoints().elementAt(0);
		assertEquals(40.25, poi.getLatitude(), 1E-6);
		assertEquals(-105.5, poi.getLongitude(), 1E-6);
		assertNotNull(poi.getMedia());
		assertEquals(Media.TYPE_PHOTO, poi.getMedia().getType());
		// The media filename is the full Uri string, not just the file path.
		assertEquals(output.toString(), poi.getMedia().getFilename());
		assertEquals("image/jpeg", poi.getMedia().getContentType());
		assertEquals(size, poi.getMedia().getSize());

		// Its waypoint, tapped on the map, is edited in the media prompt; the new name is kept with the photo
		WelvavexMapView map = (WelvavexMapView) main.findViewById(R.id.map_view);
		// Zoom 15, centred on the fix, puts the waypoint's marker on screen so openPoiMenu can
		// find it by name.
		map.getController().setZoom(15);
		map.getController().setCenter(new GeoPoint(40.25, -105.5));
		idle();
		AlertDialog menu = openPoiMenu(main, map, poi.getName());
		// The neutral button of the waypoint's menu starts the media prompt for editing.
		menu.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		Intent prompt = shadowOf(main).getNextStartedActivity();
		assertEquals(DialogMediaPositionPrompt.class.getName(), prompt.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(DialogMediaPositionPrompt.class, prompt).setup().get();
		assertEquals(main.getString(R.string.edit_media), ((TextView) dialog.findViewById(R.id.header_view)).getText().toString());
		((TextView) dialog.findViewById(R.id.name_entry).findViewById(R.id.entry_view)).setText("Canyon wall");
		dialog.findViewById(R.id.left_button).performClick();
		assertTrue(dialog.isFinishing());
		// Robolectric does not route results between activities built by hand, so the prompt's
		// result code and intent are passed to the main screen here, and the main screen saves the
		// name.
		shadowOf(main).receiveResult(prompt, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		idle();
		stored = TripManager.getInstance().getFullTrip(tripId);
		// Still one point: the edit renames the existing waypoint instead of adding another.
		assertEquals(1, stored.getPoints().size());
		poi = (PointOfInterest) stored.getPoints().elementAt(0);
		assertEquals("Canyon wall", poi.getName());
		assertEquals(output.toString(), poi.getMedia().getFilename());

		// The trip's details list it in their media section; it opens in an image viewer
		idle();
		openRow(main, "Canyon photos");
		waitForPane(main, TripDetailsFragment.class);
		List<View> thumbnails = mediaThumbnails(main);
		assertEquals(1, thumbnails.size());
		thumbnails.get(0).performClick();
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("image/*", viewer.getType());
		assertEquals(output, viewer.getData());

		// The media screen's gallery shows the trip's media; the photo opens in the viewer
		clickMenu(main, main.getString(R.string.map_viewer_menu_add_media));
		// The second visit is built straight from the intent the menu started.
		media = Robolectric.buildActivity(MediaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		media.findViewById(R.id.menu_gallery_button).performClick();
		Intent galleryIntent = shadowOf(media).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
		android.widget.Gallery items = (android.widget.Gallery) gallery.findViewById(R.id.media_gallery);
		assertEquals(1, items.getAdapter().getCount());
		// Position 0 and id 0, together with the adapter's own view, stand in for a tap on the
		// single item.
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		viewer = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("image/*", viewer.getType());
		assertEquals(output, viewer.getData());
	}

	// ------------------------------------------------------------------ the user's steps

	static void clickMenu(Activity activity, String title) {
		// A fresh RoboMenu goes through onCreateOptionsMenu and then onPrepareOptionsMenu, in that
		// order, so visibility set while preparing counts. The item is found by its title text and
		// must be visible before it is dispatched. If no title matches, an AssertionError naming
		// the title is thrown.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// getTitle returns a CharSequence; String.valueOf turns a null title into "null", so
			// the comparison never throws.
			if (title.equals(String.valueOf(item.getTitle()))) {
				assertTrue(title + " hidden", item.isVisible());
				activity.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * Delivers one fix at altitude 1600 m with accuracy 5 m through the shadow LocationManager.
	 * The main looper is idled both before and after a 300 ms sleep, so work that listeners hand
	 * to other threads gets time to run, and whatever they post back is then processed.
	 */
	static void feedFix(double latitude, double longitude) throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAltitude(1600);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// Both the wall-clock time and the elapsed-realtime stamp are set from the current clocks,
		// so the fix is current on both time bases that Location carries.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		idle();
		Thread.sleep(300);
		idle();
	}
}
