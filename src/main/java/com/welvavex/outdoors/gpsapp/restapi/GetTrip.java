/*
 * Requests one trip by its numeric id and decodes the returned bytes into a Trip. The id goes out
 * as the tripID parameter, an auth token is required, no post body is sent, and getTrip returns
 * null until processData has decoded a trip.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.util.Hashtable;

public class GetTrip extends RestAPIMethod {
	private Trip trip;
	private int tripId;
	
	public GetTrip (int tripId) {
    	this(null, tripId);
    }
    
    public GetTrip (RestAPISuccessFailureListener listener, int tripId) {
    	super(listener);
    	this.tripId = tripId;
    }
	
	protected String getMethodName() {
		return "Trip.GetTrip";
	}

	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> param = new Hashtable<String, String>();
		// The int becomes its decimal text, so id 42 is sent as "42".
		param.put("tripID", tripId + "");
		return param;
	}
	
	protected byte[] getPostData() {
		return null;
	}
	
	protected boolean isEncryptionRequired() {
		return false;
	}
	
	protected int getAcceptFormat() {
		return 1;
	}
	
	protected void processData(byte[] data) throws Exception {		
		// With no data the method returns at once and trip stays null.
		if(data == null) {
			return;
		}
		
		PositionalInputStream pis = null;
    	ObjectInputStream ois = null;
    	try {
    		pis = new PositionalInputStream(data);
    		ois = new ObjectInputStream(pis);
    		// The stream must start with type tag 1 before the trip's fields are read.
    		Serialization.verifyType(ois, 1);
    		trip = Trip.deserialize(ois, false, false);
    	} catch (IOException ioe) {
    		ioe.printStackTrace();
    	} finally {
    		try {
    			if(ois != null) {
    				ois.close();
    			}
    			if(pis != null) {
    				pis.close();
    			}
    		} catch(IOException ioe) {
    			Debug.debugWrite("NM::GT Error closing input stream: " + ioe);
    		}
    	}
	}
	
	public Trip getTrip() {
		return trip;
	}
	
	public int getTripId() {
		return tripId;
	}
}
