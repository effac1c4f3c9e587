package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

/**
 * The SQLiteTripManager manages persistence to sqlite
 */
public class SQLiteTripManager extends TripManager
{
    // SQLiteDatabase that will be the DataBase Connection
    private SQLiteDatabase db;
    
    /**
     * insertPOI Wrappers and lockers for transaction
     */
    private SQLiteStatement insertPOI;
    private final Object insertPOILock = new Object();
    
    //This method inserts the current poi into the database.
	public final int insertPoi(final PointOfInterest currPOI, final long tripId)
	{
	    // Return codes: 0 not inserted (failure or duplicate server id), 2 deleted on web, 3
	    // inserted.
	    int return_val = 0;
	    
	    ////////////////////////////////////////////////////////////////////////
	    //Check removal of POI instead of insertion
	    if (currPOI.isDeletedOnWeb())
	    {
	    	//POI has been deleted at the server.  We should not insert this POI
	    	//into local DB.
	    	return_val = 2; //DeletedOnWeb;
	        Debug.debugWrite("SQLTM:: POI w/ id " + currPOI.getId() 
	        		+ " - sid " + currPOI.getServerId() 
	        		+ "was deleted and will not be inserted to db");
	        return return_val;
	    }
	    
	    ////////////////////////////////////////////////////////////////////////
	    //Check insertion of POI
	    synchronized (insertPOILock)
	    {
			// The statement is compiled once and reused; the lock keeps binding, executing and
			// clearing from interleaving between threads.
			if (insertPOI == null)
			insertPOI = db.compileStatement
			("INSERT INTO "	+ "TRIP_DB4_POI_TABLE" +	" ( "
				+	"_id"
				+	"," + "trip_id"
				+	"," + "server_id"
				+	"," + "timestamp"
				+	"," + "latitude"
				+	"," + "longitude"
				+	"," + "altitude"
				+	"," + "order_in_trip"
				+	"," + "name"
				+	"," + "desc"
				+	"," + "server_media_id"
				+	"," + "author"
				+	"," + "type"
                +   "," + "content_type"
				+	"," + "copyright"
				+	"," + "file_name"
				+	"," + "size"
				+	"," + "youtube_id"
				+   "," + "has_media"
                +   "," + "poi_type"
                +   "," + "subtype"
				+	"," + "to_delete"
				+	"," + "dirty_flags"
				+	"," + "dirty_flags_media"
				+	"," + "flags"
				+	"," + "mode"
				+	"," + "accuracy"
				+	"," + "guid_string"
				+ ") " +
				"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
				+ "  ?, ?, ?, ?, ?, ?, ?, ?);");
	        
	        // A server id of -1 marks a POI not yet known to the server and is always inserted;
	        // otherwise a POI whose server id already exists for this trip is skipped and 0 is
	        // returned.
	        if (currPOI.getServerId() == -1 
	        		|| !isSameServerIDPresent(tripId, currPOI.getServerId(), "TRIP_DB4_POI_TABLE"))
	        {
	        	Debug.debugWrite("SQLTM:: POI w/ " 
	        			+ " Insert POI called! ");
	        	
	        	//Insert to local DB
		        int i = 1; //init bind at 1
		        // Bind order must match the 28-column list in the INSERT text exactly; each branch
		        // below advances i by the same count whether it binds a value or NULL.
		        insertPOI.bindNull(i++);  //this is id, SQLite will autoincrement
		        insertPOI.bindLong(i++, tripId);
		        insertPOI.bindLong(i++, currPOI.getServerId()); 
		        insertPOI.bindLong(i++, currPOI.getTimestamp()); //TIME
		        insertPOI.bindDouble(i++, currPOI.getLatitude()); //LAT
		        insertPOI.bindDouble(i++, currPOI.getLongitude()); //LON
		        
		        if (currPOI.isAltitudeAvailable())
		        {
		            insertPOI.bindLong(i++, Serialization.serializeDistance(currPOI.getAltitude())); //ALT
		        }
		        else
		        {
		            insertPOI.bindNull(i++);
		        }
		
		        insertPOI.bindLong(i++, currPOI.getOrderInTrip()); //orderInTrip
		        
		        String name = currPOI.getName();
		        if (name != null)
		        {
		        	insertPOI.bindString(i++, name); //name
		        }
		        else
		        {
		        	insertPOI.bindNull(i++);
		        }
		        
		        String desc = currPOI.getDescription();
		        if (desc != null)
		        {
		        	insertPOI.bindString(i++, desc);
		        }
		        else
		        {
		        	insertPOI.bindNull(i++);
		        }
		           
		        //Bind media
		        Media currMedia = currPOI.getMedia();
		         
		        if (currMedia != null)
		        {
		        	insertPOI.bindLong(i++, currMedia.getServerId());
		            String author = currMedia.getAuthor();         
		            if (author != null)
		            {
		            	insertPOI.bindString(i++, author);
		            }
		            else
		            {
		            	insertPOI.bindNull(i++);
		            }
		            String type = currMedia.getType();
		            if (type != null)
		            {
		            	insertPOI.bindString(i++, type);
		            }
		            else
		            {
		            	insertPOI.bindNull(i++);
		            }
		            
                    String content_type = currMedia.getContentType();
                    if (content_type != null)
                    {
                        insertPOI.bindString(i++, content_type);
                    }
                    else
                    {
                        insertPOI.bindNull(i++);
                    }
                    
		            String copyright = currMedia.getCopyright();
		            if (copyright != null)
		            {
		            	insertPOI.bindString(i++, copyright);
		            }
		            else
		            {
		            	insertPOI.bindNull(i++);
		            }
		            String fileName = currMedia.getFilename();
		            if (fileName != null)
		            {
		            	insertPOI.bindString(i++, fileName);
		            }
		            else
		            {
		            	insertPOI.bindNull(i++);
		            }
		            insertPOI.bindLong(i++, currMedia.getSize()); //media size
		            String youtube_id = currMedia.getYouTubeMediaID();
		            if (youtube_id != null)
		            {
		            	insertPOI.bindString(i++, youtube_id);
		            }
		            else
		            {
		            	insertPOI.bindNull(i++);
		            }
		            insertPOI.bindLong(i++, 1); //has media
		        }
		        else
		        {
		        	//no media
		        	insertPOI.bindLong(i++, -1);
		        	insertPOI.bindNull(i++);
		        	insertPOI.bindNull(i++);
		        	insertPOI.bindNull(i++);
		        	insertPOI.bindNull(i++);
                    insertPOI.bindNull(i++); //file name
		           
		            insertPOI.bindLong(i++, 0); //media size
		           
		            insertPOI.bindNull(i++);
		            // has_media is 0 here and 1 in the media branch; updateMedia writes the same
		            // flag.
		            insertPOI.bindLong(i++, 0); //no media
		        }
		        
		        insertPOI.bindLong(i++, currPOI.getType()); //POI type
		        insertPOI.bindLong(i++, currPOI.getSubType()); //POI subtype
		        insertPOI.bindLong(i++, (currPOI.isToDelete() ? 1 : 0)); //POI toDelete flag
		        insertPOI.bindLong(i++, currPOI.getSyncDirtyFlags()); //POI sync dirty flags
		        
		        // dirty_flags_media is 0 when there is no media, matching updateMedia's no-media
		        // case.
		        if (currMedia != null)
		        {
		        	insertPOI.bindLong(i++, currMedia.getSyncDirtyFlags());
		        }
		        else
		        {
		        	insertPOI.bindLong(i++, 0);
		        }
		        
		        insertPOI.bindLong(i++, currPOI.getFlags());	   
		        
		        //Precision Location
		        final PrecisionLocation pl = currPOI.getPrecisionLocation();
		        if(pl != null)
		        {
		            insertPOI.bindLong(i++, pl.getMode());
		        }
		        else
		        {
		        	// Leaves mode unbound on purpose; it is NULL because of the clearBindings
		        	// after the previous insert.
		        	i++;
		        }
		        
		        if(currPOI.getPrecisionLocation() != null && currPOI.getPrecisionLocation().hasAccuracy())
		        {
		            insertPOI.bindDouble(i++, currPOI.getPrecisionLocation().getAccuracy());
		        }
		        else
		        {
		        	insertPOI.bindNull(i++); //acc 			
		        }
		        
		        final String guidVal = currPOI.getGUIDString();
                if (guidVal != null)
                {
                	insertPOI.bindString(i++, guidVal); //guid
                }
                else
                {
                   	insertPOI.bindNull(i++);
                }
		        
			    // executeInsert returns the new rowid, or -1 when the insert fails, so the -1
			    // check below depends on this cast keeping -1 as -1.
			    currPOI.setId((int)insertPOI.executeInsert());
			    // Clearing after every insert resets all parameters to NULL, so a slot skipped
			    // with i++ (the mode slot when there is no PrecisionLocation) is stored as NULL
			    // rather than the previous POI's value.
			    insertPOI.clearBindings();
			    
			    if (currPOI.getId() != -1)
			    {
			        // Saved-state is only marked after a successful insert, so a failed POI is
			        // still seen as needing saving.
			        currPOI.onSavedToLocalStorage();
			        if (currMedia != null)
			        {
			        	currMedia.onSavedToLocalStorage();
			        }
			        return_val = 3; //inserted
			        Debug.debugWrite("SQLTM:: POI w/ id " + currPOI.getId() + " - sid " 
		        		+ currPOI.getServerId() 
		        		+ " has been inserted to DB for trip " + tripId);
			    }
			    else
			    {
			        return_val = 0; //Could Not be inserted
			        Debug.debugWrite("SQLTM:: POI w/ id " + currPOI.getId() + " - sid " 
			        		+ currPOI.getServerId() 
			        		+ " could not be inserted to DB for trip " + tripId);
			    }
			}
	    }
	    	   
	    return return_val;
    }
    
