// Stand-in for the Facebook SDK's Response (com.facebook): the outcome of a Graph request.
package com.facebook;

public class Response {
	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	/** The error of a failed request, null for one that succeeded. */
	public FacebookRequestError getError() {
		return error;
	}
}
