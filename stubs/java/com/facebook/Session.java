// Stand-in for the Facebook SDK's Session (com.facebook, Session API): a sign-in session with the
// Facebook service. That service cannot be reached from this machine, so a session never opens:
// there is no cached token, an open request ends in CLOSED_LOGIN_FAILED with the reason, and the
// access token stays empty.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Session {
	private static Session activeSession;

	private String applicationId;
	private SessionState state = SessionState.CREATED;
	private OpenRequest openRequest;

	/**
	 * The context is ignored here, while the SDK's constructor reads the application id from the
	 * app's manifest metadata.
	 */
	public Session(Context context) {
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Opens the active session from a token cached by an earlier sign-in. No sign-in ever
	 * succeeded on this machine, so there is no cached token and no session: null.
	 */
	public static Session openActiveSessionFromCache(Context context) {
		return null;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public synchronized boolean isOpened() {
		return state == SessionState.OPENED;
	}

	/** The token of an open session; a session that never opened has the empty token. */
	public String getAccessToken() {
		return "";
	}

	/** The expiry of the token; the empty token expired at the epoch. */
	public Date getExpirationDate() {
		return new Date(0);
	}

	/**
	 * Asks for a sign-in with publish permissions. The sign-in service cannot be reached, so the
	 * request ends at once: the session is CLOSED_LOGIN_FAILED and the request's callback gets the
	 * reason.
	 */
	public void openForPublish(OpenRequest request) {
		Exception reason;
		synchronized (this) {
			if (state != SessionState.CREATED) {
				throw new IllegalStateException("Session: an attempt was made to open a session in state " + state);
			}
			openRequest = request;
			if (applicationId == null || applicationId.length() == 0) {
				reason = new Exception("Facebook sign-in failed: no Facebook application id is set");
			} else {
				reason = new Exception("Facebook sign-in failed: the Facebook service cannot be reached from this machine");
			}
			state = SessionState.CLOSED_LOGIN_FAILED;
		}
		// The callback runs at once on the caller's thread and the session never enters OPENING,
		// while the SDK passes through OPENING and reports the outcome later.
		notifyCallback(request, SessionState.CLOSED_LOGIN_FAILED, reason);
	}

	/** Closes the session and forgets its token. */
	public void closeAndClearTokenInformation() {
		OpenRequest request;
		synchronized (this) {
			if (state == SessionState.CLOSED) {
				return;
			}
			state = SessionState.CLOSED;
			request = openRequest;
		}
		notifyCallback(request, SessionState.CLOSED, null);
	}

	/**
	 * Hands the result of the sign-in activity to the session. Open requests end without starting
	 * that activity, so no result belongs to this session: false.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void notifyCallback(OpenRequest request, SessionState newState, Exception exception) {
		if (request != null && request.callback != null) {
			request.callback.call(this, newState, exception);
		}
	}

	/** The parameters of a request to open a session. */
	public static class OpenRequest {
		private final Activity activity;
		private int requestCode;
		private List<String> permissions = Collections.emptyList();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}

		public OpenRequest setPermissions(String... permissions) {
			this.permissions = Arrays.asList(permissions);
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	/** Told each time the session changes state. */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
