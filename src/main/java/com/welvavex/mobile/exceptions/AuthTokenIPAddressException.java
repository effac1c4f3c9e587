package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

/** The auth token doesn't match the IP address. */
@SuppressWarnings("serial")
public class AuthTokenIPAddressException extends WelvavexException {
	
}
