/*
 * Replacement of the app's web service (a stand-in that runs on loopback): the trips of the
 * accounts (Trip.*), their media, teams and the social network links, kept in memory.
 */
package com.welvavex.stubs.server;

import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Trip.SynchronizedSave (stores the uploaded trip and gives its new parts server ids),
 * Trip.GetTripListIDsAndRevisionNumber, Trip.GetTripList, Trip.GetTrip, Trip.Delete, Trip.Share,
 * Trip.AddPoi, Trip.AddMedia, Trip.getMedia; Teams.Find, TeamTrips.*, Accounts.Find,
 * Authz.GetFeatures; SocialNetworking.Connect.../DisconnectFromNetwork.
 * Every change of a trip on the server counts one revision, as the client counts them.
 */
public class TripMethods {

	/** A trip as the server holds it. */
	public static class StoredTrip {
		public final Trip trip;
		int revision;
		boolean shared;
		String publishTo;
		int teamId = -1;

		StoredTrip(Trip trip) {
			this.trip = trip;
		}

		/** True after Trip.Share with share=true. */
		public boolean isShared() {
			return shared;
		}
	}

	/** A team of an account (Teams.Find). */
	public static class Team {
		public final int id;
		public final String name;

		Team(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/** Server ids of trips, POIs, tracks, routes and media; unique in the process. */
	private static final AtomicInteger nextId = new AtomicInteger(70000);
	private static final Map<ServerState.Account, Map<Integer, StoredTrip>> trips = new IdentityHashMap<ServerState.Account, Map<Integer, StoredTrip>>();
	private static final Map<ServerState.Account, List<Team>> teams = new IdentityHashMap<ServerState.Account, List<Team>>();
	private static final Map<Integer, byte[]> media = new LinkedHashMap<Integer, byte[]>();
	/** What Trip.AddMedia was told of each media, for the POI that Trip.AddPoi links to it. */
	private static final Map<Integer, Media> mediaDescriptions = new LinkedHashMap<Integer, Media>();

	static void register(final ReplacementServer server) {
		server.register("Trip.SynchronizedSave", true, (request, reply) -> {
			ServerState.Account account = AccountMethods.requireAccount(request);
			Trip posted;
			try {
				posted = Trip.deserialize(false, request.getBody());
			} catch (IOException e) {
				throw new ServiceException("ParameterException", "Not a trip: " + e.getMessage());
			}
			Trip answer = save(account, posted);
			reply.binary(answer.serialize(false, true));
		});

		server.register("Trip.GetTripListIDsAndRevisionNumber", true, (request, reply) -> {
			reply.binary(idsAndRevisions(tripsOf(AccountMethods.requireAccount(request)).values()));
		});

		server.register("Trip.GetTripList", true, (request, reply) -> {
			Map<Integer, StoredTrip> own = tripsOf(AccountMethods.requireAccount(request));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			String list = request.get("tripIDList");
			if (list != null) {
				for (String id : list.split(",")) {
					StoredTrip stored = id.trim().length() == 0 ? null : own.get(Integer.valueOf(id.trim()));
					if (stored != null) {
						out.write(serialize(stored));
					}
				}
			}
			reply.binary(out.toByteArray());
		});

		server.register("Trip.GetTrip", true, (request, reply) -> {
			// a shared trip (the online search's) is anyone's to read
			StoredTrip shared = SearchMethods.findShared(request.requireInt("tripID"));
			reply.binary(serialize(shared != null ? shared : find(request, "tripID")));
		});

		server.register("Trip.Delete", true, (request, reply) -> {
			ServerState.Account account = AccountMethods.requireAccount(request);
			int id = request.requireInt("tripID");
			synchronized (trips) {
				if (tripsOf(account).remove(id) == null) {
					throw new ServiceException("RecordNotFoundException", "No trip " + id);
				}
			}
			reply.noContent();
		});

		server.register("Trip.Share", true, (request, reply) -> {
			StoredTrip stored = find(request, "tripID");
			synchronized (trips) {
				stored.shared = Boolean.parseBoolean(request.get("share"));
				stored.publishTo = request.get("publishTo");
				stored.revision++;
			}
			reply.noContent();
		});

		server.register("Trip.AddMedia", true, (request, reply) -> {
			StoredTrip stored = find(request, "tripID");
			int id = nextId.incrementAndGet();
			synchronized (trips) {
				media.put(id, request.getBody() == null ? new byte[0] : request.getBody());
				String contentType = request.get("contentType");
				Media described = new Media(request.get("filename"),
						contentType != null && contentType.startsWith("video/") ? Media.TYPE_VIDEO : Media.TYPE_PHOTO);
				described.setContentType(contentType);
				described.setServerId(id);
				described.setSize(media.get(id).length);
				mediaDescriptions.put(id, described);
				stored.revision++;
			}
			reply.binary(new BinaryObject(Serialization.TYPE_UNKNOWN).integer(id).toByteArray());
		});

		server.register("Trip.AddPoi", true, (request, reply) -> {
			StoredTrip stored = find(request, "tripID");
			PointOfInterest poi = new PointOfInterest(Double.parseDouble(request.require("latitude")),
					Double.parseDouble(request.require("longitude")), 0f);
			if (request.get("altitude") != null) {
				poi.setAltitude((int) Double.parseDouble(request.get("altitude")));
			}
			poi.setName(request.get("name"));
			poi.setDescription(request.get("description"));
			if (request.get("poiOrder") != null) {
				poi.setOrderInTrip(request.requireInt("poiOrder"));
			}
			int id = nextId.incrementAndGet();
			poi.setServerId(id);
			synchronized (trips) {
				if (request.get("mediaId") != null) {
					poi.setMedia(mediaDescriptions.get(request.requireInt("mediaId")));
				}
				stored.trip.getPoints().addElement(poi);
				stored.revision++;
			}
			reply.binary(new BinaryObject(Serialization.TYPE_UNKNOWN).integer(id).toByteArray());
		});

		server.register("Trip.getMedia", true, (request, reply) -> {
			int id = request.requireInt("mediaID");
			byte[] data;
			synchronized (trips) {
				data = media.get(id);
			}
			if (data == null) {
				throw new ServiceException("RecordNotFoundException", "No media " + id);
			}
			reply.ok("application/octet-stream", data);
		});

		server.register("Teams.Find", true, (request, reply) -> {
			StringBuilder json = new StringBuilder("[");
			for (Team team : teamsOf(AccountMethods.requireAccount(request))) {
				json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(team.id).append(",\"name\":")
						.append(RestReply.jsonString(team.name)).append('}');
			}
			reply.json(json.append(']').toString());
		});

		server.register("TeamTrips.Add", true, (request, reply) -> {
			StoredTrip stored = find(request, "tripId");
			int teamId = request.requireInt("teamId");
			synchronized (trips) {
				if (stored.teamId == teamId) {
					throw new ServiceException("DuplicateValueException", "The trip is in the team already");
				}
				stored.teamId = teamId;
			}
			reply.noContent();
		});

		server.register("TeamTrips.GetTripListIDsAndRevisionNumber", true, (request, reply) -> {
			reply.binary(idsAndRevisions(teamTrips(request.requireInt("teamId"))));
		});

		server.register("TeamTrips.Get", true, (request, reply) -> {
			List<StoredTrip> list = teamTrips(request.requireInt("teamId"));
			String ids = request.get("tripIds");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (StoredTrip stored : list) {
				if (ids == null || ("," + ids + ",").contains("," + stored.trip.getServerId() + ",")) {
					out.write(serialize(stored));
				}
			}
			reply.binary(out.toByteArray());
		});

		server.register("Accounts.Find", true, (request, reply) -> {
			ServerState.Account account = AccountMethods.requireAccount(request);
			reply.json("{\"id\":" + account.getUserId() + ",\"name\":" + RestReply.jsonString(account.getUsername())
					+ ",\"contactEmail\":" + RestReply.jsonString(String.valueOf(account.getEmailAddress())) + "}");
		});

		server.register("Authz.GetFeatures", true, (request, reply) -> {
			boolean hasTeams = !teamsOf(AccountMethods.requireAccount(request)).isEmpty();
			reply.json("[{\"name\":\"maxUsers\",\"value\":1},{\"name\":\"teams\",\"value\":" + hasTeams
					+ "},{\"name\":\"users\",\"value\":false}]");
		});

		server.register("SocialNetworking.ConnectTwitterUser", true, (request, reply) -> {
			connect(server, AccountMethods.requireAccount(request), "Twitter", request.require("twitterUsername"));
			reply.noContent();
		});

		server.register("SocialNetworking.ConnectFacebookUser", true, (request, reply) -> {
			connect(server, AccountMethods.requireAccount(request), "Facebook", request.require("facebookUserId"));
			reply.noContent();
		});

		server.register("SocialNetworking.DisconnectFromNetwork", true, (request, reply) -> {
			ServerState.Account account = AccountMethods.requireAccount(request);
			String network = request.require("network");
			synchronized (server.getState()) {
				for (String name : new ArrayList<String>(account.getConnectedNetworks())) {
					if (name.equalsIgnoreCase(network)) {
						account.getConnectedNetworks().remove(name);
					}
				}
			}
			reply.noContent();
		});
	}

	private static void connect(ReplacementServer server, ServerState.Account account, String network, String user) {
		synchronized (server.getState()) {
			account.getConnectedNetworks().add(network);
		}
	}

	// ---- state

	private static Map<Integer, StoredTrip> tripsOf(ServerState.Account account) {
		synchronized (trips) {
			Map<Integer, StoredTrip> own = trips.get(account);
			if (own == null) {
				own = new LinkedHashMap<Integer, StoredTrip>();
				trips.put(account, own);
			}
			return own;
		}
	}

	private static List<Team> teamsOf(ServerState.Account account) {
		synchronized (trips) {
			List<Team> own = teams.get(account);
			return own == null ? Collections.<Team>emptyList() : new ArrayList<Team>(own);
		}
	}

	private static List<StoredTrip> teamTrips(int teamId) {
		List<StoredTrip> list = new ArrayList<StoredTrip>();
		synchronized (trips) {
			for (Map<Integer, StoredTrip> own : trips.values()) {
				for (StoredTrip stored : own.values()) {
					if (stored.teamId == teamId) {
						list.add(stored);
					}
				}
			}
		}
		return list;
	}

	private static StoredTrip find(RestRequest request, String parameter) throws ServiceException {
		ServerState.Account account = AccountMethods.requireAccount(request);
		int id = request.requireInt(parameter);
		synchronized (trips) {
			StoredTrip stored = tripsOf(account).get(id);
			if (stored == null) {
				throw new ServiceException("RecordNotFoundException", "No trip " + id);
			}
			return stored;
		}
	}

	/**
	 * Stores an uploaded trip: a new one whole, a known one with its changed fields, new parts and
	 * deleted POIs (negative server ids). New parts get server ids. Returns the uploaded trip with
	 * the server ids, which the client copies by its own ids.
	 */
	private static Trip save(ServerState.Account account, Trip posted) throws ServiceException {
		synchronized (trips) {
			Map<Integer, StoredTrip> own = tripsOf(account);
			StoredTrip stored;
			if (posted.getServerId() > 0) {
				stored = own.get(posted.getServerId());
				if (stored == null) {
					throw new ServiceException("RecordNotFoundException", "No trip " + posted.getServerId());
				}
				Trip trip = stored.trip;
				trip.setFlags(posted.getFlags());
				if (posted.getName() != null) {
					trip.setName(posted.getName());
				}
				if (posted.getSummary() != null) {
					trip.setSummary(posted.getSummary());
				}
				if (posted.getDescription() != null) {
					trip.setDescription(posted.getDescription());
				}
				for (Object o : posted.getPoints()) {
					PointOfInterest poi = (PointOfInterest) o;
					if (poi.getServerId() < 0) {
						removePoi(trip, -poi.getServerId());
					} else if (poi.getServerId() > 0) {
						removePoi(trip, poi.getServerId());
						trip.getPoints().addElement(poi);
					} else {
						assignIds(poi);
						trip.getPoints().addElement(poi);
					}
				}
				for (Object o : posted.getTracks()) {
					Track track = (Track) o;
					if (track.getServerId() <= 0) {
						track.setServerId(nextId.incrementAndGet());
						trip.getTracks().addElement(track);
					}
				}
				for (Route route : posted.getRoutes()) {
					if (route.getServerId() <= 0) {
						assignIds(route);
						trip.getRoutes().addElement(route);
					}
				}
			} else {
				posted.setServerId(nextId.incrementAndGet());
				posted.setServerOwnerId(account.getUserId());
				for (Object o : posted.getPoints()) {
					assignIds((PointOfInterest) o);
				}
				for (Object o : posted.getTracks()) {
					((Track) o).setServerId(nextId.incrementAndGet());
				}
				for (Route route : posted.getRoutes()) {
					assignIds(route);
				}
				stored = new StoredTrip(posted);
				own.put(posted.getServerId(), stored);
			}
			stored.revision++;
			posted.setServerId(stored.trip.getServerId());
			return posted;
		}
	}

	private static void assignIds(PointOfInterest poi) {
		if (poi.getServerId() <= 0) {
			poi.setServerId(nextId.incrementAndGet());
		}
	}

	private static void assignIds(Route route) {
		route.setServerId(nextId.incrementAndGet());
		for (RoutePoint point : route.getRoutePoints()) {
			point.setServerId(nextId.incrementAndGet());
		}
	}

	private static void removePoi(Trip trip, int serverId) {
		for (int i = trip.getPoints().size() - 1; i >= 0; i--) {
			if (((PointOfInterest) trip.getPoints().elementAt(i)).getServerId() == serverId) {
				trip.getPoints().removeElementAt(i);
			}
		}
	}

	private static byte[] serialize(StoredTrip stored) throws IOException {
		synchronized (trips) {
			return stored.trip.serialize(true, true);
		}
	}

	/** The reply of the ...GetTripListIDsAndRevisionNumber methods: one object of type 15 whose field holds (id, revision) pairs. */
	private static byte[] idsAndRevisions(Iterable<StoredTrip> list) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream();
		DataOutputStream dos = new DataOutputStream(oos);
		oos.startObject((byte) 15);
		oos.addField();
		synchronized (trips) {
			for (StoredTrip stored : list) {
				dos.writeInt(stored.trip.getServerId());
				dos.writeInt(stored.revision);
			}
		}
		dos.flush();
		oos.endObject();
		return oos.toByteArray();
	}

