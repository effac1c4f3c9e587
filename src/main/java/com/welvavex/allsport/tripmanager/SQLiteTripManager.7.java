package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import java.util.ArrayList;
import java.util.Vector;

import microsoft.mappoint.TileSystem;

public class SQLiteTripManager extends TripManager 
{
	private SQLiteDatabase db;
    
	public void updateDBGivenRoutesFoundOnServer(Vector<Route> routes, long trip_id)
	{
    	Cursor deletedOnServer;
    	StringBuilder whereClause = new StringBuilder("trip_id = " + trip_id + " AND server_id NOT IN (");
		{
	    	int rsize = routes.size();
	    	for (int i = 0; i < rsize; i++)
	    	{
	    		whereClause.append(routes.get(i).getServerId() + ", ");
	    	}
	    	// The trailing -1 closes the list left open by the ", " after each id, and keeps NOT
	    	// IN valid when the server returned no routes.
	    	whereClause.append(-1);
	    	whereClause.append(")");
		}

		// Routes of this trip that the server no longer knows about
		Debug.debugWrite("SQLTM:: Find routes to reupload where " + whereClause);
		// The cursor is walked twice, first to reset matching rows and then to delete them, so it
		// stays open until both lists are built.
		deletedOnServer = db.rawQuery("SELECT server_id FROM TRIP_DB_ROUTE_TABLE WHERE " + whereClause.toString(), null);
		{
			int updatedRoutes = 0;
			ContentValues values = new ContentValues(2);
			// Every dirty bit is set so the whole route is treated as changed, and server_id
			// becomes -1 so it is uploaded as a new route.
			values.put("dirty_flags", Integer.MAX_VALUE);
			values.put("server_id", -1);

			// Only rows with local edits that are not marked for deletion are kept for re-upload;
			// with no matches the list is "IN ()", which matches nothing.
			StringBuilder wc = new StringBuilder("dirty_flags != 0 AND to_delete = 0 AND server_id IN (");
			while (deletedOnServer.moveToNext())
			{
				if (updatedRoutes++ != 0)
				{
					wc .append(", ");
				}
				wc .append(deletedOnServer.getInt(0));
			}
			wc.append(")");
			Debug.debugWrite("SQLTM:: Prepare routes for reupload where " + wc);
			db.update("TRIP_DB_ROUTE_TABLE", values, wc.toString(), null);
		}

		int updatedRoutes = 0;
		StringBuilder wc = new StringBuilder("server_id IN (");
		// Rewinds to before the first row so the same ids can be collected again.
		deletedOnServer.moveToPosition(-1);
		while (deletedOnServer.moveToNext())
		{
			if (updatedRoutes++ != 0)
			{
				wc .append(", ");
			}
			wc.append(deletedOnServer.getInt(0));
		}
		wc.append(")");
		deletedOnServer.close();
		Debug.debugWrite("SQLTM:: Delete routes where " + wc);
		// Runs after the update, which set server_id to -1 on the kept rows, so only routes
		// without local edits are deleted here. The filter has no trip_id, so it applies to any
		// route holding one of these server ids.
		db.delete("TRIP_DB_ROUTE_TABLE", wc.toString(), null);
	
		{
			for(Route r: routes)
			{
				// Returns -1 when no local route has this server id, and those routes are skipped.
				int id = getRouteIdByRouteServerId(r.getServerId());
				if (id != -1)
				{
					updateDBGivenRoutePointsFoundOnServer(r.getRoutePoints(), id);
				}
			}			
		}
	}

