// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging): push
// registration and message types. The push service is not reachable, so registration happens on
// this machine: it makes a random token that stays the app's token until unregister(). The type of
// a received message is read from the intent's "message_type" extra (a plain message has none).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String EXTRA_MESSAGE_TYPE = "message_type";

	private static GoogleCloudMessaging instance;

	private final Context context;
	private final SecureRandom random = new SecureRandom();
	private String registrationId;
	private String[] registeredSenderIds;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// This stub replaces the instance when it is given another application context, and the
		// registration token goes with it, so register() then makes a new token. The real method
		// keeps one instance for the process.
		if (instance == null || instance.context != appContext) {
			instance = new GoogleCloudMessaging(appContext);
		}
		return instance;
	}

	/**
	 * Registers the app for pushes from the given senders and returns its registration token. The
	 * same senders get the same token back; other senders get a new one.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("No sender id to register with");
		}
		for (String senderId : senderIds) {
			if (senderId == null || senderId.trim().length() == 0) {
				throw new IOException("Empty sender id");
			}
		}
		if (registrationId == null || !Arrays.equals(registeredSenderIds, senderIds)) {
			byte[] bytes = new byte[32];
			random.nextBytes(bytes);
			registrationId = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			registeredSenderIds = senderIds.clone();
		}
		return registrationId;
	}

	/** Drops the app's registration; its token is no longer valid. */
	public synchronized void unregister() throws IOException {
		registrationId = null;
		registeredSenderIds = null;
	}

	/** The type of a received push message, or null if there is no intent. */
	public String getMessageType(Intent intent) {
		if (intent == null) {
			return null;
		}
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
