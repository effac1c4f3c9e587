package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.welvavex.mobile.util.Flags;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SQLiteTripManager extends TripManager {

	/** Database db */
	private SQLiteDatabase db;

	/**
	 * A trip counts as dirty if it lacks the flag from getFlag(0), has nonzero dirty_flags, or
	 * owns a track, POI or route that is dirty or marked for deletion. A dirty track only counts
	 * when it has at least one trackpoint; a track marked for deletion counts either way.
	 */
	public boolean isDirty(int trip_id) {
		String query = "SELECT trp._id FROM TRIP_DB4_TRIP_TABLE AS trp WHERE trp._id = " + trip_id
				+ " AND (trp.flags & " + getFlag(0) + " = 0 OR "
				+ "trp.dirty_flags != 0 OR "
				+ "trp._id IN (SELECT trk.trip_id "
				+ "FROM TRIP_DB4_TRACK_TABLE AS trk WHERE trk.to_delete = 1 OR (trk.dirty_flags "
						+ "!= 0 AND EXISTS (SELECT * FROM TRIP_DB4_TRACKPOINT_TABLE "
								+ "AS trkpnt WHERE trk._id = trkpnt.track_id))"
									+ ") OR trp._id IN (SELECT p.trip_id "
											+ "FROM TRIP_DB4_POI_TABLE AS p WHERE p.dirty_flags != 0"
													+ " OR p.to_delete = 1 OR p.dirty_flags_media != 0)"
														+ " OR trp._id IN (SELECT r.trip_id FROM TRIP_DB_ROUTE_TABLE AS r WHERE r.dirty_flags != 0 OR r."
																+ "to_delete = 1))";
		int count = 0;
		Cursor c = null;
		try {
			c = db.rawQuery(query, null);
			count = c.getCount();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return (count > 0);
	}

	/**
	 * Builds a readable report of every trip in dirtyTripIds, listing the trip row and then only
	 * its dirty POIs and tracks. An empty array gives just the header line. The trip line is left
	 * out when the id has no row, but the section markers are still written.
	 */
	public String getSyncLogForDirtyTrips(int[] dirtyTripIds) {
		// format: yyyy-MM-dd'T'HH:mm:ss.SSSZ
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		StringBuilder sb = new StringBuilder().append("Trip Sync Log (").append(dateFormat.format(new Date(System.currentTimeMillis()))).append(")");
		for (int i = 0; i < dirtyTripIds.length; i++) {
			int id = dirtyTripIds[i];
			// The section number is the position in the array, not the trip id; the id appears on
			// the trip line.
			sb.append("\n\n\n --- Dirty Trip ").append(i).append(" ---\n\n");
			// --------------- Trip -----------------
			Cursor tripCursor = null;
			try {
				String query = "SELECT * FROM TRIP_DB4_TRIP_TABLE WHERE _id = ?";
				tripCursor = db.rawQuery(query, new String[]{Integer.toString(id)});
				int tripSIdClmnIdx = tripCursor.getColumnIndex("server_id");
				int tripNameClmnIdx = tripCursor.getColumnIndex("name");
				int tripDirtyFlagClmnIdx = tripCursor.getColumnIndex("dirty_flags");
				int tripFlagClmnIdx = tripCursor.getColumnIndex("flags");
				int tripRevNumClmnIdx = tripCursor.getColumnIndex("revision_num");
				int tripTeamSIdClmnIdx = tripCursor.getColumnIndex("team_server_id");
				if (tripCursor.moveToFirst()) {
					sb.append(tripCursor.getString(tripNameClmnIdx))
					.append(" (id ").append(id)
					.append(" , sid ").append(tripCursor.getInt(tripSIdClmnIdx)).append(")")
					.append(" | DirtyFlag ").append(tripCursor.getInt(tripDirtyFlagClmnIdx))
					.append(" | Flag ").append(tripCursor.getInt(tripFlagClmnIdx))
					.append(" | RevNum ").append(tripCursor.getInt(tripRevNumClmnIdx))
					.append(" | TeamSId ").append(tripCursor.getInt(tripTeamSIdClmnIdx));
				}
			} finally {
				if (tripCursor != null) {
					tripCursor.close();
				}
			}
			// --------------- POIs -----------------
			Cursor poiCursor = null;
			try {
				String query = "SELECT * FROM TRIP_DB4_POI_TABLE WHERE trip_id = ?"
						+ " AND (dirty_flags != 0 OR to_delete = 1 OR dirty_flags_media != 0)";
				poiCursor = db.rawQuery(query, new String[]{Integer.toString(id)});
				int idClmnIdx = poiCursor.getColumnIndex("_id");
				int sIdClmnIdx = poiCursor.getColumnIndex("server_id");
				int nameClmnIdx = poiCursor.getColumnIndex("name");
				int dirtyFlagClmnIdx = poiCursor.getColumnIndex("dirty_flags");
				int toDeleteClmnIdx = poiCursor.getColumnIndex("to_delete");
				int mediaDirtyFlagsClmnIdx = poiCursor.getColumnIndex("dirty_flags_media");
				int length = poiCursor.getCount();
				if (length > 0) {
					sb.append("\n\n\nDirty POIs:");
				}
				while (poiCursor.moveToNext()) {
					sb.append("\n").append(poiCursor.getString(nameClmnIdx))
					.append(" ( id ").append(poiCursor.getInt(idClmnIdx)).append(", sid ").append(poiCursor.getInt(sIdClmnIdx)).append(")")
					.append(" | DirtyFlag ").append(poiCursor.getInt(dirtyFlagClmnIdx))
					.append(" | ToDelete ").append(poiCursor.getInt(toDeleteClmnIdx))
					.append(" | MediaDirtyFlags ").append(poiCursor.getInt(mediaDirtyFlagsClmnIdx));
				}
			} finally {
				if (poiCursor != null) {
					poiCursor.close();
				}
			}
			// --------------- Tracks -----------------
			Cursor trackCursor = null;
			try {
				String query = "SELECT * FROM TRIP_DB4_TRACK_TABLE AS trk WHERE trip_id"
						+ " = ? AND (trk.to_delete = 1 OR (trk.dirty_flags != 0 AND EXISTS (SELECT * FROM TRIP_DB4_TRACKPOINT_TABLE AS trkpnt"
						+ " WHERE trk._id = trkpnt.track_id)))";
				trackCursor = db.rawQuery(query, new String[]{Integer.toString(id)});
				int idClmnIdx = trackCursor.getColumnIndex("_id");
				int sIdClmnIdx = trackCursor.getColumnIndex("server_id");
				int nameClmnIdx = trackCursor.getColumnIndex("name");
				int dirtyFlagClmnIdx = trackCursor.getColumnIndex("dirty_flags");
				int toDeleteClmnIdx = trackCursor.getColumnIndex("to_delete");
				int lastSyncIdxClmnIdx = trackCursor.getColumnIndex("last_sync_index");
				int guidClmnIdx = trackCursor.getColumnIndex("guid_string");
				int length = trackCursor.getCount();
				if (length > 0) {
					sb.append("\n\n\nDirty Tracks:");
				}
				while (trackCursor.moveToNext()) {
					sb.append("\n").append(trackCursor.getString(nameClmnIdx))
					.append(" ( id ").append(trackCursor.getInt(idClmnIdx)).append(", sid ").append(trackCursor.getInt(sIdClmnIdx)).append(")")
					.append(" | DirtyFlag ").append(trackCursor.getInt(dirtyFlagClmnIdx))
					.append(" | ToDelete ").append(trackCursor.getInt(toDeleteClmnIdx))
					.append(" | LastSyncIdx ").append(trackCursor.getInt(lastSyncIdxClmnIdx));
					// guid_string may be NULL, so the GUID part is written only when a value is
					// present.
					if (!trackCursor.isNull(guidClmnIdx)) {
						sb.append(" | GUID ").append(trackCursor.getString(guidClmnIdx));
					}
				}
			} finally {
				if (trackCursor != null) {
					trackCursor.close();
				}
			}
			sb.append("\n\n --- END of Dirty Trip ").append(i).append(" ---");
		}
		return sb.toString();
	}


	/**
	 * Returns a String containing the contents of the stringArray
	 * @param stringArray Array of Strings
	 * @return String list from array
	 */
	public static String getStringForArray(String[] stringArray) {
		// Joins the array with ", " and returns the text "null" for a null array. An empty array
		// gives "", and null elements appear as "null". For example {"a","b","c"} gives "a, b, c".
		StringBuilder stringsBuilder = new StringBuilder("");
		if (stringArray != null) {
			// The separator goes before every element except the first, so the result has no
			// leading or trailing comma.
			boolean firstCommaSkipped = false;
			for (String string : stringArray) {
				if (firstCommaSkipped) {
					stringsBuilder.append(", ");
				} else {
					firstCommaSkipped = true;
				}
				stringsBuilder.append(string);
			}
		} else {
			stringsBuilder.append("null");
		}
		return stringsBuilder.toString();
	}

	/**
	 * Logs every row of the team table.
	 */
	public void printTeamTable() {
		Log.i("STM", "************************************");
		Log.i("STM", "*             Team table           *");
		Log.i("STM", "************************************");
		Cursor c = null;
		try {
			String queryString = "SELECT * FROM TRIP_DB_TEAM_TABLE";
			c = db.rawQuery(queryString, null);
			while (c.moveToNext()) {
				Log.i("STM", "Id: " + c.getInt(c.getColumnIndex("_id")) +
						" | sid: " + c.getInt(c.getColumnIndex("server_id")) +
						" | name: " + c.getString(c.getColumnIndex("name")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Logs every team and user id pair.
	 */
	public void printTeamUserTable() {
		String queryString = "SELECT * FROM TRIP_DB_TEAM_USER_TABLE";
		Log.i("STM", "************************************");
		Log.i("STM", "*             Team_User table      *");
		Log.i("STM", "************************************");
		Cursor c = null;
		try {
			c = db.rawQuery(queryString, null);
			while (c.moveToNext()) {
				Log.i("STM", "Team Id: " + c.getInt(c.getColumnIndex("team_id")) +
						" | User Id: " + c.getInt(c.getColumnIndex("user_id")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Logs every row of the user table.
	 */
	public void printUserTable() {
		String queryString = "SELECT * FROM TRIP_DB_USER_TABLE";
		Log.i("STM", "************************************");
		Log.i("STM", "*             User table           *");
		Log.i("STM", "************************************");
		Cursor c = null;
		try {
			c = db.rawQuery(queryString, null);
			while (c.moveToNext()) {
				Log.i("STM", "Id: " + c.getInt(c.getColumnIndex("_id")) +
						" | sid: " + c.getInt(c.getColumnIndex("server_id")) +
						" | name: " + c.getString(c.getColumnIndex("name")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Logs POI rows, for one trip or for all when tripId is null. Columns are read by fixed
	 * position, so these indexes must match the POI table's column order.
	 */
	public void printPOIsTable(Integer tripId) {
		String queryString = "SELECT * FROM TRIP_DB4_POI_TABLE" +
				(tripId != null ? " WHERE trip_id = " + tripId : "");
		Log.i("STM::PPT", "************************************");
		Log.i("STM::PPT", "*             POI table            *");
		Log.i("STM::PPT", "************************************");
		Cursor c = null;
		try {
			c = db.rawQuery(queryString, null);
			while (c.moveToNext()) {
				int id = c.getInt(0);
				int sid = c.getInt(2);
				Log.i("STM::PPT_" + id + "|" + sid,
						"tripId: " + c.getInt(1) +
						" | dirtyFlags: " + c.getInt(22) +
						" | dirtyMediaFlags: " + c.getInt(23) +
						" | toDelete: " + c.getInt(21) +
						" | name: " + c.getString(8) +
						" | description: " + c.getString(9) +
						" | timeStamp: " + c.getLong(3) +
						" | filename: " + c.getString(15));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Logs trip rows, for one trip or for all when tripId is null. Some columns are read by fixed
	 * position and some by name, and the positional ones depend on the table's column order.
	 */
	public void printTripsTable(Integer tripId) {
		String queryString = "SELECT * FROM TRIP_DB4_TRIP_TABLE" +
				(tripId != null ? " WHERE _id = " + tripId : "");
		Log.i("STM::PTT", "************************************");
		Log.i("STM::PTT", "*             Trip table            *");
		Log.i("STM::PTT", "************************************");
		Cursor c = null;
		try {
			c = db.rawQuery(queryString, null);
			while (c.moveToNext()) {
				int id = c.getInt(0);
				int sid = c.getInt(2);
				Log.i("STM::PTT_" + id + "|" + sid,
						"flags: " + c.getInt(1) +
						" | ownerId: " + c.getInt(3) +
						" | owningTeamSid: " + c.getInt(c.getColumnIndex("team_server_id")) +
						" | dirtyFlags: " + c.getInt(20) +
						" | name: " + c.getString(5) +
						" | activity: " + c.getInt(7) +
						" | revNum: " + c.getInt(c.getColumnIndex("revision_num")) +
						" | timestamp: " + c.getInt(c.getColumnIndex("timestamp")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Logs track rows with their trackpoint counts, for one trip or for all when tripId is null.
	 */
	public void printTrackTable(Integer tripId) {
		String queryString = "SELECT * FROM TRIP_DB4_TRACK_TABLE" +
				(tripId != null ? " WHERE trip_id = " + tripId : "");
		Log.i("STM::PTkT", "************************************");
		Log.i("STM::PTkT", "*             Track table           *");
		Log.i("STM::PTkT", "************************************");
		Cursor c = null;
		try {
			c = db.rawQuery(queryString, null);
			while (c.moveToNext()) {
				int id = c.getInt(c.getColumnIndex("_id"));
				int sid = c.getInt(c.getColumnIndex("server_id"));
				// Runs a separate query per track while this cursor is still open.
				int pointsCount = getTrackPointsCount(id);
				Log.i("STM::PTkT_" + id + "|" + sid,
						"tripId: " + c.getInt(c.getColumnIndex("trip_id")) +
						" | dirtyFlags: " + c.getInt(c.getColumnIndex("dirty_flags")) +
						" | toDelete: " + c.getInt(c.getColumnIndex("to_delete")) +
						" | lastSyncIdx: " + c.getInt(c.getColumnIndex("last_sync_index")) +
						" | pointsCount: " + pointsCount +
						" | name: " + c.getString(c.getColumnIndex("name")) +
						" | type: " + c.getInt(c.getColumnIndex("type")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Counts the trackpoints of one track. Every matching row is selected only so that the
	 * cursor's row count can be read.
	 */
	public int getTrackPointsCount(int trackLocalId) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM TRIP_DB4_TRACKPOINT_TABLE WHERE track_id = ?",
					new String[]{Integer.toString(trackLocalId)});
			return c.getCount();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Logs route rows, for one trip or for all when tripId is null.
	 */
	public void printRouteTable(Integer tripId) {
		String queryString = "SELECT * FROM TRIP_DB_ROUTE_TABLE" +
				(tripId != null ? " WHERE trip_id = " + tripId : "");
		Log.i("STM::PRT", "************************************");
		Log.i("STM::PRT", "*             Route table            *");
		Log.i("STM::PRT", "************************************");
		Cursor c = null;
		try {
			c = db.rawQuery(queryString, null);
			while (c.moveToNext()) {
				int id = c.getInt(c.getColumnIndex("_id"));
				int sid = c.getInt(c.getColumnIndex("server_id"));
				Log.i("STM::PRT_" + id + "|" + sid,
						"tripId: " + c.getInt(c.getColumnIndex("trip_id")) +
						" | dirtyFlags: " + c.getInt(c.getColumnIndex("dirty_flags")) +
						" | toDelete: " + c.getInt(c.getColumnIndex("to_delete")) +
						" | name: " + c.getString(c.getColumnIndex("name")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Logs route point rows, for one route or for all when routeId is null.
	 */
	public void printRoutePointTable(Integer routeId) {
		String queryString = "SELECT * FROM TRIP_DB_ROUTEPOINT_TABLE" +
				(routeId != null ? " WHERE route_id = " + routeId : "");
		Log.i("STM::PRPT", "************************************");
		Log.i("STM::PRPT", "*             Route Point table    *");
		Log.i("STM::PRPT", "************************************");
		Cursor c = null;
		try {
			c = db.rawQuery(queryString, null);
			while (c.moveToNext()) {
				int id = c.getInt(c.getColumnIndex("_id"));
				int sid = c.getInt(c.getColumnIndex("server_id"));
				Log.i("STM::PRPT_" + id + "|" + sid,
						"routeId: " + c.getInt(c.getColumnIndex("route_id")) +
						" | dirtyFlags: " + c.getInt(c.getColumnIndex("dirty_flags")) +
						" | toDelete: " + c.getInt(c.getColumnIndex("to_delete")) +
						" | name: " + c.getString(c.getColumnIndex("name")) +
						" | description: " + c.getString(c.getColumnIndex("desc")) +
						" | timestamp: " + c.getInt(c.getColumnIndex("timestamp")) +
						" | lat: " + c.getInt(c.getColumnIndex("latitude")) +
						" | lon: " + c.getInt(c.getColumnIndex("longitude")) +
						" | alt: " + c.getInt(c.getColumnIndex("altitude")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Logs thumbnail rows by column position. The blob is appended with string concatenation, so
	 * the log shows the array's object text, not its contents.
	 */
	public void printThumbnailsTable() {
		Log.i("STM::PTT", "************************************");
		Log.i("STM::PTT", "*         Thumbnails table         *");
		Log.i("STM::PTT", "************************************");
		Cursor c = null;
		try {
			String queryString = "SELECT * FROM TRIP_DB_THUMBNAIL_TABLE";
			c = db.rawQuery(queryString, null);
			Log.i("STM::PTT", " cursor count: " + c.getCount());
			while (c.moveToNext()) {
				Log.i("STM::PPT", "id: " + c.getInt(0) +
						" | poi id: " + c.getInt(1) +
						" | width: " + c.getInt(2) +
						" | height: " + c.getInt(3) +
						" | Thumbnail bytes: " + c.getBlob(4));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Sums the live children of a trip: tracks, their trackpoints, POIs, routes and their route
	 * points. Rows marked to_delete are left out, except trackpoints, which are counted for every
	 * live track with no to_delete test of their own. A trip with 2 live tracks of 100 and 50
	 * points, 3 POIs and 1 route of 4 points gives 2 + 150 + 3 + 1 + 4 = 160.
	 */
	public int retrieveTripNestedObjCount(int tripId) {
		int tripNestedObjectsCount = 0;
		Cursor c = null;
		// --------------------- Tracks count -----------------------
		StringBuilder tracksIds = null;
		String[] tracksIdsArgs = null;
		int tracksCount = 0;
		try {
			// Ids are gathered here so that trackpoints can be counted with one IN query, not one
			// query per track.
			String query = "SELECT _id FROM TRIP_DB4_TRACK_TABLE" +
					" WHERE trip_id = ?" + " AND to_delete = ?";
			c = db.rawQuery(query, new String[]{Integer.toString(tripId), Integer.toString(0)});
			tracksCount = c.getCount();
			if (tracksCount > 0) {
				tripNestedObjectsCount += tracksCount;
				tracksIds = new StringBuilder();
				tracksIdsArgs = new String[tracksCount];
				boolean first = true;
				int localTrackId = -1;
				int tracksIdsIdx = 0;
				while (c.moveToNext()) {
					if (first) {
						first = false;
					} else {
						tracksIds.append(",");
					}
					// One "?" placeholder is added per id, in the same order as tracksIdsArgs, so
					// the placeholder count always equals the argument count. Three tracks give
					// "?,?,?".
					tracksIds.append("?");
					localTrackId = c.getInt(0);
					tracksIdsArgs[tracksIdsIdx] = Integer.toString(localTrackId);
					tracksIdsIdx++;
				}
			}
		} finally {
			if (c != null) {
				c.close();
				// c is reset after each close so that a later finally block does not close a
				// cursor that is already closed.
				c = null;
			}
		}
		// --------------------- Trackpoints count -----------------------
		int tPointsCount;
		// tracksIds stays null when the trip has no live tracks, which skips the query rather than
		// running an empty IN ().
		if (tracksIds != null) {
			try {
				String query = "SELECT _id FROM TRIP_DB4_TRACKPOINT_TABLE" +
						" WHERE track_id IN (" + tracksIds + ")";
				c = db.rawQuery(query, tracksIdsArgs);
				tPointsCount = c.getCount();
			} finally {
				if (c != null) {
					c.close();
					c = null;
				}
			}
			tripNestedObjectsCount += tPointsCount;
		}
		// --------------------- POIs count -----------------------
		int poisCount;
		try {
			String query = "SELECT _id FROM TRIP_DB4_POI_TABLE" +
					" WHERE trip_id = ?" + " AND to_delete = ?";
			c = db.rawQuery(query, new String[]{Integer.toString(tripId), Integer.toString(0)});
			poisCount = c.getCount();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		tripNestedObjectsCount += poisCount;
		c = null;
		// --------------------- Routes count -----------------------
		StringBuilder routesIds = null;
		String[] routesIdsArgs = null;
		int routesCount = 0;
		try {
			String query = "SELECT _id FROM TRIP_DB_ROUTE_TABLE"
					+ " WHERE trip_id = ?" + " AND to_delete = ?";
			c = db.rawQuery(query, new String[]{Integer.toString(tripId), Integer.toString(0)});
			routesCount = c.getCount();
			if (routesCount > 0) {
				tripNestedObjectsCount += routesCount;
				routesIds = new StringBuilder();
				routesIdsArgs = new String[routesCount];
				boolean first = true;
				int localRouteId = -1;
				int routesIdsIdx = 0;
				while (c.moveToNext()) {
					if (first) {
						first = false;
					} else {
						routesIds.append(",");
					}
					routesIds.append("?");
					localRouteId = c.getInt(0);
					routesIdsArgs[routesIdsIdx] = Integer.toString(localRouteId);
					routesIdsIdx++;
				}
			}
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		// --------------------- RoutePoints count -----------------------
		int rPointsCount;
		// As with tracks, route points are counted only when at least one live route exists. This
		// query also drops route points marked to_delete.
		if (routesIds != null) {
			try {
				String query = "SELECT _id FROM TRIP_DB_ROUTEPOINT_TABLE"
						+ " WHERE route_id IN (" + routesIds + ")"
						+ " AND to_delete = 0";
				c = db.rawQuery(query, routesIdsArgs);
				rPointsCount = c.getCount();
			} finally {
				if (c != null) {
					c.close();
				}
			}
			tripNestedObjectsCount += rPointsCount;
		}
		return tripNestedObjectsCount;
	}

	@Override
	public void setServerOwnerIdByTripId(int ownerServerId, int trip_id) {
		ContentValues newValues = new ContentValues();
		newValues.put("owner_id", Integer.valueOf(ownerServerId));
		// clear trip flag 12 together with the owner change
		Cursor c = null;
		try {
			c = db.rawQuery(
					"SELECT flags FROM TRIP_DB4_TRIP_TABLE WHERE _id = "
							+ trip_id, null);
			if(c.moveToFirst()){
				Flags tripFlags = new Flags(c.getInt(0));
				// Only flag 12 changes; every other bit read from the row is written back
				// unchanged.
				tripFlags.setFlag(12, false);
				newValues.put("flags", Integer.valueOf(tripFlags.getIntegerValue()));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		db.update("TRIP_DB4_TRIP_TABLE", newValues, "_id = " + trip_id, null);
	}
}
