/*
 * Sends the trip's current name to the server under its server id through Trip.Rename; the reply
 * body is not read.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Hashtable;

public class RenameTrip extends RestAPIMethod {

	private Trip trip;
	
	public RenameTrip(RestAPISuccessFailureListener listener, Trip trip)
	{
		super(listener);
		this.trip = trip;

	}

	@Override
	protected String getMethodName()
	{
		return "Trip.Rename";
	}

	@Override
	protected Hashtable getParameters()
	{
		Hashtable params = new Hashtable();
    	// The trip must already hold its new name and server id; string concatenation turns a null
    	// name into the text "null".
    	params.put("tripId", "" + trip.getServerId());
   		params.put("name", "" + trip.getName());
   		return params;
	}

	@Override
	protected byte[] getPostData()
	{
		return null;
	}

	@Override
	protected boolean isAuthTokenRequired()
	{
		return true;
	}

	@Override
	protected boolean isEncryptionRequired()
	{
		return false;
	}

	@Override
	protected void processData(byte[] data) throws Exception
	{
	}
	protected int getAcceptFormat()
	{
		return 1;
	}
}
