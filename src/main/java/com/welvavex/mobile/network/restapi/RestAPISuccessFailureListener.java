package com.welvavex.mobile.network.restapi;

/**
 * Interface to be implemented by classes that will be notified of the result of a Rest API call.
 */
public interface RestAPISuccessFailureListener  {
	/**
	 * Called when the Rest API call is successful.
	 */
	public void onRestAPIMethodCallSuccess(RestAPIMethod method);
	
	/**
	 * Called when the Rest API call fails.
	 */
	public void onRestAPIMethodCallFailure(RestAPIMethod method, final Exception e);
}
