// Stand-in for the Authorizer of the YouTube upload helper code (com.google.ytd): signs in with a
// Google account and fetches a token for a Google service. See GlsAuthorizer for what it does here.
package com.google.ytd;

import android.app.Activity;
import android.content.Intent;

public interface Authorizer {

	/** Asks the user to add an account; the listener gets the new account's name. */
	void addAccount(Activity activity, AuthorizationListener<String> listener);

	/** Fetches a token of the authorizer's service for the named account. */
	void fetchAuthToken(String accountName, Activity activity, AuthorizationListener<String> listener);

	/** Told how an authorization ended. */
	interface AuthorizationListener<T> {
		void onSuccess(T result);

		void onError(Exception e);

		void onCredentialRequired(Intent intent);

		void onCanceled();
	}
}
