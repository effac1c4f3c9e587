/*
 * Retrieves the server's current time without an auth token or parameters, and turns the binary
 * response into a formatted date string. getTimestamp returns that string once processData has
 * run.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.util.Hashtable;

/**
 * Retrieves time stamp from the server.
 */
public class GetTimestamp extends RestAPIMethod {

	private String timeString;

	public GetTimestamp(RestAPISuccessFailureListener listener) {
		super(listener);
	}
	
	public String getTimestamp() {
		return timeString;
	}

	protected void processData(byte[] data) throws Exception {
		if (data != null) {
			PositionalInputStream pis = null;
			ObjectInputStream ois = null;
			try {
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
				// The leading type byte is consumed without being checked; the object's single
				// field follows.
				ois.readByte(); // type
				ois.startReadingObject();
				if (ois.nextFieldPresent()) {
					int value = ois.readInt();
					// The int is the server's serialized time. Serialization.deserializeTime
					// converts it before DateTime formats it, and timeString is assigned only
					// after the whole conversion succeeds.
					timeString = new DateTime(Serialization.deserializeTime(value)).getDateFormatString(true);
				}
				ois.doneReadingObject();
			} catch (Exception ex) {
				Debug.debugWrite("GT:: IO exception deserializing private message: " + ex);
			} finally {
				try {
					if (ois!= null) ois.close();
				} catch (Exception ex) {
					;
				}
				try {
					if (pis!=null) pis.close();
				} catch (Exception ex) {
					;
				}
			}
		}
	}
	
	protected boolean isAuthTokenRequired() {
		// Timestamp serivce doesn't need auth token
		return false;
	}
	
	protected boolean isEncryptionRequired() {
		return false;
	}

	protected String getMethodName() {
		return "Account.GetTimestamp";
	}

	protected Hashtable getParameters() {
		// No parameters required
		return null;
	}

	protected byte[] getPostData() {
		// The Timestamp service will be called with GET.
		return null;
	}
	
	/**
	 * Specifies that this GET WS will accept binary stream
	 * @return binary stream
	 */
	protected int getAcceptFormat() {
		return 1;
	}
}
