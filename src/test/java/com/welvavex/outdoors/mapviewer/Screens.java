/*
 * Shared helpers for the Robolectric tests, which act as the user would on the app's screens and
 * wait for the results, since much of the app's work runs on its own threads. follow and
 * startMainScreen bring a launcher intent up to the main screen, keeping the last main controller
 * in a static field. The waits idle the main looper in a loop with short sleeps until a condition,
 * pane, tile or answer appears, and fail with an AssertionError after a fixed deadline. The view
 * helpers walk view trees recursively, and popupWindowViews reads the window list through
 * reflection.
 */
package com.welvavex.outdoors.mapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.map.WelvavexMapTileProvider;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.mapviewer.fragments.CreateTripFragment;
import com.welvavex.outdoors.mapviewer.fragments.MyTripListFragment;
import com.welvavex.outdoors.mapviewer.providers.MapViewerMapCacheContentProvider;

/** The user's steps on the app's screens, and the waits for what they bring, that the Robolectric tests share. */
public final class Screens {
	private Screens() {
	}

	/** A condition waited for. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Set only by startMainScreen; stays null until a test calls it.
	 */
	private static ActivityController<? extends Activity> mainController;

	/** The app's launcher intent. */
	public static Intent launcherIntent() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** The intent, followed through the activities it starts, up to a screen of mainClass: that screen's controller. */
	public static ActivityController<? extends Activity> follow(Intent intent, Class<? extends Activity> mainClass) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setup() runs the activity up to resumed, so any activity it starts right away is already
		// queued.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		Activity activity = controller.get();
		long deadline = System.currentTimeMillis() + 60000;
		// Each activity started on the way is built and set up in turn, up to 60 s in all; when
		// nothing is queued yet, the looper runs for a second and the thread sleeps 100 ms before
		// trying again.
		while (!mainClass.isInstance(activity) && System.currentTimeMillis() < deadline) {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				Thread.sleep(100);
				continue;
			}
			controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			activity = controller.get();
		}
		// Reports the screen it stopped at when the deadline passed first.
		assertTrue("main screen not reached: " + activity, mainClass.isInstance(activity));
		return controller;
	}

	/** The launcher intent, followed through the activities it starts, up to the main map screen; nothing started is left queued. */
	public static MapViewerMapActivity startMainScreen() throws Exception {
		mainController = follow(launcherIntent(), MapViewerMapActivity.class);
		// Intents queued on the way are dropped, so a test's next getNextStartedActivity sees only
		// what it caused itself.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return (MapViewerMapActivity) mainController.get();
	}

	/** The controller of the main screen that startMainScreen reached last. */
	public static ActivityController<? extends Activity> mainController() {
		return mainController;
	}

	/** The main map screen, started with a mounted SD card in this folder for the tile cache. */
	public static MapViewerMapActivity startMainScreen(File sdCard) throws Exception {
		// Mounts the folder as external storage before the provider is made and the mount
		// broadcast is sent, so both see the card.
		ShadowEnvironment.setExternalStorageDirectory(sdCard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// The platform makes the app's providers at process start (Robolectric only on first use) and tells them of the card
		Robolectric.setupContentProvider(MapViewerMapCacheContentProvider.class);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sdCard)));
		ShadowLooper.idleMainLooper();
		return startMainScreen();
	}

	/** The intent followed up to a screen of mainClass, which is let show for a second; what the start opened on the way is dropped. */
	public static Activity startSettled(Intent intent, Class<? extends Activity> mainClass) throws Exception {
		Activity activity = follow(intent, mainClass).get();
		// After a second of looper time, the loop pulls started intents until none are left,
		// without building their activities.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		return activity;
	}

	/** Runs what the main looper has to do, a few times over, with the app's threads given time in between. */
	public static void idle() throws Exception {
		// Five rounds of idling, 20 ms apart, let posted work and background threads hand results
		// to each other over several steps.
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Idles until the condition holds, failing after 40 s. */
	public static void waitFor(Condition condition) throws Exception {
		// Checks after each round of idle, then waits 100 ms; the failure message carries the last
		// toast, which often tells why the condition failed.
		long deadline = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < deadline) {
			idle();
			if (condition.holds())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("condition not met; last toast " + ShadowToast.getTextOfLatestToast());
	}

	/** Idles until the main screen's pane is a resumed fragment of this type, and returns it. */
	public static <T extends Fragment> T waitForPane(MapViewerMapActivity main, Class<T> type) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			idle();
			Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			// A fragment of the right type that isn't resumed yet doesn't count; the loop idles
			// again until it is, or fails after 20 s.
			if (type.isInstance(f) && f.isResumed())
				return type.cast(f);
		}
		throw new AssertionError("pane not shown: " + type.getSimpleName() + ", is "
				+ main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
	}

	/** The tile from the provider once it has come (fetched, not expired), failing after 20 s. */
	public static Drawable waitForTile(WelvavexMapTileProvider provider, MapTile tile) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		Drawable drawable = provider.getMapTile(tile);
		// A missing or expired drawable is asked for again every 100 ms; after 20 s an expired
		// tile is still returned, and only a missing one fails.
		while ((drawable == null || ExpirableBitmapDrawable.isDrawableExpired(drawable)) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			drawable = provider.getMapTile(tile);
		}
		assertNotNull("no tile", drawable);
		return drawable;
	}

	/** The opaque colour at the centre of a tile's bitmap. */
	public static int pixel(Drawable drawable) {
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// ORing in 0xff000000 sets the alpha to full, so 0x00336699 comes out as 0xff336699 and
		// compares with an opaque colour.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) | 0xff000000;
	}

	/** The settings of an app nobody is signed in to, with no session yet. */
	public static void signOut() {
		ConfigurationManager.sessionKey.set("");
		ConfigurationManager.sessionKeyTimeStamp.set(-1L);
		ConfigurationManager.isUserLoggedIn.set(false);
		ConfigurationManager.username.set("");
		ConfigurationManager.password.set("");
		// The id goes back to ID_UNINITIALIZED, not 0, along with a blank key and a -1 stamp.
		ConfigurationManager.userId.set(ConfigurationManager.ID_UNINITIALIZED);
	}

	/** Types the text in the map's search box, presses the search button and waits for the answer: the results list. */
	public static ListView search(Activity main, String text) throws Exception {
		// The search bar is opened first only when it isn't already showing, since clicking the
		// button again could close it.
		if (main.findViewById(R.id.search_menu).getVisibility() != View.VISIBLE)
			main.findViewById(R.id.search_button).performClick();
		((EditText) main.findViewById(R.id.searchEditText)).setText(text);
		View button = main.findViewById(R.id.buttonSearch);
		button.performClick();
		long deadline = System.currentTimeMillis() + 20000;
		// The loop waits for the search button to be enabled again, taken as the sign that the
		// answer has come; at least one idle runs even if the button never goes disabled.
		do {
			ShadowLooper.idleMainLooper();
			if (!button.isEnabled())
				Thread.sleep(50);
		} while (!button.isEnabled() && System.currentTimeMillis() < deadline);
		assertTrue("no answer to the search", button.isEnabled());
		return (ListView) main.findViewById(R.id.SearchResultsList);
	}

	/** Picks Settings in the main screen's options menu and starts the settings screen it asks for. */
	public static MapViewerPreferenceActivity openSettings(Activity main) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearNextStartedActivities();
		// Selecting the menu item should start the settings screen; that intent is then used to
		// build the screen.
		assertTrue(main.onOptionsItemSelected(menuItem(main, main.getString(R.string.settings))));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MapViewerPreferenceActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(MapViewerPreferenceActivity.class, started).setup().get();
	}

	/** The item of this title in the screen's options menu, as the screen builds it. */
	public static MenuItem menuItem(Activity main, String title) {
		// The menu is built as the screen builds it; when two items share a title, the last one is
		// used.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(String.valueOf(menu.getItem(i).getTitle())))
				item = menu.getItem(i);
		assertNotNull("no " + title + " in the menu", item);
		return item;
	}

	/** Picks the item of this title in the options menu's sub-menu of this title, as a tap would. */
	public static void chooseFromMenu(Activity main, int subMenuTitle, String title) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu also runs here, since the screen may enable or change sub-menu
		// items there before a tap.
		main.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (main.getString(subMenuTitle).equals(String.valueOf(menu.getItem(i).getTitle()))) {
				SubMenu sub = menu.getItem(i).getSubMenu();
				for (int j = 0; j < sub.size(); j++) {
					if (title.equals(String.valueOf(sub.getItem(j).getTitle()))) {
						assertTrue(main.onOptionsItemSelected(sub.getItem(j)));
						ShadowLooper.idleMainLooper();
						return;
					}
				}
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Shows the confirmation the screen started, presses a button and hands its result back. */
	public static void answerAlert(Activity screen, int button) throws Exception {
		// The screen asks for the confirmation with startActivityForResult; the dialog activity is
		// built from that intent and its result is fed back to the screen as a real return would
		// be.
		ShadowActivity.IntentForResult alert = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(AlertDialogActivity.class.getName(), alert.intent.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(AlertDialogActivity.class, alert.intent).setup().get();
		dialog.findViewById(button).performClick();
		ShadowActivity ds = shadowOf(dialog);
		shadowOf(screen).receiveResult(alert.intent, ds.getResultCode(), ds.getResultIntent());
		idle();
	}

	/** "+" in My Trips, a name, done: the new trip is open and My Trips shows again. */
	public static void createTrip(MapViewerMapActivity main, String name) throws Exception {
		waitForPane(main, MyTripListFragment.class);
		// Each step waits for its pane, since fragment changes take effect only once the looper
		// runs.
		main.findViewById(R.id.plus_button).performClick();
		waitForPane(main, CreateTripFragment.class);
		((EditText) main.findViewById(R.id.name_entry_view)).setText(name);
		main.findViewById(R.id.done_button).performClick();
		waitForPane(main, MyTripListFragment.class);
	}

	/** Taps the row of that trip in My Trips. */
	public static void openRow(MapViewerMapActivity main, String tripName) throws Exception {
		waitForPane(main, MyTripListFragment.class);
		ListView listView = (ListView) main.findViewById(R.id.trip_list_container);
		ListAdapter adapter = listView.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are built fresh from the adapter with no recycled view, so a row is found even
			// if the list was never laid out.
			View row = adapter.getView(i, null, listView);
			if (tripName.equals(((TextView) row.findViewById(R.id.tripName)).getText().toString())) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no row " + tripName);
	}

	/** The names of the trips My Trips lists. */
	public static List<String> tripNames(Activity main) {
		List<String> names = new ArrayList<String>();
		ListView listView = (ListView) main.findViewById(R.id.trip_list_container);
		ListAdapter adapter = listView.getAdapter();
		// A list with no adapter yet counts as empty.
		if (adapter == null)
			return names;
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, listView);
			names.add(((TextView) row.findViewById(R.id.tripName)).getText().toString());
		}
		return names;
	}

	/** A touch event of a finger on the view. */
	public static void touch(View view, int action, int x, int y) {
		// A new touch comes well after the last one (not a double tap)
		if (action == MotionEvent.ACTION_DOWN)
			ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same moment, with no meta keys pressed.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event is handed back to the pool once the view has handled it.
		event.recycle();
	}

	/** Taps the open trip's waypoint of that name on the map, then the name shown above it: the POI menu. */
	public static AlertDialog openPoiMenu(MapViewerMapActivity main, WelvavexMapView map, String name) throws Exception {
		PointOfInterest poi = null;
		Trip trip = main.getOutdoorsApplication().getRecordingTrip();
		for (Object p : trip.getPoints())
			if (name.equals(((PointOfInterest) p).getName()))
				poi = (PointOfInterest) p;
		assertNotNull(name, poi);
		android.graphics.Point pixel = new android.graphics.Point();
		map.getProjection().toMapPixels(new GeoPoint(poi.getLatitude(), poi.getLongitude()), pixel);
		// Map pixels are made relative to the view by taking off the scroll and adding half the
		// view's size: pixel.x 1000, scrollX 900, width 480 gives x = 340.
		int x = pixel.x - map.getScrollX() + map.getWidth() / 2;
		int y = pixel.y - map.getScrollY() + map.getHeight() / 2;
		assertTrue("waypoint off screen", x > 0 && y > 0 && x < map.getWidth() && y < map.getHeight());
		// The screen draws the map (markers take their place on screen when drawn), then the user taps
		map.draw(new android.graphics.Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		// The tap lands 5 px above the waypoint's point, at the same x.
		touch(map, MotionEvent.ACTION_DOWN, x, y - 5);
		touch(map, MotionEvent.ACTION_UP, x, y - 5);
		idle();
		// Android prepares a kept dialog on every showDialog; Robolectric only when it creates it
		main.removeDialog(Constants.Dialog.DIALOG_POI_MENU);
		View title = null;
		for (View root : popupWindowViews())
			if (title == null)
				title = findText(root, name);
		assertNotNull("no popup with " + name, title);
		title.performClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		return menu;
	}

	/** The views of the popup windows (panels) showing now. */
	@SuppressWarnings("unchecked")
	public static List<View> popupWindowViews() throws Exception {
		// WindowManagerGlobal keeps every window's root view in mViews; the list is copied before
		// it is read, and only application panels, which popups use, are kept.
		Class<?> global = Class.forName("android.view.WindowManagerGlobal");
		Object instance = global.getMethod("getInstance").invoke(null);
		java.lang.reflect.Field views = global.getDeclaredField("mViews");
		views.setAccessible(true);
		List<View> popups = new ArrayList<View>();
		for (View root : new ArrayList<View>((List<View>) views.get(instance)))
			if (root.getLayoutParams() instanceof WindowManager.LayoutParams
					&& ((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL)
				popups.add(root);
		return popups;
	}

	/** The text view showing this text in the view's tree, or null. */
	public static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The clickable thumbnails of the media section in the trip details shown. */
	public static List<View> mediaThumbnails(Activity main) {
		// The media section is found by its tag, the media string in upper case.
		ViewGroup section = (ViewGroup) main.findViewById(R.id.detail_content).findViewWithTag(main.getString(R.string.media).toUpperCase());
		assertNotNull("no media section", section);
		List<View> thumbnails = new ArrayList<View>();
		collectClickableImages(section, thumbnails);
		return thumbnails;
	}

	/** Adds the clickable images of the view's tree to out. */
	private static void collectClickableImages(View view, List<View> out) {
		// Only images that have a click listener count as thumbnails.
		if (view instanceof ImageView && view.hasOnClickListeners())
			out.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectClickableImages(((ViewGroup) view).getChildAt(i), out);
	}

	/** The first list view in the view's tree, or null. */
	public static ListView listOf(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = listOf(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		return null;
	}
}
