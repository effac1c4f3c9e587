/*
 * Fetches a list of trip ids with no request parameters and decodes it into a Vector of Integer.
 * The reply is one object with tag 0 whose single field holds ints back to back until the data
 * runs out.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class GetTripListIDs extends RestAPIMethod {
	/**
	 * Stays null if the data is empty, the tag is not 0, or the field is absent.
	 */
	private Vector idList;
	
	public GetTripListIDs(RestAPISuccessFailureListener listener) {
		super(listener);
	}
	
	
	protected String getMethodName() {
		return "Trip.GetTripListIDs";
	}
	
	protected Hashtable getParameters() {
		return null;
	}
	
	protected byte[] getPostData() {
		return null;
	}
	
	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}
	
	protected int getAcceptFormat() {
		return 1;
	}
	
	protected void processData(byte[] data) throws Exception {
		PositionalInputStream pis = null;
		ObjectInputStream ois = null;
		if (data != null && data.length > 0) {
			try {
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
				int objectType = (int) ois.readByte();
				ois.startReadingObject();
				if(objectType == 0) {
					if (ois.nextFieldPresent()) {
					idList = new Vector();
						try {
							// No count is sent; ints are read until EOFException, so a reply
							// holding three ints yields three ids.
							for(;;) {							
								int tripId = ois.readInt();
								idList.addElement(new Integer(tripId));
							}
						} catch(EOFException eofe) {}
					}
				}
				// Runs whatever the tag, since the object was opened before the tag was checked.
				ois.doneReadingObject();
			} finally {
				if(ois != null) {
					try {
						ois.close();
					} catch(IOException ioe) {}
				}
				if(pis != null) {
					try {
						pis.close();
					} catch(IOException ioe) {}
				}
			}
		}
	}
	
	public Vector getTripIds() {
		return idList;
	}
}
