package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Stores trips' tracks, track points and POI thumbnails in SQLite. The insert statements are
 * compiled on first use and then reused. Each statement has its own lock, because binding,
 * executing and clearing a shared statement must not interleave between threads.
 */
public class SQLiteTripManager extends TripManager {
	private Context context;	
	private SQLiteDatabase db;		
	
	private SQLiteStatement insertTrack;
	private final Object insertTrackLock = new Object();	
	private SQLiteStatement insertTrackPoint;
	private final Object insertTrackPointLock = new Object();
	private SQLiteStatement insertThumbnail;
	private final Object insertThumbnailLock = new Object();
	


	/** Gets the quantity of POIs of a certain type associated to a trip.
	 * @param trip_id ID of the trip to count POI from.
	 * @param type Type of POI to be counted.
	 * @return Quantity of POIs of the indicated type.
	 */
	public final int getMediaCount(int trip_id, String type) {		
		int cnt = 0; 
		// The type is passed as a query argument. String.valueOf turns a null type into the text
		// "null", which then takes part in the match.
		Cursor c = db.rawQuery(	"SELECT COUNT(*) FROM "
				+ "TRIP_DB4_POI_TABLE" + " WHERE trip_id = " + trip_id
				+ " AND type = ?", new String[] { String.valueOf(type) });
		// COUNT(*) always returns one row, so an empty result still gives 0.
		if (c.moveToFirst()) {
			cnt = c.getInt(0);
		}
		c.close();
		return cnt;
	}
	

	
	/** Gets the quantity of media-less POIs associated to a trip.
	 * @param trip_id ID of the trip to count POIs from.
	 * @return Quantity of media-less POIs.
	 */
	public final int getNonMediaCount(int trip_id) {		
		int cnt = 0;  
		// Only POIs whose has_media equals 0 are counted.
		Cursor c = db.rawQuery(	"SELECT COUNT(*) FROM "
				+ "TRIP_DB4_POI_TABLE" + " WHERE trip_id = " + trip_id
				+ " AND has_media = 0", null);
		if (c.moveToFirst()) {
			cnt = c.getInt(0);
		}
		c.close();
		return cnt;
	}
	


	/** Inserts (or updates) a thumbnail value for a given POI.
	 * @param thumbnail New value for the thumbnail.
	 * @param poi_id ID of the POI the thumbnail belongs to.
	 * @param width Width of the thumbnail.
	 * @param height Height of the thumbnail.
	 */
	public final void insertOrUpdateThumbnail(byte[] thumbnail, long poi_id, int width, int height) {
		// check that the POI exists before inserting or updating
		Cursor c = null;
		try {
			c = db.rawQuery(	
					"SELECT _id FROM " 
					+ "TRIP_DB4_POI_TABLE" + " WHERE _id = " + poi_id
					, null);
			// Nothing is written when the POI row does not exist.
			if (c.moveToFirst()) {
				// Check if the thumbnail exists			
				if (thumbnailExists(poi_id) == false) {
					// there is not a thumbnail in DB, we do an insert
					synchronized (insertThumbnailLock) {
						Debug.debugWrite("SQLTM:: inserting thumbnail for poi" + poi_id);					
						if (insertThumbnail == null) {							
							insertThumbnail = db.
								compileStatement("INSERT INTO " 
									+ "TRIP_DB_THUMBNAIL_TABLE"
									+ " ( " 
									+ "_id,poi_id,width,height,thumbnail" 									
									+ ") VALUES ("
									+ "?, ?, ?, ?, ?"
									+ ");");
							// params:
							// 1 - _id
							// 2 - poi_id
							// 3 - width
							// 4 - height
							// 5 - thumbnail														
						}
						
						SQLiteStatement cs = insertThumbnail;
						int p = 1;
									
						// A null _id lets the insert assign the row key.
						cs.bindNull(p++);
						// bind poi_id
						cs.bindLong(p++, poi_id);
						// bind width
						cs.bindLong(p++, width);
						// bind height
						cs.bindLong(p++, height);
						// bind thumbnail
						if(thumbnail != null){
							try{
								cs.bindBlob(p++, thumbnail);
							}catch(Exception e){		
								cs.bindNull(p++);
							}
						} else {
							cs.bindNull(p++);
						}
						
						// Bindings are cleared after each insert because the statement is shared
						// across calls.
						insertThumbnail.executeInsert();
						insertThumbnail.clearBindings();
					}
				} else {
					// The update matches on poi_id, so it rewrites every thumbnail row of that
					// POI.
					ContentValues cv = new ContentValues(3);
					cv.put("thumbnail", thumbnail);
					cv.put("width", width);
					cv.put("height", height);
					// update the thumbnail
					db.update("TRIP_DB_THUMBNAIL_TABLE", cv, "poi_id = " + poi_id, null);
				}
			}
		} finally {		
			if (c != null)
				c.close();
		}		
	}

	
	