	/**
	 * Update POI
	 *
	 * @param POIToUpdate
	 * @return res (1 => update ok)
	 */
	public final int updatePOI(final PointOfInterest POIToUpdate)
	{
		// The count returned by readLock is handed back to readUnlock in the finally block, so
		// every return path, including the early deleted-on-web one, releases the lock.
		int readLockCount = POIToUpdate.readLock();
		try
		{
			boolean res = false;
		
			//Check removal of POI instead of updation
			if (POIToUpdate.isDeletedOnWeb())
			{
				//POI has been deleted at the server.  Remove the POI from local DB
				deletePOI(POIToUpdate.getId());
				Debug.debugWrite("SQLTM:: POI w/ id " + POIToUpdate.getId() 
					+ " - sid " 
					+ POIToUpdate.getServerId() 
				 	+ "was deleted on web and from local db");
				// Returns 2 before any update, so no other field of a web-deleted POI is written.
				return 2; //DeletedOnWeb;
			}
		  
	      	//update POI
			if (POIToUpdate.needsSavingToLocalStorage() || POIToUpdate.needsSavingPrecLoc())
			{
				// update in DB
				int ret_val = 0;
				// Only fields whose needsSaving flag is set are put, so untouched columns keep
				// their stored values.
				ContentValues val = new ContentValues(30);
				
				if (POIToUpdate.needsSavingServerId())
				{
					val.put("server_id", POIToUpdate.getServerId()); //server_id
				}
				if (POIToUpdate.needsSavingLatitude())
				{
					val.put("latitude", POIToUpdate.getLatitude()); //latitude
				}
				if (POIToUpdate.needsSavingLongitude())
				{
					val.put("longitude", POIToUpdate.getLongitude()); //longitude
				}
				
				if (POIToUpdate.needsSavingAltitude())
				{
	                if (POIToUpdate.isAltitudeAvailable())
	                {
	                	val.put("altitude", 
		                		Serialization.serializeDistance(POIToUpdate.getAltitude())); 
	                }
	                else
	                {
	                   val.putNull("altitude");
	                }
				}
				
				if (POIToUpdate.needsSavingOrderInTrip())
		        {
					val.put("order_in_trip", POIToUpdate.getOrderInTrip());
				}
				if (POIToUpdate.needsSavingName())
				{
					String name = POIToUpdate.getName();
					if (name != null)
					{
						val.put("name", POIToUpdate.getName());
					}
					else
					{
						val.putNull("name");
					}
				}
				if (POIToUpdate.needsSavingDescription())
				{
					String desc = POIToUpdate.getDescription();
					if (desc != null)
					{
						val.put("desc",
								POIToUpdate.getDescription());
					}
					else
					{
						val.putNull("desc");
					}
				}
				if (POIToUpdate.needsSavingType())
				{
					val.put("poi_type", POIToUpdate.getType());
				}
				
				if (POIToUpdate.needsSavingSubtype())
				{
					val.put("subtype", POIToUpdate.getSubType());
				}
				
				if (POIToUpdate.needsSavingToDeleteFlag())
				{
					val.put("to_delete",
							(POIToUpdate.isToDelete() ? 1 : 0)); 
				}
				
				if (POIToUpdate.needsSavingSyncDirtyFlags())
				{
					val.put("dirty_flags", POIToUpdate.getSyncDirtyFlags()); 
				}
				
				if (POIToUpdate.needsSavingFlags())
				{
					val.put("flags", POIToUpdate.getFlags());
				}
				// A missing PrecisionLocation clears both mode and accuracy; a present one writes
				// only the parts it reports as changed.
				if (POIToUpdate.needsSavingPrecLoc())
				{
					PrecisionLocation pl = POIToUpdate.getPrecisionLocation();
					if (pl != null)
					{
						if (pl.needsSavingMode())
						{
							val.put("mode", pl.getMode());
						}
						if (pl.needsSavingAccuracy())
						{
							if (pl.hasAccuracy())
							{
								val.put("accuracy", pl.getAccuracy());
							}
							else
							{
								val.putNull("accuracy");
							}
						}
					}
					else
					{
						val.putNull("mode");
						val.putNull("accuracy");
					}
				}
				if (POIToUpdate.needsSavingGUIDString())
				{
					String guid = POIToUpdate.getGUIDString();
					if (guid != null)
					{
						val.put("guid_string", POIToUpdate.getGUIDString());
					}
					else
					{
						val.putNull("guid_string");
					}
				}
				// An empty ContentValues is not passed to update; ret_val then stays 0 and res
				// false.
				if (val.size() > 0)
				{
					 ret_val = db.update("TRIP_DB4_POI_TABLE", val, 
						    "_id" + " = ?",
						    new String[] { Integer.toString(POIToUpdate.getId()) });
				}
				res = (ret_val > 0 ? true : false);
			}
			
			// The result is 1 if either the POI row update or the media update changed a row.
			if (POIToUpdate.needsSavingMedia())
			{
				//Update Media
				Media m = POIToUpdate.getMedia();
				int mediaRes = updateMedia(m, POIToUpdate.getId());
				if (res == true || mediaRes != 0)
				{
					res = true;
				}
			}
			// Saved-state is marked even when no row was updated, so a failed update is not
			// retried by these flags.
			POIToUpdate.onSavedToLocalStorage();
			Debug.debugWrite("SQLTM:: Poi w/ id " + POIToUpdate.getId() 
				+ " - sid " 
				+ POIToUpdate.getServerId() + " has been updated in DB");	 
			
			return (res == true ? 1 : 0);
		  
		}
		finally
		{
			POIToUpdate.readUnlock(readLockCount);
		}
	}
  
