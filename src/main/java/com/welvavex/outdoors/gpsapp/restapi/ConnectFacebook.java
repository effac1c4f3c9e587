package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * Class to hit the method to connect a Welvavex user to a facebook account.
 * 
 */
public class ConnectFacebook extends SocialNetworking {

	private String facebookUserId;
	private String facebookAccessToken;
	private String appId;

	/**
	 * Method to instantiate new instance
	 * 
	 * @param listener
	 *            listener for callbacks on server response
	 * @param facebookUserId
	 *            The facebook uid of the user to associate with this Welvavex
	 *            user
	 * @param facebookAccessToken
	 *            The session key (aka accessToken) of the user authenticating.
	 * @param appId
	 *            The Application ID of the calling application.
	 */
	public ConnectFacebook(RestAPISuccessFailureListener listener,
			String facebookUserId, String facebookAccessToken, String appId) {
		super(listener);

		this.facebookUserId = facebookUserId;
		this.facebookAccessToken = facebookAccessToken;
		this.appId = appId;
	}

	protected String getMethodName() {
		return "SocialNetworking.ConnectFacebookUser";
	}

	/**
	 * The table holds values as given and is not null-checked, so callers must supply all three.
	 */
	protected Hashtable getParameters() {

		Hashtable params = new Hashtable();
		params.put("facebookUserId", facebookUserId);
		params.put("facebookAccessToken", facebookAccessToken);
		params.put("appId", appId);

		return params;
	}

	protected int getAcceptFormat() {
		return 1;
	}
}
