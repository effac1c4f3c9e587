/*
 * Checked media error that keeps its message in its own field for getMessage.
 */
package com.welvavex.mobile.media;

public class MediaException extends Exception {
	private String message;
	
	public MediaException(String message) {
		this.message = message;
	}
	
	public String getMessage() {
		return message;
	}
}
