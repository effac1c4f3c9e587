/*
 * A checked exception that keeps its own message and details fields instead of passing the message
 * to Exception. getMessage therefore returns only the stored message, which is null after the
 * no-argument constructor. Setters let the code that catches it change both values afterwards.
 */
package com.welvavex.mobile;

/**
 * Checked exception of the app. The message is shown to the user; details hold the server's
 * exception type name, an earlier stack text or another error detail.
 */
public class WelvavexException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String message;
	private String details;

	public WelvavexException()
	{
	}

	public WelvavexException( String message )
	{
		this.message = message;
	}

	public WelvavexException( String message, String details )
	{
		this.message = message;
		this.details = details;
	}

	public WelvavexException( String message, String details, Exception innerException )
	{
		// Only this constructor records a cause, and the other constructors leave it unset.
		super( innerException );
		this.message = message;
		this.details = details;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage( String message )
	{
		this.message = message;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails( String details )
	{
		this.details = details;
	}
}
