/*
 * Builds a "Messaging.DeregisterForPush" request that needs no auth token and identifies this
 * install by device id and app name. It sends no body and does not parse the reply.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class DeregisterForPush extends RestAPIMethod {

	public DeregisterForPush(RestAPISuccessFailureListener successFailureListener) {
		super(successFailureListener);
	}

	@Override
	protected String getMethodName() {
		return "Messaging.DeregisterForPush";
	}

	@Override
	protected Hashtable getParameters() {
		// Both values are read when the parameters are built, not at construction, so they reflect
		// the platform provider and application instance at that moment. Hashtable.put throws
		// NullPointerException if either value is null.
		Hashtable params = new Hashtable();
		params.put("deviceID", Application.getPlatformProvider().getDeviceId());
		params.put("appName", Application.getInstance().getName());
		return params;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return false;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected int getAcceptFormat() {
		return 1;
	}

	@Override
	protected void processData(byte[] responseData) throws Exception {
	}

}
