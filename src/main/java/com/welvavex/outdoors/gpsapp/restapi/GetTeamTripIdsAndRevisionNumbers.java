package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * Request to download list of trip ids and associated revision numbers for the given team.
 */
public class GetTeamTripIdsAndRevisionNumbers extends GetTripListIDsAndRevisionNumber {
	
	/**
	 * 0 is only a default; both constructors overwrite it.
	 */
	private int teamSeverId =0;
	
	public GetTeamTripIdsAndRevisionNumbers(int aTeamID){
		// With no listener, the caller has to read the results itself instead of being notified.
		this(null, aTeamID);
    }
    
    /**
     * Constructor
     * @param listener
     * @param aTeamID Id of the team whose trips are to be listed.
     */
    public GetTeamTripIdsAndRevisionNumbers(RestAPISuccessFailureListener listener, int aTeamID){
        // Reuses the parent's response parsing; only the method name and parameters are
        // overridden.
        super(listener);
        teamSeverId = aTeamID;
    }
	
	@Override
	 protected String getMethodName() {
        return "TeamTrips.GetTripListIDsAndRevisionNumber";
    }

    @Override
    protected Hashtable<String,String> getParameters() {
        Hashtable<String,String> params = new Hashtable<String,String>();
        params.put("teamId", Integer.toString(teamSeverId));
        return params;
    }
}
