/*
 * Downloads trip statistics for one team through TeamTrips.Get, optionally limited to a list of
 * trip ids that is sent in windows of at most MAX_TRIPS_REQUEST ids per request. getParameters
 * picks the window starting at startPos, and processData or failure then moves startPos past that
 * window, so each request must be preceded by a hasMoreToDownload check. Every response is parsed
 * into Trip objects that are appended to one shared vector, which therefore collects all pages.
 * Without an id list, hasMoreToDownload reports true exactly once, so the team is fetched in a
 * single request.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles retrieving basic trip stats for a team
 */
public class GetTripStatsForTeam extends RestAPIMethod
{
    /**
     * Largest number of ids put into one tripIds parameter; with 1200 ids the windows are 0..499,
     * 500..999 and 1000..1199.
     */
    public static final int MAX_TRIPS_REQUEST = 500;
    private Vector<Trip> tripStats;
    /**
     * Used only when no id list is given, so that hasMoreToDownload answers true once and then
     * false.
     */
    private boolean hasMore;
    /**
     * When non-null this drives paging; an empty list sends no tripIds parameter and makes
     * hasMoreToDownload return false at once.
     */
    private ArrayList<Integer> filteringTripIds;
    private int teamServerId;
    /**
     * Index of the first id in the next window, advanced by processData and failure.
     */
    private int startPos;
    /**
     * Inclusive index of the last id sent by the latest getParameters call.
     */
    private int endPos;

    /**
     * Creates a request for the trip stats of a team
     * @param teamServerId server id of the team
     * @param filteringTripIds ids of the trips to request, or null for all
     */
    public GetTripStatsForTeam(int teamServerId, ArrayList<Integer> filteringTripIds)
    {
        tripStats = new Vector<Trip>();
        startPos = 0;
        hasMore = true;
        this.teamServerId = teamServerId;
        this.filteringTripIds = filteringTripIds;
    }
    
    protected boolean isAuthTokenRequired()
    {
        return true;
    }

    protected boolean isEncryptionRequired()
    {
        return false;
    }

    protected String getMethodName()
    {
        return "TeamTrips.Get";
    }

    protected Hashtable<String,String> getParameters()
    {
        Hashtable<String,String> params = new Hashtable<String,String>();
        
        params.put("teamId", Integer.toString(teamServerId));
        
        if(filteringTripIds != null && filteringTripIds.size() > 0)
        {
            StringBuilder value = new StringBuilder();
            // The window runs to the last id unless more than MAX_TRIPS_REQUEST remain, e.g.
            // startPos 500 with 1200 ids is clamped to endPos 999.
            endPos = filteringTripIds.size()-1;
            if(endPos - startPos + 1 > MAX_TRIPS_REQUEST)
            {
                endPos = startPos +  MAX_TRIPS_REQUEST - 1;
            }
            for(int i = startPos; i <= endPos; i++)
            {
                if(i != startPos)
                {
                    value.append(",");
                }
                value.append(filteringTripIds.get(i));
            }
            params.put("tripIds", value.toString());
        }

        return params;
    }

    protected byte[] getPostData()
    {
        return null;
    }

    protected void processData(byte[] data) throws Exception
    {
        if(filteringTripIds != null)
        {
            // The window counts as consumed before parsing, so a reply that fails to parse is not
            // requested again.
            startPos = endPos + 1;
        }

        if(data != null && data.length != 0)
        {   
            PositionalInputStream pis = null;
            ObjectInputStream ois = null;
            
            try
            {
                pis = new PositionalInputStream(data);
                ois = new ObjectInputStream(pis);

                int objectType = ois.readByte();
                
                // object type 1 marks a serialized trip
                while(objectType == 1)
                {
                    // Each type byte of 1 is followed by one Trip; the loop ends on any other type
                    // byte, or when reading the next byte fails at the end of the data.
                    Trip t = Trip.deserialize(ois,true,false);
                    tripStats.addElement(t);
                    try
                    {
                        objectType = ois.readByte();
                    }
                    catch(IOException e)
                    {
                        // This exception will be called once we reached the end.
                        break;
                    }
                }
            }
            
            catch(OutOfMemoryError e)
            {
                // Out-of-memory and read errors are only printed, so trips read before the error
                // stay in tripStats and processData does not throw.
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if(ois != null)
                    {
                        ois.close();
                    }
                    if(pis != null)
                    {
                        pis.close();
                    }
                }
                catch(IOException e)
                {
                    Debug.debugWrite("GetTripList Error closing input stream: " + e);
                }
            }
        }
    }
    protected void failure(Exception exception)
    {
        if(filteringTripIds != null)
        {
            // A failed window is also skipped, so paging moves on instead of repeating it.
            startPos = endPos + 1;
        }
        super.failure(exception);
    }

    /**
     * Returns true if there are trips remaining to be downloaded.
     * @return
     */
    public boolean hasMoreToDownload()
    {
        if(filteringTripIds != null)
        {
            return startPos < filteringTripIds.size(); 
        }
        else if(hasMore)
        {
            // The first call clears the flag, so the next call ends the loop after the single
            // unfiltered request.
            hasMore = false;
            return true;
        }
        else
        {
            return false;
        }
    }

    protected int getAcceptFormat()
    {
        return 1;
    }

    /**
     * Returns a vector of trip stats
     * @return
     */
    public Vector<Trip> getTripStats()
    {
        // Returns the vector that gathers trips from every page, not a copy.
        return tripStats;
    }

}
