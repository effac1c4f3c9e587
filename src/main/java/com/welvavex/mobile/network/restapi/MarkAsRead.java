/*
 * Sets up the Messaging.MarkAsRead call. The stored message ID is sent as the messageID string
 * parameter, with an auth token and without encryption or a POST body. The response body is
 * ignored, so success is reported only through the listener.
 */
package com.welvavex.mobile.network.restapi;

import java.util.Hashtable;

public class MarkAsRead extends RestAPIMethod {

	private int messageID;
		
	public MarkAsRead(final RestAPISuccessFailureListener restAPISuccessFailureListener, 
			final int messageID) {
		
		super(restAPISuccessFailureListener);
		this.messageID = messageID;
	}

	protected boolean isAuthTokenRequired() {	
		return true;
	}

	protected boolean isEncryptionRequired() {	
		return false;
	}
	
	protected String getMethodName() {
		return "Messaging.MarkAsRead";
	}
	
	protected Hashtable getParameters() {
		final Hashtable params = new Hashtable();
		params.put("messageID", String.valueOf(messageID));

		return params;
	}

	protected byte[] getPostData() {
		return null;
	}

	protected void processData(byte[] data) throws Exception {
		// Does nothing
	}
	
	protected int getAcceptFormat() {
		return 1;
	}

}
