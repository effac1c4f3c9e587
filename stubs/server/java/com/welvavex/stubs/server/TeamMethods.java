/*
 * Replacement of the app's web service (a stand-in that runs on loopback): the members of the
 * teams and their live positions (LiveTracking.*), kept in memory.
 */
package com.welvavex.stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * LiveTracking.Update (the caller's latest position, message and status, posted as a JSON
 * object), LiveTracking.Get (the latest update of each member of a team, or of the users listed as
 * "&lt;id1,id2&gt;"), AccountUsers.GetByTeamId (the members of a team). Teams themselves are
 * TripMethods'; tests make accounts members with {@link #addMember}; a team that nobody was added
 * to has the caller, its owner, alone.
 */
public class TeamMethods {

	/** One update as LiveTracking.Update posted it. */
	public static class LiveUpdate {
		public final int userId;
		public final double lat;
		public final double lon;
		public final double ele;
		public final String deviceTimeUtc;
		public final String message;
		/** null when the update had none. */
		public final String messageType;
		/** As posted: "battery=..;[horzAccuracyMeters=..;]GpsFix=..;updateIntervalSeconds=..;...". */
		public final String properties;

		public LiveUpdate(int userId, double lat, double lon, double ele, String deviceTimeUtc, String message,
				String messageType, String properties) {
			this.userId = userId;
			this.lat = lat;
			this.lon = lon;
			this.ele = ele;
			this.deviceTimeUtc = deviceTimeUtc;
			this.message = message;
			this.messageType = messageType;
			this.properties = properties;
		}

