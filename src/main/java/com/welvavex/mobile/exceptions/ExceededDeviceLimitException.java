/*
 * Empty WelvavexException subclass; the only type Exceptions can give the caller's default
 * message.
 */
package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

@SuppressWarnings("serial")
public class ExceededDeviceLimitException extends WelvavexException {
	
}
