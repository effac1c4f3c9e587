package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexNetworkException;

/**
 * This is a WelvavexNetworkException. It has no no-argument constructor and is not in Exceptions'
 * table.
 */
public class NoWifiException extends WelvavexNetworkException
{
	private static final long serialVersionUID = 1;

	public NoWifiException(String message)
	{
		super(message);
	}
	public NoWifiException(String message, String details)
	{
		super(message, details);
	}

}
