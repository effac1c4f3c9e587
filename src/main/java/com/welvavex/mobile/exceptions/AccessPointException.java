/*
 * Typed WelvavexException whose constructors hand message, details and an inner exception straight
 * to the base; Exceptions.getExceptionType never creates it, having no entry for it.
 */
package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

public class AccessPointException extends WelvavexException {
	public AccessPointException(){}
	public AccessPointException(String message){
		super(message);
	}
	public AccessPointException(String message, String details){
		super(message, details);
	}
	public AccessPointException(String message, String details,
			Exception innerException) {
		super(message, details, innerException);
	}
}
