/*
 * Uploads a point of interest to a trip through Trip.AddPoi and records the server's id for it.
 * getParameters turns the PointOfInterest into string parameters and adds optional fields only
 * when they hold real values. processData reads an integer id from the response, stores it on the
 * point and keeps it for getServerId.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;

import java.io.IOException;
import java.util.Hashtable;

public class AddPoi extends RestAPIMethod {

	private PointOfInterest poi;
	private int tripId;
	private int mediaId = -1; // key for the corresponding media if it exists, or -1
	/**
	 * Stays -1 until a response with an id field is processed.
	 */
	private int serverId = -1;

	public AddPoi(RestAPISuccessFailureListener listener, PointOfInterest poi, int tripId, int mediaId) {
		super(listener);
		this.poi = poi;
		this.tripId = tripId;
		this.mediaId = mediaId;
	}

	protected String getMethodName() {
		return "Trip.AddPoi";
	}

	protected Hashtable<String,String> getParameters() {
		Hashtable<String,String> params = new Hashtable<String,String>();
		
		params.put("tripID",tripId + "");
		params.put("latitude", poi.getLatitude() + "");
		params.put("longitude", poi.getLongitude() + "");
		if(poi.isAltitudeAvailable())
			params.put("altitude", poi.getAltitude() + "");
		
		// Concatenating with "" keeps a null name from reaching the Hashtable, which rejects null
		// values; the description is handled explicitly below for the same reason.
		params.put("name", poi.getName() + "");
		
		String desc = poi.getDescription();
		if (desc != null) {
			params.put("description", poi.getDescription());
		} else {
			params.put("description", "");
		}
		
		params.put("poiOrder", poi.getOrderInTrip() + "");	
		params.put("timestamp", new DateTime(poi.getTimestamp()).getDateFormatString(false));	
		if(mediaId != -1) params.put("mediaId", mediaId + "");

		// Subtypes of zero or below leave pointOfInterestType out.
		if(poi.getSubType() > 0 ){
			params.put("pointOfInterestType", poi.getPointOfInterestType());
		}
		
		if(poi.getPrecisionLocation()!=null){
			// Mode is sent only when it differs from UNKNOWN, and accuracy only when it is a
			// number, so a NaN accuracy is dropped.
			if(poi.getPrecisionLocation().getMode()!=PrecisionLocation.Mode.UNKNOWN.getIntValue())
			params.put("mode", Integer.toString(poi.getPrecisionLocation().getMode()));
			if(!Double.isNaN(poi.getPrecisionLocation().getAccuracy()))
			params.put("accuracy", Double.toString(poi.getPrecisionLocation().getAccuracy()));
		}				
	
		return params;
	}
	
	protected int getAcceptFormat() {
		return 1;
	}
	
    protected boolean isEncryptionRequired() {
    	return false;
    }

	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected byte[] getPostData() {
		return null;
	}

	protected void processData(byte[] data) throws Exception {
	
		PositionalInputStream pis = null;
		ObjectInputStream ois = null;
		try {
			pis = new PositionalInputStream(data);		
			ois = new ObjectInputStream(pis);
			// One leading byte is skipped before the object fields are read, as in the other
			// upload calls here.
			ois.read();
			ois.startReadingObject();
			if (ois.nextFieldPresent()) {
				serverId = ois.readInt();
				poi.setServerId(serverId);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Close failures are swallowed so cleanup cannot replace the outcome of parsing.
			try {
				ois.close();
				pis.close();
			} catch (Throwable t) {
				//do nothing
			}
		} 
	}
	
	public int getServerId() {
		return serverId;
	}
}
