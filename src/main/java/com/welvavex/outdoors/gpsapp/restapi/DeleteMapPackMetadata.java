/*
 * Deletes a map pack's metadata by sending an HTTP DELETE to the web API path MapPack/<guid>. The
 * call needs an auth token, is unencrypted, posts no body and ignores both byte-array and stream
 * responses.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.network.restapi.WebApiMethod;

import java.io.InputStream;

public class DeleteMapPackMetadata extends WebApiMethod {
	private String mapPackGuid;
	
	public DeleteMapPackMetadata(String mapPackGuid, RestAPISuccessFailureListener listener) {
		super(listener);
		this.mapPackGuid = mapPackGuid;
	}

	@Override
	protected String getRequestMethod() {
		return "DELETE";
	}

	@Override
	protected String getMethodRelativePath() {
		// For example, guid abc-123 yields the path MapPack/abc-123.
		return "MapPack/" + mapPackGuid;
	}
	
    protected boolean isAuthTokenRequired() {
    	return true;
    }
    
    protected boolean isEncryptionRequired() {
    	return false;
    }
    
    protected int getAcceptFormat(){
    	return 3;
    }

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		
	}

	@Override
	protected void processData(InputStream is) throws Exception {	
	}
}
