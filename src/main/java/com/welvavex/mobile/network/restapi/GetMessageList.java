/*
 * Requests the user's private messages through Messaging.GetMessageList and keeps the decoded list
 * for getMessageList. The filters set at construction become query parameters, and processData
 * hands the whole response to PrivateMessage.deserializeMessageList.
 */
package com.welvavex.mobile.network.restapi;

import com.welvavex.mobile.util.DateTime;

import java.util.Hashtable;
import java.util.Vector;

public class GetMessageList extends RestAPIMethod {

	private Vector<PrivateMessage> messageList;
	private boolean unreadOnly;
	private DateTime dateTime;
	private boolean systemOnly;
	private String appName;
	
	public GetMessageList(final RestAPISuccessFailureListener restAPISuccessFailureListener, 
			final boolean unreadOnly, final DateTime dateTime, final boolean systemOnly) {
		
		// This shorter form passes no appName, so that parameter is left out of the request.
		this(restAPISuccessFailureListener, unreadOnly, dateTime, systemOnly, null);
	}
		
	public GetMessageList(final RestAPISuccessFailureListener restAPISuccessFailureListener, 
			final boolean unreadOnly, final DateTime dateTime, final boolean systemOnly, 
			final String appName) {
		
		super(restAPISuccessFailureListener);
		this.unreadOnly = unreadOnly;
		this.dateTime = dateTime;
		this.systemOnly = systemOnly;
		this.appName = appName;
	}

	protected boolean isAuthTokenRequired() {	
		return true;
	}

	protected boolean isEncryptionRequired() {	
		return false;
	}
	
	protected String getMethodName() {
		return "Messaging.GetMessageList";
	}
	
	protected Hashtable<String, String> getParameters() {
		final Hashtable<String, String> params = new Hashtable<String, String>();
		if(unreadOnly) {
			params.put("unreadOnly", "true");
		} else {
			params.put("unreadOnly", "false");
		}
		// Optional filters: a null dateTime or appName drops the date or appName parameter, while
		// unreadOnly and systemOnly are always sent as true or false.
		if(dateTime != null) {
			params.put("date", dateTime.getDateFormatString(true));
		}
		if(systemOnly) {
			params.put("systemOnly", "true");
		} else {
			params.put("systemOnly", "false");
		}
		if(appName != null) {
			params.put("appName", appName);
		}

		return params;
	}

	protected byte[] getPostData() {
		return null;
	}

	protected void processData(byte[] data) throws Exception {
		
		// Null or empty data yields a null list rather than an empty one, and a decoding failure
		// yields the messages read before it.
		messageList = PrivateMessage.deserializeMessageList(data);

	}
	
	public Vector<PrivateMessage> getMessageList() {
		return messageList;
	}
	
	protected int getAcceptFormat() {
		return 1;
	}

}
