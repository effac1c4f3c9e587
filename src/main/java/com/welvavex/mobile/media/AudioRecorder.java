/*
 * Declares audio capture: startCapture may throw IOException, and stopCapture returns the captured
 * bytes.
 */
package com.welvavex.mobile.media;

import java.io.IOException;

public interface AudioRecorder {

	public abstract void startCapture() throws IOException;

	public abstract byte[] stopCapture();

	public abstract void closeDevice();

	public abstract String getContentType();

}
