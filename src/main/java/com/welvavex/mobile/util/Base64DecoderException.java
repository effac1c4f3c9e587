package com.welvavex.mobile.util;

/**
 * Thrown by Base64.decode for input that is not Base64.
 */
public class Base64DecoderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public Base64DecoderException()
	{
	}

	public Base64DecoderException( String message )
	{
		super( message );
	}
}
