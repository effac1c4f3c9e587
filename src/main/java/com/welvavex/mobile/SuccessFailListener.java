/*
 * Reports an outcome: success with its source, or failure with a message.
 */
package com.welvavex.mobile;

public interface SuccessFailListener
{
	public void success(Object src);
	public void failure(Object src, String errorMessage);
}
