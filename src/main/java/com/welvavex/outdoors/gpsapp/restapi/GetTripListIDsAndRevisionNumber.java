/*
 * Fetches trip ids paired with revision numbers, optionally skipping ids the caller lists. The
 * reply is one object with tag 15 whose field holds id and revision ints alternately until the
 * data ends. ids and revisionNums are filled in step, so the same index refers to the same trip.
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

public class GetTripListIDsAndRevisionNumber extends RestAPIMethod {
	private Vector<Integer> ids, revisionNums;
	/**
	 * Ids to leave out of the results; only the constructor without a listener sets them, passing
	 * null to the base class.
	 */
	private Vector<Integer> excludingServerIds;
	
	public GetTripListIDsAndRevisionNumber(Vector<Integer> excludingServerIds) {
		super(null);
		this.excludingServerIds = excludingServerIds;
	}
	
	public GetTripListIDsAndRevisionNumber(RestAPISuccessFailureListener listener) {
		super(listener);
	}
	
	protected String getMethodName() {
		return "Trip.GetTripListIDsAndRevisionNumber";
	}
	
	protected Hashtable<String, String> getParameters() {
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
				if(objectType == 15) {
					if (ois.nextFieldPresent()) {
						ids = new Vector<Integer>();
						revisionNums = new Vector<Integer>();
						
						try {
							// Example: pairs (5,2) and (9,1) with exclusions [5] give ids [9] and
							// revisionNums [1]; if the data ends after an id but before its
							// revision, that id is dropped.
							for(;;) {							
								Integer tripId = ois.readInt();
								Integer revisionNum = ois.readInt();
								if(excludingServerIds != null) {
									// contains compares by Integer equality, so boxed ids match by
									// value.
									if(!excludingServerIds.contains(tripId)) {
										ids.addElement(tripId);
										revisionNums.addElement(revisionNum);
									}
								} else {
									ids.addElement(tripId);
									revisionNums.addElement(revisionNum);
								}
								
							}
						} catch (EOFException eofe) {}
					}
				}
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
	
	public Vector<Integer> getIdList() {
		return ids;
	}
	
	public Vector<Integer> getRevisionNumList() {
		return revisionNums;
	}
}
