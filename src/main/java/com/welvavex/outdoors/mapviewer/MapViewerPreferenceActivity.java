/*
 * Sets up the map viewer's settings screen: it inflates the preference XML, keys each listed
 * ConfigurationItem by its name in the inherited settings map, then lets the inherited helpers
 * load the values and prepare the activation and login entries.
 */
package com.welvavex.outdoors.mapviewer;

import android.os.Bundle;

import com.welvavex.mobile.android.WelvavexPreferenceActivity;
import com.welvavex.mobile.config.ConfigurationItem;
import com.welvavex.mobile.config.ConfigurationManager;

import java.util.Hashtable;

/**
 * Settings screen of the map viewer: the preferences of R.xml.preferences, bound by
 * WelvavexPreferenceActivity to the ConfigurationManager settings of the same name.
 */
public class MapViewerPreferenceActivity extends WelvavexPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		settings = new Hashtable<String, ConfigurationItem>();
		ConfigurationItem[] items = { ConfigurationManager.weight, ConfigurationManager.unitSystem,
				ConfigurationManager.datum, ConfigurationManager.locationFormat,
				ConfigurationManager.arrivalRadius, ConfigurationManager.updateDistance,
				ConfigurationManager.Maps.mapCacheSize, ConfigurationManager.facebookSetup,
				ConfigurationManager.twitterSetup, ConfigurationManager.selectedYouTubeAccnt };
		for (ConfigurationItem item : items) {
			// Keyed by getName(), so two items with the same name would leave only the later one
			// in the map.
			settings.put(item.getName(), item);
		}
		// The map is complete before these inherited calls run, and they take no arguments.
		loadPreferences();
		setupActivatePref();
		setupLoginPrefs();
	}
}