	private int getRouteIdByRouteServerId(int routeServerId) {
		Cursor c = null;
		try
		{
			c = db.rawQuery("SELECT _id FROM TRIP_DB_ROUTE_TABLE WHERE server_id = ?", new String[] {Long.toString(routeServerId)});
			if (c.moveToFirst())
			{
				return c.getInt(0);
			}
			return -1;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	private  void updateDBGivenRoutePointsFoundOnServer(Vector<RoutePoint> rPoints, long routeId) {

		Cursor deletedRemotely = null;
		// Same two-step sync as for routes, applied to the points of one local route.
		StringBuilder whereClause = new StringBuilder("route_id = " + routeId + " AND server_id NOT IN (");		
		for (int i = 0; i < rPoints.size(); i++)
		{
			whereClause.append(rPoints.get(i).getServerId() + ", ");
		}
		whereClause.append(-1);
		whereClause.append(")");
		
		Debug.debugWrite("SQLTM::syncRoutePoints: get route points where " + whereClause);
		try
		{
			deletedRemotely = db.rawQuery("SELECT server_id FROM TRIP_DB_ROUTEPOINT_TABLE WHERE " + whereClause, null);
			ContentValues values = new ContentValues(2);
			values.put("dirty_flags", Integer.MAX_VALUE);
			values.put("server_id", -1);
			StringBuilder updateWhereClause = new StringBuilder("dirty_flags != 0 AND to_delete = 0 AND server_id IN (");
			int nb = 0;
			while (deletedRemotely.moveToNext())
			{
				if (nb++ != 0)
				{
					updateWhereClause.append(", ");
				}
				updateWhereClause.append(deletedRemotely.getInt(0));
			}
			updateWhereClause.append(")");
			Debug.debugWrite("SQLTM::syncRoutePoints: update route points where " + updateWhereClause);
			db.update("TRIP_DB_ROUTEPOINT_TABLE", values, updateWhereClause.toString(), null);

			StringBuilder deleteWhereClause = new StringBuilder("server_id IN (");    	
			// Resets the counter and rewinds the cursor for the second pass over the same ids.
			nb = 0; deletedRemotely.moveToPosition(-1);
			while (deletedRemotely.moveToNext())
			{
				if (nb++ != 0)
				{
					deleteWhereClause.append(", ");
				}
				deleteWhereClause.append(deletedRemotely.getInt(0));
			}
			deleteWhereClause.append(")");
			Debug.debugWrite("SQLTM::syncRoutePoints: delete route points where " + deleteWhereClause);
			db.delete("TRIP_DB_ROUTEPOINT_TABLE", deleteWhereClause.toString(), null);

		}finally
		{
			if (deletedRemotely != null)
			{
				deletedRemotely.close();
			}
		}
	}
	
    public final void deletePOIsNotInSet(ArrayList<Integer> poiServerIdToExclude, int trip_id)
    {
    	// With an empty set this becomes "NOT IN ()", which removes every POI of the trip.
    	String whereClause = "trip_id = " + trip_id + " AND server_id NOT IN (";
		for (int i = 0; i < poiServerIdToExclude.size(); i++)
		{
			if (i != 0)
			{
				whereClause += ", ";
			}
			whereClause += poiServerIdToExclude.get(i).toString();
		}
		whereClause += ")";
		Debug.debugWrite("SQLTM:: deletePOIsNotInSet where " + whereClause);
		
		db.delete("TRIP_DB4_POI_TABLE", whereClause, null);
    }

    public final ArrayList<Integer> getModifiedPoiServerIdsNotInSet(ArrayList<Integer> poiServerIdToExclude, int trip_id)
    {
		// A POI counts as modified if either its own dirty flags or its media dirty flags are set.
		String whereClause = "trip_id = " + trip_id + " AND (dirty_flags != 0 OR dirty_flags_media != 0) AND to_delete = 0 AND server_id NOT IN (";
		for (int i = 0; i < poiServerIdToExclude.size(); i++)
		{
			if (i != 0)
			{
				whereClause += ", ";
			}
			whereClause += poiServerIdToExclude.get(i).toString();
		}
		whereClause += ")";
		Debug.debugWrite("SQLTM:: getModifiedPoisNotInSet where " + whereClause);

		Cursor c = db.rawQuery("SELECT server_id FROM TRIP_DB4_POI_TABLE WHERE " + whereClause, null);
		// The list is sized from the row count, which is known before iteration.
		ArrayList<Integer> modifiedPoiServerIds = new ArrayList<Integer>(c.getCount());

    	try
    	{
    		while (c.moveToNext())
    		{
    			modifiedPoiServerIds.add(c.getInt(0));
    		}
    	}
    	finally
    	{
    		if (c != null)
    		{
    			c.close();
    		}
    	}
    	return modifiedPoiServerIds;
    }

    /**
     * Marks the POIs as new and fully dirty, both the POI and its media, so they are uploaded
     * again under a fresh server id.
     */
    public final void preparePoisForUpload(ArrayList<Integer> poisToUpload)
    {
		ContentValues values = new ContentValues(2);
		values.put("dirty_flags", Integer.MAX_VALUE);	
		values.put("dirty_flags_media", Integer.MAX_VALUE);
		values.put("server_id", -1);
		
		String whereClause = "server_id IN (";
    	for (int i = 0; i < poisToUpload.size(); i++)
		{
			if (i != 0)
			{
				whereClause += ", ";
			}
			whereClause += poisToUpload.get(i).toString();
		}
		whereClause += ")";
    	db.update("TRIP_DB4_POI_TABLE", values, whereClause, null);
    }

    /**
     * The SQL narrows by subtype, media type, trip, id, date and owner, while the tile test runs
     * in Java on each row's coordinates. Every match costs a further query to load the full POI.
     */
    public ArrayList<PointOfInterest> getPOIsInTile(long userId, int tile_x, int tile_y, int zoomLevel, int[] poiIdToExclude, int[] tripIdsToExclude, long[] dateRange, int[] subtypeFilter, boolean includePhotos, boolean includeAudio, boolean includeVideo)
    {
    	ArrayList<PointOfInterest> POIs = new ArrayList<PointOfInterest>();
   	
    	StringBuilder queryBuilder = new StringBuilder("SELECT ").append("_id").append(", ").append("latitude").append(", ").append("longitude").append(" FROM ").append("TRIP_DB4_POI_TABLE");
		// Tracks whether WHERE has been written, so each later filter is joined with AND.
		boolean containsWhereClause = false;
    	
    	if (subtypeFilter != null && subtypeFilter.length > 0)
    	{
    		queryBuilder.append(" WHERE ").append("subtype").append(" IN (");
    		containsWhereClause = true;
 
			for (int i = 0; i < subtypeFilter.length; i++)
			{
				if (i != 0)
				{
					queryBuilder.append(", ");
				}
				queryBuilder.append(Integer.toString(subtypeFilter[i]));
			}

			queryBuilder.append(")"); 		
    	}
    	
    	// The media filter is a parenthesised OR group, and POIs with has_media = 0 always pass
    	// it.
    	if (includePhotos || includeAudio || includeVideo)
    	{
    		if (!containsWhereClause)
    		{
        		containsWhereClause = true;
    			queryBuilder.append(" WHERE (");
    		}
    		else
    		{
    			queryBuilder.append(" AND (");
    		}
    		
    		if (includePhotos)
    		{
    			queryBuilder.append("type").append(" = '").append(Media.TYPE_PHOTO).append("'");
    		}
    		if (includeAudio)
    		{
    			if (includePhotos)
    			{
    				queryBuilder.append(" OR ");
    			}
    			queryBuilder.append("type").append(" = '").append(Media.TYPE_AUDIO).append("'");
    		}
    		if (includeVideo)
    		{
    			if (includePhotos || includeAudio)
    			{
    				queryBuilder.append(" OR ");
    			}
    			queryBuilder.append("type").append(" = '").append(Media.TYPE_VIDEO).append("'");
    		}
    		
    		// Of course, also make sure we allow POIs which don't have any media
    		queryBuilder.append(" OR ").append("has_media").append(" = 0)");
    	}
    	
    	if (tripIdsToExclude != null && tripIdsToExclude.length > 0)
    	{
    		if (!containsWhereClause)
    		{
        		containsWhereClause = true;
    			queryBuilder.append(" WHERE ");
    		}
    		else
    		{
    			queryBuilder.append(" AND ");
    		}

    		queryBuilder.append("trip_id").append(" NOT IN (");
    		for (int i = 0; i < tripIdsToExclude.length; i++)
    		{
				if (i != 0)
				{
					queryBuilder.append(", ");
				}
				queryBuilder.append(Integer.toString(tripIdsToExclude[i]));
    		}
    		queryBuilder.append(")");
    	}

    	if (poiIdToExclude != null && poiIdToExclude.length > 0)
    	{
    		if (!containsWhereClause)
    		{
        		containsWhereClause = true;
    			queryBuilder.append(" WHERE ");
    		}
    		else
    		{
    			queryBuilder.append(" AND ");
    		}

    		queryBuilder.append("_id").append(" NOT IN (");
    		for (int i = 0; i < poiIdToExclude.length; i++)
    		{
				if (i != 0)
				{
					queryBuilder.append(", ");
				}
				queryBuilder.append(Integer.toString(poiIdToExclude[i]));
    		}
    		queryBuilder.append(")");
    	}
    	
    	// A negative bound counts as unset. When both bounds are negative, no date filter is
    	// added.
    	if (dateRange != null)
    	{
    		// POIs without a timestamp are matched by the timestamp of the trip they belong to.
    		
    		StringBuilder existsClauseBuildier = new StringBuilder().append("EXISTS (SELECT ").append("TRIP_DB4_TRIP_TABLE").append(".").append("_id").append(" FROM ").append("TRIP_DB4_TRIP_TABLE").append(" WHERE ").append("TRIP_DB4_TRIP_TABLE").append(".").append("_id").append(" = ").append("TRIP_DB4_POI_TABLE").append(".").append("trip_id").append(" AND ").append("TRIP_DB4_POI_TABLE").append(".").append("timestamp").append(" = 0 AND ").append("TRIP_DB4_TRIP_TABLE").append(".").append("timestamp");

    		if (dateRange[0] >= 0 && dateRange[1] >= 0)
    		{
    			if (!containsWhereClause)
    			{
    	    		containsWhereClause = true;
    				queryBuilder.append(" WHERE ");
    			}
    			else
    			{
    				queryBuilder.append(" AND ");
    			}

    			// Example: for the range [100, 200], a POI with timestamp 150 matches directly,
    			// and a POI with timestamp 0 matches when its trip's timestamp is between 100 and
    			// 200.
    			queryBuilder.append("((").append("timestamp").append(" != 0 AND ").append("timestamp").append(" BETWEEN ").append(dateRange[0]).append(" AND ").append(dateRange[1]).append(") OR ").append(existsClauseBuildier.toString()).append(" BETWEEN ").append(dateRange[0]).append(" AND ").append(dateRange[1]).append("))");
    		}
    		else if (dateRange[0] >= 0)
    		{
    			if (!containsWhereClause)
    			{
    	    		containsWhereClause = true;
    				queryBuilder.append(" WHERE ");
    			}
    			else
    			{
    				queryBuilder.append(" AND ");
    			}

    			queryBuilder.append("((").append("timestamp").append(" != 0 AND ").append("timestamp").append(" >= ").append(dateRange[0]).append(") OR ").append(existsClauseBuildier.toString()).append(" >= ").append(dateRange[0]).append("))");
    		}
    		else if (dateRange[1] >= 0)
    		{
    			if (!containsWhereClause)
    			{
    	    		containsWhereClause = true;
    				queryBuilder.append(" WHERE ");
    			}
    			else
    			{
    				queryBuilder.append(" AND ");
    			}

    			queryBuilder.append("((").append("timestamp").append(" != 0 AND ").append("timestamp").append(" <= ").append(dateRange[1]).append(") OR ").append(existsClauseBuildier.toString()).append(" <= ").append(dateRange[1]).append("))");
    		}
    	}

		// The owner check is always applied, so a WHERE or AND is always needed here.
		if (!containsWhereClause)
		{
			queryBuilder.append(" WHERE ");
		}
		else
		{
			queryBuilder.append(" AND ");
		}
		
		// Filter out POIs not owned by the active user (i.e., the trip they're associated to)
		queryBuilder.append("EXISTS (SELECT ").append("TRIP_DB4_TRIP_TABLE").append(".").append("_id").append(" FROM ").append("TRIP_DB4_TRIP_TABLE").append(" WHERE ").append("TRIP_DB4_TRIP_TABLE").append(".").append("_id").append(" = ").append("TRIP_DB4_POI_TABLE").append(".").append("trip_id").append(" AND ").append("TRIP_DB4_TRIP_TABLE").append(".").append("owner_id").append(" = ").append(userId).append(")");
    	
    	String queryString = queryBuilder.toString();
    	
    	// Run the query
    	Log.i("SQLTM", "------------- queryString: " + queryString);
    	Cursor c = db.rawQuery(queryString, null);
    	try
    	{
            while (c.moveToNext())
            {
            	int idx = 0;
    			int id = c.getInt(idx++);
            	double lat = c.getDouble(idx++);
            	double lon = c.getDouble(idx++);
            	
            	// Only rows whose coordinates fall inside the requested tile at this zoom level
            	// are loaded as POIs.
            	if (TileSystem.isInsideTile(lat, lon, tile_x, tile_y, zoomLevel))
            	{
            	        POIs.add(getPointOfInterest(id));
            	}
            }
    	}
        finally
        {
        	if (c != null)
        	{
        		c.close();
        	}
        }
    
        return POIs;
    }
    
   /**
    * The caller must close the returned cursor.
    */
   public final Cursor getPoi(int poi_id)
   { 
	 return db.rawQuery("SELECT * FROM TRIP_DB4_POI_TABLE WHERE _id = " + poi_id, null);

   }
    	
	public final PointOfInterest[] getPOIsInTrip(int trip_id)
   {
    	Cursor c;
    	PointOfInterest[] pois;
    	c = db.rawQuery("SELECT _id FROM TRIP_DB4_POI_TABLE WHERE trip_id = " + trip_id, null);
    	// The array is sized from the row count before iteration, so each row fills exactly one
    	// slot.
    	pois = new PointOfInterest[c.getCount()];
    	
    	for(int i = 0; c.moveToNext(); i++)
    	{ 
    		pois[i] = getPointOfInterest(c.getInt(0));
    	}
    	
    	c.close();
    	return(pois);
   }
    
	public final PointOfInterest getPointOfInterest(int poi_id)
	{
    	PointOfInterest poi = null;
    	
        Cursor poiCursor = db.rawQuery("SELECT * FROM TRIP_DB4_POI_TABLE WHERE _id = " + poi_id, null);
        
		// Columns are read by position from SELECT *, so this order must match the POI table's
		// column order; has_media alone is looked up by name.
		if(poiCursor.moveToFirst())
		{
			poi = new PointOfInterest();
			int index = 0;
			int id = poiCursor.getInt(index++);
			poi.setId(id);
			// the second column is not read here
			index++;
			poi.setServerId(poiCursor.getInt(index++));
			
			long timeStamp = poiCursor.getLong(index++);
			poi.setTimestamp(timeStamp);
	    	poi.setLatitude(poiCursor.getDouble(index++));
	    	poi.setLongitude(poiCursor.getDouble(index++));
	    	// Altitude is optional, and a NULL leaves it unset. The index still moves past the
	    	// column either way.
	    	if(!poiCursor.isNull(index))
	    	{
	    		poi.setAltitude((float) Serialization.deserializeDistance(poiCursor.getInt(index)));		    	
	    	}
	    	index ++;

	    	poi.setOrderInTrip(poiCursor.getInt(index++));
	    	poi.setName(poiCursor.getString(index++));
	    	poi.setDescription(poiCursor.getString(index++));
	    	
	    	int col = poiCursor.getColumnIndex("has_media");
	    	boolean mediaAvailable = (poiCursor.getInt(col) == 1);
	    	
	    	if (mediaAvailable)
	    	{
		    	Media media = new Media();
		    	
		    	media.setServerId(poiCursor.getInt(index++));
		    	media.setAuthor(poiCursor.getString(index++));
		    	media.setType(poiCursor.getString(index++));
		    	media.setContentType(poiCursor.getString(index++));				    	
		    	media.setCopyright(poiCursor.getString(index++));
		    	// Media shares the POI's timestamp and has no timestamp column of its own.
		    	media.setTimestamp(timeStamp);
		    	media.setFilename(poiCursor.getString(index++));
		    	media.setSize(poiCursor.getInt(index++));
		    	media.setYouTubeMediaID(poiCursor.getString(index++));
		    	// the ninth media column is not read
		    	index++;
		    	media.setPoiId(id);

		    	poi.setMedia(media);
	    	}
	    	else
	    	{
	    		// Skips the nine media columns (the eight read above plus the unread one) so the
	    		// index lands on the type column whether or not media is present.
	    		index += 9;
	    	}
	    	
	    	poi.setType(poiCursor.getInt(index++));
	    	poi.setSubType(poiCursor.getInt(index++));
	    	poi.setToDelete(poiCursor.getInt(index++) == 1);

	    	poi.setSyncDirtyFlags(poiCursor.getInt(index++));
	    	// The media dirty-flags column is read only when a Media object was built.
	    	if (poi.getMedia() != null)
	    	{
		    	poi.getMedia().setSyncDirtyFlags(poiCursor.getInt(index++));
	    	}
	    	else
	    	{
	    		// Keeps the column index aligned when there is no media, so flags is still read
	    		// from the last column.
	    		index++;
	    	}
	    	poi.setFlags(poiCursor.getInt(index++));
		}
        
		poiCursor.close();

		return poi;
	}
    
    /**
     * Columns are read by position, so this order must match the track table layout.
     */
    private final Track getTrack(int iTrack_id) {
    	
    	Track iT = null;  	
		Cursor trackCursor = db.rawQuery("SELECT * FROM TRIP_DB4_TRACK_TABLE WHERE _id = " + iTrack_id, null);
		if(trackCursor.moveToFirst())
		{
			int index = 0;
			int tID = trackCursor.getInt(index++);
			
			iT = new Track();
			iT.setId(tID);
			// the second column is not read here
			index++;
			iT.setName(trackCursor.getString(index++));
			iT.setDescription(trackCursor.getString(index++));
			iT.setDistance(trackCursor.getDouble(index++));			
			iT.setTotalTime(trackCursor.getInt(index++));			
			iT.setCalories(trackCursor.getInt(index++));
			iT.setRestingTime(trackCursor.getInt(index++));
			iT.setUnaccountedTime(trackCursor.getInt(index++));
			iT.setActiveDistance(trackCursor.getDouble(index++));			
			iT.setPointReductionApplied(trackCursor.getInt(index++) == 1);
			iT.setToDelete(trackCursor.getInt(index++) == 1);
			iT.setServerId(trackCursor.getInt(index++));
			iT.setSyncDirtyFlags(trackCursor.getInt(index++));
			iT.setNextPointToSyncIdx(trackCursor.getInt(index++));
			// Runs after all the time fields are set, since the active time is derived from them.
			iT.calculateActiveTime();
		}
		
		trackCursor.close(); 

    	return iT;
    }


/*--- SUBTYPE POI -----------------------------------------------------------------------------------------------*/

   public final Cursor getSubtypePoi(int poiSubtype, int user_id, int poi_id)
   {
        Cursor cPoi = null;
   		// Only subtype 8 is handled. Any other subtype returns null, so callers must check for it.
   		switch(poiSubtype)
   		{
   			case 8:
   				// The join limits the result to a POI whose trip belongs to the given user.
   				cPoi = db.rawQuery("SELECT TRIP_DB4_POI_TABLE.* FROM TRIP_DB4_POI_TABLE, TRIP_DB4_TRIP_TABLE WHERE TRIP_DB4_TRIP_TABLE._id = TRIP_DB4_POI_TABLE.trip_id AND subtype = " + poiSubtype + " AND owner_id = " + user_id + " AND TRIP_DB4_POI_TABLE._id = " + poi_id, null);   
   				break;
	   		default:
	   			break;
   		}
    	
        return cPoi;
   }
   
   public final Cursor getSubtypePois(int poiSubtype, int user_id)
   {
        Cursor cPoi = null;
   		// Returns null for any subtype other than 8. Otherwise the caller owns the cursor and must
   		// close it.
   		switch(poiSubtype)
   		{
   			case 8:
   				cPoi = db.rawQuery("SELECT TRIP_DB4_POI_TABLE.* FROM TRIP_DB4_POI_TABLE, TRIP_DB4_TRIP_TABLE WHERE TRIP_DB4_TRIP_TABLE._id = TRIP_DB4_POI_TABLE.trip_id AND subtype = " + poiSubtype + " AND owner_id = " + user_id, null);   
   				break;
	   		default:
	   			break;
   		}
    	
        return cPoi;
   }
   
   public final int getMediaCount(int tripId)
   {
       // Counts the trip's POIs that have media attached; the count is 0 if the cursor has no row.
       Cursor c = db.rawQuery("SELECT COUNT(*) FROM TRIP_DB4_POI_TABLE WHERE trip_id = " + tripId + " AND has_media =  1", null);
       int mediaCount = 0;

       if (c.moveToFirst()) 
       {
           mediaCount = c.getInt(0);
       }
       c.close();

       return mediaCount;
   }
		
}
