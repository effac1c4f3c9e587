/*
 * A login request that calls Account.LoginBP and identifies the user by the stored email address
 * instead of the username; it inherits every other parameter and all response handling.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class GetLoginBPAuthToken extends GetLoginAuthToken {
	
	public GetLoginBPAuthToken(RestAPISuccessFailureListener listener) {
		super(listener);
	}
	
	 protected String getMethodName()
	    {
	        return "Account.LoginBP";
	    }
	 
	 
	 protected void addUserId(Hashtable params){
		 params.put("emailAddress", ConfigurationManager.userEmail.get());
	    }

	
}
