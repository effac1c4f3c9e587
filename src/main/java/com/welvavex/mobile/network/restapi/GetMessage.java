/*
 * Fetches one private message through the Messaging.GetMessage call and decodes the response into
 * a PrivateMessage, which getPrivateMessage returns afterwards. The constructor fixes the message
 * ID and two flags, getParameters sends them as query values, and processData parses the returned
 * bytes.
 */
package com.welvavex.mobile.network.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.IOException;
import java.util.Hashtable;

public class GetMessage extends RestAPIMethod {

	private int messageID;
	private boolean autoMarkAsRead;
	private boolean filterHtml;
	private PrivateMessage privateMessage;
		
	public GetMessage(final RestAPISuccessFailureListener restAPISuccessFailureListener, 
			final int messageID, final boolean autoMarkAsRead, final boolean filterHtml) {
		
		super(restAPISuccessFailureListener);
		this.messageID = messageID;
		this.autoMarkAsRead = autoMarkAsRead;
		this.filterHtml = filterHtml;
	}

	protected boolean isAuthTokenRequired() {	
		return true;
	}

	protected boolean isEncryptionRequired() {	
		return false;
	}
	
	protected String getMethodName() {
		return "Messaging.GetMessage";
	}
	
	protected Hashtable getParameters() {
		final Hashtable params = new Hashtable();
		params.put("messageID", String.valueOf(messageID));
		// Both flags are always sent, as the literal strings true or false, and never omitted.
		if(autoMarkAsRead) {
			params.put("autoMarkAsRead", "true");
		} else {
			params.put("autoMarkAsRead", "false");
		}
		if(filterHtml) {
			params.put("filterHtml", "true");
		} else {
			params.put("filterHtml", "false");
		}

		return params;
	}

	protected byte[] getPostData() {
		return null;
	}

	protected void processData(byte[] data) throws Exception {
		
		if((data != null)) {
			PositionalInputStream pis = null;
			ObjectInputStream ois = null;
			try {
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
				// Consumes the leading type byte before deserialize reads the fields. A different
				// tag throws an IOException that is logged below and leaves privateMessage unset.
				Serialization.verifyType(ois, Serialization.TYPE_PRIVATE_MESSAGE);
				privateMessage = new PrivateMessage();
				privateMessage.deserialize(ois);
			}
			catch(IOException ioe) {
				// Decoding errors are swallowed here, so a failure partway through deserialize
				// leaves a partly filled PrivateMessage in place.
				Debug.debugWrite("GM:: IO exception deserializing private message: " + ioe);
			}
			finally {
				try {
					ois.close();
				} catch(Exception e) {
					// Do nothing
				}
				try {
					pis.close();
				} catch(Exception e) {
					// Do nothing
				}
			}
		}

	}
	
	public PrivateMessage getPrivateMessage() {
		return privateMessage;
	}
	
	protected int getAcceptFormat() {
		return 1;
	}

}
