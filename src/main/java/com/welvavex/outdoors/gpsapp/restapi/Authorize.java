/*
 * Requests a map authorization token for one map type through Mapping.Authorize. When the response
 * carries the token, the token and the current time are saved as the session key in
 * ConfigurationManager.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.util.Hashtable;

public class Authorize extends RestAPIMethod {

	/**
	 * Converted to the server's map type name by TileSystem.getMapTypeString when the parameters
	 * are built.
	 */
	char mapType;
	String authToken;

	public Authorize(RestAPISuccessFailureListener listener, char mapType) {
		super(listener);
		this.mapType = mapType;
	}

	protected boolean isAuthTokenRequired() {
		return true;
	}
	protected boolean isEncryptionRequired() {
		return false;
	}


	protected String getMethodName() {
		return "Mapping.Authorize";
	}

	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("mapType", TileSystem.getMapTypeString(mapType));
		return parameters;
	}

	protected int getAcceptFormat() {
		return 1;
	}

	protected byte[] getPostData() {
		return null;
	}

	protected void processData(byte[] data) throws Exception {
		PositionalInputStream pis = null;
		ObjectInputStream ois = null;

		if (data != null) {
			// Any exception while parsing leaves the stored session key untouched and is not
			// rethrown.
			try {
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
				// A leading byte is read and dropped before the object is parsed.
				ois.readByte();
				ois.startReadingObject();
				if (ois.nextFieldPresent()) {
					authToken = ois.readUTF();
					ConfigurationManager.sessionKey.set(authToken);
					// The timestamp is set only when a token is read, so it marks when the saved
					// key was received.
					ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis());
				}
				ois.doneReadingObject();
			} catch (Exception e) {
				// an unreadable response is ignored
			} finally {
				try {
					ois.close();
				} catch (Exception e) {
					// do nothing
				}
				try {
					pis.close();
				} catch (Exception e) {
					// do nothing
				}
			}
		}
	}
}
