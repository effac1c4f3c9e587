/*
 * Replacement of the app's web service (a stand-in that runs on loopback): what push messages and the
 * promo banner point the app to (a place's download links, the promo feed and its image).
 */
package com.welvavex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Drm.GetDownloadUrl (JSON: the links of a place's bundle, given only to a session that holds a purchase
 * of the place's product) and the promo feed
 * /WebServices/Api/Resource/Files/Promo/promobanner.json with its image promobanner.png (no promo: 404).
 * Tests reach the store through {@link #of(ReplacementServer)}.
 */
public class PushContentMethods {

	public static final String PROMO_PATH = StaticFiles.RESOURCE_PATH + "Promo/";
	public static final String PROMO_JSON = "promobanner.json";
	public static final String PROMO_IMAGE = "promobanner.png";
	private static final String PROMO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/** The in-app product of each place of the catalogue (StaticFiles), by place id. */
	private static final Map<Integer, Integer> PLACE_PRODUCTS = new HashMap<Integer, Integer>();
	private static final Map<Integer, String> PLACE_CODES = new HashMap<Integer, String>();
	static {
		place(2, 2001, "CO");
		place(3, 2002, "UT");
		place(4, 2003, "CO-LARIMER");
		place(5, 2004, "CO-ROMO");
		place(6, 2005, "CO-GMU-20");
	}

	private static void place(int placeId, int productId, String code) {
		PLACE_PRODUCTS.put(placeId, productId);
		PLACE_CODES.put(placeId, code);
	}

	private static final Map<ReplacementServer, PushContentMethods> INSTANCES = new HashMap<ReplacementServer, PushContentMethods>();

	private String promoJson;

	static void register(final ReplacementServer server, HttpServer http) {
		final PushContentMethods content = new PushContentMethods();
		synchronized (INSTANCES) {
			INSTANCES.put(server, content);
		}
		final ServerState state = server.getState();
		final int port = http.getAddress().getPort();

		server.register("Drm.GetDownloadUrl", true, (request, reply) -> {
			int placeId = request.requireInt("placeId");
			Integer productId = PLACE_PRODUCTS.get(placeId);
			if (productId == null) {
				throw new ServiceException("RecordNotFoundException", "No place " + placeId);
			}
			boolean hasAccess = false;
			for (ServerState.Purchase purchase : state.getPurchases(request.getSession())) {
				hasAccess |= purchase.productId == productId;
			}
			StringBuilder json = new StringBuilder("{\"hasAccess\":").append(hasAccess);
			if (hasAccess) {
				// links are signed for the session that asked
				String url = "http://127.0.0.1:" + port + BundleMethods.BUNDLES_PATH + PLACE_CODES.get(placeId)
						+ BundleMethods.EXTENSION + "?sig=" + request.get("authToken");
				long size = 1024 * 1024;
				json.append(",\"urls\":{\"topo\":{\"url\":").append(RestReply.jsonString(url))
						.append(",\"size\":").append(size)
						.append(",\"lastModified\":\"2015-03-01 12:00:00\"},\"privateLandInfo\":[]}")
						.append(",\"totalSize\":").append(size);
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
			ReplacementServer.send(exchange, 200, headers, bannerImage());
		} else {
			ReplacementServer.send(exchange, 404, headers, new byte[0]);
		}
	}

	/** A plain 320x50 banner. */
	private static byte[] bannerImage() throws IOException {
		BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(0x2e, 0x7d, 0x32).getRGB();
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
