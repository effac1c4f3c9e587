/*
 * Receives application lifecycle events, identified by the constants below.
 */
package com.welvavex.mobile;

public interface ApplicationEventListener
{
	public static final int START_APP = 1;
	public static final int DESTROY_APP = 2;
	public static final int PAUSE_APP = 3;
	
	public void appEvent(int event);
}