	/**
	 * Archives a set of trips (deletes all tracks and poi's and sets revision num to 0)
	 * @param tripIds a set of trip ids to archive
	 */
	public final void archiveTrips(final int[] tripIds)
	{
		// Builds a literal IN list, e.g. ids {3, 7} give "(3, 7)"; the ints are formatted
		// directly, so no quoting is needed.
		String tripList = "(";
		for (int i = 0; i < tripIds.length; i++)
		{
			if (i != 0)
			{
				tripList += ", ";
			}
			tripList += tripIds[i];
		}
		tripList += ")";
		
		// POIs and tracks of the trips are removed first, then the trip rows themselves are kept
		// with revision_num reset to 0 and an extra flag bit set.
		db.delete("TRIP_DB4_POI_TABLE", "trip_id" + " IN " + tripList, null);
		db.delete("TRIP_DB4_TRACK_TABLE", "trip_id" + " IN " + tripList, null);
		// The flag is OR-ed in, so other bits already set in flags are preserved.
		db.execSQL("UPDATE " + "TRIP_DB4_TRIP_TABLE" + " SET " + "revision_num" + " = 0, " 
				+ "flags" + " = " 
				+ "flags" + " |" +
				getFlag(10)
				+ " WHERE " + "_id" + " IN " + tripList);
	}

