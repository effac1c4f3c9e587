package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.IOException;
import java.util.Hashtable;

// the YouTube media id is sent as the posted content
public class AddYoutubeMedia extends RestAPIMethod {
	
	private Media media;
	private int serverId;
	private String youtubeMediaID;

	private byte[] mediaContent;
	private int serverMediaId;

	public AddYoutubeMedia(RestAPISuccessFailureListener listener, Media media, int serverId, String youtubeMediaID) {
		super(listener);
		this.media = media;
		this.serverId = serverId;
		this.youtubeMediaID = youtubeMediaID;
		
		// youtubeMediaID must be non-null here. getBytes uses the platform default charset, so
		// size counts bytes; an 11-character ASCII id gives size 11.
		mediaContent = this.youtubeMediaID.getBytes();
	}
	
	protected String getMethodName() {	
		return "Trip.AddMedia";
	}

	protected Hashtable getParameters() {		
		Hashtable params = new Hashtable();
		
		params.put("tripID", serverId + "");
		
		params.put("author", media.getAuthor());	
		params.put("copyright", media.getCopyright());
		params.put("contentType", "video/youtube");

		// Only Android builds map the file name to the native name and trim it to its last path
		// segment; other platforms send the stored name unchanged.
		if (ConfigurationManager.isAndroid.get()) {
			String androidFileName = Application.getPlatformProvider().getNativeFileName(
					media.getFilename());
			
			if (androidFileName == null) {
				androidFileName = media.getFilename();
			}
			
			// keep only the part after the last path separator
			if (androidFileName != null && androidFileName.length() != 0) {
				int lastSlashIndex = androidFileName.lastIndexOf('/');
				androidFileName = androidFileName.substring(lastSlashIndex+1);
			}
			
			Debug.debugWrite("androidFilename=" + androidFileName);
			params.put("filename", androidFileName);
			
		} else {
			params.put("filename", media.getFilename());
		}
		
		
		params.put("size", mediaContent.length + "");
		
		// A zero timestamp is treated as unset and the key is omitted.
		if (media.getTimestamp() != 0) {
			
			// The time passes through DateTime again and is formatted with the no-argument
			// getDateFormatString, whereas AddMedia passes false.
			long localTime = (new DateTime(media.getTimestamp())).getTime();

			
			params.put("timestamp", (new DateTime(localTime)).getDateFormatString());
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
		return mediaContent;
	}

	protected void processData(byte[] data) throws Exception {
		try{
			if (data != null) {
				PositionalInputStream pis = new PositionalInputStream(data);
				ObjectInputStream ois = new ObjectInputStream(pis);
					ois.read();
					ois.startReadingObject();
					if (ois.nextFieldPresent()) {
						serverMediaId = ois.readInt();
						Debug.debugWrite("AddYoutubeMedia got MediaId=" + serverMediaId);
						media.setServerId(serverMediaId);
					}
			} else {
				// A null response is logged with the file name and leaves serverMediaId at zero.
				Debug.debugWrite("AddYoutubeMedia Unable to upload Media id" + media.getFilename());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getServerMediaId() {
		return serverMediaId;
	}
}
