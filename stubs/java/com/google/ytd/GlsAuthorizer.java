// Stand-in for GlsAuthorizer of the YouTube upload helper code (com.google.ytd): authorization
// through a Google account on the device. Google's sign-in service cannot be reached from this
// machine, so no account can be added and no token fetched; each request ends in onError, whose
// exception says whether the account was not found on the device or the service was unreachable.
package com.google.ytd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

public class GlsAuthorizer implements Authorizer {
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private final Context context;
	private final String authTokenType;

	private GlsAuthorizer(Context context, String authTokenType) {
		this.context = context;
		this.authTokenType = authTokenType;
	}

	@Override
	public void addAccount(Activity activity, AuthorizationListener<String> listener) {
		listener.onError(new Exception("No Google account can be added: Google's sign-in service cannot be reached from this machine"));
	}

	@Override
	public void fetchAuthToken(String accountName, Activity activity, AuthorizationListener<String> listener) {
		boolean found = false;
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				found = true;
			}
		}
		if (!found) {
			listener.onError(new Exception("No Google account named " + accountName + " on this device"));
		} else {
			listener.onError(new Exception("No " + authTokenType + " token for " + accountName + ": Google's sign-in service cannot be reached from this machine"));
		}
	}

	/** Makes the authorizer for a Google service ("youtube", ...). */
	public static class GlsAuthorizerFactory {
		public Authorizer getAuthorizer(Context context, String authTokenType) {
			return new GlsAuthorizer(context, authTokenType);
		}
	}
}
