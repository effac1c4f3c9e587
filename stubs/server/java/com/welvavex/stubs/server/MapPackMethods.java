/*
 * Replacement of the app's web service (a stand-in that runs on loopback): the JSON "MapPack" API
 * under /WebServices/Rest/ that keeps the metadata of an account's map packs.
 */
package com.welvavex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The map pack metadata of each owner (the account of the session, or the device of an anonymous
 * session), in memory:
 * <ul>
 * <li>GET /WebServices/Rest/MapPack?&amp;authToken=..: the owner's packs, a JSON array of
 * {Uuid, Name, Zoom, UpdatedAt, TopLeftLat, TopLeftLon, BottomRightLat, BottomRightLon, Types:[..]};</li>
 * <li>POST the same array (Uuid may be left out: the server gives one): each pack replaces the one
 * of the same Uuid, or is added;</li>
 * <li>DELETE /WebServices/Rest/MapPack/&lt;uuid&gt;: the pack is removed (no content).</li>
 * </ul>
 * UpdatedAt is kept as the text the client sent. Errors go out as the REST protocol's JSON errors.
 * Tests reach the store through {@link #of(ReplacementServer)}.
 */
public class MapPackMethods {

	public static final String PATH = "/WebServices/Rest/MapPack";

	/** One pack's metadata as the client sends it. */
	public static class MapPackRecord {
		public String uuid;
		public String name;
		public int zoom;
		public String updatedAt;
		public double topLeftLat, topLeftLon, bottomRightLat, bottomRightLon;
		public final List<String> types = new ArrayList<String>();
	}

	private static final Map<ReplacementServer, MapPackMethods> INSTANCES = new HashMap<ReplacementServer, MapPackMethods>();

	private final Map<String, Map<String, MapPackRecord>> packs = new HashMap<String, Map<String, MapPackRecord>>();

	static void register(final ReplacementServer server, HttpServer http) {
		final MapPackMethods mapPacks = new MapPackMethods();
		synchronized (INSTANCES) {
			INSTANCES.put(server, mapPacks);
		}
		final ServerState state = server.getState();
		http.createContext(PATH, exchange -> {
			try {
				RestReply reply = new RestReply();
				try {
					Map<String, String> query = RestRequest.parseQuery(exchange.getRequestURI().getRawQuery());
					String owner = ownerOf(state.checkToken(query.get("authToken")));
					mapPacks.handle(owner, exchange, reply);
				} catch (ServiceException e) {
					reply.error(400, e.getType(), e.getMessage(), RestRequest.FORMAT_JSON);
				} catch (RuntimeException e) {
					reply.error(500, "RequestException", String.valueOf(e), RestRequest.FORMAT_JSON);
				}
				ReplacementServer.send(exchange, reply.getStatus(), reply.getHeaders(), reply.getBody());
			} finally {
				exchange.close();
			}
		});
	}

	/** The map pack store of a running server. */
	public static MapPackMethods of(ReplacementServer server) {
		synchronized (INSTANCES) {
			return INSTANCES.get(server);
		}
	}

	/** The owner key of an account's packs. */
	public static String ownerOf(ServerState.Account account) {
		return "user:" + account.getUserId();
	}

	static String ownerOf(ServerState.Session session) {
		return session.getAccount() != null ? ownerOf(session.getAccount()) : "device:" + session.getDeviceId();
	}

	private void handle(String owner, HttpExchange exchange, RestReply reply) throws ServiceException, IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals(PATH) && "GET".equals(method)) {
			reply.json(toJson(getPacks(owner)));
		} else if (path.equals(PATH) && "POST".equals(method)) {
			List<MapPackRecord> sent = new ArrayList<MapPackRecord>();
			try {
				for (Object item : (List<?>) new JsonReader(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value()) {
					sent.add(toRecord((Map<?, ?>) item));
				}
			} catch (ClassCastException | IllegalArgumentException | IndexOutOfBoundsException e) {
				throw new ServiceException("ParameterException", "The map packs can't be read: " + e.getMessage());
			}
			putPacks(owner, sent);
			reply.noContent();
		} else if (path.startsWith(PATH + "/") && "DELETE".equals(method)) {
			removePack(owner, path.substring(PATH.length() + 1));
			reply.noContent();
		} else {
			throw new ServiceException("RequestException", method + " " + path + " is not served");
		}
	}

	/** @return the owner's packs, in the order they were first sent */
	public synchronized List<MapPackRecord> getPacks(String owner) {
		Map<String, MapPackRecord> owned = packs.get(owner);
		return owned == null ? new ArrayList<MapPackRecord>() : new ArrayList<MapPackRecord>(owned.values());
	}

	/** Keeps the packs for the owner as a POST of them does; a pack without a Uuid gets one. */
	public synchronized void putPacks(String owner, List<MapPackRecord> sent) {
		Map<String, MapPackRecord> owned = packs.get(owner);
		if (owned == null) {
			owned = new LinkedHashMap<String, MapPackRecord>();
			packs.put(owner, owned);
		}
		for (MapPackRecord pack : sent) {
			if (pack.uuid == null) {
				pack.uuid = UUID.randomUUID().toString();
			}
			owned.put(pack.uuid, pack);
		}
	}

	synchronized void removePack(String owner, String uuid) {
		Map<String, MapPackRecord> owned = packs.get(owner);
		if (owned != null) {
			owned.remove(uuid);
		}
	}

	private static MapPackRecord toRecord(Map<?, ?> object) {
		MapPackRecord pack = new MapPackRecord();
		pack.uuid = (String) object.get("Uuid");
		pack.name = (String) object.get("Name");
		pack.zoom = ((Number) object.get("Zoom")).intValue();
		pack.updatedAt = (String) object.get("UpdatedAt");
		pack.topLeftLat = ((Number) object.get("TopLeftLat")).doubleValue();
		pack.topLeftLon = ((Number) object.get("TopLeftLon")).doubleValue();
		pack.bottomRightLat = ((Number) object.get("BottomRightLat")).doubleValue();
		pack.bottomRightLon = ((Number) object.get("BottomRightLon")).doubleValue();
		for (Object type : (List<?>) object.get("Types")) {
			pack.types.add((String) type);
		}
		return pack;
	}

	private static String toJson(List<MapPackRecord> list) {
		StringBuilder json = new StringBuilder("[");
		for (MapPackRecord pack : list) {
			json.append(json.length() > 1 ? "," : "").append("{\"Uuid\":").append(RestReply.jsonString(pack.uuid))
					.append(",\"Name\":").append(RestReply.jsonString(String.valueOf(pack.name)))
					.append(",\"Zoom\":").append(pack.zoom)
					.append(",\"UpdatedAt\":").append(RestReply.jsonString(String.valueOf(pack.updatedAt)))
					.append(",\"TopLeftLat\":").append(pack.topLeftLat).append(",\"TopLeftLon\":").append(pack.topLeftLon)
					.append(",\"BottomRightLat\":").append(pack.bottomRightLat).append(",\"BottomRightLon\":").append(pack.bottomRightLon)
					.append(",\"Types\":[");
			for (int i = 0; i < pack.types.size(); i++) {
				json.append(i > 0 ? "," : "").append(RestReply.jsonString(pack.types.get(i)));
			}
			json.append("]}");
		}
		return json.append(']').toString();
	}

	/**
	 * Reads JSON text into maps, lists, strings, numbers (Double), booleans and null.
	 */
	private static class JsonReader {
		private final String text;
		private int pos;

		JsonReader(String text) {
			this.text = text;
		}

		Object value() {
			skipSpace();
			char c = text.charAt(pos);
			if (c == '{') {
				Map<String, Object> object = new LinkedHashMap<String, Object>();
				pos++;
				if (!next('}')) {
					do {
						skipSpace();
						String name = (String) value();
						expect(':');
						object.put(name, value());
					} while (next(','));
					expect('}');
				}
				return object;
			} else if (c == '[') {
				List<Object> list = new ArrayList<Object>();
				pos++;
				if (!next(']')) {
					do {
						list.add(value());
					} while (next(','));
					expect(']');
				}
				return list;
			} else if (c == '"') {
				StringBuilder s = new StringBuilder();
				pos++;
				for (c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
					if (c == '\\') {
						c = text.charAt(pos++);
						if (c == 'u') {
							c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
							pos += 4;
						} else if (c == 'n') {
							c = '\n';
						} else if (c == 't') {
							c = '\t';
						} else if (c == 'r') {
							c = '\r';
						} else if (c == 'b') {
							c = '\b';
						} else if (c == 'f') {
							c = '\f';
						}
					}
					s.append(c);
				}
				return s.toString();
			} else if (text.startsWith("true", pos) || text.startsWith("false", pos) || text.startsWith("null", pos)) {
				String word = text.startsWith("true", pos) ? "true" : text.startsWith("false", pos) ? "false" : "null";
				pos += word.length();
				return "null".equals(word) ? null : Boolean.valueOf(word);
			} else {
				int start = pos;
				while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
					pos++;
				}
				return Double.valueOf(text.substring(start, pos));
			}
		}

		private void skipSpace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		private boolean next(char c) {
			skipSpace();
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!next(c)) {
				throw new IllegalArgumentException("'" + c + "' expected at " + pos);
			}
		}
	}
}
