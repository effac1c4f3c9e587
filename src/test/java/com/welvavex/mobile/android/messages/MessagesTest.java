/*
 * Tests push handling and the inbox against the loopback server. DeviceApplication gives each
 * test's app a new ANDROID_ID before startup, setUp derives that device's server inbox, and
 * tearDown signs out. The push tests build the RECEIVE broadcast; deliver sends it, takes the
 * service the receiver started and runs that service by hand. Results arrive asynchronously, so
 * they are awaited with waitFor polls. newerThanStored picks message dates the app will still
 * fetch. The inbox and banner tests drive the activities and PromoBanner, and check the server's
 * read flag.
 */
package com.welvavex.mobile.android.messages;

import static com.welvavex.outdoors.mapviewer.Screens.signOut;
import static com.welvavex.outdoors.mapviewer.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.widgets.PromoBanner;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.mapviewer.LoopbackApplication;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.stubs.server.MessagingMethods;
import com.welvavex.stubs.server.PushContentMethods;
import com.welvavex.stubs.server.ServerState;
import com.welvavex.stubs.server.TripMethods;

/**
 * Push messages and the inbox: a push of each kind GoogleCloudMessagingService handles, delivered
 * through the declared receiver; the inbox screen against the server's messages; the promo banner.
 * Each test's app runs on a device of its own, so its server inbox holds only what the test put there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagesTest.DeviceApplication.class)
public class MessagesTest {

	/** The app on a new device (an id of its own), nobody signed in. */
	public static class DeviceApplication extends LoopbackApplication {
		/**
		 * Static, so it keeps counting across the applications Robolectric creates, one per test:
		 * "messages-1", "messages-2", and so on.
		 */
		private static int devices;
		/**
		 * Static so that setUp, which runs after the application exists, can find this test's
		 * inbox.
		 */
		static String deviceId;

		@Override
		public void onCreate() {
			deviceId = "messages-" + (++devices);
			// Written before super.onCreate, so anything the app reads at startup already sees
			// this device id.
			Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
			super.onCreate();
		}

		@Override
		protected void initAppUrl() {
			super.initAppUrl();
			// Runs after the base class has set the server URL, so every new device starts with
			// nobody signed in.
			signOut();
		}
	}

	private MessagingMethods messaging;
	/** The server inbox of this test's device. */
	private String inbox;

	@Before
	public void setUp() {
		messaging = MessagingMethods.of(LoopbackApplication.server);
		// The inbox name comes from the device id, so messages from other tests' devices never
		// show up here.
		inbox = MessagingMethods.deviceInbox(DeviceApplication.deviceId);
	}

	@After
	public void tearDown() {
		signOut();
	}

	@Test
	public void openMessagePushFetchesAndStoresTheMessage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Declared: the receiver takes GCM's RECEIVE for this package, only from GCM; the service is private
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(push, 0);
		assertEquals(1, receivers.size());
		assertEquals(GoogleCloudMessagingReceiver.class.getName(), receivers.get(0).activityInfo.name);
		// The receiver requires the SEND permission, so only a sender that holds it can deliver a
		// push.
		assertEquals("com.google.android.c2dm.permission.SEND", receivers.get(0).activityInfo.permission);
		ServiceInfo service = app.getPackageManager().getServiceInfo(
				new android.content.ComponentName(app, GoogleCloudMessagingService.class), PackageManager.GET_META_DATA);
		// Not exported: only components of this app can start the service.
		assertFalse(service.exported);

		// The date is newer than any stored message, so the fetch triggered by the push will not
		// skip it.
		int id = messaging.addMessage(inbox, "Ranger", newerThanStored(), "Fire ban", "No campfires this week.", null);
		push.putExtra("action", "OpenMessage");
		push.putExtra("messageId", String.valueOf(id));
		push.putExtra("type", "OpenMessage");
		push.putExtra("subject", "Fire ban");
		deliver(push);

		// The push carries only the id and subject; the sender name checked below can only come
		// from fetching the message from the server.
		waitFor(() -> MessageManager.getInstance().getMessage(id).getMessageID() == id);
		assertEquals("Fire ban", MessageManager.getInstance().getMessage(id).getSubject());
		assertEquals("Ranger", MessageManager.getInstance().getMessage(id).getFromName());
		assertFalse(MessageManager.getInstance().getMessage(id).isRead());
	}

	@Test
	public void placeDownloadPushQueuesTheBundleDownload() throws Exception {
		LoopbackApplication.server.getState().recordDevicePurchase(DeviceApplication.deviceId, 2001, "Colorado",
				"DigitalMapBundlesState", 0, "receipt-" + DeviceApplication.deviceId);
		// the catalogue of places, as the bundle sync loads it
		PlacesManager.getInstance().checkPlacesValidity();

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(RuntimeEnvironment.getApplication().getPackageName());
		// "2" is the place id; the same 2 is used below to look up the download records.
		push.putExtra("dwn_pid", "2");
		deliver(push);

		// the place's topo bundle is recorded with the download it was queued under
		final List<String> queued = new ArrayList<String>();
		// The list is rebuilt on every poll. A record counts only if its URL points to the
		// loopback server and to Colorado.tdmb with a sig query, a download id is set, and the
		// place code is Colorado.
		waitFor(() -> {
			queued.clear();
			Cursor c = DigitalMapBundlesManager.getInstance().getDownloadRecordsByPlaceId(2);
			try {
				while (c.moveToNext()) {
					String url = c.getString(c.getColumnIndex(DigitalMapBundlesManager.DMB_DOWNLOAD_URL));
					if (url.contains("/Bundles/Colorado.tdmb?sig=") && url.startsWith("http://127.0.0.1:")
							&& !c.isNull(c.getColumnIndex(DigitalMapBundlesManager.DMB_DOWNLOAD_ID))
							&& "Colorado".equals(c.getString(c.getColumnIndex(DigitalMapBundlesManager.DMB_PLACE_CODE))))
						queued.add(url);
				}
			} finally {
				// Closed in finally, so no poll leaks a cursor, even when a column lookup throws.
				c.close();
			}
			return !queued.isEmpty();
		});
	}

	@Test
	public void proTripPushDownloadsTheTripOnlyForTheSignedInUser() throws Exception {
		ServerState state = LoopbackApplication.server.getState();
		// Names are built from the device id, so the accounts are new for each test run on this
		// server state.
		ServerState.Account me = state.register("pusher-" + DeviceApplication.deviceId, "secret", null, 70, "english");
		ServerState.Account other = state.register("other-" + DeviceApplication.deviceId, "secret", null, 70, "english");
		int mine = TripMethods.addTrip(me, trip("Ridge walk"));
		int theirs = TripMethods.addTrip(other, trip("Their walk"));
		// signed in as "me"
		ConfigurationManager.username.set(me.getUsername());
		ConfigurationManager.password.set("secret");
		ConfigurationManager.isUserLoggedIn.set(true);
		ConfigurationManager.userId.set(me.getUserId());

		// Each push names an owner in user_id. The other account's trip must not be stored, while
		// the signed-in user's trip must be.
		deliver(tripPush(other.getUserId(), theirs));
		deliver(tripPush(me.getUserId(), mine));

		waitFor(() -> TripManager.getInstance().getTripLocalIdByServerId(mine) != -1);
		Trip stored = TripManager.getInstance().getFullTrip(TripManager.getInstance().getTripLocalIdByServerId(mine));
		assertEquals("Ridge walk", stored.getName());
		assertEquals(me.getUserId(), stored.getServerOwnerId());
		// a push about another account's trip was dropped
		assertEquals(-1, TripManager.getInstance().getTripLocalIdByServerId(theirs));
	}

	@Test
	public void inboxListsOpensMarksReadAndDeletes() throws Exception {
		final int id = messaging.addMessage(inbox, "Ranger", newerThanStored(), "Trail closed", "<p>The bridge is out.</p>", null);

		MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, new Intent()).setup().get();
		final ListView listView = (ListView) list.findViewById(R.id.message_list);
		// The list fills asynchronously from the server, so the row is polled for instead of read
		// at once.
		waitFor(() -> rowOf(listView, "Trail closed") != -1);
		int position = rowOf(listView, "Trail closed");
		View row = listView.getAdapter().getView(position, null, listView);
		assertEquals("Ranger", ((TextView) row.findViewById(R.id.FromView)).getText().toString());

		// Opening it shows the message, fetched from the server, and marks it read there
		row.performClick();
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), opened.getComponent().getClassName());
		// The "_id" extra carries the server id of the message that was opened.
		assertEquals(id, opened.getIntExtra("_id", -1));
		final MessageViewActivity view = Robolectric.buildActivity(MessageViewActivity.class, opened).setup().get();
		waitFor(() -> view.findViewById(R.id.MessageView).getVisibility() == View.VISIBLE);
		assertEquals("Trail closed", ((TextView) view.findViewById(R.id.SubjectView)).getText().toString());
		// isRead returns null once the server no longer has the message, as used after the delete;
		// Boolean.TRUE.equals also handles that null.
		waitFor(() -> Boolean.TRUE.equals(messaging.isRead(inbox, id)));

		// Deleting it through the row's action bar removes it from the server and the list
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 800);
		row = listView.getChildAt(rowOf(listView, "Trail closed") - listView.getFirstVisiblePosition());
		row.findViewById(R.id.QuickActionButton).performClick();
		((ViewGroup) findActionsView()).getChildAt(0).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> messaging.isRead(inbox, id) == null);
		waitFor(() -> rowOf(listView, "Trail closed") == -1);
	}

	@Test
	public void messageWithoutSubjectIsStored() throws Exception {
		final int id = messaging.addMessage(inbox, "Ranger", newerThanStored(), null, "<p>Road open.</p>", null);
		// A null listener is passed; the waitFor below polls for the result.
		MessageManager.getInstance().fetchMessagesFromServer(null);
		waitFor(() -> MessageManager.getInstance().getMessage(id).getMessageID() == id);
	}

	@Test
	public void newMessageResultOfTheMainScreenOpensTheMessage() throws Exception {
		// A null sender makes this a system message.
		final int id = messaging.addMessage(inbox, null, newerThanStored(), "Welcome", "<p>Maps for every trail.</p>", null);
		MapViewerMapActivity main = Robolectric.buildActivity(MapViewerMapActivity.class).setup().get();

		main.setNewMessageId(id);
		// Request code 87 and result code 2 are the values the main screen's new-message handling
		// responds to; it opens the id set just before.
		shadowOf(main).callOnActivityResult(87, 2, null);

		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), opened.getComponent().getClassName());
		final MessageViewActivity view = Robolectric.buildActivity(MessageViewActivity.class, opened).setup().get();
		waitFor(() -> view.findViewById(R.id.MessageView).getVisibility() == View.VISIBLE);
		assertEquals("Welcome", ((TextView) view.findViewById(R.id.SubjectView)).getText().toString());
		// a system message (no sender) shows the generic sender
		assertEquals(main.getString(R.string.message_from), ((TextView) view.findViewById(R.id.FromView)).getText().toString());
		waitFor(() -> Boolean.TRUE.equals(messaging.isRead(inbox, id)));
	}

	@Test
	public void promoBannerShowsTheServersPromoAndOpensItsMessage() throws Exception {
		// The message is fetched before the promo is set, because a promo whose message the app
		// does not hold leaves the default banner, as shown below.
		final int id = messaging.addMessage(inbox, "Store", newerThanStored(), "Summer maps", "<p>Half price.</p>", null);
		MessageManager.getInstance().fetchMessagesFromServer(null);
		waitFor(() -> MessageManager.getInstance().getMessage(id).getMessageID() == id);
		PushContentMethods promo = PushContentMethods.of(LoopbackApplication.server);
		long now = System.currentTimeMillis();
		String base = ConfigurationManager.protocolName + ConfigurationManager.serverUrl.get();
		// The promo runs from one day before now to seven days after now (86400000 ms is one day),
		// so it is in date.
		promo.setPromo(base, "Summer maps", id, now - 86400000L, now + 7 * 86400000L, "all");
		try {
			Activity host = Robolectric.buildActivity(Activity.class).setup().get();
			// A null entry means no answer yet; the listener writes true for the promo and false
			// for the default banner, which lets waitFor tell "unanswered" apart from "default".
			final Boolean[] shown = new Boolean[1];
			PromoBanner banner = new PromoBanner(host);
			banner.setBannerUpdateListener(listener(shown));
			banner.updateBanner(true);
			waitFor(() -> shown[0] != null);
			assertTrue("the promo was not shown", shown[0]);

			banner.performClick();
			Intent opened = shadowOf(host).getNextStartedActivity();
			assertEquals(MessageViewActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals(id, opened.getIntExtra("_id", -1));
			assertEquals("Summer maps", opened.getStringExtra("subject"));
			waitFor(() -> Boolean.TRUE.equals(messaging.isRead(inbox, id)));

			// A promo whose message the app does not hold, or out of its dates, leaves the default banner
			promo.setPromo(base, "Gone", id + 100000, now - 86400000L, now + 86400000L, "all");
			assertFalse(show(host));
			// Starts one day from now, so it is not yet in date.
			promo.setPromo(base, "Later", id, now + 86400000L, now + 2 * 86400000L, "all");
			assertFalse(show(host));
		} finally {
			// Cleared in finally, so later tests start with no promo even if an assertion here
			// fails.
			promo.setPromo(null, null, 0, 0, 0, null);
		}
	}

	/** Updates a new banner from the server; true if it shows the promo, false if the default. */
	private static boolean show(Activity host) throws Exception {
		// A new banner for each call, so an earlier answer cannot be read again.
		final Boolean[] shown = new Boolean[1];
		PromoBanner banner = new PromoBanner(host);
		banner.setBannerUpdateListener(listener(shown));
		banner.updateBanner(true);
		waitFor(() -> shown[0] != null);
		return shown[0];
	}

	private static SuccessFailListener listener(final Boolean[] shown) {
		return new SuccessFailListener() {
			@Override
			public void success(Object successfulItem) {
				shown[0] = true;
			}

			@Override
			public void failure(Object failureItem, String details) {
				shown[0] = false;
			}
		};
	}

	private static Intent tripPush(int userId, int tripId) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(RuntimeEnvironment.getApplication().getPackageName());
		// The DownloadProTrip push carries the owner in user_id and the server trip id in message.
		push.putExtra("action", "DownloadProTrip");
		push.putExtra("user_id", String.valueOf(userId));
		push.putExtra("message", String.valueOf(tripId));
		push.putExtra("title", "Trip downloaded");
		return push;
	}

	private static Trip trip(String name) {
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.setName(name);
		return trip;
	}

	/**
	 * Sends a push as GCM does (a broadcast to the declared receiver) and runs the service that the
	 * receiver starts with it.
	 */
	private static void deliver(Intent push) {
		Application app = RuntimeEnvironment.getApplication();
		// The main looper is idled so the receiver runs. If it started no service, or a different
		// one, the assertions fail; otherwise the service is created and given one start command
		// with flags 0 and start id 1.
		app.sendBroadcast(push);
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("the receiver started no service", started);
		assertEquals(GoogleCloudMessagingService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GoogleCloudMessagingService.class, started).create().startCommand(0, 1);
	}

	/** A message date later than any the app holds (the app fetches only newer messages). */
	private static int newerThanStored() {
		// Seconds since the epoch.
		int now = (int) (System.currentTimeMillis() / 1000);
		Cursor cursor = MessageManager.getInstance().getMessageCursor();
		try {
			// If any message is stored, the result is one more than column 3 of the cursor's first
			// row, unless the current time is higher: with now at 1000 and 1005 stored, the result
			// is 1006. An empty store gives just now.
			return cursor.moveToFirst() ? Math.max(now, cursor.getInt(3) + 1) : now;
		} finally {
			cursor.close();
		}
	}

	/** The list position showing the subject, or -1. */
	private static int rowOf(ListView listView, String subject) {
		// No adapter yet means the list has not loaded, which counts as not found.
		if (listView.getAdapter() == null)
			return -1;
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			View row = listView.getAdapter().getView(i, null, listView);
			if (subject.equals(((TextView) row.findViewById(R.id.SubjectView)).getText().toString()))
				return i;
		}
		return -1;
	}

	/** The action list of the popup action bar, among the windows on screen. */
	@SuppressWarnings("unchecked")
	private static View findActionsView() throws Exception {
		// Reads the private mViews list of WindowManagerGlobal through reflection; it holds the
		// root view of every window on screen, including popups. The first root that contains
		// ActionsView wins; if none does, the test fails.
		Class<?> global = Class.forName("android.view.WindowManagerGlobal");
		Object instance = global.getMethod("getInstance").invoke(null);
		java.lang.reflect.Field views = global.getDeclaredField("mViews");
		views.setAccessible(true);
		for (View root : (List<View>) views.get(instance)) {
			View actions = root.findViewById(R.id.ActionsView);
			if (actions != null)
				return actions;
		}
		throw new AssertionError("no action bar shown");
	}
}
