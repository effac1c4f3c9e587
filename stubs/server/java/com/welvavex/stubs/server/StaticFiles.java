/*
 * Replacement of the app's web service (a stand-in that runs on loopback): the static files the app
 * fetches from the server (the Places.xml catalogue and the current app version), and the places and
 * products of the catalogue as the other services read them.
 */
package com.welvavex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * /WebServices/Api/StaticXml/Files/Places.xml (HEAD and GET, honouring If-Modified-Since),
 * /WebServices/Api/Resource/Files/&lt;app&gt;/currentAndroidVersion.txt and the help page
 * /help/index.html (the app's url_help).
 */
public class StaticFiles {

	public static final String PLACES_PATH = "/WebServices/Api/StaticXml/Files/Places.xml";
	public static final String RESOURCE_PATH = "/WebServices/Api/Resource/Files/";
	public static final String VERSION_FILE = "currentAndroidVersion.txt";
	public static final String HELP_PAGE = "/help/index.html";
	/** A plain help page; its mail link is one the help screen hands to the mail app. */
	private static final String HELP_HTML = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Help</title></head><body>\n"
			+ "<h1>Help</h1>\n<p>Questions about maps, trips or purchases? Write to us.</p>\n"
			+ "<p><a href=\"mailto:support@example.com?subject=Help\">Contact support</a></p>\n</body></html>\n";

	/** The version code served to an app that has none set. */
	public static final int DEFAULT_ANDROID_VERSION = 1;

	/**
	 * A small catalogue: a region, two states (whose PlaceCode is their name, as the app reads it), and a county, a national park and a game management
	 * unit in the first state. Field names as the app's PlacesXMLTask reads them.
	 */
	static final String PLACES_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<places>\n"
			+ place(1, 0, 0, 0, "RW", "Rocky West", "Region", false, 40.0, -108.0, "States of the Rocky Mountains", "", "", 0, 0)
			+ place(2, 1, 101, 2001, "Colorado", "Colorado", "State", true, 39.0, -105.5, "Topographic maps of Colorado",
					"2015-03-01 12:00:00", "2015-03-01 12:00:00", 3001, 3002)
			+ place(3, 1, 102, 2002, "Utah", "Utah", "State", false, 39.3, -111.7, "Topographic maps of Utah",
					"2015-03-01 12:00:00", "2015-03-01 12:00:00", 3003, 3004)
			+ place(4, 2, 103, 2003, "CO-LARIMER", "Larimer County", "County", false, 40.66, -105.46,
					"Topographic maps of Larimer County", "", "", 0, 0)
			+ place(5, 2, 104, 2004, "CO-ROMO", "Rocky Mountain National Park", "NationalPark", true, 40.34, -105.68,
					"Trails and peaks of the park", "", "", 0, 0)
			+ place(6, 2, 105, 2005, "CO-GMU-20", "Unit 20", "GameManagementUnit", false, 40.2, -105.4,
					"Game management unit 20", "2015-03-01 12:00:00", "", 0, 0)
			+ "</places>\n";

	/** A place of the catalogue. */
	static class Place {
		int id;
		int parentId;
		int productId;
		int platProductId;
		int platDiscountedProductId;
		String code;
		String name;
		String type;
		String description;
		String privateLandUpdated;
		double lat;
		double lon;
	}

	/** A product the server sells in the store: its store item (sku), name, type and term in months (0: never ends). */
	static class Product {
		final String sku;
		final String name;
		final String type;
		final int months;

		Product(String sku, String name, String type, int months) {
			this.sku = sku;
			this.name = name;
			this.type = type;
			this.months = months;
		}
	}

	/** The places of the catalogue, by place id. */
	static final Map<Integer, Place> PLACES = new LinkedHashMap<Integer, Place>();
	/**
	 * The products of the app's store items, by product id (the app's Constants.InAppPurchase), and
	 * those of the catalogue: each place's bundle and its state's Platinum (full and discounted).
	 */
	static final Map<Integer, Product> PRODUCTS = new HashMap<Integer, Product>();
	/** The store item and product type of a place type's bundle. */
	private static final Map<String, String[]> BUNDLE_TYPES = new HashMap<String, String[]>();

	static {
		PRODUCTS.put(1, new Product("publiclandusyearly", "Public Land", "MapOverlay", 12));
		PRODUCTS.put(2, new Product("lakecontoursyearly", "Lake Contours", "MapOverlay", 12));
		PRODUCTS.put(7819, new Product("forestroadsyearly", "Forest Roads", "MapOverlay", 12));
		PRODUCTS.put(999, new Product("advweatheryearly", "Advanced Weather", "MapOverlay", 12));
		PRODUCTS.put(995, new Product("eliteyearly2", "Elite", "EliteSubscription", 12));
		PRODUCTS.put(996, new Product("elitemonthly2", "Elite", "EliteSubscription", 1));
		PRODUCTS.put(998, new Product("offlinemapsyearly", "Offline Maps", "MapToolsMapCaching", 12));
		BUNDLE_TYPES.put("State", new String[] { "dmbstate", "DigitalMapBundlesState" });
		BUNDLE_TYPES.put("County", new String[] { "dmbcounty", "DigitalMapBundlesCounties" });
		BUNDLE_TYPES.put("NationalPark", new String[] { "dmbpark", "DigitalMapBundlesParks" });
		BUNDLE_TYPES.put("GameManagementUnit", new String[] { "dmbgamemanagementunit", "DigitalMapBundlesGameManagementUnit" });
		try {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(PLACES_XML.getBytes(StandardCharsets.UTF_8)))
					.getElementsByTagName("place");
			for (int i = 0; i < list.getLength(); i++) {
				Element element = (Element) list.item(i);
				Place place = new Place();
				place.id = Integer.parseInt(text(element, "PlaceID"));
				place.parentId = Integer.parseInt(text(element, "ParentPlaceID"));
				place.productId = Integer.parseInt(text(element, "InAppProductID"));
				place.platProductId = Integer.parseInt(text(element, "PlatInAppProductID"));
				place.platDiscountedProductId = Integer.parseInt(text(element, "PlatDiscountedInAppProductID"));
				place.code = text(element, "PlaceCode");
				place.name = text(element, "PlaceName");
				place.type = text(element, "PlacesType");
				place.description = text(element, "PlaceDescription");
				place.privateLandUpdated = text(element, "PrivateLandUpdatedDate");
				place.lat = Double.parseDouble(text(element, "CenterLat"));
				place.lon = Double.parseDouble(text(element, "CenterLon"));
				PLACES.put(place.id, place);
				String[] bundle = BUNDLE_TYPES.get(place.type);
				if (place.productId != 0 && bundle != null) {
					PRODUCTS.put(place.productId, new Product(bundle[0], place.name, bundle[1], 0));
				}
				if (place.platProductId != 0) {
					PRODUCTS.put(place.platProductId, new Product("platfull", place.name + " Platinum", "PlatinumMembership", 12));
				}
				if (place.platDiscountedProductId != 0) {
					PRODUCTS.put(place.platDiscountedProductId, new Product("platupgrade", place.name + " Platinum",
							"PlatinumDiscountedMembership", 12));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("The places catalogue can't be read", e);
		}
	}

	private static String text(Element element, String name) {
		return element.getElementsByTagName(name).item(0).getTextContent();
	}

	/** The place of this code in the catalogue, or null. */
	static Place place(String code) {
		for (Place place : PLACES.values()) {
			if (place.code.equals(code)) {
				return place;
			}
		}
		return null;
	}

	/** The products whose purchase opens a place's bundle: its own, and Elite, which lists every bundle. */
	static int[] bundleProducts(Place place) {
		return new int[] { place.productId, 995, 996 };
	}

	/** The place that sells the Platinum of a place (the place or the nearest above it that does), or null. */
	static Place platPlace(Place place) {
		while (place != null && place.platProductId == 0) {
			place = PLACES.get(place.parentId);
		}
		return place;
	}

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
		http.createContext(HELP_PAGE, exchange -> {
			try {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("content-type", "text/html; charset=utf-8");
				boolean page = "GET".equals(exchange.getRequestMethod()) && HELP_PAGE.equals(exchange.getRequestURI().getPath());
				ReplacementServer.send(exchange, page ? 200 : 404, headers,
						page ? HELP_HTML.getBytes(StandardCharsets.UTF_8) : new byte[0]);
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
