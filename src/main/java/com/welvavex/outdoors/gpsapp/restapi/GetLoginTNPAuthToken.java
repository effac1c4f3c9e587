/*
 * A login request that, like its parent, calls Account.Login, but builds its own parameter table,
 * adding the stored unit system and weight to the usual credentials and device details. It keeps
 * its own formethod value, so setForMethodName on this class must run before the parameters are
 * built.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class GetLoginTNPAuthToken  extends GetLoginAuthToken {

	/**
	 * Separate from the parent's private field of the same name; only this class's setter and
	 * getParameters use it.
	 */
	private String forMethodName;
	
	public GetLoginTNPAuthToken(RestAPISuccessFailureListener listener) {
		super(listener);
	}

	protected String getMethodName() {
		return "Account.Login";
	}
	
	/**
	 * Sets the API method name sent to the server as "formethod" with the login request.
	 * @param forMethodName the method the auth token is requested for
	 */
	public void setForMethodName(String forMethodName){
		this.forMethodName = forMethodName;
	}

	
	protected Hashtable getParameters()
    {
        Hashtable params = new Hashtable();
        // addUserId is still dispatched virtually, so a subclass override would change the
        // identifier here too.
        addUserId(params);
        params.put("password", ConfigurationManager.password.get());
        params.put("welvavexOutdoorsNewsLetterOptIn", new Boolean(ConfigurationManager.usernewsLetter.get()).toString());
        params.put("appName", Application.getInstance().getName());
        params.put("appVersion", Application.getInstance().getVersion());
        params.put("carrier", ""+Application.getPlatformProvider().getCarrier());
        params.put("manufacturer", ""+Application.getPlatformProvider().getManufacturerName());
        params.put("model", ""+Application.getPlatformProvider().getDeviceName());
        params.put("firmware", ""+Application.getPlatformProvider().getProperty("firmware"));
        params.put("buildLabel", ""+Application.getPlatformProvider().getProperty("Build-label"));
        params.put("formethod", ""+forMethodName);
        
        // Units and weight are sent as currently stored, for example values saved by an earlier
        // login response.
        params.put("units", ConfigurationManager.unitSystem.get());
		params.put("weight", ConfigurationManager.weight.get());

		
        String hardwareId = Application.getPlatformProvider().getDeviceId();
        if(hardwareId != null) {
            params.put("hardwareID", hardwareId);
        }

        return params;
    }

    
}
