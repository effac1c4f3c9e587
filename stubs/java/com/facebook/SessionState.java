// Stand-in for the Facebook SDK's SessionState (com.facebook, Session API): the states a sign-in
// session goes through. The service cannot be reached from this machine, so no session ever opens.
package com.facebook;

/**
 * The SDK's enum also has CREATED_TOKEN_LOADED, OPENING and OPENED_TOKEN_UPDATED.
 */
public enum SessionState {
	CREATED,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED;
}