	/** Checks if a thumbnail exists for a given POI.
	 * @param poi_id ID of the POI to check.
	 * @return <code>true</code> if there is a thumbnail.
	 */
	public final boolean thumbnailExists(long poi_id) {		
		boolean exists = false;
		Cursor c = db.rawQuery(	
				"SELECT EXISTS (SELECT * FROM " 
				+ "TRIP_DB_THUMBNAIL_TABLE" + " " 
				+ "WHERE poi_id IN (SELECT _id FROM " 
				+ "TRIP_DB4_POI_TABLE" + " " 
				+ "WHERE _id = " + poi_id + "))"
				, null);
		try {
			if (c.moveToFirst()) {
				// EXISTS yields 0 or 1. The nested query also requires that the POI row still
				// exists.
				exists = c.getInt(0) == 1 ? true : false;
			}
		} finally {		
			if (c != null)
				c.close();
		}
		return exists;
	}
	
	

	/** Writes data to a file in the application's internal storage.
	 * @param data Bytes to be written.
	 * @param filename Name of the file.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void writeFileToInternalStorage(byte[] data, String filename) throws FileNotFoundException, IOException {	
		// The file is created in the app's private files directory and replaces any existing file
		// of the same name.
		FileOutputStream outStream = context.openFileOutput(filename, Context.MODE_WORLD_READABLE);			
		try {
			outStream.write(data);
		} finally {
			if(outStream != null){
				outStream.close();
			}
		}
	}
	
	

	/** Opens a file from the application's internal storage.
	 * @param filename Name of the file.
	 * @return Stream to read the file from.
	 * @throws FileNotFoundException
	 */
	private InputStream getFileFromInternalStorage(String filename) throws FileNotFoundException {
		// This throws FileNotFoundException when no file of that name exists.
		return context.openFileInput(filename);
	}	
	
	
	
	/** Gets the thumbnail value of a given POI.
	 * @param poi_id ID of the POI.
	 * @return Thumbnail as a Bitmap.
	 */
	public final Bitmap getThumbnail(long poi_id) {		
		Bitmap img = null;
		Cursor c = db.rawQuery(	"SELECT t.* FROM " 
									+ "TRIP_DB_THUMBNAIL_TABLE" + " AS t"
									+ ", " + "TRIP_DB4_POI_TABLE" + " AS p "
									+ "WHERE p._id = "
									+ poi_id + " AND p._id = t.poi_id"
				, null);
		try {
			if (c.moveToFirst()) {	
				// The column is looked up by name because t.* returns every thumbnail column.
				byte[] blob = c.getBlob(c.getColumnIndex("thumbnail"));  
				// decodeByteArray returns null when the bytes are not a decodable image.
				img = BitmapFactory.decodeByteArray(blob , 0 , blob.length);	
			}
		}  catch (Throwable e) {
			Log.w("SqliteTM>getThumbnail","Error retrieving from db: "+e);
		}finally {		
			if (c != null)
				c.close();
		}
		return img;
	}
	
	

