/*
 * Replacement of the GeoNames web service's place-name search (a stand-in that runs on loopback): it
 * answers the geonames client's /search from a small list of places it holds.
 */
package com.welvavex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * /search?q=...&amp;maxRows=...&amp;style=...: the places whose name contains q (ignoring case), at most
 * maxRows of them, in the XML that org.geonames.WebService.search reads.
 */
public class GeoNamesSearch {

	public static final String SEARCH_PATH = "/search";

	/** name, latitude, longitude, country code, first-order admin (state), second-order admin (county), feature */
	private static final String[][] PLACES = {
			{ "Longs Peak", "40.2549", "-105.616", "US", "Colorado", "Boulder County", "mountain" },
			{ "Bear Lake", "40.3122", "-105.6459", "US", "Colorado", "Larimer County", "lake" },
			{ "Estes Park", "40.3772", "-105.5217", "US", "Colorado", "Larimer County", "populated place" },
			{ "Pikes Peak", "38.8405", "-105.0442", "US", "Colorado", "El Paso County", "mountain" },
			{ "Maroon Lake", "39.0986", "-106.9406", "US", "Colorado", "Pitkin County", "lake" },
			{ "Boulder", "40.015", "-105.2705", "US", "Colorado", "Boulder County", "populated place" },
			{ "Kings Peak", "40.7764", "-110.3729", "US", "Utah", "Duchesne County", "mountain" },
			{ "Moab", "38.5733", "-109.5498", "US", "Utah", "Grand County", "populated place" },
			{ "Bear River", "41.5025", "-112.1127", "US", "Utah", "Box Elder County", "stream" },
			{ "Mount Rainier", "46.8529", "-121.7604", "US", "Washington", "Pierce County", "mountain" },
			{ "Lake Tahoe", "39.0968", "-120.0324", "US", "California", "Placer County", "lake" },
			{ "Yosemite Valley", "37.7456", "-119.5936", "US", "California", "Mariposa County", "valley" } };

	static void addContext(HttpServer http) {
		http.createContext(SEARCH_PATH, exchange -> {
			try {
				handleSearch(exchange);
			} finally {
				exchange.close();
			}
		});
	}

	private static void handleSearch(HttpExchange exchange) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		if (!SEARCH_PATH.equals(exchange.getRequestURI().getPath())) {
			ReplacementServer.send(exchange, 404, headers, new byte[0]);
			return;
		}
		Map<String, String> parameters = RestRequest.parseQuery(exchange.getRequestURI().getRawQuery());
		String q = parameters.containsKey("q") ? parameters.get("q").toLowerCase(Locale.US) : "";
		int maxRows = parameters.containsKey("maxRows") ? Integer.parseInt(parameters.get("maxRows")) : 100;
		String style = parameters.containsKey("style") ? parameters.get("style") : "MEDIUM";
		StringBuilder found = new StringBuilder();
		int count = 0;
		for (int i = 0; i < PLACES.length; i++) {
			String[] place = PLACES[i];
			// Only a case-insensitive substring of the place's name is matched here, unlike
			// GeoNames, whose q is a full-text search over a place's names and other fields.
			if (!place[0].toLowerCase(Locale.US).contains(q)) {
				continue;
			}
			if (count++ < maxRows) {
				// The geonameId written here is 1000 plus the place's index in PLACES, unlike
				// GeoNames, which gives each place its own database id.
				found.append("<geoname><name>").append(place[0]).append("</name><lat>").append(place[1])
						.append("</lat><lng>").append(place[2]).append("</lng><geonameId>").append(1000 + i)
						.append("</geonameId><countryCode>").append(place[3]).append("</countryCode><adminName1>")
						.append(place[4]).append("</adminName1><adminName2>").append(place[5])
						.append("</adminName2><fCodeName>").append(place[6]).append("</fCodeName></geoname>\n");
			}
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geonames style=\"" + style + "\">\n<totalResultsCount>"
				+ count + "</totalResultsCount>\n" + found + "</geonames>\n";
		headers.put("content-type", "text/xml; charset=utf-8");
		ReplacementServer.send(exchange, 200, headers, xml.getBytes(StandardCharsets.UTF_8));
	}
}
