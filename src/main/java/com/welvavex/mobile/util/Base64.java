package com.welvavex.mobile.util;

/**
 * Base64 with the standard alphabet, padding and no line breaks.
 */
public class Base64
{
	public static byte[] encode( byte[] data )
	{
		return java.util.Base64.getEncoder().encode( data );
	}

	public static byte[] decode( String s ) throws Base64DecoderException
	{
		try
		{
			return java.util.Base64.getDecoder().decode( s );
		}
		catch ( IllegalArgumentException e )
		{
			throw new Base64DecoderException( e.getMessage() );
		}
	}
}
