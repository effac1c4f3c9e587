/*
 * Replacement of the app's web service (a stand-in that runs on loopback): what push messages and the
 * promo banner point the app to (a place's download links, the promo feed and its image).
 */
package com.welvavex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Drm.GetDownloadUrl (JSON: the link, size and date of a place's bundle, given only to a session that
 * holds the place's product or Elite, with the link of the place's points file when it also holds the
 * Platinum of the place's state) and the promo feed
 * /WebServices/Api/Resource/Files/Promo/promobanner.json with its image promobanner.png (no promo: 404).
 * Tests reach the store through {@link #of(ReplacementServer)}.
 */
public class PushContentMethods {

	public static final String PROMO_PATH = StaticFiles.RESOURCE_PATH + "Promo/";
	public static final String PROMO_JSON = "promobanner.json";
	public static final String PROMO_IMAGE = "promobanner.png";
	private static final String PROMO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/** The date format of the links' lastModified (the app's DrmGetDownloadUrl.updateFormatString). */
	private static final String LINK_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final Map<ReplacementServer, PushContentMethods> INSTANCES = new HashMap<ReplacementServer, PushContentMethods>();

	private String promoJson;

	static void register(final ReplacementServer server, HttpServer http, final BundleMethods bundles) {
		final PushContentMethods content = new PushContentMethods();
		synchronized (INSTANCES) {
			INSTANCES.put(server, content);
		}
		final ServerState state = server.getState();
		final int port = http.getAddress().getPort();

		server.register("Drm.GetDownloadUrl", true, (request, reply) -> {
			StaticFiles.Place place = StaticFiles.PLACES.get(request.requireInt("placeId"));
			if (place == null || place.productId == 0) {
				throw new ServiceException("RecordNotFoundException", "No place " + request.get("placeId"));
			}
			boolean hasAccess = state.hasAccess(request.getSession(), StaticFiles.bundleProducts(place));
			StringBuilder json = new StringBuilder("{\"hasAccess\":").append(hasAccess);
			if (hasAccess) {
				// links are signed for the session that asked
				String sig = "?sig=" + request.get("authToken");
				BundleMethods.BundleFile bundle = bundles.file(place);
				long totalSize = bundle.bytes.length;
				json.append(",\"urls\":{\"topo\":").append(link(port, BundleMethods.BUNDLES_PATH + place.code
						+ BundleMethods.EXTENSION + sig, null, bundle.bytes.length, new SimpleDateFormat(LINK_DATE_FORMAT)
						.format(new Date(bundle.lastModified)))).append(",\"privateLandInfo\":[");
				if (state.hasAccess(request.getSession(), PlatMethods.platProducts(place))) {
					int size = PlatMethods.pointsFile(place).length;
					totalSize += size;
					json.append(link(port, PlatMethods.PLATS_PATH + place.code + PlatMethods.EXTENSION + sig, place.code, size,
							StaticFiles.platPlace(place).privateLandUpdated));
				}
				json.append("]},\"totalSize\":").append(totalSize);
			}
			reply.json(json.append('}').toString());
		});

		http.createContext(PROMO_PATH, exchange -> {
			try {
				content.handlePromo(exchange);
			} finally {
				exchange.close();
			}
		});
	}

	/** A link of Drm.GetDownloadUrl: a file of this server, its place code (or null), size and date. */
	private static String link(int port, String path, String placeCode, long size, String lastModified) {
		return "{\"url\":" + RestReply.jsonString("http://127.0.0.1:" + port + path)
				+ (placeCode != null ? ",\"placeCode\":" + RestReply.jsonString(placeCode) : "")
				+ ",\"size\":" + size + ",\"lastModified\":" + RestReply.jsonString(lastModified) + "}";
	}

	/** The content store of a running server. */
	public static PushContentMethods of(ReplacementServer server) {
		synchronized (INSTANCES) {
			return INSTANCES.get(server);
		}
	}

	/**
	 * Test hook: publishes the promo feed, or withdraws it (null title).
	 * @param baseUrl protocol and host of this server as the app reaches it (the image link)
	 * @param audience "all", "only-elite", "not-elite" or "never-elite"
	 */
	public synchronized void setPromo(String baseUrl, String title, int messageId, long startMillis, long endMillis,
			String audience) {
		if (title == null) {
			promoJson = null;
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat(PROMO_DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String image = RestReply.jsonString(baseUrl + PROMO_PATH + PROMO_IMAGE);
		promoJson = "{\"promo\":{\"title\":" + RestReply.jsonString(title)
				+ ",\"imageMdpi\":" + image + ",\"imageHdpi\":" + image
				+ ",\"message_id\":" + messageId
				+ ",\"date_start\":\"" + format.format(new Date(startMillis)) + "\""
				+ ",\"date_end\":\"" + format.format(new Date(endMillis)) + "\""
				+ ",\"audience\":" + RestReply.jsonString(audience) + "}}";
	}

	private void handlePromo(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(PROMO_PATH.length());
		Map<String, String> headers = new HashMap<String, String>();
		String json;
		synchronized (this) {
			json = promoJson;
		}
		if (!"GET".equals(exchange.getRequestMethod()) || json == null) {
			ReplacementServer.send(exchange, 404, headers, new byte[0]);
		} else if (PROMO_JSON.equals(name)) {
			headers.put("content-type", "application/json");
			ReplacementServer.send(exchange, 200, headers, json.getBytes(StandardCharsets.UTF_8));
		} else if (PROMO_IMAGE.equals(name)) {
			headers.put("content-type", "image/png");
			ReplacementServer.send(exchange, 200, headers, MappingMethods.png(320, 50, new Color(0x2e, 0x7d, 0x32)));
		} else {
			ReplacementServer.send(exchange, 404, headers, new byte[0]);
		}
	}
}
