/*
 * Fetches one place by its id without an auth token and decodes the binary response into a Place
 * object. getParameters sends the id, processData checks the object type and deserializes the
 * bytes, and callers read the result afterwards through getPlace.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Place;

import java.io.IOException;
import java.util.Hashtable;

/**
 * This class fetches the details of a place from the server
 */
public class GetPlaceDetails extends RestAPIMethod {
	/**
	 * Starts at -1, but the only constructor always overwrites it, so the id sent is whatever the
	 * caller passed.
	 */
	private int placeId=-1;
	
	private Place place;

	public GetPlaceDetails(RestAPISuccessFailureListener listener,int placeId) {
		super(listener);
		this.placeId=placeId;
	}
	
	protected boolean isAuthTokenRequired() {
		return false;
	}
	
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected String getMethodName() {
		return "Place.GetDetails";
	}

	protected Hashtable<String,String> getParameters() {
		Hashtable<String,String> params = new Hashtable<String,String>();
		params.put("placeId", placeId+"");
		return params;
	}

	protected byte[] getPostData() {
		return null;
	}

	protected void processData(byte[] data) throws Exception {
		if (data != null) {
			PositionalInputStream pis = null;
			ObjectInputStream ois = null;
			try {
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
				Serialization.verifyType(ois, 22);
				// The Place is assigned before deserialize runs, so an IOException part way
				// through leaves getPlace returning a partly filled object rather than null.
				place=new Place(); 
				place.deserialize(ois);
			}  catch (IOException ex) {
				Debug.debugWrite("GM:: IO exception deserializing private message: " + ex);
			} finally {
				try {
					if (ois!= null) ois.close();
				} catch (Exception ex) {
					;
				}
				try {
					if (pis!=null) pis.close();
				} catch (Exception ex) {
					;
				}
			}
		}
	}
	
	/*
	 * Get completed Place instance
	 */
	public Place getPlace() {
		// Null until a response has been processed, and stays null if the response body was null.
		return place;
	}
	
	/**
	 * Specifies that this GET WS will accept binary stream
	 * @return binary stream
	 */
	protected int getAcceptFormat() {
		return 1;
	}
}
