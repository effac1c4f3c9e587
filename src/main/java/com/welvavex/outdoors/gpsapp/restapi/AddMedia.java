package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class AddMedia extends RestAPIMethod {
	
	private Media media;
	private int serverTripId;
	/**
	 * Cached by getInputStream; stays null until first requested or when the media yields no
	 * stream.
	 */
	private InputStream mediaContentStream;

	/**
	 * Zero until processData finds an id field in the response.
	 */
	private int mediaId;

	public AddMedia(RestAPISuccessFailureListener listener, Media media, int serverTripId) {
		super(listener);
		this.media = media;
		this.serverTripId = serverTripId;
	}
	
	
	public InputStream getInputStream() {
		if (mediaContentStream==null) { // only grab the stream once
			mediaContentStream = media.getInputStream();
			if(mediaContentStream==null){
				Debug.debugWrite("addMedia() mediaContentStream missing for media" + media.getFilename(), true);
			}
		}
		return mediaContentStream;
	}
	
	protected String getMethodName() {	
		return "Trip.AddMedia";
	}

	protected Hashtable<String,String> getParameters() {		
		Hashtable<String,String> params = new Hashtable<String,String>();
		
		params.put("tripID", serverTripId + "");
		
		params.put("author", media.getAuthor());	
		params.put("copyright", media.getCopyright());
		params.put("contentType", media.getContentType());
		
		params.put("timestamp", new DateTime(media.getTimestamp()).getDateFormatString(false));
		
		// Prefers the platform's native file name and falls back to the stored name; either way
		// only the last segment survives, e.g. "trips/img.jpg" becomes "img.jpg".
		String androidFileName = Application.getPlatformProvider().getNativeFileName(
				media.getFilename());
		
		if (androidFileName == null) {
			androidFileName = media.getFilename() + "";
		}
		
		// keep only the part after the last path separator
		if (androidFileName != null && androidFileName.length() != 0) {
			int lastSlashIndex = androidFileName.lastIndexOf('/');
			// With no slash, lastIndexOf gives -1 and substring(0) keeps the whole name.
			androidFileName = androidFileName.substring(lastSlashIndex+1);
		}
		
		Debug.debugWrite("androidFilename=" + androidFileName);
		params.put("filename", androidFileName);
		
		if (getInputStream() == null) {
			params.put("size", "0");
		} else {
			try {	
				// Size is the stream's available() count; if that throws, the size key is left out
				// of the table.
				params.put("size", getInputStream().available() + "");
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		
		return params;
	}
	
	protected int getAcceptFormat() {
		return 1;
	}
	
    protected boolean isEncryptionRequired() {
    	return false;
    }

	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected byte[] getPostData() {
		return null;
	}

	protected void processData(byte[] data) throws Exception {
		if (data != null) {
			PositionalInputStream pis = new PositionalInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(pis);
			try {
				// The first byte is read and discarded before the object fields are parsed.
				ois.read();
				ois.startReadingObject();
				if (ois.nextFieldPresent()) {
					mediaId = ois.readInt();
					Debug.debugWrite("AddMedia.processData() got MediaId=" + mediaId);
					media.setServerId(mediaId);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public int getMediaId() {
		return mediaId;
	}
	
}
