// Stand-in for the Google Play billing helper's IabException: a billing operation of the billing
// stand-in (see IabHelper) failed; carries its IabResult.
package com.welvavex.mobile.android.inapp;

public class IabException extends Exception {
	private static final long serialVersionUID = 1L;

	private final IabResult mResult;

	IabException(int response, String message) {
		super(message);
		mResult = new IabResult(response, message);
	}

	public IabResult getResult() {
		return mResult;
	}
}
