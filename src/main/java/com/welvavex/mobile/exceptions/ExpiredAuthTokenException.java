package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

/**
 * The auth token is expired.
 */
@SuppressWarnings("serial")
public class ExpiredAuthTokenException extends WelvavexException {
	
}
