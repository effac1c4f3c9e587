package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexNetworkException;

/**
 * This is a WelvavexNetworkException. It has no no-argument constructor and is not in Exceptions'
 * table.
 */
public class NoInternetConnectionException extends WelvavexNetworkException
{
	private static final long serialVersionUID = 1;

	public NoInternetConnectionException(String message)
	{
		super(message);
	}
	public NoInternetConnectionException(String message, String details)
	{
		super(message, details);
	}
}