	/** Inserts a Track into the DB.
	 * @param tk Track to be inserted.
	 * @param trip_id ID of the trip the track belongs to.
	 * @return 3 if inserted, 2 if skipped because it was deleted on web,
	 * 0 if it failed or the track is already present.
	 */
	private final int insertTrack(Track tk, long trip_id) {
		int retVal = 0;
		if (!tk.isDeletedOnWeb()) { 
			// The lock covers the lazy compile and the whole bind, execute and clear sequence. It
			// also covers the point inserts below, so a track and its points are written without
			// another track insert in between.
			synchronized (insertTrackLock) {
				if (insertTrack == null) {	
					insertTrack = db.compileStatement(	
							"INSERT INTO " 
									+ "TRIP_DB4_TRACK_TABLE"
									+ " ( " 
									+ "_id,trip_id,name,desc,distance,"
									+ "total_time,calories,resting_time,unaccounted_time,active_distance"
									+ ",point_deduction_applied" 
									+ ",to_delete" 
									+ ",server_id" 
									+ ",dirty_flags"
									+ ",last_sync_index"
									+ ",guid_string"
									+ ") VALUES ("
									+ "?, ?, ?, ?, ?,   " // _id, trip_id, name, desc, distance
									+ "?, ?, ?, ?, ?,   " // total_time, calories, resting_time, unaccounted_time, active_distance
									+ "?, ?, ?, ?, ?,  " // point_deducted, to_delete, server_id, dirty_flags, last_sync_index
									+ "?" // guid_string
									+ ");");
					// params:
					// 1 - _id
					// 2 - trip_id
					// 3 - name
					// 4 - description
					// 5 - distance
					// 6 - total_time
					// 7 - calories
					// 8 - resting_time
					// 9 - unaccounted_time
					// 10 - active_distance
					// 11 - point_deducted
					// 12 - to_delete
					// 13 - server_id
					// 14 - dirty_flags
					// 15 - last_sync_index
					// 16 - guid_string
				}
				
				// if the track exists on DB don't insert
				if (tk.getServerId() == -1 
						|| !isSameServerIDPresent(trip_id, tk.getServerId(), "TRIP_DB4_TRACK_TABLE")) {
					//bind the trip
					SQLiteStatement cs;
					cs=insertTrack;					
					int p = 1;				
					// _id is bound as null, so the row id comes from the insert itself.
					// executeInsert returns that id, or -1 on failure.
					cs.bindNull(p++);
					// bind trip id
					cs.bindLong(p++, trip_id);
					// bind name
					if (tk.getName() != null)
						cs.bindString(p++, tk.getName());
					else
						cs.bindNull(p++);
					// bind description
					if (tk.getDescription() != null)
						cs.bindString(p++, tk.getDescription());
					else
						cs.bindNull(p++);
					// bind distance
					cs.bindDouble(p++, tk.getDistance());
					// bind total time in seconds
					cs.bindLong(p++, tk.getTotalTime());
					// bind calories
					cs.bindLong(p++, tk.getCalories());
					// bind resting time
					cs.bindLong(p++, tk.getRestingTime());
					// bind unaccounted time
					cs.bindLong(p++, tk.getUnaccountedTime());
					// bind active distance
					cs.bindDouble(p++, tk.getActiveDistance());
					// bind point deducted
					cs.bindLong(p++, tk.isPointReductionApplied() ? 1 : 0);
					// bind to delete
					cs.bindLong(p++, tk.isToDelete() ? 1 : 0);
					// bind server id
					cs.bindLong(p++, tk.getServerId());
					// bind dirty_flags
					cs.bindLong(p++, tk.getSyncDirtyFlags());
					// bind last sync index
					cs.bindLong(p++, tk.getNextPointToSyncIdx());
					// bind the GUID
					if(tk.getGUIDString() != null){
						cs.bindString(p++, tk.getGUIDString());
					}else{
						cs.bindNull(p++);
					}
					
					long reval = insertTrack.executeInsert();
					// Bindings are cleared because the statement is reused on the next call.
					insertTrack.clearBindings();
					if (reval != -1) {
						// The new row id is narrowed to int because track ids are ints everywhere
						// else in this class.
						tk.setId((int)reval);
						tk.onSavedToLocalStorage();
						// bind the points in the track
						Vector<GpsPosition> points = tk.getPositions();
						// MAX over a track with no points yields NULL, which getLong reads as 0,
						// so the first point gets order 1. If points already exist with max order
						// 7, numbering continues at 8.
						long tpOrder = getNextOrderInTrack((int)reval);
						for (int i = 0; i < points.size(); ++i, ++tpOrder)
							insertTrackPoint(points.elementAt(i), tpOrder, reval);
						// This marks every in-memory position as saved. An empty position vector
						// leaves the index at -1.
						tk.setLastSavedPositionIdx(points.size() - 1);
						Debug.debugWrite("SQLTM:: "
								+ "Track w/ id " + tk.getId() + " - sid " + tk.getServerId() 
								+ " has been inserted to DB for trip " + trip_id);
						retVal = 3;
					} else {
						retVal = 0;
						Debug.debugWrite("SQLTM:: "
								+ "Track w/ id " + tk.getId() + " - sid " + tk.getServerId() 
								+ " could NOT be inserted to DB for trip " + trip_id);
					}
				}
			}
		} else {
			Debug.debugWrite("SQLTM:: "
					+ "Track w/ id " + tk.getId() + " - sid " + tk.getServerId() 
					+ " was deleted and will not be inserted to local DB");
			retVal = 2;
		}
		return retVal;
	}


	
	/** Inserts a Track Point into the DB.
	 * @param position Track Point to be inserted.
	 * @param trackpoint_order Order of the track point within the track.
	 * @param track_id ID of the track the point belongs to.
	 */
	private final void insertTrackPoint(GpsPosition position, long trackpoint_order, long track_id) {	
		synchronized (insertTrackPointLock) {
			Debug.debugWrite("SQLTM:: insertTrackPoint track_id=" + track_id + ", order=" + trackpoint_order);
			if (insertTrackPoint == null) {
				insertTrackPoint = db.compileStatement("INSERT INTO "
								+ "TRIP_DB4_TRACKPOINT_TABLE"
								+ " ( " 
								+ "_id,track_id,type,timestamp,latitude"
								+ ",longitude,altitude,speed,nav_action_id,nav_label"
								+ ",zoom_level,order_in_track,mode,accuracy"								
								+ ") VALUES (" 
								+ "?, ?, ?, ?, ?, " //"_id,track_id,type,timestamp,latitude,"
								+ "?, ?, ?, ?, ?, " //"longitude,altitude,speed,nav_action_id,nav_label,"
								+ "?, ?, ?, ?"		//"zoom_level,order_in_track,mode,accuracy"								
								+");");
				// params:
				// 1 - _id
				// 2 - track_id
				// 3 - type
				// 4 - timestamp
				// 5 - latitude
				// 6 - longitude
				// 7 - altitude
				// 8 - speed
				// 9 - nav_action_id
				// 10 - nav_label
				// 11 - zoom_level
				// 12 - order in track
				// 13 - mode of position of precise loc
				// 14 - accuracy of position of precise loc				
			}
						
			SQLiteStatement cs = insertTrackPoint;
			int p = 1; 
			cs.bindNull(p++);
			// bind track_id
			cs.bindLong(p++, track_id);
			// bind type
			cs.bindLong(p++, position.getType());
			GpsFixData location = position.getGpsFixData();
			// bind timestamp
			cs.bindLong(p++, location.getSystemTimestamp());
			// bind latitude
			cs.bindDouble(p++, location.getLatitude());
			// bind longitude
			cs.bindDouble(p++, location.getLongitude());
			// bind alt
			if (location.isAltitudeAvailable())
				cs.bindLong(p++, Serialization.serializeDistance(location.getAltitude()));
			else
				cs.bindNull(p++);
			// bind speed
			cs.bindDouble(p++, location.getSpeed());
			// bind actionId if available
			if (position.getNavAction() != null)
				cs.bindString(p++, position.getNavAction());
			else
				cs.bindNull(p++);
			// bind label if available
			if (position.getNavLabel() != null)
				cs.bindString(p++, position.getNavLabel());
			else
				cs.bindNull(p++);
			// bind zoom level
			cs.bindLong(p++, position.getZoomLevel());
			// bind order in track
			cs.bindLong(p++, trackpoint_order);
			// Mode and accuracy are bound together, or both are null when there is no precision
			// location.
			if(position.getPrecisionLocation() != null){
				cs.bindLong(p++, position.getPrecisionLocation().getMode());
				cs.bindDouble(p++, position.getPrecisionLocation().getAccuracy());
			} else {
				cs.bindNull(p++);
				cs.bindNull(p++);
			}
			
			// A failed point insert is logged and skipped, so the remaining points are still
			// written. The finally block clears the bindings even when the insert throws.
			try{
				insertTrackPoint.executeInsert();
			}
			catch(Exception e){
				Log.w("SqliteTM","Error inserting trackpoint(order="+trackpoint_order+") of track(id="+track_id+").");
				e.printStackTrace();
			}finally{
				insertTrackPoint.clearBindings();
			}			
		}
	}	
	


