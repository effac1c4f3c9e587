/*
 * Logs the user in with the stored credentials plus app and device details, sent encrypted and
 * without an existing auth token. processData decodes the binary response and stores its results
 * directly in ConfigurationManager: the session key with the login flag and timestamp, the weight,
 * the unit system and the user id. Subclasses change the endpoint through getMethodName and the
 * identifying field through addUserId, and getParameters calls both. setForMethodName has to run
 * before the parameters are built, or "formethod" is sent as the text "null".
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.util.Hashtable;

public class GetLoginAuthToken extends RestAPIMethod {

	 private String authToken;
	 private String forMethodName;

	public GetLoginAuthToken(RestAPISuccessFailureListener listener) {
		super(listener);
		Debug.debugWrite("GetLoginAuthToken b4 server call");
	}
	
    protected String getMethodName()
    {
        return "Account.Login";
    }
    
    
    protected void addUserId(Hashtable params){
    	params.put("username", ConfigurationManager.username.get());
    }

	protected Hashtable getParameters()
    {
        Hashtable params = new Hashtable();
        addUserId(params);
        params.put("password", ConfigurationManager.password.get());
        // Sent as the text "true" or "false".
        params.put("welvavexOutdoorsNewsLetterOptIn", new Boolean(ConfigurationManager.usernewsLetter.get()).toString());
        params.put("appName", Application.getInstance().getName());
        params.put("appVersion", Application.getInstance().getVersion());
        // Concatenating with "" turns a null platform value into the text "null" instead of
        // failing.
        params.put("carrier", ""+Application.getPlatformProvider().getCarrier());
        params.put("manufacturer", ""+Application.getPlatformProvider().getManufacturerName());
        params.put("model", ""+Application.getPlatformProvider().getDeviceName());
        params.put("firmware", ""+Application.getPlatformProvider().getProperty("firmware"));
        params.put("buildLabel", ""+Application.getPlatformProvider().getProperty("Build-label"));
        params.put("formethod", ""+forMethodName);
        String hardwareId = Application.getPlatformProvider().getDeviceId();
        // The hardwareID key is left out entirely when the platform gives no device id.
        if(hardwareId != null) {
            params.put("hardwareID", hardwareId);
        }

        return params;
    }


	/**
	 * Sets the API method name sent to the server as "formethod" with the login request.
	 * @param forMethodName the method the auth token is requested for
	 */
	public void setForMethodName(String forMethodName){
		this.forMethodName = forMethodName;
	}
	
	
    protected byte[] getPostData()
    {
        return null;
    }

    protected boolean isAuthTokenRequired()
    {
        return false;
    }

    protected boolean isEncryptionRequired()
    {
        return true;
    }
    
    protected void processData(byte[] data) throws Exception {
        if(data != null) {
            
            PositionalInputStream pis = null;
            ObjectInputStream ois = null;
            try {
            	pis = new PositionalInputStream(data);
                ois = new ObjectInputStream(pis);
                // read pointer 0 rev
                ois.read();
            
                // Each optional field is guarded by nextFieldPresent, and the four are read in a
                // fixed order: session key, weight, unit system, user id. Reordering these reads
                // would misread the response.
                ois.startReadingObject();
                if(ois.nextFieldPresent()) {
                    String sessionKey = ois.readUTF();
                    // Receiving a session key is what marks the user as logged in, and the
                    // timestamp records when the key was obtained.
                    ConfigurationManager.isUserLoggedIn.set(true);
                    ConfigurationManager.sessionKey.set(sessionKey);
                    ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis());
                }

                if(ois.nextFieldPresent()) {

					double weight = Serialization.deserializeWeight(ois.readInt());
					// A zero or negative weight is not stored, so the previously saved weight
					// stays.
					if (weight > 0) {
						ConfigurationManager.weight.set(Double.toString(weight));
					}
					
                }

                if(ois.nextFieldPresent()){
                    String unitSystem = ois.readUTF();
                    // Stored in lowercase, so "Metric" is saved as "metric".
                    ConfigurationManager.unitSystem.set(unitSystem.toLowerCase());
                }
                
                if(ois.nextFieldPresent()){
                    ConfigurationManager.userId.set(ois.readInt());
                }
                ois.doneReadingObject();
                
                // Checks the stored weight, which may come from an earlier login if this response
                // gave none; a stored "0" or "0.0" turns on showWeightMessage.
                if (ConfigurationManager.weight.get().equals("0")
						|| ConfigurationManager.weight.get().equals("0.0")) {
					ConfigurationManager.showWeightMessage.set(true);
				}
                Debug.debugWrite("Login successful, weight =" + ConfigurationManager.weight.get());
       
            } catch (Exception e) {
                // Failures are logged and rethrown, so the caller still sees them.
                Debug.debugWrite("GAAT:: IO exception deserializing private message: " + e);
                throw e;
            } finally {
            	 // Closing is best effort; a null stream left by a failed constructor just throws
            	 // into the ignored catch.
            	 try{ois.close();}catch (Exception ignore){}
                 try{pis.close();}catch (Exception ignore){}
            }
            
        }
    }

    public String getAuthToken() {
        return authToken;
    }

    protected int getAcceptFormat()
    {
        return 1;
    }
}
