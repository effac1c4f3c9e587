/*
 * Replacement of the app's web service (a stand-in that runs on loopback): the static files the app
 * fetches from the server (the Places.xml catalogue and the current app version).
 */
package com.welvavex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * /WebServices/Api/StaticXml/Files/Places.xml (HEAD and GET, honouring If-Modified-Since) and
 * /WebServices/Api/Resource/Files/&lt;app&gt;/currentAndroidVersion.txt.
 */
public class StaticFiles {

	public static final String PLACES_PATH = "/WebServices/Api/StaticXml/Files/Places.xml";
	public static final String RESOURCE_PATH = "/WebServices/Api/Resource/Files/";
	public static final String VERSION_FILE = "currentAndroidVersion.txt";

	/** The version code served to an app that has none set. */
	public static final int DEFAULT_ANDROID_VERSION = 1;

	/**
	 * A small catalogue: a region, two states, and a county, a national park and a game management
	 * unit in the first state. Field names as the app's PlacesXMLTask reads them.
	 */
	static final String PLACES_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<places>\n"
			+ place(1, 0, 0, 0, "RW", "Rocky West", "Region", false, 40.0, -108.0, "States of the Rocky Mountains", "", "", 0, 0)
			+ place(2, 1, 101, 2001, "CO", "Colorado", "State", true, 39.0, -105.5, "Topographic maps of Colorado",
					"2015-03-01 12:00:00", "2015-03-01 12:00:00", 3001, 3002)
			+ place(3, 1, 102, 2002, "UT", "Utah", "State", false, 39.3, -111.7, "Topographic maps of Utah",
					"2015-03-01 12:00:00", "2015-03-01 12:00:00", 3003, 3004)
			+ place(4, 2, 103, 2003, "CO-LARIMER", "Larimer County", "County", false, 40.66, -105.46,
					"Topographic maps of Larimer County", "", "", 0, 0)
			+ place(5, 2, 104, 2004, "CO-ROMO", "Rocky Mountain National Park", "NationalPark", true, 40.34, -105.68,
					"Trails and peaks of the park", "", "", 0, 0)
			+ place(6, 2, 105, 2005, "CO-GMU-20", "Unit 20", "GameManagementUnit", false, 40.2, -105.4,
					"Game management unit 20", "2015-03-01 12:00:00", "", 0, 0)
			+ "</places>\n";

	private final Map<String, Integer> androidVersions = new HashMap<String, Integer>();
	/** When the catalogue last changed, whole seconds as in HTTP dates. */
	private final long placesLastModified = System.currentTimeMillis() / 1000 * 1000;

	private static String place(int id, int parentId, int mediaObjectId, int inAppProductId, String code, String name,
			String type, boolean popular, double lat, double lon, String description, String gmuUpdated,
			String privateLandUpdated, int platProductId, int platDiscountedProductId) {
		return "  <place>\n"
				+ "    <PlaceID>" + id + "</PlaceID>\n"
				+ "    <ParentPlaceID>" + parentId + "</ParentPlaceID>\n"
				+ "    <MediaObjectID>" + mediaObjectId + "</MediaObjectID>\n"
				+ "    <InAppProductID>" + inAppProductId + "</InAppProductID>\n"
				+ "    <PlaceCode>" + code + "</PlaceCode>\n"
				+ "    <PlaceName>" + name + "</PlaceName>\n"
				+ "    <PlacesType>" + type + "</PlacesType>\n"
				+ "    <PopularPlace>" + popular + "</PopularPlace>\n"
				+ "    <CenterLat>" + lat + "</CenterLat>\n"
				+ "    <CenterLon>" + lon + "</CenterLon>\n"
				+ "    <IsActive>true</IsActive>\n"
				+ "    <PlaceDescription>" + description + "</PlaceDescription>\n"
				+ "    <GmuUpdatedDate>" + gmuUpdated + "</GmuUpdatedDate>\n"
				+ "    <PrivateLandUpdatedDate>" + privateLandUpdated + "</PrivateLandUpdatedDate>\n"
				+ "    <PlatInAppProductID>" + platProductId + "</PlatInAppProductID>\n"
				+ "    <PlatDiscountedInAppProductID>" + platDiscountedProductId + "</PlatDiscountedInAppProductID>\n"
				+ "  </place>\n";
	}

	/** Sets the version code that currentAndroidVersion.txt gives for the app. */
	public synchronized void setCurrentAndroidVersion(String appName, int versionCode) {
		androidVersions.put(appName, versionCode);
	}

	void addContexts(HttpServer http) {
		http.createContext(PLACES_PATH, exchange -> {
			try {
				handlePlaces(exchange);
			} finally {
				exchange.close();
			}
		});
		http.createContext(RESOURCE_PATH, exchange -> {
			try {
				handleResource(exchange);
			} finally {
				exchange.close();
			}
		});
	}

	private static SimpleDateFormat httpDateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	private void handlePlaces(HttpExchange exchange) throws IOException {
		String verb = exchange.getRequestMethod();
		Map<String, String> headers = new HashMap<String, String>();
		if (!PLACES_PATH.equals(exchange.getRequestURI().getPath()) || !("GET".equals(verb) || "HEAD".equals(verb))) {
			ReplacementServer.send(exchange, 404, headers, new byte[0]);
			return;
		}
		headers.put("last-modified", httpDateFormat().format(new Date(placesLastModified)));
		String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null) {
			try {
				if (httpDateFormat().parse(since).getTime() >= placesLastModified) {
					ReplacementServer.send(exchange, 304, headers, new byte[0]);
					return;
				}
			} catch (ParseException e) {
				// an unreadable date asks for the file
			}
		}
		headers.put("content-type", "text/xml; charset=utf-8");
		ReplacementServer.send(exchange, 200, headers, PLACES_XML.getBytes(StandardCharsets.UTF_8));
	}

	private void handleResource(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> headers = new HashMap<String, String>();
		String rest = path.substring(RESOURCE_PATH.length());
		int slash = rest.indexOf('/');
		if (!"GET".equals(exchange.getRequestMethod()) || slash <= 0 || !VERSION_FILE.equals(rest.substring(slash + 1))) {
			ReplacementServer.send(exchange, 404, headers, new byte[0]);
			return;
		}
		String appName = rest.substring(0, slash);
		int version;
		synchronized (this) {
			Integer set = androidVersions.get(appName);
			version = set != null ? set : DEFAULT_ANDROID_VERSION;
		}
		headers.put("content-type", "text/plain");
		ReplacementServer.send(exchange, 200, headers, (version + "\n").getBytes(StandardCharsets.UTF_8));
	}
}
