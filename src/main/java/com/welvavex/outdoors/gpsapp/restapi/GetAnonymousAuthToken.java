/*
 * Obtains an anonymous session token from Account.GetAnonymousAuthToken without needing an
 * existing token. The constructor first fetches a timestamp through GetTimestamp and falls back to
 * local time if none comes back. getParameters gathers device and app details with that timestamp,
 * joins them into one query-style string, encrypts and Base64-encodes it as encryptedDeviceInfo,
 * and adds formethod. processData reads the token from the serialized reply and stores it, with
 * the time of storing, as the configured session key. Call setForMethodName before the parameters
 * are built, or formethod carries no name.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.security.MD5;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.util.Enumeration;
import java.util.Hashtable;

public class GetAnonymousAuthToken extends RestAPIMethod 
{
	private String authToken;
	private String forMethodName;
	private String timeStamp;
	
	public GetAnonymousAuthToken(RestAPISuccessFailureListener successFailureListener) {
		super(successFailureListener);
		// No listener is passed, because only the timestamp value is read right after execute
		// returns.
		GetTimestamp getTimestamp = new GetTimestamp(null);
		getTimestamp.execute(false);
		timeStamp = getTimestamp.getTimestamp(); // the current timeStamp.
		
		// Fall back to the local time if the server timestamp could not be fetched.
		if (timeStamp == null)
		{
			timeStamp = new DateTime(System.currentTimeMillis()).getDateFormatString(true);
		}
	}

	@Override
	protected String getMethodName() {
		return "Account.GetAnonymousAuthToken";
	}

	@Override
	protected Hashtable getParameters() 
	{
		Hashtable h = new Hashtable();
		h.put("timestamp", timeStamp);
		String hardwareId = Application.getPlatformProvider().getDeviceId();
		// Concatenating with "" turns a null device value into the text "null", so the Hashtable
		// never receives null. appName and appVersion have no such guard and must be non-null.
		h.put("hardwareID", "" + hardwareId);
		h.put("appName", Application.getInstance().getName());
		h.put("appVersion", Application.getInstance().getVersion());
		h.put("manufacturer", ""+Application.getPlatformProvider().getManufacturerName());
		h.put("model", ""+Application.getPlatformProvider().getDeviceName());
		h.put("carrier", ""+Application.getPlatformProvider().getCarrier());
		h.put("firmware", ""+Application.getPlatformProvider().getProperty("firmware"));
		h.put("drmInfo", "android");
		// Each pair is appended as "&key=value", so the string starts with "&". The pairs follow
		// Hashtable enumeration order, not the order they were put in.
		String key = "";
		Enumeration en = h.keys();
		while (en.hasMoreElements())
		{
			String hkey = (String) en.nextElement();
			String hvalue = (String) h.get(hkey);
			key = key + "&" + hkey + "=" + hvalue;
		}
		Hashtable encoded = new Hashtable();
		Encryptor enc = new Encryptor();
		String eQuery = null;
		try 
		{
			byte[] eQueryBytes = enc.encryptString(key);
			eQuery = MD5.toBase64(eQueryBytes);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		encoded.put("encryptedDeviceInfo", eQuery);
		// If setForMethodName was never called, concatenation sends the text "null".
		encoded.put("formethod", ""+forMethodName);
		return encoded;
	}

	final static String HEXES = "0123456789ABCDEF";

	/**
	 * Converts bytes to uppercase hex, two characters per byte with the high nibble first. For
	 * example, 0x3C gives "3C", and -1 gives "FF" because the masks keep only the low eight bits.
	 * Null input gives null and an empty array gives "".
	 */
	public static String getHex(byte[] raw)
	{
		if (raw == null)
			return null;
		String hex = "";
		for (int i = 0; i < raw.length; i++)
		{
			int v = raw[i] & 0xF0;
			v = v >> 4;
			hex = hex + HEXES.charAt(v);
			v = raw[i] & 0xF;
			hex = hex + HEXES.charAt(v);
		}
		return hex;
	}
	
	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return false;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected void processData(byte[] data) throws Exception 
	{
		PositionalInputStream pis = null;
		ObjectInputStream ois = null;
		if (data != null) {
			try {				
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
			
				// The leading byte is read and discarded before the object body.
				ois.readByte();
				ois.startReadingObject();
				if (ois.nextFieldPresent()) {
					authToken = ois.readUTF();
					// The token is saved in configuration together with the time it was received.
					ConfigurationManager.sessionKey.set(authToken);
					ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis());
				}
				ois.doneReadingObject();
			}
			catch (Exception ex1) { throw ex1; }
			finally {
				// Separate tries let each stream close even if the other fails or was never
				// created.
				try { ois.close();} catch (Exception ex) {}
				try { pis.close(); } catch (Exception ex) {}
			}
		}
	}
	
	public String getAuthToken()
	{
		return authToken;
	}

	public void setForMethodName(String forMethodName) 
	{
		this.forMethodName = forMethodName;
	}

	protected int getAcceptFormat() {
		return 1;
	}
}
