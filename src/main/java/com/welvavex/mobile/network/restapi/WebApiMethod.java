package com.welvavex.mobile.network.restapi;

import java.util.Hashtable;

/**
 * Base for web API calls whose method name is the relative path under /WebServices/Rest/.
 */
public abstract class WebApiMethod extends RestAPIMethod {
	
	public WebApiMethod() {}
	
	/**
	 * Constructor
	 * 
	 * @param restAPISuccessFailureListener The object that will be notified if the method call succeeds or fails.
	 */
	public WebApiMethod(final RestAPISuccessFailureListener restAPISuccessFailureListener) {
		super(restAPISuccessFailureListener);
	}
	
	protected String getFormatString() {
		// An empty format string means no format suffix is added.
		return "";
	}

	protected String getMethodName() {
		return getMethodRelativePath();
	}
			
	protected String getRelativePath() {
		return "/WebServices/Rest/" + getMethodRelativePath();
	}

	protected String getInitialQueryString() {
		return "";
	}
	
	protected abstract String getMethodRelativePath();
	
	/**
	 * Null means the method sends no query parameters by default.
	 */
	protected Hashtable<String, String> getParameters() {
		return null;
	}

}