	/**
	 * update POI name and description for the extra row for trophy
	 */
	private SQLiteStatement updateTrophy;
	private final Object updateTrophyLock = new Object(); 
	public final void updateTrophyPOI(final int poi_id, final String name, final String desc)
	{
		synchronized (updateTrophyLock)
		{
			// Compiled on first use and reused under the lock, like insertPOI.
			updateTrophy = (updateTrophy == null 
				? db.compileStatement
				("UPDATE " + "TRIP_DB4_POI_TABLE" 
					+ " SET " 
					+ "name" + " = ? , "
					+ "desc" + " = ?  "
					+ "WHERE " 
					+ "_id" 
					+ " = ? ;")
				: updateTrophy);
		  
			int i = 1;
			if (name != null)
			{
				updateTrophy.bindString(i++, name); //name
			}
			else
			{
				updateTrophy.bindNull(i++);
			}
			if (desc != null)
			{
				updateTrophy.bindString(i++, desc); //desc
			}
			else
			{
				updateTrophy.bindNull(i++);
			}
			// The id is the third parameter, matching the WHERE clause after name and desc.
			updateTrophy.bindLong(i++, poi_id); //id
			
			updateTrophy.execute();
			// Clearing keeps a later call from reusing this call's name or desc.
			updateTrophy.clearBindings();
		}
	}
	
