/*
 * Runs the main screen's about pane and the upgrade paths that start from it, all under
 * Robolectric against the loopback server set up by LoopbackApplication. Each test reaches the
 * main screen with Screens.startSettled, acts on views or dialogs, then checks the intent the app
 * started through Robolectric's record of started activities. The store test changes the version
 * the shared server announces and puts it back in a finally block, so later tests in the same JVM
 * are not offered an upgrade.
 */
package com.welvavex.outdoors.mapviewer;

import static com.welvavex.outdoors.mapviewer.Screens.launcherIntent;
import static com.welvavex.outdoors.mapviewer.Screens.startSettled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.tasks.UpgradeInfoTask;
import com.welvavex.stubs.server.StaticFiles;

/**
 * The about view of the main screen (version, upgrade: the sunset dialog, or the upgrade page in LE) and the
 * version check against the server that offers the store.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutUpgradeTest {

	@Test
	public void aboutShowsTheVersionAndUpgradeLeadsThroughTheSunsetDialogToItsPage() throws Exception {
		Activity main = startSettled(launcherIntent(), MapViewerMapActivity.class);
		// The menu item with id Menu.FIRST + 2 is the one expected to open the about pane, as the
		// visibility check after it shows.
		assertTrue(shadowOf(main).clickMenuItem(Menu.FIRST + 2));
		assertEquals(View.VISIBLE, main.findViewById(R.id.map_viewer_about).getVisibility());
		assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.map_viewer_about_version)).getText().toString());

		main.findViewById(R.id.map_viewer_upgrade_button).performClick();
		AlertDialog sunset = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(sunset.isShowing());
		sunset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's work is posted to the main looper, so the looper must run before
		// the page intent is recorded.
		ShadowLooper.idleMainLooper();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://support.example/knowledgebase/articles/848490", page.getDataString());

		main.findViewById(R.id.map_viewer_about_close).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.map_viewer_about).getVisibility());
	}

	@Test
	@Config(application = LoopbackApplication.LE.class)
	public void leUpgradeButtonOpensTheUpgradePage() throws Exception {
		// The LE flavour is run through the application class set in @Config above; its button
		// opens the page directly, with no sunset dialog.
		Activity main = startSettled(launcherIntent(), MapViewerLEMapActivity.class);
		main.findViewById(R.id.map_viewer_upgrade_button).performClick();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(main.getString(R.string.upgrade_url), page.getDataString());
	}

	@Test
	public void newerVersionOnTheServerOffersTheStore() throws Exception {
		Activity main = startSettled(launcherIntent(), MapViewerMapActivity.class);
		StaticFiles files = LoopbackApplication.server.getStaticFiles();
		String appName = main.getString(R.string.app_name_internal);
		// The server is static and shared by every test in the JVM; announcing version 2, above
		// the app's "1.0", makes the check offer the store.
		files.setCurrentAndroidVersion(appName, 2);
		try {
			new UpgradeInfoTask((WelvavexBaseActivity) main).execute();
			Dialog offer = null;
			// The check runs off the main thread, so the main looper is idled in 100 ms slices,
			// with short sleeps, until the offer shows or 20 s pass.
			long deadline = System.currentTimeMillis() + 20000;
			while (offer == null && System.currentTimeMillis() < deadline) {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				Thread.sleep(50);
				Dialog latest = ShadowDialog.getLatestDialog();
				// The offer is told apart from other dialogs by its ok_button.
				if (latest != null && latest.isShowing() && latest.findViewById(R.id.ok_button) != null)
					offer = latest;
			}
			assertNotNull("no upgrade offer", offer);
			offer.findViewById(R.id.ok_button).performClick();
			Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
		} finally {
			// Restores the default version even when an assertion above fails.
			files.setCurrentAndroidVersion(appName, StaticFiles.DEFAULT_ANDROID_VERSION);
		}
	}
}
