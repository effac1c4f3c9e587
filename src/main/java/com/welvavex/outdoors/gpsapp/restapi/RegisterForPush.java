/*
 * Registers this device for push messages by sending its device id, the app name and the stored
 * push token, without an auth token; the server reply is not read.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

    public class RegisterForPush extends RestAPIMethod
    {
		public RegisterForPush(RestAPISuccessFailureListener listener)
    	{
    		super(listener);
    	}
		
		@Override
		protected boolean isAuthTokenRequired()
		{
			return false;
		}

		@Override
		protected boolean isEncryptionRequired()
		{
			return false;
		}

		@Override
		protected String getMethodName()
		{
			return "Messaging.RegisterForPush";
		}

		@Override
		protected Hashtable getParameters()
		{
			Hashtable params = new Hashtable();
			// The token is read from configuration when the parameters are built, so it must be
			// stored before this request runs; platform and supported types are fixed strings.
			params.put("deviceID", Application.getPlatformProvider().getDeviceId());
			params.put("appName", Application.getInstance().getName());
			params.put("pushMessageToken", ConfigurationManager.pushMessageToken.get());
			params.put("platform", "GoogleC2DM");
			params.put("supportedTypes", "OpenMessage");
			return params;
		}

		@Override
		protected byte[] getPostData()
		{
			return null;
		}

		@Override
		protected void processData(byte[] data) throws Exception
		{
			// the response carries nothing that is used
		}
		
		@Override
		protected int getAcceptFormat()
		{
			return 1;
		}
    }
