/*
 * Replacement of the app's web service (a stand-in that runs on loopback): Mapping.GetTile and
 * Mapping.Authorize. A tile renderer is not rebuilt: every tile of a map type is the same plain
 * generated image in one colour of that map type.
 */
package com.welvavex.stubs.server;

import com.welvavex.mobile.network.Serialization;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Mapping.GetTile answers a 256x256 PNG of one solid colour per map type (the mapType parameter,
 * e.g. "Topo", "Aerial", "Streets"); Mapping.Authorize answers a new token of the same session
 * owner in a generic result object.
 */
public class MappingMethods {

	public static final int TILE_SIZE = 256;

	private static final Map<String, byte[]> tiles = new HashMap<String, byte[]>();

	static void register(final ReplacementServer server) {
		final ServerState state = server.getState();

		server.register("Mapping.GetTile", true, (request, reply) -> {
			String quadKey = request.get("quadKey");
			if (quadKey == null || quadKey.length() == 0) {
				request.requireInt("x");
				request.requireInt("y");
				request.requireInt("z");
			}
			reply.ok("image/png", tile(request.require("mapType")));
		});

		server.register("Mapping.Authorize", true, (request, reply) -> {
			request.require("mapType");
			ServerState.Session session = request.getSession();
			ServerState.Session authorized = state.openSession(session.getAccount(), session.getDeviceId());
			reply.binary(new BinaryObject(Serialization.TYPE_UNKNOWN).utf(authorized.getToken()).toByteArray());
		});
	}

	/**
	 * The colour of a map type: a hue taken from its name, so each type has its own.
	 */
	public static Color tileColor(String mapType) {
		float hue = (mapType.hashCode() & 0x7fffffff) % 360 / 360f;
		return new Color(Color.HSBtoRGB(hue, 0.35f, 0.9f));
	}

	/**
	 * The PNG of a map type, made once.
	 */
	static synchronized byte[] tile(String mapType) throws IOException {
		byte[] png = tiles.get(mapType);
		if (png == null) {
			png = png(TILE_SIZE, TILE_SIZE, tileColor(mapType));
			tiles.put(mapType, png);
		}
		return png;
	}

	/**
	 * A PNG of one solid colour: every image the server generates (tiles, bundle tiles, banners,
	 * coverage images).
	 */
	static byte[] png(int width, int height, Color color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
