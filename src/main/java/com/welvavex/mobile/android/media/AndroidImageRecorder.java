/*
 * Image recorder with no capture: picture and video calls return null, display and device calls do
 * nothing, and getState returns the stored value.
 */
package com.welvavex.mobile.android.media;

import com.welvavex.mobile.media.ImageRecorder;

import java.io.ByteArrayInputStream;

public class AndroidImageRecorder implements ImageRecorder {
	int state = 5;

	@Override
	public byte[] takePicture(String[] settings, boolean success) {
		return null;
	}

	@Override
	public void closeDevice() {
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public void setVisible(boolean b) {
	}

	@Override
	public byte[] takeVideo(String[] settings, boolean success) {
		return null;
	}

	@Override
	public void play(ByteArrayInputStream bais, String contentType) {

	}

}
