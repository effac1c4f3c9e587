/*
 * Fetches full trips for a batch of server ids, at most MAX_TRIPS_REQUEST per request, and
 * collects them in order. getParameters picks the slice of serverIDList from startPos, records its
 * last index in endPos and joins the ids with commas; processData then reads tag-prefixed trips
 * into trips. To walk a long list in batches, a caller can pass getLastEndPos() plus one as the
 * startPos of the next GetTripList.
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

public class GetTripList extends RestAPIMethod {
	private Vector<Integer> serverIDList = null;
	private Vector<Trip> trips = new Vector<Trip>();
	private int startPos = 0;
	/**
	 * Last index sent, set only when getParameters runs on a non-empty list; otherwise it stays 0.
	 */
	private int endPos;
	
	public static final int MAX_TRIPS_REQUEST = 700; 
	
	public GetTripList(RestAPISuccessFailureListener listener, Vector<Integer> serverIds) {
		super(listener);
		serverIDList = serverIds;
	}
	
	/**
	 * Get a list of trips, starting from this position in the idList and going to the next MAX_TRIPS_REQUEST
	 */
	public GetTripList(RestAPISuccessFailureListener listener, Vector<Integer> serverIds, int startPos) {
		super(listener);
		serverIDList = serverIds;
		this.startPos = startPos;
	}
	
	public GetTripList(Vector<Integer> serverIds) {
		this(null, serverIds);
	}
	
	/**
	 * Get a list of trips, starting from this position in the idList and going to the next MAX_TRIPS_REQUEST
	 */
	public GetTripList(Vector<Integer> serverIds, int startPos) {
		this(null, serverIds, startPos);
	}
	
	protected String getMethodName() {
		return "Trip.GetTripList";
	}

	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> param = null;
		// A null or empty list gives null parameters, so no tripIDList is produced.
		if (serverIDList != null && serverIDList.size() > 0) {
			StringBuilder value = new StringBuilder();
			endPos = serverIDList.size()-1;
			// Example: 1000 ids from startPos 0 give endPos 999, a count of 1000, which is over
			// 700, so endPos becomes 699 and ids 0 to 699 are sent; a second request from startPos
			// 700 sends the remaining 300.
			if((endPos - startPos) + 1 > MAX_TRIPS_REQUEST) {
				endPos = (startPos + MAX_TRIPS_REQUEST)-1;
			}
			for (int i = startPos; i <= endPos; ++i) {
				// Commas go only between ids, giving text like "12,15,31".
				if (i != startPos) {
					value.append(','); // separator
				}
				value.append(serverIDList.elementAt(i));
			}
			param = new Hashtable<String, String>();
			param.put("tripIDList", value.toString());
		}

		return param;
	}
	
	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}

	protected byte[] getPostData() {
		return null;
	}
	
	protected int getAcceptFormat() {
		return 1;
	}

	protected void processData(byte[] data) throws Exception {
		PositionalInputStream pis = null;
		ObjectInputStream ois = null;
		if (data != null && data.length != 0) {
			try {
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);

				int objectType = ois.readByte();
				// Each trip is preceded by tag byte 1; any other tag value ends the loop.
				while (objectType == 1) {
					Trip trip = Trip.deserialize(ois, true, false);
					trips.addElement(trip);

					try {
						objectType = ois.readByte();
					} catch (IOException e) {
						//got all trips
						break;
					}
				}
			} catch (OutOfMemoryError oome) {
				oome.printStackTrace();
			} catch(IOException ioe) {
				ioe.printStackTrace();
			} finally {
				try {
					if(ois != null) {
						ois.close();
					}
					if(pis != null) {
						pis.close();
					}
				} catch(IOException ioe) {
					Debug.debugWrite("GetTripList Error closing input stream: " + ioe);
				}
			}
		}
	}

	public Vector<Trip> getTrips() {
		return trips;
	}
	
	public int getLastEndPos(){
		return endPos;
	}
	

}
