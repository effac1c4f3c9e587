/*
 * Asks the server to disconnect the account on one named social network, passed as the "network"
 * parameter. Request settings not overridden here come from SocialNetworking.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class DisconnectSocialNetwork extends SocialNetworking {

	public static final String FACEBOOK = "Facebook";
	public static final String TWITTER = "Twitter";
	
	/**
	 * Sent as given; FACEBOOK and TWITTER are the ready-made values, and a null here makes
	 * Hashtable.put throw when the parameters are built.
	 */
	private String network;
	
	public DisconnectSocialNetwork(RestAPISuccessFailureListener successFailureListener,
			String network) {
		super(successFailureListener);
		this.network = network;
	}

	@Override
	protected String getMethodName() {
		return "SocialNetworking.DisconnectFromNetwork";
	}

	@Override
	protected Hashtable getParameters() {
		Hashtable parameters = new Hashtable();
		parameters.put("network", network);
		return parameters;
	}

	@Override
	protected int getAcceptFormat() {
		return 1;
	}

}
