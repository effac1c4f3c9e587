/*
 * Links an existing server trip to a team through TeamTrips.Add, sending both server ids as
 * decimal strings. The call needs an auth token, is unencrypted, posts no body and ignores the
 * response.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;

import java.util.Hashtable;

public class AddTripToTeam extends RestAPIMethod {

	private int teamServerId;
	private int tripServerId;

	/**
	 * No listener is passed to the base constructor, unlike the other calls here.
	 */
	public AddTripToTeam(int teamServerId, int tripServerId) {
		super();
		this.teamServerId = teamServerId;
		this.tripServerId = tripServerId;
	}


	protected boolean isAuthTokenRequired() {
		return true;
	}
	protected boolean isEncryptionRequired() {
		return false;
	}


	protected String getMethodName() {		
		return "TeamTrips.Add";
	}

	protected Hashtable<String,String> getParameters() {		

		Hashtable<String,String> params = new Hashtable<String,String>();        
		params.put("teamId", Integer.toString(teamServerId)); 
		params.put("tripId", Integer.toString(tripServerId)); 
        return params;
    }

	protected int getAcceptFormat() {
		return 0;
	}
	
	protected byte[] getPostData() {
		return null;
	}

	protected void processData(byte[] data) throws Exception {


	}

}
