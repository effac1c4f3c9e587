// Stand-in for the Firebase client's AuthData (com.firebase.client): who the in-memory Firebase
// stand-in signed in, and until when (epoch seconds).
package com.firebase.client;

public class AuthData {
	private final String uid;
	private final long expires;

	AuthData(String uid, long expires) {
		this.uid = uid;
		this.expires = expires;
	}

	public String getUid() {
		return uid;
	}

	public long getExpires() {
		return expires;
	}
}
