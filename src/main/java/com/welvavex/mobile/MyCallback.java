/*
 * Completion callback passing a result object and a success flag.
 */
package com.welvavex.mobile;

public interface MyCallback 
{
	public void onComplete(Object item, boolean success);
}
