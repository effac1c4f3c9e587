/*
 * Declares a camera device with state codes one to five. Picture and video capture return bytes
 * for a list of encoding types, alongside visibility control and playback of a byte stream.
 */
package com.welvavex.mobile.media;

import java.io.ByteArrayInputStream;

public interface ImageRecorder {

	public final static int CLOSED = 1;
	public final static int PREFETCHED = 2;
	public final static int REALIZED = 3;
	public final static int STARTED = 4;
	public final static int UNREALIZED = 5;
	
	public int getState();
	public void closeDevice();
	public byte[] takePicture(String[] encodingTypes, boolean inBacgkround);
	public void setVisible(boolean isVisible);
	public void play(ByteArrayInputStream byteArrayInputStream, String encoding);
	public byte[] takeVideo(String[] encodingTypes, boolean inBackground);
}
