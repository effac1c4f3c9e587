/*
 * Each test builds a real activity with Robolectric and reads the outcome from shadows and
 * recorders. These are the application's started-activity queue, the URL a WebView loaded, the
 * analytics hits and the crash-reporting logs. Started intents are taken from the queue one at a
 * time, so each read consumes the intent it checks, and a null read means nothing else was
 * started.
 */
package com.welvavex.mobile.android;

import static com.welvavex.outdoors.mapviewer.Screens.startSettled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.mapviewer.MapViewerMapActivity;
import com.welvavex.outdoors.mapviewer.MapViewerSplashActivity;

/**
 * The campaign launcher (first-run registration page, then the splash, with the campaign on the next
 * analytics hit), the screens' views in analytics, logs and exceptions in crash reporting, help from the main
 * screen's menu and what's new.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherHelpAnalyticsTest {

	@Test
	public void launcherFirstRunOpensTheRegistrationPageAndTheSecondRunTheSplash() {
		Application app = RuntimeEnvironment.getApplication();
		// The package manager is given a browser that answers the main launcher intent, and the
		// registration intent is expected to name that browser's package as its component.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.android.browser";
		browser.activityInfo.name = "com.android.browser.BrowserActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), browser);

		Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW)).setup();
		Intent registration = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, registration.getAction());
		assertEquals("com.android.browser", registration.getComponent().getPackageName());
		// The data must begin with the registration address, carrying the getit app name and, as
		// the return link, the lowercased internal app name followed by ://.
		assertTrue(registration.getDataString(), registration.getDataString().startsWith(
				"http://get.it/register?app=" + app.getString(R.string.app_name_getit) + "&url="
						+ app.getString(R.string.app_name_internal).toLowerCase() + "://"));
		// A null here means the first run started the registration page and nothing else.
		assertNull(shadowOf(app).getNextStartedActivity());

		// A second launch in the same test must go straight to the splash instead of the
		// registration page.
		Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW)).setup();
		assertEquals(MapViewerSplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void campaignOfTheLaunchLinkAndTheScreensShownReachAnalytics() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("GetIt", 0).edit().putString("uid", "").commit();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mapviewer://open?utm_source=newsletter&utm_campaign=spring"));
		Robolectric.buildActivity(LauncherActivity.class, link).setup();
		// The launcher's started intent is handed to startSettled with the main map class, and
		// only afterwards are the recorded hits read.
		startSettled(shadowOf(app).getNextStartedActivity(), MapViewerMapActivity.class);

		List<Map<String, String>> hits = GoogleAnalytics.getInstance(app).getRecordedHits();
		Map<String, String> mainView = null, paneView = null;
		// For the main screen the last matching screen view is kept, and for the trip-list pane
		// the first, because of the paneView == null check.
		for (Map<String, String> hit : hits) {
			if ("screenview".equals(hit.get("hitType")) && MapViewerMapActivity.class.getName().equals(hit.get("screenName")))
				mainView = hit;
			if ("screenview".equals(hit.get("hitType")) && "My Trip List pane".equals(hit.get("screenName")) && paneView == null)
				paneView = hit;
		}
		assertNotNull("main screen not counted: " + hits, mainView);
		assertNotNull("pane not counted: " + hits, paneView);
		// The utm_source and utm_campaign values from the launch link's query must appear on the
		// pane's screen view.
		assertEquals("newsletter", paneView.get("utm_source"));
		assertEquals("spring", paneView.get("utm_campaign"));
		assertEquals("UA-00000000-1", paneView.get("trackingId"));
	}

	@Test
	public void helpOpensFromTheMainScreenMenuWithTheServersHelpPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity main = startSettled(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), MapViewerMapActivity.class);
		// The activity must report a menu item with this id as handled, and what it starts must be
		// the help activity.
		assertTrue(shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 10));
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

		Activity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		WebView page = (WebView) helpScreen.findViewById(R.id.web_view);
		String url = shadowOf(page).getLastLoadedUrl();
		// The loaded page must be the server's help index, built from the protocol name and the
		// configured server URL, with a manufacturer parameter first in its query.
		assertTrue(url, url.startsWith(ConfigurationManager.protocolName + ConfigurationManager.serverUrl.get() + "/help/index.html?manufacturer="));
		// The server has the page, with the mail link the screen hands to the mail app
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, connection.getResponseCode());
		assertTrue(new String(connection.getInputStream().readAllBytes(), "UTF-8").contains("href=\"mailto:"));
		connection.disconnect();

		helpScreen.findViewById(R.id.contact_button).performClick();
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		// The contact button must start a view intent whose data begins with the supportmailto
		// string resource.
		assertTrue(mail.getDataString(), mail.getDataString().startsWith(app.getString(R.string.supportmailto)));
	}

	@Test
	public void whatsNewPagesThroughItsImagesAndCloses() {
		Activity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
		ViewPager pager = (ViewPager) whatsNew.findViewById(R.id.whats_new_pager);
		// The pager shows one page per entry of the whats_new_images array, and there must be more
		// than one page to swipe through.
		assertEquals(whatsNew.getResources().obtainTypedArray(R.array.whats_new_images).length(), pager.getAdapter().getCount());
		assertTrue(pager.getAdapter().getCount() > 1);
		assertFalse(whatsNew.isFinishing());
		whatsNew.findViewById(R.id.close_button).performClick();
		assertTrue(whatsNew.isFinishing());
	}

	@Test
	public void logsAndExceptionsOfTheAppReachCrashReporting() {
		WelvavexBaseApplication app = (WelvavexBaseApplication) RuntimeEnvironment.getApplication();
		CrashlyticsCore reports = Crashlytics.getInstance().core;
		app.sendLog("tile cache full");
		Exception failure = new IllegalStateException("no tiles");
		app.sendThrowable(failure);
		// The last line kept must be the one sendLog wrote, so sendThrowable adds no log line
		// after it.
		String log = reports.getLogs().get(reports.getLogs().size() - 1);
		// Each line starts with the configured user id and ends with the message after a " | log:
		// " separator.
		assertTrue(log, log.startsWith("userid: " + ConfigurationManager.userId.get()));
		assertTrue(log, log.endsWith(" | log: tile cache full"));
		// The same exception object that was passed in must be among those recorded.
		assertTrue(reports.getLoggedExceptions().contains(failure));
	}
}