	/** Gets the next order value for a Track associated to a trip.
	 * @param track_id ID of the track.
	 * @return Next available order value.
	 */
	private final long getNextOrderInTrack(int track_id) {
		long trackpoint_order = 1;
		Cursor c = db.rawQuery(	"SELECT MAX(order_in_track) FROM " 
				+ "TRIP_DB4_TRACKPOINT_TABLE" + " WHERE track_id = " + track_id
				, null);
		try {
			if (c.moveToFirst()) {
				trackpoint_order = c.getLong(0) + 1;
			}
		} finally {		
			c.close();
		}
		return trackpoint_order;
	}
	
	

	/** Updates a track in the Data Base.
	 * @param track Track to be updated.
	 * @return 1 if the track was updated, 0 if nothing was updated or the update failed,
	 * 2 if the track was deleted on web and removed from the DB.
	 */
	public final int updateTrack(Track track) {
		int retVal;
		// The write lock is held across the entire update. This keeps the positions and the save
		// index unchanged between reading the size and inserting the points.
		track.writeLock();
		try {
			if (!track.isDeletedOnWeb()) { 
				boolean updated = false;		
				boolean failure = false;
				// Save basic information
				if (track.needsSavingToLocalStorage() == true) {
					ContentValues cv = new ContentValues(30);
									
					if (track.needsSavingName()) {
						if (track.getName() != null)
							cv.put("name", track.getName());
						else
							cv.putNull("name");
					}
					if (track.needsSavingDescription()) {
						if (track.getDescription() != null)
							cv.put("desc", track.getDescription());
						else
							cv.putNull("desc");
					}
					if (track.needsSavingDistance())
						cv.put("distance", (Double)track.getDistance());
					if (track.needsSavingTotalTime())
						cv.put("total_time", (Integer)track.getTotalTime());
					if (track.needsSavingCals())
						cv.put("calories", (Integer)track.getCalories());
					if (track.needsSavingRestingTime())
						cv.put("resting_time", (Integer)track.getRestingTime());
					if (track.needsSavingUnccntTime())
						cv.put("unaccounted_time", (Integer)track.getUnaccountedTime());
					if (track.needsSavingActiveDist())
						cv.put("active_distance", (Double)track.getActiveDistance());
					if (track.needsSavingPntReductionAppliedFlag())
						cv.put("point_deduction_applied", track.isPointReductionApplied() ? 1 : 0);
					if (track.needsSavingToDeleteFlag())
						cv.put("to_delete", track.isToDelete() ? 1 : 0);
					if (track.needsSavingServerId())
						cv.put("server_id", (Integer)track.getServerId());
					if (track.needsSavingSyncDirtyFlags())
						cv.put("dirty_flags", (Integer)track.getSyncDirtyFlags());
					if (track.needsSavingNextPntToSyncIdx())
						cv.put("last_sync_index", (Integer)track.getNextPointToSyncIdx());;
					if (track.needsSavingGUIDString()){
						if(track.getGUIDString() != null)
							cv.put("guid_string", track.getGUIDString());
						else
							cv.putNull("guid_string");
					}
					
					int t = db.update("TRIP_DB4_TRACK_TABLE", cv, "_id = ?", 
								new String[] {  Integer.toString(track.getId())   } );
					if (t > 0) {
						updated = true;
						track.onSavedToLocalStorage();
					} else {
						// Zero rows updated means no track row has this id. Points are then not
						// saved either, and the method returns 0.
						failure = true;
					}
				}
				
				// Save non-synced gps points
				if (!failure) {
					// When the GPS data changed, every stored point of the track is deleted and
					// the saved index is reset to -1. The order lookup below then finds no rows
					// and restarts numbering at 1.
					if (track.isGpsDataChanged()) {
						// clear gps data changed
						track.setGpsDataChanged(false);
						// Delete all GPS points
						int t = deleteGpsPointsOfTrack(track.getId());
						// reset the last saved idx
						track.setLastSavedPositionIdx(-1);
						// Track was updated
						updated = updated || t > 0;
					}
					// Save points instead, only saving non synced ones.
					Vector<GpsPosition> points = track.getPositions();
					long tpOrder = getNextOrderInTrack(track.getId());
					// points must contain ALL the points even when saving 
					//		only non synced ones
					int sz = points.size();
					// Only positions from this index onward are inserted. The vector still holds
					// all positions, so the index refers to the full list.
					int nextPIdxToSave = track.getNextPositionIdxToSave();
					for (int i = nextPIdxToSave; i < sz; ++i, ++tpOrder) {
						insertTrackPoint(points.elementAt(i), tpOrder, track.getId());
					}
					track.setLastSavedPositionIdx(sz - 1);
					// Track was updated
					updated = updated || nextPIdxToSave < sz;
		
					Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() 
							+ " - sid " + track.getServerId() + " has been updated in DB");
				}
				retVal = updated ? 1 : 0;
			} else {
				// A track deleted on the web is removed locally instead of updated. The return
				// code is 2.
				deleteTrack(track.getId());			
				Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() + " - sid " + track.getServerId() 
						+ " was deleted on web and from local DB");
				retVal = 2;
			}
		} finally {
			track.writeUnlock();
		}
		return retVal;
	}
	
	
	
	/** Removes a Track from the DB.
	 * @param track_id ID of the Track to be removed.
	 */
	public final void deleteTrack(int track_id) {
		db.delete("TRIP_DB4_TRACK_TABLE", "_id = " + track_id, null);
	}
	
	
	
	/** Removes all Track Points bound to a Track from the DB.
	 * @param track_id ID of the Track whose points are to be removed.
	 * @return Number of removed points.
	 */
	private final int deleteGpsPointsOfTrack(int track_id) {
		// Returns the number of deleted rows. updateTrack uses it to tell whether anything
		// changed.
		return db.delete("TRIP_DB4_TRACKPOINT_TABLE", "track_id = " + track_id, null);
	}	

	
}
