/*
 * Asks the server for the secret link of one trip, identified by its server id, and reads the link
 * out of a JSON response. Because acceptsInputStream returns true, the response arrives through
 * the stream form of processData, and the byte form stays empty. getSecretLink returns the parsed
 * value once that has run.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class GetSecretLink extends RestAPIMethod {
	
	private int tripServerId;
	private String secretLink;
	
	public GetSecretLink(RestAPISuccessFailureListener listener, int intTripServerId){
		super(listener);
		tripServerId = intTripServerId;
	}
	
	protected boolean isAuthTokenRequired() {
		return true;
	}
	
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected String getMethodName() {
		return "Trip.GetSecretLink";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("tripId", tripServerId+"");
		return params;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}
	
	/*
	 * Parsing JSON response to extract secret link
	 */
	@Override
	protected void processData(InputStream iStream) throws Exception {      
		// The response must be a single top-level JSON object. Keys other than secretLink are
		// skipped, and if the key is absent the link stays null.
		JsonReader reader = new JsonReader(new InputStreamReader(iStream, "UTF-8"));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("secretLink")) {
					secretLink = reader.nextString();
			    } else {
			        reader.skipValue();
			    }
			}
			reader.endObject();
		} finally {
			// Closing the reader also closes the wrapped InputStreamReader and with it the
			// response stream, even when parsing throws.
			reader.close();
		}
	}

	@Override
	protected void processData(byte[] data) throws Exception {	
	}
	
	/**
	 * Specifies that this GET WS will accept Json stream
	 * @return Json stream
	 */
	protected int getAcceptFormat() {
		return 3;
	}
	
	/**
	 * Returns true since this method processes InputStream for its response
	 */
	protected boolean acceptsInputStream() {
		return true;
	}
	
	
	// getter methods
	
	public String getSecretLink(){
		return secretLink;
	}
}
