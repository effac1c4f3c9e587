package com.welvavex.outdoors.mapviewer;

import static com.welvavex.outdoors.mapviewer.Screens.openSettings;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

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
		MapViewerPreferenceActivity settings = openSettings(startMainScreen());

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
		MapViewerPreferenceActivity settings = openSettings(startMainScreen());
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
}
