/*
 * Replacement of the app's web service (a stand-in that runs on loopback): Mapping.ForwardGeocode.
 * A geocoder is not rebuilt: the answers come from a small list of places the server holds.
 */
package com.welvavex.stubs.server;

import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Mapping.ForwardGeocode (freeFormAddress, cultureCode) answers one Location object (type 14) for
 * each held place that has every word of the address in its address line, locality, admin
 * district or postal code (ignoring case and commas), none when nothing matches.
 */
public class GeocodeMethods {

	public static final String FORWARD_GEOCODE = "Mapping.ForwardGeocode";

	/** address line, locality, postal town, admin district, district, postal code, latitude, longitude, time zone */
	private static final String[][] PLACES = {
			{ "Colorado", "", "", "CO", "", "", "39.0", "-105.5", "America/Denver" },
			{ "Estes Park, CO", "Estes Park", "Estes Park", "CO", "Larimer", "80517", "40.3772", "-105.5217", "America/Denver" },
			{ "Boulder, CO", "Boulder", "Boulder", "CO", "Boulder", "80302", "40.015", "-105.2705", "America/Denver" },
			{ "Moab, UT", "Moab", "Moab", "UT", "Grand", "84532", "38.5733", "-109.5498", "America/Denver" },
			{ "Bishop, CA", "Bishop", "Bishop", "CA", "Inyo", "93514", "37.3635", "-118.3951", "America/Los_Angeles" },
			{ "Springfield, IL", "Springfield", "Springfield", "IL", "Sangamon", "62701", "39.7817", "-89.6501", "America/Chicago" },
			{ "Springfield, MO", "Springfield", "Springfield", "MO", "Greene", "65806", "37.2090", "-93.2923", "America/Chicago" } };

	static void register(final ReplacementServer server) {
		server.register(FORWARD_GEOCODE, true, (request, reply) -> {
			request.require("cultureCode");
			List<byte[]> found = new ArrayList<byte[]>();
			for (String[] place : find(request.require("freeFormAddress"))) {
				found.add(location(place));
			}
			reply.binary(found.toArray(new byte[found.size()][]));
		});
	}

	/** The places with every word of the address. */
	static List<String[]> find(String address) {
		String[] words = address.toLowerCase(Locale.US).replace(',', ' ').trim().split("\\s+");
		List<String[]> found = new ArrayList<String[]>();
		for (String[] place : PLACES) {
			List<String> text = new ArrayList<String>();
			for (String field : new String[] { place[0], place[1], place[3], place[5] }) {
				for (String word : field.toLowerCase(Locale.US).replace(',', ' ').split("\\s+")) {
					text.add(word);
				}
			}
			boolean all = words.length > 0 && words[0].length() > 0;
			for (String word : words) {
				all &= text.contains(word);
			}
			if (all) {
				found.add(place);
			}
		}
		return found;
	}

	/** Location: address line, locality, postal town, admin district, district, postal code, latitude, longitude, time zone. */
	static byte[] location(String[] place) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream();
		DataOutputStream dos = new DataOutputStream(oos);
		oos.startObject(Serialization.TYPE_LOCATION);
		for (int i = 0; i < 6; i++) {
			oos.addField();
			dos.writeUTF(place[i]);
		}
		oos.addField();
		dos.writeDouble(Double.parseDouble(place[6]));
		oos.addField();
		dos.writeDouble(Double.parseDouble(place[7]));
		oos.addField();
		dos.writeUTF(place[8]);
		dos.flush();
		oos.endObject();
		return oos.toByteArray();
	}
}
