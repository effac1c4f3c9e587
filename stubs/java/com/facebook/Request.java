// Stand-in for the Facebook SDK's Request (com.facebook): a request to the Facebook Graph service.
// The service cannot be reached from this machine and no session opens, so a request always
// completes with an error; the callback runs on the main thread, as the caller's code expects.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	/** A request for the user that the session signed in. */
	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** Runs the request in the background and reports to the callback on the main thread. */
	public void executeAsync() {
		final String message;
		if (session == null || !session.isOpened()) {
			message = "The Facebook session is not open";
		} else {
			message = "The Facebook service cannot be reached from this machine";
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(null, new Response(new FacebookRequestError(message)));
				}
			}
		});
	}

	/** Told the result of a request for a user. */
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
