/*
 * Replacement of the app's web service (a stand-in that runs on loopback): an error that a REST
 * method reports to the client as the x-trimbleexception header and an error body.
 */
package com.welvavex.stubs.server;

/**
 * An error reported to the client. The type is the name the client maps to its exception class
 * (com.welvavex.mobile.exceptions.Exceptions), e.g. "InvalidCredentialsException".
 */
public class ServiceException extends Exception {

	private final String type;

	public ServiceException(String type, String message) {
		super(message);
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
