/*
 * Asks the server which social networks the current user has connected, and records Facebook and
 * Twitter as set up in shared ConfigurationManager flags. The request takes no parameters and
 * needs an auth token. The binary response is decoded in processData. The flags are logged both
 * when the request is built and after decoding, so the two log lines show what the call changed.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.IOException;
import java.util.Hashtable;

/**
 * This class returns the list of all the social networks which are setup on server for the current user
 *
 */
public class GetSocialNetworkStatus extends RestAPIMethod {

	public GetSocialNetworkStatus(RestAPISuccessFailureListener listener) {
		super(listener);
		Debug.debugWrite("GetSocialNetworkStatus b4 server call: fb=" + ConfigurationManager.facebookSetup.get()
				+ " tw=" + ConfigurationManager.twitterSetup.get());
	}

	@Override
	protected String getMethodName() {
		return "SocialNetworking.GetConnectedNetworks";
	}

	@Override
	protected Hashtable getParameters() {
		Hashtable parameters = new Hashtable();
		return parameters;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}
	
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		Debug.debugWrite("processData() with data" + data);
		if (data != null) {
			PositionalInputStream pis = new PositionalInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(pis);
            try {
                try
                {
                    // Only a response whose next byte is 0 is decoded as a list. Any other leading
                    // byte skips straight to doneReadingObject without touching the flags.
                    if (ois.peek() == 0) {
                        ois.read(); // read the type
                        ois.startReadingObject();
                        if (ois.nextFieldPresent()) {
	                        // read network names until the end marker
	                        while (ois.peek() != -1)
	                        {
	                        	// Each string up to the -1 end marker is one network name. Names
	                        	// are matched ignoring case, and anything other than Facebook or
	                        	// Twitter is only logged.
	                        	String s = ois.readUTF();
	    						Debug.debugWrite("getSocialNetworks s=" + s);
	                        	if( "Facebook".equalsIgnoreCase(s)){
	                        		// Flags are only ever set to true here, so a network that was
	                        		// marked set up before this call stays marked even if the
	                        		// server no longer lists it.
	                        		ConfigurationManager.facebookSetup.set(true);
	                        	}else if( "Twitter".equalsIgnoreCase(s)){
	                        		ConfigurationManager.twitterSetup.set(true);
	                        	}
	                        }
                        }
                    }
                    ois.doneReadingObject();

                }catch (IOException ex){
                    ex.printStackTrace();
                    // An IOException aborts decoding and returns, but the finally blocks still log
                    // the flags and close both streams.
                    return;
                }
                finally{
                	Debug.debugWrite("getSocialNetworks after server call: fb=" + ConfigurationManager.facebookSetup.get()
    						+ " tw=" + ConfigurationManager.twitterSetup.get());
                }
            }finally{
                try {
                    ois.close();
                } catch (Exception ex) {
                    ;
                }
                try {
                    pis.close();
                } catch (Exception ex) {
                    ;
                }
            }
        }
		
	}
	
	/**
	 * Specifies that this GET WS will accept binary stream
	 * @return binary stream
	 */
	protected int getAcceptFormat() {
		return 1;
	}
}
