package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Sends an HTTP request to the server to retrieve the media specified by the given media id
 */
public class GetMedia extends RestAPIMethod {

	/**
	 * media id
	 */
	private int mediaId;

	private String mediaType;
	private String imageSize;

	/**
	 * Media data bytes
	 */
	private byte[] data;
	
	/** Input stream if data is received in stream */
	private InputStream iStream;

	/**
	 * Constructor
	 * @param listener success failure listener 
	 * @param mediaId media id 
	 */
	public GetMedia(RestAPISuccessFailureListener listener, int mediaId) {
		// The empty media type makes getParameters skip the size parameter, since it only matches
		// a photo type and imageSize is null anyway.
		this(listener, mediaId, "", null);
	}

	/**
	 * Constructor
	 * @param listener success failure listener 
	 * @param mediaId media id 
	 * @param mediaType media type 
	 * @param imageSize size of the image if media is photo, can be null for other types of media
	 */
	public GetMedia(RestAPISuccessFailureListener listener, int mediaId,
			String mediaType, String imageSize) {
		super(listener);
		this.mediaId = mediaId;
		this.mediaType = mediaType;
		this.imageSize = imageSize;
	}

	protected String getMethodName() {
		return "Trip.getMedia";
	}

	protected Hashtable getParameters() {
		Hashtable params = new Hashtable();
		params.put("mediaID", mediaId + "");

		// If image size is specified and ONLY then send size parameter to fetch image with given size
		if (imageSize != null && mediaType.equalsIgnoreCase(Media.TYPE_PHOTO)) {
			params.put("size", imageSize);
		}
		return params;
	}

	protected byte[] getPostData() {
		return null;
	}

	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}

	protected void processData(byte[] data) throws Exception {
		// The response is consumed through the input stream instead.
	}

	/**
	 * Stores the InputStream coming from the service so that its data can be read later by the caller.
	 * @param iStream  the InputStream from the HTTP connection
	 * @throws Exception
	 */
	protected void processData(InputStream iStream) throws Exception {
		// The stream is kept open past this call because deferClosingResponseStreamOnComplete
		// returns true; getData closes it once it has been read.
		this.iStream = iStream;
	}

	/**
	 * Returns true since this method processes InputStream for its response
	 */
	protected boolean acceptsInputStream() {
		return true;
	}

	/**
	 * Returns true since the InputStream passed to this method will be used
	 * after this method returns.
	 */
	protected boolean deferClosingResponseStreamOnComplete() {
		return true;
	}

	/**
	 * Returns media data
	 * @return media data as byte array
	 */
	public synchronized byte[] getData() {
		// If local variable isn't initialized then try to obtain data
		if (data == null && iStream != null) {
			// Reads the stream at most once. After that the cached bytes are returned, and the
			// stream is closed even if the read fails. On an IOException, data stays null and the
			// closed stream cannot be read again.
			try {
				// Reads data from stream into local variable
				data = readDataChunked(iStream);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Close stream
				if (iStream != null) {
					try {
						iStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return data;
	}

	/**
	 * Returns media data stream
	 * @return media stream
	 */
	public InputStream getDataStream() {
		// The caller may read this stream directly, but once getData has run it is already
		// consumed and closed.
		return iStream;
	}

	/**
	 * Clear data bytes
	 */
	public void clearData() {
		// Only the cached bytes are dropped. If the stream was already read and closed, a later
		// getData returns null.
		data = null;
	}
	
	/**
	 * Specifies that this GET WS will accept binary stream
	 * @return binary stream
	 */
	protected int getAcceptFormat() {
		return 1;
	}
}
