package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * Asks the server to post a point of interest to Facebook, optionally with the user's own message
 * and the app name.
 */
public class PostMediaToFacebook extends SocialNetworking{
	private int poiId;
	private String customMessage;
	private String appName;
	
	/**
	 * Leaves customMessage null, so getParameters omits the customMessage parameter.
	 */
	public PostMediaToFacebook(RestAPISuccessFailureListener listener, int poiId, String appName) {
		super(listener);
		this.poiId = poiId;
		this.appName = appName;
	}
	/**
	 * Constructor with additional parameters. 
	 * @param listener
	 * @param poiId id of the point of interest to post
	 * @param customMessage message from the user in the message box
	 * @param appName app name
	 */
	public PostMediaToFacebook(RestAPISuccessFailureListener listener, int poiId, String customMessage, String appName) {
		super(listener);
		this.poiId = poiId;
		this.customMessage = customMessage;
		this.appName = appName;
	}
	
	@Override
	protected String getMethodName() {
		return "SocialNetworking.PostMediaToFacebook";
	}
	
	@Override
	protected Hashtable getParameters() {
		Hashtable params = new Hashtable();
		// The id is always sent; customMessage and appName are sent only when not null.
		params.put("poiID", "" + poiId);
		if(customMessage != null) {
			params.put("customMessage", customMessage);
		}
		if(appName != null) {
			params.put("appName", appName);
		}
		return params;
	}
	
	@Override
	protected int getAcceptFormat() {
		return 1;
	}
	
}
