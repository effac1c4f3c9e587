/*
 * Drives the settings screen opened from the main screen and checks that edits reach
 * ConfigurationManager or the shared preferences. The private helpers stand in for the preference
 * dialogs: change calls the preference's change listener as a dialog would, choose then stores the
 * value only when the listener accepted it, and openDialog taps a row of the settings list and
 * returns the dialog that tap showed. The custom timeout dialog is driven through its own views
 * and positive button, and the main looper is idled afterwards so its handlers have run before the
 * stored value is read.
 */
package com.welvavex.outdoors.mapviewer;

import static com.welvavex.outdoors.mapviewer.Screens.idle;
import static com.welvavex.outdoors.mapviewer.Screens.openSettings;
import static com.welvavex.outdoors.mapviewer.Screens.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;

/**
 * Settings: opened from the main screen's menu; preferences changed as the preference
 * dialogs do it (the change listener, then the value when it accepts) reach the ConfigurationManager
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void unitsAndLocationFormatChangedInSettingsAreStored() throws Exception {
		// Both are set before the screen opens so the list preferences start from known values,
		// which the getValue assertions then confirm.
		ConfigurationManager.unitSystem.set("english");
		ConfigurationManager.locationFormat.set(0);
		MapViewerPreferenceActivity settings = openSettings(startMainScreen());

		ListPreference units = (ListPreference) settings.findPreference("unitSystem");
		assertEquals("english", units.getValue());
		choose(units, "metric");
		assertEquals("metric", ConfigurationManager.unitSystem.get());
		// "metric" must render with the second entry of R.array.units in the summary, so
		// reordering that array changes what this expects.
		assertEquals(settings.getString(R.string.unit_system_summary, settings.getResources().getStringArray(R.array.units)[1]), units.getSummary());

		ListPreference format = (ListPreference) settings.findPreference("locationFormat");
		// The list preference holds the format as the string "0" while the setting holds an int;
		// choosing "2" must come back as the int 2.
		assertEquals("0", format.getValue());
		choose(format, "2");
		assertEquals(2, ConfigurationManager.locationFormat.get());
		assertEquals("Degrees Minutes Seconds", format.getEntry());
	}

	@Test
	public void mapCacheSizeIsStoredInBytesAndANonNumberRefused() throws Exception {
		MapViewerPreferenceActivity settings = openSettings(startMainScreen());
		EditTextPreference cacheSize = (EditTextPreference) settings.findPreference("mapCacheSize");

		// The entry is in megabytes: 50 is stored as 50 × 1024 × 1024 = 52,428,800 bytes.
		assertTrue(change(cacheSize, "50"));
		assertEquals(50L * 1024 * 1024, ConfigurationManager.Maps.mapCacheSize.get());

		// The listener refuses text that is not a number, so the stored size stays at the 50 MB
		// set just before.
		assertFalse(change(cacheSize, "lots"));
		assertEquals(50L * 1024 * 1024, ConfigurationManager.Maps.mapCacheSize.get());
	}

	@Test
	public void backgroundTimeoutOfNinetyMinutesIsKeptWhenItsDialogIsConfirmedAgain() throws Exception {
		MapViewerPreferenceActivity settings = openSettings(startMainScreen());
		Preference timeout = settings.findPreference("background_timeout_in_secs");

		AlertDialog dialog = openDialog(settings, timeout);
		((Spinner) dialog.findViewById(R.id.spinner1)).setSelection(0);
		((EditText) dialog.findViewById(R.id.editText1)).setText("90");
		// Spinner entry 0 with "90" must be stored as 90 × 60 = 5400, so that entry counts the
		// number as minutes.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(90 * 60, timeout.getSharedPreferences().getInt("background_timeout_in_secs", 0));

		// Reopened, it shows the stored length, and OK keeps it
		openDialog(settings, timeout).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Still 5400 after confirming the reopened dialog unchanged, so the dialog reloaded the
		// stored seconds as 90 minutes rather than as some other length.
		idle();
		assertEquals(90 * 60, timeout.getSharedPreferences().getInt("background_timeout_in_secs", 0));
	}

	/** The dialog that a tap on the preference's row of the settings list opens. */
	private static AlertDialog openDialog(MapViewerPreferenceActivity settings, Preference preference) {
		// Rows are matched by identity against the preference object; if none matches, nothing is
		// clicked and the dialog returned is whatever was shown last, or null.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				shadowOf(list).performItemClick(i);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** What a ListPreference does when the user picks an entry in its dialog. */
	private static void choose(ListPreference preference, String value) {
		// The value is set only when the listener returns true, which is the order a
		// ListPreference dialog follows.
		if (change(preference, value))
			preference.setValue(value);
	}

	/** What a preference dialog does with the value entered (Preference.callChangeListener). */
	private static boolean change(Preference preference, Object value) {
		// Requires a change listener on the preference; only what the listener itself stores
		// changes here, the preference's own value is left as it was.
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}
}
