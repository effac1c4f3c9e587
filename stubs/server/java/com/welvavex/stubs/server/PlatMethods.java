/*
 * Replacement of the app's web service (a stand-in that runs on loopback): the land-ownership (plat)
 * data: the counties a state's plat layer covers (Places.GetPlatCounties) and its coverage image, and
 * the writer of the points files (".tnvb") that the app's native platlib reads.
 */
package com.welvavex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Places.GetPlatCounties (XML: the counties covered by the plat layer of a state of the catalogue,
 * StaticFiles, as one comma-separated text in a "string" element; a place with no plat layer:
 * RecordNotFoundException), the coverage image of such a state (GET COVERAGE_PATH + its postal code
 * + ".png": a plain image), the points files of the places (see handlePointsFile), and
 * {@link #pointsFile}, the writer of the points file format documented at the top of
 * src/main/cpp/platlib/platlib.c.
 */
public class PlatMethods {

	public static final String GET_PLAT_COUNTIES = "Places.GetPlatCounties";
	/** Where the points files of the places are (the links of privateLandInfo in Drm.GetDownloadUrl). */
	public static final String PLATS_PATH = StaticFiles.RESOURCE_PATH + "Plats/";
	public static final String EXTENSION = ".tnvb";
	/** Where the plat coverage image of a state is, by the state's postal code (as PlatCoverageView asks). */
	public static final String COVERAGE_PATH = StaticFiles.RESOURCE_PATH + "PlatCoverage/";
	/** The colour of the coverage images. */
	public static final Color COVERAGE_COLOR = new Color(0xc8, 0xa0, 0x3c);
	/** The markers of a served points file. */
	public static final int OWNERS = 3;
	/** The counties with plat data, by place id of their state. */
	public static final Map<Integer, String> PLAT_COUNTIES = new HashMap<Integer, String>();
	/** The postal codes of the states with plat data (those of PLAT_COUNTIES). */
	private static final List<String> COVERED_STATES = Arrays.asList("CO", "UT");
	static {
		PLAT_COUNTIES.put(2, "Boulder, Larimer, Weld");
		PLAT_COUNTIES.put(3, "Salt Lake, Summit, Utah");
	}

	/** The level of the markers' quad keys in the files written here. */
	public static final int KEY_LEVEL = 20;
	/** The longest quad key prefix of a file: tiles of this zoom and deeper find the file. */
	public static final int MAX_PREFIX = 10;

	/** One land-ownership marker: its place, title and the rows of its name/value table. */
	public static class Marker {
		final double lat;
		final double lon;
		final String title;
		final String[] namesAndValues;

		/** @param namesAndValues name, value, name, value... */
		public Marker(double lat, double lon, String title, String... namesAndValues) {
			this.lat = lat;
			this.lon = lon;
			this.title = title;
			this.namesAndValues = namesAndValues;
		}

		String quadKey() {
			Pixel pixel = TileSystem.LatLongToPixelXY(lat, lon, KEY_LEVEL);
			return TileSystem.TileXYToQuadKey(pixel.x / TileSystem.TileSize, pixel.y / TileSystem.TileSize, KEY_LEVEL);
		}
	}

	static void register(ReplacementServer server, HttpServer http) {
		final ServerState state = server.getState();
		http.createContext(PLATS_PATH, exchange -> {
			try {
				handlePointsFile(state, exchange);
			} finally {
				exchange.close();
			}
		});
		http.createContext(COVERAGE_PATH, exchange -> {
			try {
				String name = exchange.getRequestURI().getPath().substring(COVERAGE_PATH.length());
				boolean covered = name.endsWith(".png") && COVERED_STATES.contains(name.substring(0, name.length() - 4));
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("content-type", "image/png");
				ReplacementServer.send(exchange, covered ? 200 : 404, headers, covered ? MappingMethods.png(200, 150, COVERAGE_COLOR)
						: new byte[0]);
			} finally {
				exchange.close();
			}
		});
		server.register(GET_PLAT_COUNTIES, true, (request, reply) -> {
			int placeId = request.requireInt("pid");
			String counties = PLAT_COUNTIES.get(placeId);
			if (counties == null) {
				throw new ServiceException("RecordNotFoundException", "No plat data for place " + placeId);
			}
			reply.xml("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string>" + RestReply.xmlText(counties) + "</string>\n");
		});
	}

	/**
	 * GET PLATS_PATH + &lt;place code&gt;.tnvb?sig=&lt;authToken&gt;: the land ownership points file of a
	 * place of the catalogue (StaticFiles) for a session that holds the Platinum of the place's state
	 * (platProducts; else 403).
	 */
	private static void handlePointsFile(ServerState state, HttpExchange exchange) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		String name = exchange.getRequestURI().getPath().substring(PLATS_PATH.length());
		StaticFiles.Place place = name.endsWith(EXTENSION) ? StaticFiles.place(name.substring(0, name.length() - EXTENSION.length()))
				: null;
		if (!"GET".equals(exchange.getRequestMethod()) || place == null) {
			ReplacementServer.send(exchange, 404, headers, new byte[0]);
			return;
		}
		boolean hasAccess = false;
		try {
			String sig = RestRequest.parseQuery(exchange.getRequestURI().getRawQuery()).get("sig");
			hasAccess = state.hasAccess(state.checkToken(sig), platProducts(place));
		} catch (ServiceException e) {
			// a link of no session, or of an expired one
		}
		if (!hasAccess) {
			ReplacementServer.send(exchange, 403, headers, new byte[0]);
			return;
		}
		headers.put("content-type", "application/octet-stream");
		ReplacementServer.send(exchange, 200, headers, pointsFile(place));
	}

	/** The products whose purchase opens a place's points file: the Platinum of its state (none without). */
	static int[] platProducts(StaticFiles.Place place) {
		StaticFiles.Place platPlace = StaticFiles.platPlace(place);
		return platPlace == null ? new int[0] : new int[] { platPlace.platProductId, platPlace.platDiscountedProductId };
	}

	/** The points file of a place: {@link #OWNERS} markers in a row east of the place's centre, 0.001 degrees apart. */
	static byte[] pointsFile(StaticFiles.Place place) throws IOException {
		List<Marker> markers = new ArrayList<Marker>();
		for (int i = 0; i < OWNERS; i++) {
			markers.add(new Marker(place.lat, place.lon + 0.001 * i, "Parcel " + (i + 1), "Owner", "Owner " + (i + 1),
					"Address", (i + 1) + " County Road"));
		}
		return pointsFile(place.code, place.name, null, markers);
	}

	/**
	 * A points file of these markers for a place; its quad key prefix is the markers' common quad
	 * (at most {@link #MAX_PREFIX} long).
	 * @param limitOfMarkersPerQuad the header's per-level limits, or null for the app's defaults
	 */
	public static byte[] pointsFile(String placeCode, String title, int[] limitOfMarkersPerQuad, List<Marker> markers)
			throws IOException {
		final Map<Marker, String> keys = new HashMap<Marker, String>();
		List<Marker> sorted = new ArrayList<Marker>(markers);
		String prefix = null;
		for (Marker marker : sorted) {
			String key = marker.quadKey();
			keys.put(marker, key);
			if (prefix == null) {
				prefix = key.substring(0, MAX_PREFIX);
			}
			while (!key.startsWith(prefix)) {
				prefix = prefix.substring(0, prefix.length() - 1);
			}
		}
		Collections.sort(sorted, new Comparator<Marker>() {
			public int compare(Marker a, Marker b) {
				return keys.get(a).compareTo(keys.get(b));
			}
		});

		ByteArrayOutputStream records = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(records);
		int[] offsets = new int[sorted.size()];
		for (int i = 0; i < sorted.size(); i++) {
			Marker marker = sorted.get(i);
			offsets[i] = out.size();
			out.writeUTF(keys.get(marker));
			out.writeDouble(marker.lat);
			out.writeDouble(marker.lon);
			out.writeInt(0);
			out.writeUTF(marker.title);
			out.writeInt(marker.namesAndValues.length / 2);
			for (String s : marker.namesAndValues) {
				out.writeUTF(s);
			}
		}

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(file);
		header.writeBytes("TNVB");
		header.writeInt(1);
		header.writeUTF(placeCode);
		header.writeUTF(prefix == null ? "" : prefix);
		header.writeUTF("Private land");
		header.writeInt(0);
		header.writeUTF(title);
		header.writeUTF("Plat");
		header.writeUTF(title);
		header.writeInt(0);
		header.writeInt(0);
		header.writeUTF("Land owners of " + title);
		header.writeUTF("Platinum");
		header.writeUTF("<p>Platinum</p>");
		header.writeUTF("<p>Buy Platinum to see the land owners.</p>");
		header.writeUTF("<p>Tap a marker to see its owner.</p>");
		header.writeUTF(title);
		header.writeUTF("PrivateLand");
		header.writeUTF(placeCode + "-nv");
		header.writeUTF(placeCode + "-u");
		header.writeInt(0);
		int[] limits = limitOfMarkersPerQuad == null ? new int[0] : limitOfMarkersPerQuad;
		header.writeInt(limits.length);
		for (int limit : limits) {
			header.writeInt(limit);
		}
		header.writeInt(KEY_LEVEL);
		header.writeInt(offsets.length);
		int start = header.size() + 4 * offsets.length;
		for (int offset : offsets) {
			header.writeInt(start + offset);
		}
		records.writeTo(file);
		return file.toByteArray();
	}
}
