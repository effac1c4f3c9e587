/*
 * Replacement of the app's web service (a stand-in that runs on loopback): the online trip search
 * (Search.*) over the shared trips that the server holds, and the trip store's catalogue
 * (Drm.GetInAppTripProducts, Drm.GetInAppTripProductsForTripPack, Drm.GetInAppProductContent),
 * kept in memory.
 */
package com.welvavex.stubs.server;

import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Search.FindTrips (text and filters), Search.FindTripsInArea (box), Search.FindTripsNearPoint
 * (radius in metres): the trips of any account that are shared (Trip.Share, or the trip's share
 * flag), paged by offset and pageSize, after a header with the number of all matches. A trip's
 * place is its trailhead, else the first point of its tracks, else its first waypoint.
 * <p>
 * The store: trip products (a trip each) and trip packs (of trip products), added by
 * {@link #addTripProduct} and {@link #addTripPack}. The content of a product is its trips; without
 * a purchase of the product (or of a pack holding it) a paid product's trips come without their
 * tracks, the preview that the app shows locked.
 */
public class SearchMethods {

	/** A product of the trip store. */
	private static class TripProduct {
		final int productId;
		final String type;
		final String sku;
		final double usdPrice;
		final String name;
		final String description;
		final Trip trip;
		final List<TripProduct> children;

		TripProduct(int productId, String type, String sku, double usdPrice, String name, String description,
				Trip trip, List<TripProduct> children) {
			this.productId = productId;
			this.type = type;
			this.sku = sku;
			this.usdPrice = usdPrice;
			this.name = name;
			this.description = description;
			this.trip = trip;
			this.children = children;
		}
	}

	private static final List<TripProduct> products = new ArrayList<TripProduct>();
	private static int nextProductId = 60000;

	static void register(final ReplacementServer server) {
		server.register("Search.FindTrips", true, (request, reply) -> {
			List<Trip> found = new ArrayList<Trip>();
			String[] words = words(request.get("query"));
			String activities = request.get("activities");
			Double minDistance = number(request.get("minDistanceOfTrip"));
			Double maxDistance = number(request.get("maxDistanceOfTrip"));
			Double minDifficulty = number(request.get("minDifficultyOfTrip"));
			Double maxDifficulty = number(request.get("maxDifficultyOfTrip"));
			Double maxFromMe = number(request.get("maxDistanceFromMe"));
			Double lat = number(request.get("currentLatitude"));
			Double lon = number(request.get("currentLongitude"));
			for (Trip trip : sharedTrips()) {
				if (!containsAll(trip, words)
						|| (activities != null && !("," + activities + ",").contains("," + trip.getActivity().getId() + ","))
						|| (minDistance != null && trip.getTotalDistance() < minDistance)
						|| (maxDistance != null && trip.getTotalDistance() > maxDistance)
						|| (minDifficulty != null && trip.getDifficulty() < minDifficulty)
						|| (maxDifficulty != null && trip.getDifficulty() > maxDifficulty)) {
					continue;
				}
				if (maxFromMe != null) {
					double[] place = place(trip);
					if (lat == null || lon == null || place == null || distance(lat, lon, place[0], place[1]) > maxFromMe) {
						continue;
					}
				}
				found.add(trip);
			}
			reply.binary(page(found, request));
		});

		server.register("Search.FindTripsInArea", true, (request, reply) -> {
			double north = Double.parseDouble(request.require("ulLat"));
			double west = Double.parseDouble(request.require("ulLon"));
			double south = Double.parseDouble(request.require("brLat"));
			double east = Double.parseDouble(request.require("brLon"));
			List<Trip> found = new ArrayList<Trip>();
			for (Trip trip : sharedTrips()) {
				double[] place = place(trip);
				if (place != null && place[0] <= north && place[0] >= south && place[1] >= west && place[1] <= east) {
					found.add(trip);
				}
			}
			reply.binary(page(found, request));
		});

		server.register("Search.FindTripsNearPoint", true, (request, reply) -> {
			final double lat = Double.parseDouble(request.require("lat"));
			final double lon = Double.parseDouble(request.require("lon"));
			double radius = Double.parseDouble(request.require("radius"));
			List<Trip> found = new ArrayList<Trip>();
			for (Trip trip : sharedTrips()) {
				double[] place = place(trip);
				if (place != null && distance(lat, lon, place[0], place[1]) <= radius) {
					found.add(trip);
				}
			}
			// nearest first
			Collections.sort(found, Comparator.comparingDouble(t -> distance(lat, lon, place(t)[0], place(t)[1])));
			reply.binary(page(found, request));
		});

		server.register("Drm.GetInAppTripProducts", true, (request, reply) -> {
			String types = request.get("productTypes");
			List<TripProduct> found = new ArrayList<TripProduct>();
			synchronized (products) {
				for (TripProduct product : products) {
					if (types == null || types.length() == 0
							|| ("," + types.toLowerCase(Locale.US) + ",").contains("," + product.type.toLowerCase(Locale.US) + ",")) {
						found.add(product);
					}
				}
			}
			if ("name".equalsIgnoreCase(request.get("sortBy"))) {
				Collections.sort(found, Comparator.comparing(p -> p.name.toLowerCase(Locale.US)));
			} else {
				// newest first
				Collections.reverse(found);
			}
			int offset = integer(request.get("offset"), 0);
			int pageSize = integer(request.get("pageSize"), found.size());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new BinaryObject(Serialization.TYPE_UNKNOWN).integer(found.size()).toByteArray());
			for (int i = offset; i < found.size() && i < offset + pageSize; i++) {
				out.write(serialize(found.get(i)));
			}
			reply.binary(out.toByteArray());
		});

		server.register("Drm.GetInAppTripProductsForTripPack", true, (request, reply) -> {
			TripProduct pack = product(request.requireInt("tripPackProductID"));
			if (pack.children == null) {
				throw new ServiceException("RecordNotFoundException", "No trip pack " + pack.productId);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (TripProduct child : pack.children) {
				out.write(serialize(child));
			}
			reply.binary(out.toByteArray());
		});

		server.register("Drm.GetInAppProductContent", true, (request, reply) -> {
			TripProduct product = product(request.requireInt("productId"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (TripProduct single : product.children != null ? product.children : Arrays.asList(product)) {
				boolean paid = isFree(single) || server.getState().hasAccess(request.getSession(), single.productId, product.productId);
				out.write(single.trip.serialize(true, paid));
			}
			reply.binary(out.toByteArray());
		});
	}

	// ---- search

	/** The trips of all accounts that are shared. */
	private static List<Trip> sharedTrips() {
		List<Trip> list = new ArrayList<Trip>();
		for (TripMethods.StoredTrip stored : TripMethods.allTrips()) {
			if (stored.isShared() || stored.trip.getFlag(Trip.FLAG_SHARE_TRIP)) {
				list.add(stored.trip);
			}
		}
		return list;
	}

	/** A shared trip by its server id (anyone may read it), or null. */
	static TripMethods.StoredTrip findShared(int serverId) {
		for (TripMethods.StoredTrip stored : TripMethods.allTrips()) {
			if (stored.trip.getServerId() == serverId && (stored.isShared() || stored.trip.getFlag(Trip.FLAG_SHARE_TRIP))) {
				return stored;
			}
		}
		return null;
	}

	private static String[] words(String query) {
		return query == null || query.trim().length() == 0 ? new String[0] : query.trim().toLowerCase(Locale.US).split("\\s+");
	}

	/** True when every word is in the trip's name, summary, description or trailhead. */
	private static boolean containsAll(Trip trip, String[] words) {
		String text = (trip.getName() + " " + trip.getSummary() + " " + trip.getDescription() + " " + trip.getTrailHead())
				.toLowerCase(Locale.US);
		for (String word : words) {
			if (!text.contains(word)) {
				return false;
			}
		}
		return true;
	}

	/** The trip's place {lat, lon}: trailhead, else first track point, else first waypoint; null if none. */
	private static double[] place(Trip trip) {
		if (trip.getTrailHeadLatitude() != 0 && trip.getTrailHeadLongitude() != 0) {
			return new double[] { trip.getTrailHeadLatitude(), trip.getTrailHeadLongitude() };
		}
		for (Object o : trip.getTracks()) {
			for (GpsPosition position : ((Track) o).getPositions()) {
				if (position != null && position.hasPositionData()) {
					return new double[] { position.getGpsFixData().getLatitude(), position.getGpsFixData().getLongitude() };
				}
			}
		}
		for (Object o : trip.getPoints()) {
			return new double[] { ((PointOfInterest) o).getLatitude(), ((PointOfInterest) o).getLongitude() };
		}
		return null;
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The reply of a search: the number of matches, then the trips of the page (the trip object alone). */
	private static byte[] page(List<Trip> found, RestRequest request) throws IOException {
		int offset = integer(request.get("offset"), 0);
		int pageSize = integer(request.get("pageSize"), found.size());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new BinaryObject(Serialization.TYPE_UNKNOWN).integer(found.size()).toByteArray());
		for (int i = offset; i < found.size() && i < offset + pageSize; i++) {
			out.write(metadata(found.get(i)));
		}
		return out.toByteArray();
	}

	/** The trip's own object, without its tracks, waypoints and routes. */
	private static byte[] metadata(Trip trip) throws IOException {
		byte[] all = trip.serialize(true, false);
		int size = ((all[1] & 0xff) << 24) | ((all[2] & 0xff) << 16) | ((all[3] & 0xff) << 8) | (all[4] & 0xff);
		return Arrays.copyOf(all, 5 + size);
	}

	/** An empty value is no filter. */
	private static Double number(String value) {
		return value == null || value.length() == 0 ? null : Double.valueOf(value);
	}

	private static int integer(String value, int otherwise) {
		return value == null || value.length() == 0 ? otherwise : Integer.parseInt(value);
	}

	// ---- store

	private static TripProduct product(int productId) throws ServiceException {
		synchronized (products) {
			for (TripProduct product : products) {
				if (product.productId == productId) {
					return product;
				}
				if (product.children != null) {
					for (TripProduct child : product.children) {
						if (child.productId == productId) {
							return child;
						}
					}
				}
			}
		}
		throw new ServiceException("RecordNotFoundException", "No product " + productId);
	}

	private static boolean isFree(TripProduct product) {
		return product.sku == null || product.sku.length() == 0;
	}

	/**
	 * An InAppTripProduct object (type 18, the number of trips of a pack), then its InAppProduct
	 * (type 17) and its trip's own object (type 1; for a pack, a trip of the pack's name and length).
	 */
	private static byte[] serialize(TripProduct product) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new BinaryObject(Serialization.TYPE_INAPP_TRIP_PRODUCT)
				.integer(product.children != null ? product.children.size() : 0).toByteArray());
		ObjectOutputStream oos = new ObjectOutputStream();
		DataOutputStream dos = new DataOutputStream(oos);
		oos.startObject(Serialization.TYPE_INAPP_PRODUCT);
		oos.addField();
		dos.writeInt(product.productId);
		oos.addField();
		dos.writeUTF(product.type);
		oos.addField();
		dos.writeUTF(product.sku);
		oos.addField();
		dos.writeDouble(product.usdPrice);
		oos.addField();
		dos.writeUTF(product.name);
		oos.addField();
		dos.writeUTF(product.description);
		oos.addField();
		dos.writeInt(-1);
		for (int i = 0; i < 3; i++) {
			oos.addField();
			dos.writeUTF("");
		}
		oos.addField();
		dos.writeInt(0);
		oos.addField();
		dos.writeInt(0);
		dos.flush();
		oos.endObject();
		out.write(oos.toByteArray());
		Trip trip = product.trip;
		if (trip == null) {
			trip = new Trip();
			trip.setName(product.name);
			// the activity the app reads when none is sent, else that of the pack's trips
			trip.setActivity(ActivityManager.getActivityById(26));
			double length = 0;
			for (TripProduct child : product.children) {
				length += child.trip.getTotalDistance();
				trip.setActivity(child.trip.getActivity());
			}
			trip.setTotalDistance(length);
		}
		out.write(metadata(trip));
		return out.toByteArray();
	}

	// ---- for tests and the start runner

	/**
	 * Puts a trip product in the store.
	 * @param type e.g. "PremiumTrip"
	 * @param sku the store item; empty for a free product
	 * @return its product id
	 */
	public static int addTripProduct(String type, String sku, double usdPrice, String name, String description, Trip trip) {
		synchronized (products) {
			TripProduct product = new TripProduct(++nextProductId, type, sku, usdPrice, name, description, trip, null);
			products.add(product);
			return product.productId;
		}
	}

	/**
	 * Puts a trip pack in the store; the given trip products move into it.
	 * @param type e.g. "PremiumTripPack"
	 * @return its product id
	 */
	public static int addTripPack(String type, String sku, double usdPrice, String name, String description, int... productIds) {
		synchronized (products) {
			List<TripProduct> children = new ArrayList<TripProduct>();
			for (int id : productIds) {
				for (TripProduct product : new ArrayList<TripProduct>(products)) {
					if (product.productId == id) {
						products.remove(product);
						children.add(product);
					}
				}
			}
			TripProduct pack = new TripProduct(++nextProductId, type, sku, usdPrice, name, description, null, children);
			products.add(pack);
			return pack.productId;
		}
	}

	/** Takes a product (or pack) out of the store. */
	public static void removeProduct(int productId) {
		synchronized (products) {
			for (TripProduct product : new ArrayList<TripProduct>(products)) {
				if (product.productId == productId) {
					products.remove(product);
				}
			}
		}
	}
}
