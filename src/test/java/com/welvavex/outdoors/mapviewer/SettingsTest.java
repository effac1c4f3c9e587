package com.welvavex.outdoors.mapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;

/**
 * Settings (issue 16): opened from the main screen's menu; preferences changed as the preference
 * dialogs do it (the change listener, then the value when it accepts) reach the ConfigurationManager
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void unitsAndLocationFormatChangedInSettingsAreStored() throws Exception {
		ConfigurationManager.unitSystem.set("english");
		ConfigurationManager.locationFormat.set(0);
		MapViewerPreferenceActivity settings = openSettings();

		ListPreference units = (ListPreference) settings.findPreference("unitSystem");
		assertEquals("english", units.getValue());
		choose(units, "metric");
		assertEquals("metric", ConfigurationManager.unitSystem.get());
		assertEquals(settings.getString(R.string.unit_system_summary, settings.getResources().getStringArray(R.array.units)[1]), units.getSummary());

		ListPreference format = (ListPreference) settings.findPreference("locationFormat");
		assertEquals("0", format.getValue());
		choose(format, "2");
		assertEquals(2, ConfigurationManager.locationFormat.get());
		assertEquals("Degrees Minutes Seconds", format.getEntry());
	}

	@Test
	public void mapCacheSizeIsStoredInBytesAndANonNumberRefused() throws Exception {
		MapViewerPreferenceActivity settings = openSettings();
		EditTextPreference cacheSize = (EditTextPreference) settings.findPreference("mapCacheSize");

		assertTrue(change(cacheSize, "50"));
		assertEquals(50L * 1024 * 1024, ConfigurationManager.Maps.mapCacheSize.get());

		assertFalse(change(cacheSize, "lots"));
		assertEquals(50L * 1024 * 1024, ConfigurationManager.Maps.mapCacheSize.get());
	}

	/** What a ListPreference does when the user picks an entry in its dialog. */
	private static void choose(ListPreference preference, String value) {
		if (change(preference, value))
			preference.setValue(value);
	}

	/** What a preference dialog does with the value entered (Preference.callChangeListener). */
	private static boolean change(Preference preference, Object value) {
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	/** Starts the app from its launcher intent up to the main screen, then picks Settings in its options menu. */
	private static MapViewerPreferenceActivity openSettings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		long deadline = System.currentTimeMillis() + 60000;
		while (!(activity instanceof MapViewerMapActivity) && System.currentTimeMillis() < deadline) {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				Thread.sleep(100);
				continue;
			}
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		assertTrue("main screen not reached: " + activity, activity instanceof MapViewerMapActivity);
		shadowOf(app).clearNextStartedActivities();

		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++)
			if (activity.getString(R.string.settings).equals(menu.getItem(i).getTitle().toString()))
				item = menu.getItem(i);
		assertNotNull("no Settings in the menu", item);
		assertTrue(activity.onOptionsItemSelected(item));

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MapViewerPreferenceActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(MapViewerPreferenceActivity.class, started).setup().get();
	}
}
