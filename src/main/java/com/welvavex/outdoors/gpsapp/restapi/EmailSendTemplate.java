/*
 * Asks the server's Email.SendTemplate method, without an auth token, to send the named template
 * to an email address. TEMPLATE_LOGIN_INSTRUCTIONS is one template name callers can pass, and
 * nothing is kept from the reply.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class EmailSendTemplate extends RestAPIMethod {
	public static final String TEMPLATE_LOGIN_INSTRUCTIONS = "LoginInstructions";
	private String emailTemplate;
	private String emailAddress;
	
	/**
	 * Both email and template must be non-null, because getParameters puts them into a Hashtable,
	 * which throws NullPointerException on null values.
	 */
	public EmailSendTemplate(RestAPISuccessFailureListener successFailureListener, String email, String template) 
	{
		super(successFailureListener);
		emailAddress = email;
		emailTemplate = template;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return false;
	}
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected String getMethodName() {
		return "Email.SendTemplate";
	}

	@Override
	protected Hashtable<String, String> getParameters() 
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("emailAddress", emailAddress);
		params.put("emailTemplate", emailTemplate);
		return params;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	/**
	 * The reply body is ignored and nothing is stored.
	 */
	@Override
	protected void processData(byte[] data) throws Exception 
	{
	}

	protected int getAcceptFormat() {
		return 0;
	}
}