	/** Every trip that the server holds, of all accounts (the online search's). */
	static List<StoredTrip> allTrips() {
		synchronized (trips) {
			List<StoredTrip> list = new ArrayList<StoredTrip>();
			for (Map<Integer, StoredTrip> own : trips.values()) {
				list.addAll(own.values());
			}
			return list;
		}
	}

	// ---- for tests and the start runner

	/** The trips that the account holds on the server, by server id. */
	public static List<StoredTrip> getTrips(ServerState.Account account) {
		synchronized (trips) {
			return new ArrayList<StoredTrip>(tripsOf(account).values());
		}
	}

	/** The content of a media that Trip.AddMedia received, or null. */
	public static byte[] getMediaData(int mediaId) {
		synchronized (trips) {
			return media.get(mediaId);
		}
	}

	/** Puts a trip on the server for the account, as if uploaded from another device; returns its server id. */
	public static int addTrip(ServerState.Account account, Trip trip) {
		synchronized (trips) {
			trip.setServerId(nextId.incrementAndGet());
			trip.setServerOwnerId(account.getUserId());
			for (Object o : trip.getPoints()) {
				assignIds((PointOfInterest) o);
			}
			for (Object o : trip.getTracks()) {
				((Track) o).setServerId(nextId.incrementAndGet());
			}
			StoredTrip stored = new StoredTrip(trip);
			stored.revision = 1;
			tripsOf(account).put(trip.getServerId(), stored);
			return trip.getServerId();
		}
	}

	/** Adds a team to the account; returns its id. */
	public static int addTeam(ServerState.Account account, String name) {
		synchronized (trips) {
			List<Team> own = teams.get(account);
			if (own == null) {
				own = new ArrayList<Team>();
				teams.put(account, own);
			}
			Team team = new Team(nextId.incrementAndGet(), name);
			own.add(team);
			return team.id;
		}
	}

	/** Forgets the trips and teams of an account. */
	public static void clear(ServerState.Account account) {
		synchronized (trips) {
			trips.remove(account);
			teams.remove(account);
		}
	}
}
