/*
 * Describes a Messaging.DeleteMessage call for the RestAPIMethod framework. It needs an auth token
 * but no encryption and no POST body, sends the message ID as a string parameter and ignores the
 * response body, so the listener's success or failure callback is the only result.
 */
package com.welvavex.mobile.network.restapi;

import java.util.Hashtable;

public class DeleteMessage extends RestAPIMethod {

	private int messageID;
		
	public DeleteMessage(final RestAPISuccessFailureListener restAPISuccessFailureListener, 
			final int messageID) {
		
		super(restAPISuccessFailureListener);
		this.messageID = messageID;
	}
	
	public int getMessageID() {
		return messageID;
	}

	protected boolean isAuthTokenRequired() {	
		return true;
	}

	protected boolean isEncryptionRequired() {	
		return false;
	}
	
	protected String getMethodName() {
		return "Messaging.DeleteMessage";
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