	/** used to update media in db for POI with id poi_id
	 * Currently this navigates to an update statement
     * @param m the media to be updated could be null if media doesn't exist anymore
     * @param poi_id the POI where this media is (to be) linked to
	 */
	public final int updateMedia(final Media m, final long poi_id)
	{
		// Returns 1 when the POI row was updated and 0 when no row matched poi_id.
		int res = 1;
		ContentValues val = new ContentValues(30);
		
		if (m != null)
		{
			//if we made changes to this media then update it
			if (m.needsSavingToLocalStorage())
			{	
				if (m.needsSavingServerId())
				{
					val.put("server_media_id", m.getServerId()); //server id
				}
				if (m.needsSavingAuthor())
				{
					String author = m.getAuthor();
					if (author != null)
					{
						val.put("author", m.getAuthor());
					}
					else
					{
						val.putNull("author");
					}
				}
				
				if (m.needsSavingYouTubeId())
				{
					String yt_id = m.getYouTubeMediaID();
					if (yt_id != null)
					{
						val.put("youtube_id", m.getYouTubeMediaID());
					}
					else
					{
						val.putNull("youtube_id");
					}
				}
				if (m.needsSavingFilename())
				{
					String fileName = m.getFilename();
					if (fileName != null)
					{
						val.put("file_name", m.getFilename()); //filename
					}
					else
					{
						val.putNull("file_name");
					}
				}
				if (m.needsSavingContentType())
				{
					String content_type = m.getContentType();
					if (content_type != null)
					{
						val.put("content_type", m.getContentType());
					}
					else
					{
						val.putNull("content_type");
					}
				}
				if (m.needsSavingSyncDirtyFlags())
				{
					val.put("dirty_flags_media", m.getSyncDirtyFlags()); //media sync dirty flags
				}
			}	
			val.put("has_media", 1); //Has media
		}
		else
		{
			// With no media the server media id becomes -1 and has_media 0, the same values
			// insertPoi stores for a POI without media.
			val.put("server_media_id", -1); //no media server id
			val.putNull("author"); 
			val.putNull("type"); 
			val.putNull("youtube_id"); 
			val.putNull("file_name");
			val.put("dirty_flags_media", 0); //media sync dirty flags
			
			
			val.put("has_media", 0); //No media
		}
		
		// The update always runs, since has_media or server_media_id is always put.
		int ret_val = db.update("TRIP_DB4_POI_TABLE", val, 
		    "_id" + " = ?",
		    new String[] { Long.toString(poi_id) });
		    
		if (m != null)
		{
			// Marked saved whether or not a row matched.
			m.onSavedToLocalStorage();
		}
		
		if (ret_val > 0)
		{
			if (m != null)
			{
				Debug.debugWrite("SQLTM:: Media w/ poiID " + poi_id
					+ " - sid " 
					+ m.getServerId() + " has been updated in DB");
			}
		}
		else
		{
			res = 0;
		}
		
		return res;		
	}
	
	/**
	 * Updates the filename of a media object NO LOCK
	 * @param name new name of media
	 * @param poi_id ID of poi
	 */
	public final void updateMediaFileName(final String name, final long poi_id)
	{
		ContentValues val = new ContentValues(1);
		val.put("file_name", name); //filename
		
		// The id is a long concatenated into the WHERE clause, so no bind arguments are needed.
		db.update("TRIP_DB4_POI_TABLE", val, 
		    "_id" + " = " + poi_id, null);
	}
	
	/**
	 * Updates the YouTube id of a media object NO LOCK
	 * @param name new YouTubeID of media
	 * @param poi_id ID of poi
	 */
	public final void updateYouTubeId(final String name, final long poi_id)
	{
		ContentValues val = new ContentValues(1);
		val.put("youtube_id", name); //YouTubeID
		
		db.update("TRIP_DB4_POI_TABLE", val, 
		    "_id" + " = " + poi_id, null);
	}
		
	/**
	 * Delete one POI from db
	 * @param id of POI to be deleted
	 */
	public final void deletePOI(final int id)
	{
		// Removes the single POI row, including its media columns, which live in the same row.
		db.delete("TRIP_DB4_POI_TABLE", "_id" + " = " + id, null);
	}

}
