/*
 * Builds an authenticated "Trip.Delete" request that names one trip by its server id, sends no
 * body and ignores whatever the server returns.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class DeleteTrip extends RestAPIMethod {

	private int tripServerId;

	public DeleteTrip(RestAPISuccessFailureListener successFailureListener, int tripServerId) {
		super(successFailureListener);
		this.tripServerId = tripServerId;
	}

	@Override
	protected String getMethodName() {
		return "Trip.Delete";
	}

	@Override
	protected Hashtable getParameters() {
		Hashtable params = new Hashtable();
		// The int id is sent as its decimal text, so an id of 42 goes out as "42".
		params.put("tripID", tripServerId + "");
		return params;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected int getAcceptFormat() {
		return 1;
	}

	/**
	 * The response body is discarded, so nothing from the deletion is kept on this object.
	 */
	@Override
	protected void processData(byte[] responseData) throws Exception {
	}

}
