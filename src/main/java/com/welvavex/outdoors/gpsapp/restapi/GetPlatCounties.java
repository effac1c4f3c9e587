package com.welvavex.outdoors.gpsapp.restapi;

import android.util.Xml;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class fetches the plat counties for the given place
 *
 */
public class GetPlatCounties extends RestAPIMethod {
	private int placeId=-1;
	
	private String platCounties;

	public GetPlatCounties(RestAPISuccessFailureListener listener,int placeId) {
		super(listener);
		this.placeId=placeId;
	}
	
	public String getPlatCounties() {
		return platCounties;
	}
	
	/*
	 * Response is XML; the value is read from the "string" element
	 */
	@Override 
	protected void processData(InputStream iStream) throws Exception {      
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(iStream, null);
		int eventType = pullParser.getEventType();
		// Scans the whole document. If several "string" elements occur, the last one wins. If
		// there are none, platCounties stays null.
		while (eventType != XmlPullParser.END_DOCUMENT){
			String name;
			switch (eventType){
			case XmlPullParser.START_TAG:
				name = pullParser.getName();
				if (name.equalsIgnoreCase("string")){
					// nextText moves the parser to the matching end tag, so the next call to
					// next() continues after that element.
					platCounties = pullParser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			eventType = pullParser.next();
		}         
	}


	/**
	 * Unused, because acceptsInputStream returns true and the response arrives through the stream
	 * overload.
	 */
	@Override
	protected void processData(byte[] data) throws Exception {	
	}
	
	/**
	 * Returns true since this method processes InputStream for its response
	 */
	protected boolean acceptsInputStream() {
		return true;
	}

	protected boolean isAuthTokenRequired() {
		return true;
	}
	
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected String getMethodName() {
		return "Places.GetPlatCounties";
	}

	@Override
	protected Hashtable getParameters() {
		Hashtable params = new Hashtable();
		params.put("pid", placeId+"");
		return params;
	}

	protected byte[] getPostData() {
		return null;
	}
	
	/**
	 * Specifies that this GET WS will accept XML stream
	 * @return XML stream
	 */
	protected int getAcceptFormat() {
		return 2;
	}
}
