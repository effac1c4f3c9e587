// Stand-in for the Firebase client's FirebaseError (com.firebase.client): why an operation of the
// in-memory Firebase stand-in failed.
package com.firebase.client;

public class FirebaseError {
	private final String message;
	private final String details;

	FirebaseError(String message, String details) {
		this.message = message;
		this.details = details;
	}

	public String getMessage() {
		return message;
	}

	public String getDetails() {
		return details;
	}
}
