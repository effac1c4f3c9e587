package com.welvavex.mobile;

/**
 * WelvavexException subtype for network failures, so callers can catch them separately.
 */
public class WelvavexNetworkException extends WelvavexException
{
	private static final long serialVersionUID = 4811059769692046911L;

	public WelvavexNetworkException( String an_error_string )
	{
		super( an_error_string );
	}

	/**
	 * previous_stack carries the stack text of an earlier failure as a string.
	 */
	public WelvavexNetworkException( String an_error_string, String previous_stack )
	{
		super( an_error_string, previous_stack );
	}
}
