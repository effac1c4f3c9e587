/*
 * Requests one map tile, addressed either by a quad key or by x/y/z coordinates, together with a
 * map type, and keeps the raw response bytes. After the request completes, callers read the bytes
 * with getTileData. getMimeType and cacheTile both read the response headers, and reset drops the
 * stored bytes.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.exceptions.NotAuthorizedException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.mapping.TileSystem;

import java.util.Hashtable;
import java.util.List;

/**
 * This class requests tiles from the Mapping REST API server
 */
public class GetTile extends RestAPIMethod {

	private String quadKey;
	private char mapType;
	private byte[] tileData;
	private int x, y, z;
	/**
	 * Boxed so that null can mean the cache decision has not been computed yet.
	 */
	private Boolean cacheTile;

	public GetTile(RestAPISuccessFailureListener listener, int tileX, int tileY,
			int tileZ, char mType) {
		super(listener);
		x = tileX;
		y = tileY;
		z = tileZ;
		mapType = mType;
	}

	public GetTile(RestAPISuccessFailureListener listener, String tileKey, char mType) {
		super(listener);
		quadKey = tileKey;
		mapType = mType;
	}

	protected String getMethodName() {
		return "Mapping.GetTile";
	}

	protected Hashtable getParameters() {
		Hashtable parameters = new Hashtable();

		// A non-empty quad key takes priority. Otherwise x, y and z are sent, and these are all 0
		// for an object built with the quad-key constructor.
		if ((quadKey != null) && (quadKey.length() > 0)) {
			parameters.put("quadKey", quadKey);
		} else {
			parameters.put("x", "" + x);
			parameters.put("y", "" + y);
			parameters.put("z", "" + z);
		}

		String mType = TileSystem.getMapTypeString(mapType);
		parameters.put("mapType", mType);

		return parameters;
	}

	protected byte[] getPostData() {
		// This GET service is to be called with out POST data
		return null;
	}

	protected boolean isAuthTokenRequired() {
		return true;
	}
	
	protected boolean isEncryptionRequired() {
		return false;
	}

	protected void processData(byte[] bytes) throws Exception {
		tileData = bytes;
	}

	/**
	 * An authorization failure clears the stored session key and sets its timestamp to -1 before
	 * the normal failure handling in super.failure runs.
	 */
	protected void failure(Exception e) {
		if (e instanceof NotAuthorizedException) {
			ConfigurationManager.sessionKey.set("");
			ConfigurationManager.sessionKeyTimeStamp.set(-1L);
		}
		super.failure(e);
	}

	public String getQuadKey() {
		return quadKey;
	}

	public char getMapType() {
		return mapType;
	}

	public int getTileX() {
		return x;
	}

	public int getTileY() {
		return y;
	}

	public int getTileZ() {
		return z;
	}

	public byte[] getTileData() {
		return tileData;
	}

	public String getMimeType() {
		String mimeType = null;

		List<String> headerVals = getResponseHeaderVal("content-type");
		if ((headerVals != null) && headerVals.size() > 0) {
			mimeType = headerVals.get(0);
		}

		return mimeType;
	}

	/**
	 * The decision is computed once and then kept. It is true unless some cache-control value
	 * equals no-cache ignoring case, and a value such as "no-cache, no-store" does not match
	 * because the whole value is compared. Calling this before any headers exist fixes the answer
	 * at true.
	 */
	public boolean cacheTile() {
		if (cacheTile == null) {
			cacheTile = new Boolean(true);
			List<String> cacheControlHeaderVals = getResponseHeaderVal("cache-control");
			if (cacheControlHeaderVals != null) {
				for (String val : cacheControlHeaderVals) {
					if (val.toLowerCase().equals("no-cache")) {
						cacheTile = new Boolean(false);
					}
				}
			}
		}
		return cacheTile;
	}

	public void reset() {
		tileData = null;
	}
	
	/**
	 * Specifies that this GET WS will accept binary stream
	 * @return binary stream
	 */
	protected int getAcceptFormat() {
		return 1;
	}
}
