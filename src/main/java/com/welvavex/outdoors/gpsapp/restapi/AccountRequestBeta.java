/*
 * Describes a beta-program request call named Account.RequestBeta. The constructor captures the
 * email, unlock code and beta name. getParameters combines them with the running application's
 * name and version and with device details from the platform provider into one parameter table.
 * The call is flagged for encryption, needs no auth token, posts no body and ignores the response
 * data.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class AccountRequestBeta extends RestAPIMethod {

	private String emailAddress;
	private String unlockCode;
	/**
	 * Sent under the parameter key betaProgramName, not betaName.
	 */
	private String betaName;

	public AccountRequestBeta(RestAPISuccessFailureListener listener, String emailAddress, String unlockCode, String betaName) {
		super(listener);
		this.emailAddress = emailAddress;
		this.unlockCode = unlockCode;		
		this.betaName = betaName;
	}

	@Override
	protected String getMethodName() {
		return "Account.RequestBeta";
	}

	@Override
	protected Hashtable getParameters() {
		Hashtable params = new Hashtable();
		params.put("emailAddress", emailAddress);
		params.put("unlockCode", unlockCode);
		params.put("betaProgramName", betaName);
		// Application name and version are read when the table is built, not at construction, so
		// they reflect the singleton's values at request time; concatenating with "" turns
		// non-string results into strings.
		params.put("appName", "" + Application.getInstance().getName());
		params.put("appVersion", "" + Application.getInstance().getVersion());	
		
		//--------------------------------
		// The following have empty string fallbacks so that null values are never put into the table
		params.put("carrier", "" + Application.getPlatformProvider().getCarrier());
		params.put("manufacturer", "" + Application.getPlatformProvider().getManufacturerName());
		params.put("model", "" + Application.getPlatformProvider().getDeviceName());
		params.put("firmware", "" + Application.getPlatformProvider().getProperty("firmware"));
		params.put("buildLabel", "" + Application.getPlatformProvider().getProperty("Build-label"));
		//-----------------------------------
		
		return params;
	}
	
	protected int getAcceptFormat() {
		return 1;
	}
	
	protected boolean isEncryptionRequired() {
		return true;
	}
	
	protected boolean isAuthTokenRequired() {
		return false;
	}

	protected byte[] getPostData() {
		return null;
	}

	/**
	 * The response body is discarded, so nothing is parsed or stored after the call.
	 */
	protected void processData(byte[] data) throws Exception {

	}

	
}
