/*
 * Drives team tracking end to end against the loopback server. A GPS fix simulated on the shadowed
 * location manager reaches TeamTrackingService, which posts it as a live update that TeamMethods
 * records. The team's updates come back through the trip manager into the map's MapOverlayTeam,
 * and buddy positions written to a Firebase channel show in the same overlay. TeamTrackingService
 * and BuddyFinderHelper keep their state in statics and in the preferences, both of which outlive
 * a test. The @After method therefore resets them field by field, logs out, and clears the server
 * records named by the me and teamServerId fields.
 */
package com.welvavex.mobile.android.locations;

import static com.welvavex.outdoors.mapviewer.Screens.findText;
import static com.welvavex.outdoors.mapviewer.Screens.idle;
import static com.welvavex.outdoors.mapviewer.Screens.popupWindowViews;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static com.welvavex.outdoors.mapviewer.Screens.touch;
import static com.welvavex.outdoors.mapviewer.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.BuddyFinderHelper;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlays.MapOverlayTeam;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.mapviewer.LoopbackApplication;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.stubs.server.ServerState;
import com.welvavex.stubs.server.TeamMethods;
import com.welvavex.stubs.server.TripMethods;

/**
 * Team tracking and the buddy finder: my position sent to the team while sharing
 * is on (with the SOS flag), the team's positions on the map with a member's details on a tap, the
 * buddy finder's live positions from Firebase. The app has no screen that turns sharing on, picks
 * the team to track or joins a buddy finder channel: the tests do what such a screen would, through
 * TeamTrackingService's and the trip manager's own methods and the preferences they read.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamTrackingTest {

	/**
	 * The account the test registered, or null; the tear-down clears its live updates and trips on
	 * the server only when it is set.
	 */
	private ServerState.Account me;
	/**
	 * Server id of the team a test made, -1 while there is none; the tear-down deletes a team only
	 * for another value.
	 */
	private int teamServerId = -1;

	/** The device: location allowed, GPS on. */
	@Before
	public void device() throws Exception {
		// Both location permissions are granted on the shadowed application, and GPS is enabled,
		// so that fixes simulated by feedFix are delivered to GPS listeners.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// As a device has it: mock locations not allowed
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ALLOW_MOCK_LOCATION, "0");
	}

	/**
	 * Runs after every test, a failed one too. The service's state is static, so a timer or flag
	 * left by one test would otherwise go on sending locations, or report sharing as on, in the
	 * next.
	 */
	@After
	public void trackingStoppedAndLoggedOut() throws Exception {
		// Location listening stops first, then the timer and flags it may drive are reset.
		TeamTrackingService.stopGetLocations();
		// The send timer of a service the test left running
		Field timer = TeamTrackingService.class.getDeclaredField("sendLocationTimer");
		timer.setAccessible(true);
		// The timer is cancelled before the field is nulled; once the reference is gone, nothing
		// could stop its thread.
		if (timer.get(null) != null)
			((java.util.Timer) timer.get(null)).cancel();
		timer.set(null, null);
		// The flag is an AtomicBoolean held in a static field. It is set to false in place rather
		// than replaced, so isSendingLocationUpdates reads false in the next test.
		Field sending = TeamTrackingService.class.getDeclaredField("isSendingLocationUpdates");
		sending.setAccessible(true);
		((java.util.concurrent.atomic.AtomicBoolean) sending.get(null)).set(false);
		TeamTrackingService.clearCurrentlyTrackingTeam();
		TeamTrackingService.setSOS(false);
		// Both fields are nulled so that no message or last position from this test carries into
		// the next one.
		for (String field : new String[] { "currentLiveTrackingMessage", "lastSentLocation" }) {
			Field f = TeamTrackingService.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		}
		BuddyFinderHelper.getInstance().stopLocationUpdate();
		// The channel reference is built from the buddy finder code in the preferences, so it is
		// fetched before that code is removed below. Setting its value to null deletes every buddy
		// the test wrote.
		Firebase channel = BuddyFinderHelper.getInstance().getCodeSpecificFirebaseRef();
		if (channel != null) {
			channel.setValue(null);
		}
		// commit() writes synchronously, so the removals are stored before the next test reads the
		// preferences.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.remove(Constants.Pref.ALLOW_SENDING_MY_LOCATION).remove(Constants.Pref.GETTING_TEAM_LOCS_ENABLED)
				.remove(Constants.Pref.User.TEAMS_ENABLE).remove(Constants.Pref.BUDDY_FINDER_CODE)
				.remove(Constants.Pref.BUDDY_FINDER_FIREBASE_TOKEN).remove(Constants.Pref.BUDDY_FINDER_UPDATE_FILTER)
				.remove(Constants.Pref.BUDDY_FINDER_SCREEN_NAME).commit();
		// Logs out only when logged in, since some tests never log in.
		if (ConfigurationManager.isUserLoggedIn.get())
			LoginManager.getInstance().logout();
		if (teamServerId != -1)
			TeamMethods.clearTeam(teamServerId);
		if (me != null) {
			TeamMethods.clearUpdates(me);
			TripMethods.clear(me);
		}
	}

	@Test
	public void positionsFedToTheDeviceReachTheTeamWhileSharingIsOnWithTheSosFlag() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		me = register("sharer");
		TripMethods.addTeam(me, "Search party");
		startMainScreen();
		logIn(me);
		// The account's features say it has teams
		AndroidOnlineTripManager.getInstance().updateCurrentUserAccountInfo();
		// The flag is written asynchronously once the account info arrives. The second test shows
		// that the service stops when it finds no account with teams, so sharing is only started
		// after this.
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.Pref.User.TEAMS_ENABLE, false));
		// A sticky broadcast, as the system posts battery state: level 45 of scale 50 comes back
		// as 45 / 50 × 100 = 90, the "90.0" asserted in the sent update.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50));
		// The fix exists before sharing starts, so the service has a position to send at once.
		feedFix(40.0150, -105.2705);

		// Sharing on: the service, as the system starts it, sends the fix at once and shows its notification
		shadowOf(app).clearStartedServices();
		TeamTrackingService.startSendingLocationUpdates();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TeamTrackingService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run a started service by itself. Building the service from the
		// captured intent and calling startCommand runs onStartCommand as the system would.
		ServiceController<TeamTrackingService> service = Robolectric.buildService(TeamTrackingService.class, started).create().startCommand(0, 1);
		assertTrue(TeamTrackingService.isSendingLocationUpdates());
		// The one update is the fix fed above. feedFix sets altitude 1655 and accuracy 5, hence
		// the ele and "5.0" checks.
		waitFor(() -> TeamMethods.getUpdates(me).size() == 1);
		TeamMethods.LiveUpdate sent = TeamMethods.getUpdates(me).get(0);
		assertEquals(40.0150, sent.lat, 1E-6);
		assertEquals(-105.2705, sent.lon, 1E-6);
		assertEquals(1655, sent.ele, 1);
		assertEquals("90.0", sent.property("battery"));
		assertEquals("5.0", sent.property("horzAccuracyMeters"));
		assertEquals("Automatic", sent.property("GpsFix"));
		assertEquals("60", sent.property("updateIntervalSeconds"));
		assertNull(sent.messageType);
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(app.getString(R.string.send_location_updates_on), shadowOf(notification).getContentText().toString());

		// SOS with a message goes out at once, from the next position
		feedFix(40.0160, -105.2710);
		// SOS and its message are set after the second fix. The next update carries both, and the
		// test does not wait for the 60 s interval reported in the first update.
		TeamTrackingService.setSOS(true);
		TeamTrackingService.setLiveTrackingMessage("Twisted ankle");
		waitFor(() -> TeamMethods.getUpdates(me).size() == 2);
		TeamMethods.LiveUpdate sos = TeamMethods.getUpdates(me).get(1);
		assertEquals("SOS", sos.messageType);
		assertEquals("Twisted ankle", sos.message);
		assertEquals(40.0160, sos.lat, 1E-6);
		// The notification tells a location was sent
		waitFor(() -> app.getString(R.string.location_last_sent_at).equals(
				shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle().toString()));

		// Sharing off: the service stops and its notification goes
		TeamTrackingService.stopSendingLocationUpdates();
		// The stop is recorded by the shadow application. destroy() must still be called to run
		// the service's onDestroy before its foreground state is checked.
		assertEquals(TeamTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertFalse(TeamTrackingService.isSendingLocationUpdates());
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		// The read defaults to true, so this passes only if false was actually written.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.Pref.ALLOW_SENDING_MY_LOCATION, true));
	}

	@Test
	public void sharingLeftOnResumesWhenTheAppStartsAndStopsWithoutTheTeamsFeature() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Left on when the app last ran: starting the main screen starts the service again
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Constants.Pref.ALLOW_SENDING_MY_LOCATION, true).commit();
		shadowOf(app).clearStartedServices();
		startMainScreen();
		// Other services may start with the main screen, so every started intent is drained and
		// the last one for TeamTrackingService is kept.
		Intent started = null;
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;)
			if (TeamTrackingService.class.getName().equals(next.getComponent().getClassName()))
				started = next;
		assertNotNull("team tracking not resumed", started);

		// Not logged in to an account with teams: nothing is sent, sharing is turned off and the service stops itself
		ServiceController<TeamTrackingService> service = Robolectric.buildService(TeamTrackingService.class, started).create().startCommand(0, 1);
		// Nobody is logged in during this test, so the service finds no account with teams and
		// sends nothing.
		assertFalse(TeamTrackingService.isSendingLocationUpdates());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// The read defaults to true, so this passes only if the service wrote false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.Pref.ALLOW_SENDING_MY_LOCATION, true));
		service.destroy();
	}

	@Test
	public void teamPositionsFromTheServerShowOnTheMapAndATapShowsTheMembersDetails() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		me = register("leader");
		ServerState.Account mate = register("mate");
		teamServerId = TripMethods.addTeam(me, "Search party");
		TeamMethods.addMember(teamServerId, me);
		TeamMethods.addMember(teamServerId, mate);
		// Live update times are written in the format of User.lastUpdateFormatString, in UTC. The
		// mate's update is stamped 60000 ms before now.
		SimpleDateFormat utc = new SimpleDateFormat(User.lastUpdateFormatString);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The last argument carries properties as key=value pairs separated by semicolons. Battery
		// 15.0 is what isLowBattery is asserted on below, and horzAccuracyMeters 4.0 is what the
		// accuracy assertion reads.
		TeamMethods.addUpdate(new TeamMethods.LiveUpdate(mate.getUserId(), 40.0200, -105.2800, 2100,
				utc.format(new Date(System.currentTimeMillis() - 60000)), "At the ridge", null,
				"battery=15.0;horzAccuracyMeters=4.0;GpsFix=Automatic;updateIntervalSeconds=60;timestamp=1;provider=gps"));
		startMainScreen();
		logIn(me);

		// The account's teams and their members come down (the first pass stores my user, the second the team and its members)
		SQLiteTripManager trips = (SQLiteTripManager) TripManager.getInstance();
		AndroidOnlineTripManager.getInstance().updateTeams();
		// The second pass is started only after the first has stored my user, because the team and
		// its members are stored by the second pass.
		waitFor(() -> trips.getUserIdByServerid(me.getUserId()) != -1);
		AndroidOnlineTripManager.getInstance().updateTeams();
		waitFor(() -> trips.getTeamIdByServerid(teamServerId) != -1
				&& trips.getFullTeamById(trips.getTeamIdByServerid(teamServerId)).getMembers().size() == 2);
		// This team is the one tracked; the map screen shows it
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(Constants.Pref.User.TEAM_TRACKING_ID, trips.getTeamIdByServerid(teamServerId)).commit();
		// The main screen is started again so that the map reads the TEAM_TRACKING_ID just
		// committed; that id is the local team id, not the server's.
		MapViewerMapActivity main = startMainScreen();
		WelvavexMapView map = (WelvavexMapView) main.findViewById(R.id.map_view);
		// The team has two members but only the mate has an update on the server, so the overlay
		// holds one item, the mate's.
		waitFor(() -> teamOverlay(map) != null && teamOverlay(map).size() == 1);
		MapOverlayTeam overlay = teamOverlay(map);
		assertEquals(mate.getUsername(), overlay.getItem(0).getTitle().trim());
		// getLatitudeE6 is in millionths of a degree, so dividing by 1E6 gives degrees: 40020000 /
		// 1E6 = 40.02.
		assertEquals(40.0200, overlay.getItem(0).getPoint().getLatitudeE6() / 1E6, 1E-5);
		User member = null;
		// The member is looked up by server id in the team the service is tracking, to read the
		// properties parsed from the update.
		for (User user : TeamTrackingService.getCurrentlyTrackingTeam().getMembers())
			if (user.getServerId() == mate.getUserId())
				member = user;
		assertTrue(member.isLowBattery());
		assertFalse(member.isSOS());
		assertEquals(4.0f, member.getLastKnownlocationAccuracy(), 1E-6);

		// A tap on the member shows the details
		map.getController().setZoom(14);
		// The map is centred on the member at zoom 14, so the touch point computed below falls
		// inside the view.
		map.getController().setCenter(new GeoPoint(40.0200, -105.2800));
		android.graphics.Point pixel = new android.graphics.Point();
		map.getProjection().toMapPixels(new GeoPoint(40.0200, -105.2800), pixel);
		// The projection's map pixel, minus the view's scroll, plus half the view's size, gives
		// the member's point in view coordinates.
		int x = pixel.x - map.getScrollX() + map.getWidth() / 2;
		int y = pixel.y - map.getScrollY() + map.getHeight() / 2;
		// The map is drawn once into an offscreen bitmap at the new zoom and centre before the
		// touch is sent.
		map.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(map.getWidth(), map.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
		// A down and an up at the same point make a tap; idle() runs the handling this posts.
		touch(map, MotionEvent.ACTION_DOWN, x, y);
		touch(map, MotionEvent.ACTION_UP, x, y);
		idle();
		View details = null;
		// The details open in a popup window. Among all open popups, the one holding the mate's
		// message "At the ridge" is picked.
		for (View root : popupWindowViews())
			if (findText(root, "At the ridge") != null)
				details = root;
		assertNotNull("no details of the member", details);
		// The details also show the mate's email and the overlay item's title.
		assertNotNull(findText(details, mate.getEmailAddress()));
		assertNotNull(findText(details, overlay.getItem(0).getTitle()));
	}

	@Test
	public void buddiesWrittenToTheChannelShowOnTheMapAndStaleOnesAreDropped() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The token's middle segment is the URL-safe base64 of a JSON payload with uid "my-uid".
		// My own position is expected under that id in the channel below.
		String payload = Base64.encodeToString("{\"uid\":\"my-uid\"}".getBytes(StandardCharsets.UTF_8),
				Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		// A BUDDY_FINDER_UPDATE_FILTER of 600000 ms is ten minutes. Ann, updated 60000 ms ago, is
		// within it; Old, updated 3600000 ms ago (an hour), is past it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Constants.Pref.BUDDY_FINDER_CODE, "trailcrew")
				.putString(Constants.Pref.BUDDY_FINDER_FIREBASE_TOKEN, "e30." + payload + ".sig")
				.putString(Constants.Pref.BUDDY_FINDER_SCREEN_NAME, "Me")
				.putString(Constants.Pref.BUDDY_FINDER_UPDATE_FILTER, "600000").commit();
		// The channel reference is derived from the code just committed, so the preferences must
		// be written before this call.
		Firebase channel = BuddyFinderHelper.getInstance().getCodeSpecificFirebaseRef();
		long now = System.currentTimeMillis();
		channel.child("ann-uid").setValue(buddy("Ann", 40.0300, -105.2900, now - 60000));
		channel.child("old-uid").setValue(buddy("Old", 40.0400, -105.3000, now - 3600000));

		MapViewerMapActivity main = startMainScreen();
		WelvavexMapView map = (WelvavexMapView) main.findViewById(R.id.map_view);
		waitFor(() -> teamOverlay(map) != null);
		// Only Ann is shown: Old is filtered out by the age of its updatedAt.
		assertEquals("[Ann]", titles(teamOverlay(map)));

		// Another buddy comes on; Ann's last update gets too old
		channel.child("bob-uid").setValue(buddy("Bob", 40.0310, -105.2910, System.currentTimeMillis()));
		idle();
		assertEquals("[Ann, Bob]", titles(teamOverlay(map)));
		// Ann's updatedAt moves to 700000 ms ago, past the 600000 ms filter, so she drops out.
		// Bob, stamped now, stays.
		channel.child("ann-uid/updatedAt").setValue(now - 700000);
		idle();
		assertEquals("[Bob]", titles(teamOverlay(map)));

		// My own position goes to the channel under my id, and is not shown as a buddy
		feedFix(40.0150, -105.2705);
		// A one-element array holds the value, since the anonymous listener can only capture
		// effectively final locals.
		final Object[] mine = new Object[1];
		channel.child("my-uid").addValueEventListener(new ValueEventListener() {
			public void onDataChange(DataSnapshot snapshot) {
				mine[0] = snapshot.getValue();
			}

			public void onCancelled(FirebaseError error) {
			}
		});
		idle();
		assertNotNull("my position not shared", mine[0]);
		assertEquals("Me", ((Map<?, ?>) mine[0]).get("alias"));
		assertEquals(40.0150, (Double) ((Map<?, ?>) mine[0]).get("latitude"), 1E-6);
		// My own uid is now in the channel, but the overlay still lists only Bob.
		assertEquals("[Bob]", titles(teamOverlay(map)));
	}

	/**
	 * One buddy entry as the test writes it to the channel: alias, coordinates, and updatedAt in
	 * epoch milliseconds, the value the age filter is compared against.
	 */
	private static Map<String, Object> buddy(String alias, double latitude, double longitude, long updatedAt) {
		Map<String, Object> buddy = new HashMap<String, Object>();
		buddy.put("alias", alias);
		buddy.put("latitude", latitude);
		buddy.put("longitude", longitude);
		buddy.put("updatedAt", updatedAt);
		return buddy;
	}

	/**
	 * Returns the first MapOverlayTeam on the map, or null while the screen has not added one; the
	 * waits above poll on that null.
	 */
	private static MapOverlayTeam teamOverlay(WelvavexMapView map) {
		for (Overlay overlay : map.getOverlays())
			if (overlay instanceof MapOverlayTeam)
				return (MapOverlayTeam) overlay;
		return null;
	}

	/**
	 * Titles are sorted, so the comparison with "[Ann, Bob]" does not depend on the overlay's item
	 * order.
	 */
	private static String titles(MapOverlayTeam overlay) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < overlay.size(); i++)
			titles.add(overlay.getItem(i).getTitle());
		java.util.Collections.sort(titles);
		return titles.toString();
	}

	private static ServerState.Account register(String prefix) throws Exception {
		// The nanoTime suffix makes the username, and the email derived from it, unique on the
		// loopback server that all tests share.
		String user = prefix + System.nanoTime();
		return LoopbackApplication.server.getState().register(user, "secret1", user + "@example.org", 70, "metric");
	}

	private static void logIn(ServerState.Account account) throws Exception {
		LoginManager.getInstance().updateCredentials(account.getUsername(), "secret1");
		LoginManager.getInstance().login("test");
		// Waits for both logged in and the expected user id, so a login still held from a previous
		// account cannot satisfy it.
		waitFor(() -> ConfigurationManager.isUserLoggedIn.get() && ConfigurationManager.userId.get() == account.getUserId());
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Static, so fix times keep increasing across the tests in one process.
	 */
	private static long fixTime = System.currentTimeMillis();

	/** A GPS fix as the device reports it, 20 s after the previous one. */
	private static void feedFix(double latitude, double longitude) throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAltitude(1655);
		fix.setAccuracy(5);
		// Fix times always step by at least 20000 ms. If fixTime starts at load time L, a first
		// call at L+5000 gives max(L+20000, L+5000) = L+20000, and an immediate second call gives
		// L+40000.
		fixTime = Math.max(fixTime + 20000L, System.currentTimeMillis());
		fix.setTime(fixTime);
		// The shadow clock advances by the same 20 s, so the elapsed realtime of successive fixes
		// also differs by 20 s.
		ShadowSystemClock.advanceBy(20, TimeUnit.SECONDS);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(fix);
		idle();
	}
}
