/*
 * Configures the Messaging.DeleteSentMessage call for RestAPIMethod: the constructor stores the
 * message ID, and getParameters sends it as the messageID string. An auth token is required,
 * encryption and POST data are not, and processData discards whatever the server returns.
 */
package com.welvavex.mobile.network.restapi;

import java.util.Hashtable;

public class DeleteSentMessage extends RestAPIMethod {

	private int messageID;
		
	public DeleteSentMessage(final RestAPISuccessFailureListener restAPISuccessFailureListener, 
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
		return "Messaging.DeleteSentMessage";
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
