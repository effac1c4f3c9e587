/*
 * Fetches in-app purchases through an authenticated call with no parameters or body. It decodes
 * the binary reply into InAppPurchase objects that getPurchases returns. Records are read one
 * after another, each led by a marker byte, until a different byte appears or the data ends.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class DrmGetInAppPurchases extends RestAPIMethod {

	/**
	 * getPurchases returns this same list, not a copy. It is never cleared, so it holds everything
	 * processData has added.
	 */
	private ArrayList<InAppPurchase> inAppPurchases = new ArrayList<InAppPurchase>();

	public DrmGetInAppPurchases(RestAPISuccessFailureListener successFailureListener) {
		super(successFailureListener);
	}

	@Override
	protected String getMethodName() {
		return "Drm.GetInAppPurchases";
	}

	@Override
	protected Hashtable getParameters() {
		return null;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected int getAcceptFormat() {
		return 1;
	}

	@Override
	protected void processData(byte[] responseData) throws Exception {
		if(responseData == null || responseData.length == 0){
			return;
		}
		PositionalInputStream in = null;
		ObjectInputStream data = null;
		try {
			in = new PositionalInputStream(responseData);
			data = new ObjectInputStream(in);
			try {
				// A failure reading this first marker or inside InAppPurchase.deserialize is
				// caught below and printed, and any purchases already added stay in the list.
				int marker = data.readByte();
				// 16 marks the start of a serialized purchase
				while (marker == 16) {
					InAppPurchase purchase = InAppPurchase.deserialize(data);
					inAppPurchases.add(purchase);
					try {
						marker = data.readByte();
					} catch (IOException e) {
						// The early return still runs the finally block, so both streams are
						// closed.
						return; //Assume this means we are at the end
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		} finally {
			try {
				if (data != null) {
					data.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				Debug.debugWrite("DrmGetInAppPurchases Error closing input stream: " + e);
			}
		}
	}

	public ArrayList<InAppPurchase> getPurchases(){
		return inAppPurchases;
	}
	
}
