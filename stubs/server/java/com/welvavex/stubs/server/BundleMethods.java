/*
 * Replacement of the app's web service (a stand-in that runs on loopback): the digital map bundle
 * files that Drm.GetDownloadUrl links to, made by the server from the places of its catalogue.
 */
package com.welvavex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.ui.mapping.MapTile;
import com.welvavex.mobile.ui.mapping.TileSystem;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * GET /WebServices/Api/Resource/Files/Bundles/&lt;place code&gt;.tdmb?sig=&lt;authToken&gt;: the topo
 * bundle of a place of the catalogue (StaticFiles), for a session that holds the place's product or
 * Elite (StaticFiles.bundleProducts; else 403), made once per server. The bundle is a zip in the
 * layout DigitalMapBundlesManager reads:
 * <ul>
 * <li>".metadata": the MapPackMetaData XML (MapSet.from) encrypted with the project's Encryptor,
 * naming the place, its product, the bundle's secret, the map type Topo with zooms
 * {@link #MIN_ZOOM}..{@link #MAX_ZOOM} and the bounds {@link #HALF_SIZE} degrees around the
 * place's centre;</li>
 * <li>"MapPack/Topo/&lt;quadkey path&gt;/&lt;quadkey&gt;.map" for each tile of the bounds: a MapTile
 * whose key data is the secret and whose image is a plain {@link #TILE_COLOR} PNG;</li>
 * <li>"polygon.kmz": a kmz whose doc.kml holds the bounds as the place's polygon.</li>
 * </ul>
 */
public class BundleMethods {

	public static final String BUNDLES_PATH = StaticFiles.RESOURCE_PATH + "Bundles/";
	public static final String EXTENSION = ".tdmb";
	public static final int MIN_ZOOM = 10;
	public static final int MAX_ZOOM = 12;
	public static final double HALF_SIZE = 0.1;
	/** The colour of every bundle tile (unlike the plain tiles of Mapping.GetTile). */
	public static final Color TILE_COLOR = new Color(0x33, 0x66, 0x99);

	/** The bundle file of a place and when it was made. */
	static class BundleFile {
		final byte[] bytes;
		final long lastModified = System.currentTimeMillis();

		BundleFile(byte[] bytes) {
			this.bytes = bytes;
		}
	}

	/** The bundle of each place, by place code. */
	private final Map<String, BundleFile> files = new HashMap<String, BundleFile>();

	static BundleMethods register(final ReplacementServer server, HttpServer http) {
		final BundleMethods bundles = new BundleMethods();
		final ServerState state = server.getState();
		http.createContext(BUNDLES_PATH, exchange -> {
			try {
				bundles.handle(state, exchange);
			} finally {
				exchange.close();
			}
		});
		return bundles;
	}

	private void handle(ServerState state, HttpExchange exchange) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		String name = exchange.getRequestURI().getPath().substring(BUNDLES_PATH.length());
		StaticFiles.Place place = name.endsWith(EXTENSION) ? StaticFiles.place(name.substring(0, name.length() - EXTENSION.length()))
				: null;
		if (!"GET".equals(exchange.getRequestMethod()) || place == null || place.productId == 0) {
			ReplacementServer.send(exchange, 404, headers, new byte[0]);
			return;
		}
		String sig = RestRequest.parseQuery(exchange.getRequestURI().getRawQuery()).get("sig");
		boolean hasAccess = false;
		try {
			hasAccess = state.hasAccess(state.checkToken(sig), StaticFiles.bundleProducts(place));
		} catch (ServiceException e) {
			// a link of no session, or of an expired one
		}
		if (!hasAccess) {
			ReplacementServer.send(exchange, 403, headers, new byte[0]);
			return;
		}
		headers.put("content-type", "application/octet-stream");
		ReplacementServer.send(exchange, 200, headers, file(place).bytes);
	}

	/** The bundle of a place with a product, made on first use. */
	synchronized BundleFile file(StaticFiles.Place place) throws IOException {
		BundleFile file = files.get(place.code);
		if (file == null) {
			file = new BundleFile(bundle(place));
			files.put(place.code, file);
		}
		return file;
	}

	private static byte[] bundle(StaticFiles.Place place) throws IOException {
		double top = place.lat + HALF_SIZE, bottom = place.lat - HALF_SIZE;
		double left = place.lon - HALF_SIZE, right = place.lon + HALF_SIZE;
		String secret = UUID.randomUUID().toString();
		String mapType = TileSystem.getMapTypeString('t');
		String metadata = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<MapPackMetaData>"
				+ "<Name>" + place.name + "</Name><PlaceCode>" + place.code + "</PlaceCode>"
				+ "<PlaceID>" + place.id + "</PlaceID><PlaceType>" + place.type + "</PlaceType>"
				+ "<Description>" + place.description + "</Description><ProductId>" + place.productId + "</ProductId>"
				+ "<Secret>" + secret + "</Secret><MapTypeSettings><MapTypeSetting><MapType>" + mapType + "</MapType>"
				+ "<MinZoom>" + MIN_ZOOM + "</MinZoom><MaxZoom>" + MAX_ZOOM + "</MaxZoom></MapTypeSetting></MapTypeSettings>"
				+ "<LatLongs><BottomLat>" + bottom + "</BottomLat><TopLat>" + top + "</TopLat>"
				+ "<RightLng>" + right + "</RightLng><LeftLng>" + left + "</LeftLng></LatLongs></MapPackMetaData>\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(".metadata"));
			zip.write(new Encryptor().encryptString(metadata));
			byte[] image = MappingMethods.png(MappingMethods.TILE_SIZE, MappingMethods.TILE_SIZE, TILE_COLOR);
			for (int zoom = MIN_ZOOM; zoom <= MAX_ZOOM; zoom++) {
				int[] topLeft = tileXY(top, left, zoom);
				int[] bottomRight = tileXY(bottom, right, zoom);
				for (int x = topLeft[0]; x <= bottomRight[0]; x++) {
					for (int y = topLeft[1]; y <= bottomRight[1]; y++) {
						String quadKey = TileSystem.TileXYToQuadKey(x, y, zoom);
						MapTile tile = new MapTile('t', quadKey);
						tile.keyData = secret;
						tile.imgData = image;
						zip.putNextEntry(new ZipEntry("MapPack/" + mapType + tilePath(quadKey) + "/" + quadKey + ".map"));
						zip.write(tile.serialize(false));
					}
				}
			}
			zip.putNextEntry(new ZipEntry("polygon.kmz"));
			zip.write(kmz(place.name, top, bottom, left, right));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		return out.toByteArray();
	}

	/** The tile x and y at a zoom of a point (Web Mercator, as TileSystem). */
	private static int[] tileXY(double lat, double lon, int zoom) {
		com.welvavex.mobile.ui.Pixel pixel = TileSystem.LatLongToPixelXY(lat, lon, zoom);
		return new int[] { pixel.x / TileSystem.TileSize, pixel.y / TileSystem.TileSize };
	}

	/** The folders of a tile's quadkey in a bundle: "/" and each whole five characters before the last ones. */
	private static String tilePath(String quadKey) {
		StringBuilder path = new StringBuilder();
		for (int j = 0; j + 5 < quadKey.length(); j += 5) {
			path.append('/').append(quadKey, j, j + 5);
		}
		return path.toString();
	}

	private static byte[] kmz(String name, double top, double bottom, double left, double right) throws IOException {
		String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ "<Placemark><name>" + name + "</name><Polygon><outerBoundaryIs><LinearRing><coordinates>"
				+ left + "," + top + "\n" + right + "," + top + "\n" + right + "," + bottom + "\n" + left + "," + bottom + "\n"
				+ left + "," + top
				+ "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark></Document></kml>\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(kml.getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}
}
