/*
 * Fetches digital map bundle pricing through an authenticated call with no parameters or body. It
 * decodes the binary reply into InAppProduct objects that getProducts returns. The reply is read
 * as a run of records, each led by a marker byte, until a different byte appears or reading fails.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class DrmDigitalMapBundlesGetPricing extends RestAPIMethod {
	
	/**
	 * getProducts returns this same list, not a copy; the capacity of 3 is only a starting size
	 * and not a limit.
	 */
	ArrayList<InAppProduct> products = new ArrayList<InAppProduct>(3);

	public DrmDigitalMapBundlesGetPricing(RestAPISuccessFailureListener successFailureListener) {
		super(successFailureListener);
	}

	public ArrayList<InAppProduct> getProducts() {
		return products;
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
	protected String getMethodName() {
		return "Drm.DigitalMapBundles.GetPricing";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		return null;
	}

	@Override
	protected byte[] getPostData() {
		return null;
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
			// For the markers 17, 17, 0, two products are added. If the data ends right after a
			// product, readByte throws, the IOException is caught below, and the products already
			// read stay in the list.
			int marker = data.readByte();
			// 17 marks the start of a serialized product
			while (marker == 17) {
				InAppProduct product = InAppProduct.deserialize(data);
				products.add(product);
				marker = data.readByte();
			}
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (data != null) {
					data.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				Debug.debugWrite("GetTripList Error closing input stream: " + e);
			}
		}

	}

	@Override
	protected int getAcceptFormat() {
		return 1;
	}

}
