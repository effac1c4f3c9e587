/*
 * Asks SocialNetworking.ConnectTwitterUser to link a Twitter account using the username and
 * password held in ConfigurationManager, which are read when the parameters are built.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class ConnectTwitter extends SocialNetworking {

	public ConnectTwitter(RestAPISuccessFailureListener listener) {
		super(listener);
	}

	protected String getMethodName() {		
		return "SocialNetworking.ConnectTwitterUser";
	}

	protected Hashtable getParameters() {		
		Hashtable params = new Hashtable();
		params.put("twitterUsername", ConfigurationManager.twitterUsername.get());
		params.put("twitterPassword", ConfigurationManager.twitterPassword.get());
        return params;
	}
	
	/**
	 * Encryption is turned on for this call, which carries the stored password.
	 */
	protected boolean isEncryptionRequired() {
		return true;
	}

	protected int getAcceptFormat() {
		return 1;
	}
}