		/** The value of one property, or null. */
		public String property(String name) {
			for (String pair : properties == null ? new String[0] : properties.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).equals(name)) {
					return pair.substring(eq + 1);
				}
			}
			return null;
		}
	}

	private static final Map<Integer, List<ServerState.Account>> members = new HashMap<Integer, List<ServerState.Account>>();
	/** Every update of each user, oldest first. */
	private static final Map<Integer, List<LiveUpdate>> updates = new LinkedHashMap<Integer, List<LiveUpdate>>();

	static void register(final ReplacementServer server) {
		server.register("LiveTracking.Update", true, (request, reply) -> {
			ServerState.Account account = AccountMethods.requireAccount(request);
			Map<String, Object> body = parseObject(request.getBody() == null ? "" : new String(request.getBody(), "UTF-8"));
			if (!(body.get("lat") instanceof Double) || !(body.get("lon") instanceof Double)) {
				throw new ServiceException("ParameterException", "An update needs lat and lon");
			}
			Object ele = body.get("ele");
			addUpdate(new LiveUpdate(account.getUserId(), (Double) body.get("lat"), (Double) body.get("lon"),
					ele instanceof Double ? (Double) ele : 0, (String) body.get("deviceTimeUtc"), (String) body.get("message"),
					(String) body.get("messageType"), (String) body.get("properties")));
			reply.noContent();
		});

		server.register("LiveTracking.Get", true, (request, reply) -> {
			AccountMethods.requireAccount(request);
			List<Integer> userIds = new ArrayList<Integer>();
			if (request.get("teamId") != null) {
				for (ServerState.Account member : getMembers(request.requireInt("teamId"))) {
					userIds.add(member.getUserId());
				}
			} else if (request.get("userId") != null) {
				for (String id : request.get("userId").replace("<", "").replace(">", "").split(",")) {
					try {
						userIds.add(Integer.valueOf(id.trim()));
					} catch (NumberFormatException e) {
						throw new ServiceException("ParameterException", "Not a user id: " + id);
					}
				}
			}
			StringBuilder json = new StringBuilder("[");
			for (int userId : userIds) {
				LiveUpdate last = getLatest(userId);
				if (last != null) {
					json.append(json.length() > 1 ? "," : "").append(toJson(last));
				}
			}
			reply.json(json.append(']').toString());
		});

		server.register("AccountUsers.GetByTeamId", true, (request, reply) -> {
			ServerState.Account account = AccountMethods.requireAccount(request);
			List<ServerState.Account> team = getMembers(request.requireInt("teamId"));
			StringBuilder json = new StringBuilder("[");
			for (ServerState.Account member : team.isEmpty() ? Collections.singletonList(account) : team) {
				json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(member.getUserId())
						.append(",\"firstName\":").append(RestReply.jsonString(member.getUsername()))
						.append(",\"lastName\":\"\",\"userName\":").append(RestReply.jsonString(member.getUsername()))
						.append(",\"email\":").append(RestReply.jsonString(String.valueOf(member.getEmailAddress())))
						.append(",\"phone\":\"\"}");
			}
			reply.json(json.append(']').toString());
		});
	}

	/** Makes the account a member of the team (a team id of TripMethods.addTeam). */
	public static void addMember(int teamId, ServerState.Account account) {
		synchronized (members) {
			List<ServerState.Account> list = members.get(teamId);
			if (list == null) {
				list = new ArrayList<ServerState.Account>();
				members.put(teamId, list);
			}
			if (!list.contains(account)) {
				list.add(account);
			}
		}
	}

	public static List<ServerState.Account> getMembers(int teamId) {
		synchronized (members) {
			List<ServerState.Account> list = members.get(teamId);
			return list == null ? Collections.<ServerState.Account>emptyList() : new ArrayList<ServerState.Account>(list);
		}
	}

	/** Records an update as LiveTracking.Update does (tests use it for the other members). */
	public static void addUpdate(LiveUpdate update) {
		synchronized (updates) {
			List<LiveUpdate> list = updates.get(update.userId);
			if (list == null) {
				list = new ArrayList<LiveUpdate>();
				updates.put(update.userId, list);
			}
			list.add(update);
		}
	}

	/** The updates of the account, oldest first. */
	public static List<LiveUpdate> getUpdates(ServerState.Account account) {
		synchronized (updates) {
			List<LiveUpdate> list = updates.get(account.getUserId());
			return list == null ? Collections.<LiveUpdate>emptyList() : new ArrayList<LiveUpdate>(list);
		}
	}

	private static LiveUpdate getLatest(int userId) {
		synchronized (updates) {
			List<LiveUpdate> list = updates.get(userId);
			return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
		}
	}

	/** Forgets the team's members. */
	public static void clearTeam(int teamId) {
		synchronized (members) {
			members.remove(teamId);
		}
	}

	/** Forgets the account's updates. */
	public static void clearUpdates(ServerState.Account account) {
		synchronized (updates) {
			updates.remove(account.getUserId());
		}
	}

	/**
	 * An update as LiveTracking.Get gives it: the posted horizontal accuracy is given as
	 * "accuracy", the properties that only the device needs are left out.
	 */
	private static String toJson(LiveUpdate update) {
		StringBuilder properties = new StringBuilder();
		String[][] kept = { { "battery", "battery" }, { "horzAccuracyMeters", "accuracy" }, { "GpsFix", "GpsFix" },
				{ "updateIntervalSeconds", "updateIntervalSeconds" } };
		for (String[] property : kept) {
			String value = update.property(property[0]);
			if (value != null) {
				properties.append(properties.length() > 0 ? ";" : "").append(property[1]).append('=').append(value);
			}
		}
		StringBuilder json = new StringBuilder("{\"userId\":").append(update.userId).append(",\"lat\":").append(update.lat)
				.append(",\"lon\":").append(update.lon).append(",\"ele\":").append(update.ele).append(",\"deviceTimeUtc\":")
				.append(RestReply.jsonString(update.deviceTimeUtc)).append(",\"message\":")
				.append(update.message == null || update.message.length() == 0 ? "null" : RestReply.jsonString(update.message));
		if (update.messageType != null) {
			json.append(",\"messageType\":").append(RestReply.jsonString(update.messageType));
		}
		return json.append(",\"properties\":").append(RestReply.jsonString(properties.toString())).append('}').toString();
	}

	/** A flat JSON object: string, number (as Double), true/false and null values. */
	private static Map<String, Object> parseObject(String text) throws ServiceException {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		int[] at = { skip(text, 0) };
		expect(text, at, '{');
		if (peek(text, at) == '}') {
			at[0]++;
			return result;
		}
		while (true) {
			String name = parseString(text, at);
			expect(text, at, ':');
			char c = peek(text, at);
			Object value;
			if (c == '"') {
				value = parseString(text, at);
			} else {
				int start = at[0];
				while (at[0] < text.length() && ",}".indexOf(text.charAt(at[0])) < 0 && !Character.isWhitespace(text.charAt(at[0]))) {
					at[0]++;
				}
				String word = text.substring(start, at[0]);
				if (word.equals("null")) {
					value = null;
				} else if (word.equals("true") || word.equals("false")) {
					value = Boolean.valueOf(word);
				} else {
					try {
						value = Double.valueOf(word);
					} catch (NumberFormatException e) {
						throw new ServiceException("ParameterException", "Not JSON: " + word);
					}
				}
			}
			result.put(name, value);
			c = peek(text, at);
			at[0]++;
			if (c == '}') {
				return result;
			}
			if (c != ',') {
				throw new ServiceException("ParameterException", "Not a JSON object");
			}
		}
	}

	private static String parseString(String text, int[] at) throws ServiceException {
		expect(text, at, '"');
		StringBuilder s = new StringBuilder();
		while (at[0] < text.length()) {
			char c = text.charAt(at[0]++);
			if (c == '"') {
				return s.toString();
			}
			if (c == '\\' && at[0] < text.length()) {
				char e = text.charAt(at[0]++);
				if (e == 'u' && at[0] + 4 <= text.length()) {
					s.append((char) Integer.parseInt(text.substring(at[0], at[0] + 4), 16));
					at[0] += 4;
				} else {
					s.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
				}
			} else {
				s.append(c);
			}
		}
		throw new ServiceException("ParameterException", "Unterminated JSON string");
	}

	private static void expect(String text, int[] at, char c) throws ServiceException {
		if (peek(text, at) != c) {
			throw new ServiceException("ParameterException", "Expected " + c + " in the JSON body");
		}
		at[0]++;
	}

	/** The next character that is not white space (0 at the end); at is moved onto it. */
	private static char peek(String text, int[] at) {
		at[0] = skip(text, at[0]);
		return at[0] < text.length() ? text.charAt(at[0]) : 0;
	}

	private static int skip(String text, int at) {
		while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
			at++;
		}
		return at;
	}
}
