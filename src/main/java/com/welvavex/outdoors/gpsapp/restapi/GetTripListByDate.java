/*
 * Fetches trips changed since a given marker, together with a synchronized date value. processData
 * walks a stream of tagged objects: tag 0 carries the synchronized date, tag 1 a trip, and any
 * other tag stops reading. Results are read back through getTripList and getSynchronizedDate.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class GetTripListByDate extends RestAPIMethod {
	private String modifiedSince;
	/**
	 * Raw Vector holding Trip objects in stream order.
	 */
	private Vector tripList;
	/**
	 * Stays 0 unless a tag 0 object is read with its field present.
	 */
	private int synchronizedDate;
			
	public GetTripListByDate(RestAPISuccessFailureListener listener, String modifiedSince) {
		super(listener);
		this.modifiedSince = modifiedSince;
		tripList = new Vector();
	}
	
	protected String getMethodName() {
		return "Trip.GetTripListByDate";
	}
	
	protected Hashtable getParameters() {
		Hashtable params = new Hashtable();
		// With no modifiedSince the parameter is left out and an empty table is returned.
		if(modifiedSince != null) {
			params.put("modifiedSince", modifiedSince);
		}
		return params;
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
				boolean doneReading = false;
				while(!doneReading) {
					// peek looks at the tag without consuming it, so each branch reads the tag
					// byte itself before the object body.
					int objectType = ois.peek();
					if(objectType == 0) {
						// read synchronized date
						try {	
							ois.read(); // read the object type
						
							// Read the synchronized date field
							ois.startReadingObject();

							if (ois.nextFieldPresent()) {
								synchronizedDate = ois.readInt();
							}
						} catch(IOException ioe) { 
							Debug.debugWrite("GTBD:: processData > Exception parsing synced date: " + ioe);
						}
					} else if(objectType == 1) {
						// read trip
						try {	
							ois.read(); // read the object type
							Trip trip = Trip.deserialize(ois, true, false);
							tripList.addElement(trip);
						} catch(IOException ioe) { 
							Debug.debugWrite("GTBD:: processData > Exception parsing a trip: " + ioe);
					    }
					} else {
						doneReading = true;
					}
				}
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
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
	
	public Vector getTripList() {
		return tripList;
	}
	
	public int getSynchronizedDate() {
		return synchronizedDate;
	}

}
