/*
 * Sends an authenticated "Drm.ClaimDevicePurchases" request that carries the device id the caller
 * supplied and has no body. The reply is not parsed.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class DrmClaimDevicePurchases extends RestAPIMethod {

	/**
	 * Taken from the constructor argument as given rather than read from the platform provider. A
	 * null value makes Hashtable.put throw when getParameters builds the table.
	 */
	private String deviceId;
	
	public DrmClaimDevicePurchases(String deviceId, RestAPISuccessFailureListener successFailureListener) {
		super(successFailureListener);
		this.deviceId = deviceId;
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
	protected String getMethodName() {
		return "Drm.ClaimDevicePurchases";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("deviceID", deviceId);
		return params;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected int getAcceptFormat() {
		return 1;
	}

	/**
	 * The response body is discarded, so nothing from the claim is kept on this object.
	 */
	@Override
	protected void processData(byte[] responseData) throws Exception {
	}
	
}
