/*
 * Sends the user's stored weight and unit-system settings to Account.Update, with an optional new
 * email address, as an auth-token call without encryption, body or response parsing.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class AccountUpdate extends RestAPIMethod{
	
	private String emailAddress;
	public AccountUpdate(RestAPISuccessFailureListener listener, String emailAddress) {
		super(listener);
		this.emailAddress = emailAddress;
	}

	protected String getMethodName() {	
		return "Account.Update";
	}

	protected Hashtable getParameters() {		
		Hashtable params = new Hashtable();
		// Weight and units come from ConfigurationManager when the table is built, so changes made
		// after construction are still sent.
		params.put("weight", ConfigurationManager.weight.get());
		params.put("units", ConfigurationManager.unitSystem.get());
		// A null or empty email leaves the key out entirely rather than sending a blank value.
		if (emailAddress != null && emailAddress.length() != 0) {
			params.put("emailAddress", emailAddress);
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
	
	}
}
