package com.welvavex.mobile.util;

import java.io.UnsupportedEncodingException;

/**
 * Form URL encoding without checked exceptions.
 */
public class URLEncoder
{
	public static String encode( String s )
	{
		return encode( s, "UTF-8" );
	}

	public static String encode( String s, String charset )
	{
		try
		{
			return java.net.URLEncoder.encode( s, charset );
		}
		catch ( UnsupportedEncodingException e )
		{
			throw new IllegalArgumentException( e );
		}
	}
}
