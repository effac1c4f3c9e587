/*
 * Builds a Drm.ActivateSDCard call that sends a trimmed SD card key and, if set beforehand, a
 * trimmed SD code. The call needs an auth token, is unencrypted and returns false from
 * urlEncodeParams.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * 
 * Class Representing Api to activate an sd card
 * 
 */
public class ActivateSDCard extends RestAPIMethod {

	private String sdKey;
	private String sdCode;

	public ActivateSDCard(RestAPISuccessFailureListener listener, String sdKey) {


		super(listener);

		// Trimming at assignment means " AB12 " is sent as "AB12"; a null key stays null and
		// getParameters then omits it.
		this.sdKey = sdKey==null?null:sdKey.trim();


	}

	/**
	 * Must be called before the request builds its parameters for the code to be included; null
	 * clears it.
	 */
	public void setSdCode(String sdCode) {
		this.sdCode = sdCode==null?null:sdCode.trim();
	}

	

	protected boolean isAuthTokenRequired() {
		return true;
	}
	
	protected boolean isEncryptionRequired() {
		return false;
	}

	protected boolean urlEncodeParams() {
		return false;
	}

	protected String getMethodName() {

		return "Drm.ActivateSDCard";
	}

	protected Hashtable<String,String> getParameters() {
		Hashtable<String,String> params = new Hashtable<String,String>();

		if (sdKey != null)
			params.put("sdKey", sdKey);
		if (sdCode != null)
			params.put("sdCode", sdCode);

		return params;
	}

	protected int getAcceptFormat() {
		return 1;
	}

	protected byte[] getPostData() {

		return null;
	}

	protected void processData(byte[] data) throws Exception {

	}

}
