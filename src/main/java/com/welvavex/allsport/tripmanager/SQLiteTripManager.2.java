package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SQLiteTripManager extends TripManager {
	

	/**
	 * The reference to the trip DB4 database object.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Gets the local IDs of the POIs of the given trip whose server ids were not found in the
	 * provided list of POIs received from the server.
	 * @param foundOnServer		A vector with POIs received from the server
	 * @param trip_id			The trip id these POIs belong to.
	 * @return					Local IDs of the POIs not found on the server.
	 */
	private ArrayList<Integer> getIdsOfPoisNotFoundOnServer(Vector<?> foundOnServer, int trip_id)
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// The -1 sentinel below keeps the NOT IN list valid when the server returned no POIs.
		StringBuilder where = new StringBuilder("trip_id = " + trip_id + " AND server_id NOT IN (");
		
		for (int i = 0; i < foundOnServer.size(); i++) {
			if (0 != i) {
				where.append(",").append(((PointOfInterest) foundOnServer.get(i)).getServerId());
			}
			else {
				where.append(((PointOfInterest) foundOnServer.get(i)).getServerId());
			}
		}

		
		// The sentinel -1 is always appended, so the NOT IN list is never empty and stays valid
		// SQL; rows with server_id -1 never count as missing on the server. For server ids 7 and 9
		// the clause ends "NOT IN (7,9,-1)".
		if (foundOnServer.isEmpty()) {
			where.append(-1);
		} else {
			where.append(",").append(-1);
		}
		where.append(")");
		
		Debug.debugWrite("SQLTM:: getIdsOfPoisNotFoundOnServer where " + where);
		Cursor c = null;
		try {
			// The ids come from server data and are concatenated directly into the SQL text.
			c = db.rawQuery("SELECT _id FROM TRIP_DB4_POI_TABLE WHERE " + where, null);
			ids.ensureCapacity(c.getCount());
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		
		return ids;
	}
	
	/**
	 * When trips are synchronized with the server, we receive a list of tracks that existed
	 * on the server for the given trip. This method compares the provided server list with
	 * what exists in the database for the given trip and performs some database operations
	 * if some tracks exist in the database but could not be found on the server.
	 * If those are dirty with changes, they will be marked for uploading again; the others
	 * are deleted, unless they are the track that is currently being recorded (if any).
	 * @param foundOnServer	An vector of Tracks found on server for this trip.
	 * @param trip_id		The id of the trip these tracks belong to.
	 */
	public void updateDBGivenTracksFoundOnServer(Vector<?> foundOnServer, int trip_id) 
	{
		ArrayList<Integer> idsNotFoundOnServer = getIdsOfTracksNotFoundOnServer(foundOnServer, trip_id);
		
		// Only tracks of this trip missing on the server are handled. Those with pending changes
		// that are not already marked to_delete get reuploaded, and the rest are removed.
		if (!idsNotFoundOnServer.isEmpty()) {
			// Those that are dirty with changes should be uploaded
			// If they have not changed then there is nothing to do they will be
			// deleted on the next step
			StringBuilder where = new StringBuilder(
					"dirty_flags != 0 AND to_delete = 0 "
					+ " AND _id IN (");
			
			for (int i = 0; i < idsNotFoundOnServer.size(); i++) {
				if (0 != i) {
					where.append(",").append(idsNotFoundOnServer.get(i));
				}
				else {
					where.append(idsNotFoundOnServer.get(i));
				}
			}
			where.append(")");
			
			Debug.debugWrite("SQLTM:: find tracks to reupload where " + where);
			Cursor c = null;
			ArrayList<Integer> toReupload = new ArrayList<Integer>();
			try {
				c = db.rawQuery("SELECT _id FROM TRIP_DB4_TRACK_TABLE WHERE " + where.toString(), null);
				toReupload.ensureCapacity(c.getCount());
				while (c.moveToNext()) {							
					toReupload.add(c.getInt(0));
				}
			}
			finally {
				if (c != null) {
					c.close();
				}
			}
			
			// mark those tracks for uploading again.
			if (!toReupload.isEmpty()) {
				ContentValues values = new ContentValues(2);
				// All dirty bits are set and server_id is reset to -1, so the track is sent again
				// as a new record and its sync restarts from index 0.
				values.put("dirty_flags", Integer.MAX_VALUE);
				values.put("server_id", -1);
				values.put("last_sync_index", 0);
				
				where = new StringBuilder("_id IN (");
				for (int i = 0; i < toReupload.size(); i++) {					
					if (0 != i) {
						where.append(",").append(toReupload.get(i));
					}
					else {
						where.append(toReupload.get(i));
					}							
				}
				
				// close query
				where.append(")");
				
				Debug.debugWrite("SQLTM:: update tracks to reupload where " + where);						
				
				db.update("TRIP_DB4_TRACK_TABLE", values, where.toString(), null);
			}
			
			ArrayList<Integer> toDelete = new ArrayList<Integer>();
			//When recording a track, the track is already there but points may have not been
			//uploaded yet. Don't remove the track being recorded.
			int recordingTrackId = getRecordingTrackId();
			// The recording track is never deleted, even if it is clean and missing on the server,
			// because its points may not have been uploaded yet. When no track is recording, the
			// id is -1 and matches no local id.
			if (toReupload.isEmpty()) {
				// No tracks uploaded again, need to delete all of them 
				// except the recording track 
				for (Integer id : idsNotFoundOnServer) {
					if (!id.equals(recordingTrackId)) {
						toDelete.add(id);
					}
				}
			}
			else {
				// there are uploaded tracks from previous step, need to delete
				// the rest except the recording track
				for (Integer id : idsNotFoundOnServer) {
					boolean reupload = false;
					for (Integer toReuploadId : toReupload) {
						if (id.equals(toReuploadId)) {
							reupload = true;
							break;
						}
					}
					// Tracks marked for reupload are kept; every other missing track is deleted
					// except the one being recorded.
					if (!reupload && !(id.intValue() == recordingTrackId) ) {
						toDelete.add(id);
					}
				} 
			}
			
			//Create where clause to get all tracks to delete.
			if (!toDelete.isEmpty()) {
				where = new StringBuilder("_id IN (");
				
				for (int i = 0; i < toDelete.size(); i++) {					
					if (0 != i) {
						where.append(",").append(toDelete.get(i));
					}
					else {
						where.append(toDelete.get(i));
					}
				}
				
				// close query
				where.append(")");
				
				Debug.debugWrite("SQLTM:: delete tracks where " + where);
				
				db.delete("TRIP_DB4_TRACK_TABLE", where.toString(), null);
			}
		}
	}
	
	/**
	 * Returns the local ids of the tracks of the given trip whose server ids are not in the
	 * received vector of tracks from the server.
	 * @param foundOnServer		A vector with tracks received from the server
	 * @param trip_id			The trip id these tracks belong to
	 * @return					A list of local track ids not found on the server.
	 */
	private ArrayList<Integer> getIdsOfTracksNotFoundOnServer(Vector<?> foundOnServer, int trip_id)
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();		
		StringBuilder where = new StringBuilder("trip_id = "+trip_id+" AND server_id NOT IN (");
		
		for (int i = 0; i < foundOnServer.size(); i++) {
			where.append(((Track)foundOnServer.get(i)).getServerId()).append(",");
		}
		
		// close the query
		where.append(-1);
		where.append(")");
		
		Debug.debugWrite("SQLTM:: getIdsOfTracksNotFoundOnServer where " + where);
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT _id FROM TRIP_DB4_TRACK_TABLE WHERE " + where.toString(), null);
			ids.ensureCapacity(c.getCount());
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		
		return ids;
	}
	
	/**
	 * Returns the id of the current recording track is any. -1 otherwise.
	 * @return The id of the track being recorded.
	 */
	private int getRecordingTrackId() {
		// Returns -1 when there is no recorder, it is not recording, or it has no current trip or
		// track.
		ActivityRecorder recorder = WelvavexBaseApplication.getInstance().getActivityRecorder();
		if (null != recorder && recorder.isRecording()) {
			Trip t = recorder.getCurrentTrip();
			if (null != t) {
				Track tr = t.getCurrentTrack();
				if (null != tr) {
					return tr.getId();
				}
			}
		}
		return -1;
	}
	
	/**
	* Updates local trips given a list of trips that was just received by the device.<br />
	* The goal is to update the dirty flags and server ids of the local trips.<br />
	* Dirty trips will be reuploaded, non-dirty trips will be deleted so they would
	* not be shown to the user anymore.
	* @param foundOnServer   Server ids of all trips just received from the server
	* @param owningTeams     Information about the teams the current user belongs to.
	*/
	public void updateLocalTripsGivenAllServerTrips(
			Vector<Integer> foundOnServer, List<Team> owningTeams) {
		ArrayList<Integer> notFoundOnServerIds = getIdsOfTripsNotFoundOnServer(foundOnServer, owningTeams);
		
		//It means that at least one existing local trip is not found on the server
		if (!notFoundOnServerIds.isEmpty()) {
			// Those that are dirty with changes should be uploaded
			// If they have not changed then there is nothing to do they will be deleted on the next step
			
			StringBuilder where = new StringBuilder(
					"SELECT _id, server_id FROM TRIP_DB4_TRIP_TABLE AS trp "
					+ "WHERE trp._id IN (");
			for (int i = 0; i < notFoundOnServerIds.size(); i++) {
				if (0 != i) {
					where.append(",").append(notFoundOnServerIds.get(i));
				}
				else {
					where.append(notFoundOnServerIds.get(i));
				}
			}
			where.append(")");
			where.append(" AND trp.flags & " + getFlag(14) + " = 0");
			where.append(" AND (");
			  where.append("trp.dirty_flags != 0");
			  where.append(" OR trp._id IN (SELECT trk.trip_id FROM TRIP_DB4_TRACK_TABLE AS trk");
			    where.append(" WHERE trk.dirty_flags != 0 AND trk.to_delete = 0)");
			  where.append(" OR trp._id IN (SELECT p.trip_id FROM TRIP_DB4_POI_TABLE AS p");
			    where.append(" WHERE (p.dirty_flags != 0 OR p.dirty_flags_media != 0) AND p.to_delete = 0)");
			  where.append(" OR trp._id IN (SELECT r.trip_id FROM TRIP_DB_ROUTE_TABLE AS r");
			   where.append(" WHERE (r.dirty_flags != 0 AND r.to_delete = 0)");
			    where.append(" OR r._id IN (SELECT rp.route_id FROM TRIP_DB_ROUTEPOINT_TABLE AS rp"); 
			    where.append(" WHERE rp.dirty_flags != 0 AND rp.to_delete = 0)").append(")");
			where.append(")");			
			Debug.debugWrite("SQLTM:: Get trips to reupload where clause: " + where);
			ArrayList<Integer> toReupload = new ArrayList<Integer>();
			Cursor c = null;
			
			try {
				c = db.rawQuery(where.toString(), null);
				toReupload.ensureCapacity(c.getCount());
				while (c.moveToNext()) {
					toReupload.add(c.getInt(0));
				}
			}
			finally {
				if (c != null) {
					c.close();
				}
			}
			
			// mark those trips (and nested records) for uploading again.
			if (!toReupload.isEmpty()) {
				// Set dirty_flags and reset server_ids, so that the trip is recognized as new and
				// Will be uploaded to the server.
				ContentValues cv = new ContentValues();
				// Integer.MAX_VALUE sets every dirty bit and server_id -1 makes the record look
				// new, so the whole trip is uploaded again rather than patched.
				cv.put("dirty_flags", Integer.MAX_VALUE);
				cv.put("server_id", -1);
				cv.put("revision_num", 0);
				cv.put("team_server_id", -1);
				// Ownership passes to the current user and the team link is cleared, so the
				// reuploaded trip is created under this account.
				cv.put("owner_id", (int) ConfigurationManager.userId.get());
				long timeStamp = System.currentTimeMillis();
				cv.put("update_timestamp", timeStamp);
				
				where = new StringBuilder(" IN (");
				int id;
				for (int i = 0; i < toReupload.size(); i++) {
					id = toReupload.get(i);
					if (0 != i) {
						where.append(",").append(id);
					}
					else {
						where.append(id);
					}							
				}
				where.append(")");
				
				Debug.debugWrite("SQLTM:: update trips to reupload where clause: " + where);						
				
				String whereClause = "_id" + where.toString();
				// Mark dirty all dirty trips that were not found on server
				db.update("TRIP_DB4_TRIP_TABLE",
						cv, 
						whereClause, 
						null);
				
				//Keep only the values that apply to the nested records
				cv.remove("revision_num");
				cv.remove("team_server_id");
				cv.remove("owner_id");
				cv.remove("update_timestamp");
				
				// Mark dirty all tracks of the affected trips
				db.update("TRIP_DB4_TRACK_TABLE", 
						cv, 
						"trip_id" + where.toString() +
							" AND " + "to_delete" + " = 0", 
						null);				
				// Mark dirty all single routes of the affected trips
				db.update("TRIP_DB_ROUTE_TABLE", 
						cv, 
						"trip_id" + where.toString() +
							" AND " + "to_delete" + " = 0", 
						null);
				// Mark dirty all route points of the affected trips
				db.update("TRIP_DB_ROUTEPOINT_TABLE", 
						cv, 
						"to_delete = 0 AND route_id IN " +
							"(SELECT r._id FROM " + 
							"TRIP_DB_ROUTE_TABLE" + " AS r WHERE r.trip_id" +
							where.toString() +
							" AND r." + "to_delete" + " = 0)", 
						null);
				// Mark dirty all points of interest of the affected trips (media will be updated separately)
				db.update("TRIP_DB4_POI_TABLE", 
						cv, 
						"trip_id" + where.toString() +
							" AND " + "to_delete" + " = 0 AND " + 
								"has_media" + " != 1", 
						null);
				//Mark dirty points of interest that have media, including their media
				cv.put("dirty_flags_media", Integer.MAX_VALUE);
				// This update has to come after dirty_flags_media is added to cv and must match
				// only has_media = 1. The earlier POI update excluded those rows so that
				// media-less POIs do not get media flags.
				db.update("TRIP_DB4_POI_TABLE", 
						cv, 
						"trip_id" + where.toString() +
							" AND " + "to_delete" + " = 0 AND " + 
							"has_media" + " = 1", 
						null);
				
				// Listeners get the same timestamp that was written to update_timestamp.
				for (int i = 0; i < toReupload.size(); i++) {
					id = toReupload.get(i);
					notifyTripUpdate(id, timeStamp, false);
				}

			}
			
			// Handle local trips that exist on the phone but were not found on the server
			// The strategy is to delete non-dirty trips so they are no longer shown to the user
			// and dirty are reuploaded.
			//Create the list of all trips to delete.
			ArrayList<Integer> toDelete = new ArrayList<Integer>();
			if (toReupload.isEmpty()) {
				// With nothing reuploaded, every trip not found on the server is deleted,
				// including trips excluded by the flag check above.
				toDelete = notFoundOnServerIds;
			}
			else {
				boolean foundInReuploaded;
				for (Integer id_NotFoundOnServer : notFoundOnServerIds) {
					foundInReuploaded = false;
					for (Integer toReuploadId : toReupload) {
						if (id_NotFoundOnServer.equals(toReuploadId)) {
							foundInReuploaded = true;
							break;
						}
					}
					if (!foundInReuploaded) {
						toDelete.add(id_NotFoundOnServer);
					}
				}
			}
			
			if (!toDelete.isEmpty()) {
				int deletedTripId;
				for (Integer id : toDelete) {
					deletedTripId = id.intValue();
					// Deletion runs one row at a time so a notification is sent only for trips
					// that really existed. Child rows are not deleted here.
					int affectedRowsCounter = db.delete("TRIP_DB4_TRIP_TABLE", 
							"_id" + " = ?", new String[] {id.toString()}); 
					if (affectedRowsCounter > 0) {
						notifyTripDeletion(deletedTripId, true);
					}
				} 
			}			
		}
	}
	
	/**
	 * Returns ids of local trips that were not found on the server.
	 * @param foundOnServer   Server ids of all trips just received from the server.
	 * @param owningTeams     Information about the teams the current user belongs to.
	 * @return A list of identifying trip's local ids (primary key from TRIP_DB4_TRIP_TABLE).
	 */
	private ArrayList<Integer> getIdsOfTripsNotFoundOnServer(Vector<Integer> foundOnServer, List<Team> owningTeams){
		
		//Teams information that we can get from user's account on the server.
		int teamCount = 0;
		
		ArrayList<Integer> ids = new ArrayList<Integer>();

		if(owningTeams != null){
			teamCount = owningTeams.size();
		}

		int serverIdCount = foundOnServer.size();
		StringBuilder where = new StringBuilder("SELECT _id FROM " + 
				"TRIP_DB4_TRIP_TABLE" + " AS trp WHERE " +
				"server_id" + " NOT IN (");
				
		for (int i = 0; i < serverIdCount; i++) {
			if (0 != i)
				where.append(",");
			
			where.append(foundOnServer.get(i));
		}

		// The comma comes only when ids were written, so the list reads "(-1)" for an empty vector
		// and "(3,8,-1)" for ids 3 and 8.
		if(!foundOnServer.isEmpty())
			where.append(",");
		
		where.append(-1).append(")");
		
		//Add contingency for teams, (according to teams info from server).
		if(teamCount > 0) {
			where.append(" AND (((");
			where.append("team_server_id" + " IS NULL");
			where.append(" OR " + "team_server_id" + " = " + 
					-1);
			where.append(") AND " + "owner_id" + " = " + 
					ConfigurationManager.userId.get());
			where.append(") OR " + "team_server_id" + " IN (");
				for (int i=0;i<teamCount;i++){
					
					if (0 != i)
						where.append(",");
					Team t = owningTeams.get(i);
					where.append(t.getServerId());
				}
			where.append("))");
		}
		
		Debug.debugWrite("SQLTM:: Get trips that are not found on server: " + where);
		Cursor c = null;
		try {
			c = db.rawQuery(where.toString(), null);
			ids.ensureCapacity(c.getCount());
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		
		return ids;
	}

	/**
	 * Only trips whose flags include getFlag(14) are deleted; ids in the vector without that flag
	 * are left untouched. An empty vector does nothing.
	 */
	public final void removeTripsMarkedForDeletion(Vector<Integer> trip_ids) {
		if (trip_ids.size() > 0) {
			// A bit test: (flags & F) = F holds only when every bit of F is set.
			String clause = "flags" + " & " + getFlag(14) + 
				" = " + getFlag(14);
			clause += " AND " + "_id" + " IN (";
			for (int i = 0; i < trip_ids.size(); ++i) {
				if (i != 0) {
					clause += ", ";
				}
				clause += trip_ids.get(i).toString();
			}			
			clause += ")";
			db.delete("TRIP_DB4_TRIP_TABLE", clause, null);
		}
	}
	
	@Override
	public boolean exists(int serverId) {
		boolean result = false;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT EXISTS (SELECT * FROM " + "TRIP_DB4_TRIP_TABLE" + 
					" WHERE " + "server_id" + " = " + serverId + ")", null);
			if (c.moveToFirst()) {
				result = (c.getInt(0) == 1);
			}
		}
		finally {
			if (c != null) {
				c.close(); 
			}
		}
		return result;
	}
	
	/**
	 * Returns true if at least one trip matches both the owner and the product id.
	 */
	public boolean exists(long userID, int productId) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + "_id" + " FROM " + "TRIP_DB4_TRIP_TABLE" + " WHERE " + "owner_id" + " = " + userID
					+ " AND " + "product_id" + " = " + productId, null);
			if (c.getCount() > 0) {				
				return true;
			} 
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}
	
	/**
	 * Returns false when no local trip has this server id, so a trip unknown locally does not
	 * count as different.
	 */
	public boolean isDifferentThanLocal(int trip_server_id,
			int server_revision_num) {
		boolean different = false;
		Cursor c = null;
		try {
			c = db.rawQuery(
					"SELECT EXISTS (SELECT * FROM " + "TRIP_DB4_TRIP_TABLE" + 
					" WHERE " + "server_id" + " = " + trip_server_id + " AND " + server_revision_num + 
					" != " + "revision_num" + ")"
					, null);   
			if (c.moveToFirst()) {
				different = (c.getInt(0) == 1);
			}
		}
		finally {
			if (c != null) {
				c.close(); 
			}
		}
		return different;
	}
	
	/**
	 * Each pair is {flag index, wanted value}: 0 needs the bit cleared, and 1 needs it set. Any
	 * other value adds the bare "flags & F" term, which is true whenever the bit is set. An empty
	 * array returns every trip id.
	 */
	@Override
	public int[] getTripIdsByFlags(int[][] flag_value) {
		String where = "SELECT " + "_id" + " FROM " + "TRIP_DB4_TRIP_TABLE";
		for (int i = 0; i < flag_value.length; ++i) {
			where += (i == 0 ? " WHERE " : " AND ");
			where += "flags" + " & " + getFlag(flag_value[i][0]);
			if (flag_value[i][1] == 0) {
				where += " = 0";
			}
			else if (flag_value[i][1] == 1) {
				where += " = " + getFlag(flag_value[i][0]);
			}
		}
		where += ";";
		
		Cursor c = null;
		try {
			c = db.rawQuery(where, null);   
			int[] result = new int[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				result[i] = c.getInt(0);
				++i;
			}
			return result;
		}
		finally {
			if (c != null) {
				c.close(); 
			}
		}
	}
	
	@Override
	public InputStream getMedia(int poi_id) {
		String where = "SELECT " + "file_name" + " FROM " + "TRIP_DB4_POI_TABLE" + 
				" WHERE " + "_id" + " = " + poi_id;
		InputStream result = null;
		Cursor c = null;
		try {
			c = db.rawQuery(where, null);
			if (c.moveToFirst()) {
				try {					
					result = getFileFromInternalStorage(c.getString(0));
				}
				catch (Exception e) {
					Debug.debugWrite("SQLiteTM:: exception getting media: " + e);
					result = null;
				}
			}
		}
		finally {
			if (c != null) {
				c.close(); 
			}
		}
		return result;
	}
	
	@Override
	public void saveThumbnail(byte[] data, int id, int width, int height) {
		insertOrUpdateThumbnail(data, id, width, height);
	}

	public int[] getTripsToSyncWithWeb() {

		int currentUserId = (int) ConfigurationManager.userId.get();
		ArrayList<Team> usersTeams = getTeamsForUser(currentUserId);
		StringBuilder teamIds = new StringBuilder();
		
		teamIds.append("team_server_id" + " IN (");
		
		// The IN list is closed only when teams exist. Without teams, the team clause is left out
		// of the query entirely.
		if(!usersTeams.isEmpty()) {
			boolean comma = false;
			for (Team team : usersTeams) {
				if(comma == true){
					teamIds.append(",");
				}
				else{
					comma = true;
				}
				teamIds.append(team.getServerId());
			}
			teamIds.append(")");
		}
		
		// Trips are selected if they belong to the user or the user's teams and lack the
		// getFlag(11) bit. They must also lack getFlag(0), have getFlag(14) set, be dirty
		// themselves, or have children that are dirty or marked to_delete.
		String where = "SELECT trp." + "_id" + 
				" FROM " + "TRIP_DB4_TRIP_TABLE" + " AS trp" +
				" WHERE (" + "owner_id" + "=" + 
				currentUserId + (usersTeams.isEmpty()? "" : " OR " + teamIds.toString()) + ")" +
				" AND trp." + "flags" + 
				" & " + getFlag(11) + " = 0" +
				" AND (trp." + "flags" +
				" & " + getFlag(0) + " = 0" +
				" OR trp." + "flags" + 
				" & " + getFlag(14) + " = " +
				getFlag(14) + 
				" OR trp." + "dirty_flags" +
				" != 0" + 
				" OR trp." + "_id" + " IN (SELECT trk." +
				"trip_id" + " FROM " +
				"TRIP_DB4_TRACK_TABLE" + " AS trk" +
				" WHERE trk." + "to_delete" + 
				" = 1 OR (trk." +
				"dirty_flags" + 
				" != 0 AND EXISTS (SELECT * FROM " +
				"TRIP_DB4_TRACKPOINT_TABLE" + " AS trkpnt" +
				" WHERE trk." +
				"_id" + " = " +
				"trkpnt." + "track_id" + 
				")))" +
				" OR trp." + "_id" + " IN (SELECT p." +
				"trip_id" + " FROM " +
				"TRIP_DB4_POI_TABLE" + " AS p " +
				"WHERE p." + "dirty_flags" + 
				" != 0 OR p." + "to_delete" +
				" = 1 OR p." +	"dirty_flags_media" +
				" != 0)" +
				" OR trp." + "_id" + " IN (SELECT r." +
				"trip_id" + " FROM " +
				"TRIP_DB_ROUTE_TABLE" + " AS r " +
				"WHERE r." + "dirty_flags" +
				" != 0 OR r." + "to_delete" +
				" = 1)" +
				")";
		

		Cursor c = null;
		try {
			
			c = db.rawQuery(where, null);   
			int[] result = new int[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				result[i] = c.getInt(0);
				++i;
			}			
			return result;
		}
		finally {
			if (c != null) {
				c.close(); 
			}
		}
	}	
}
