/*
 * A TimerTask that, when its timer fires, passes the request the status, byte count and timeout
 * that were captured when the task was created, through processTimeout.
 */
package com.welvavex.mobile.network;

import java.util.TimerTask;

public class TimeoutWatchdog extends TimerTask {

	NetworkRequest request;
	int requestStatus;
	int currentBytes;
	int timeout;
	
	public TimeoutWatchdog(NetworkRequest request, int requestStatus, int currentBytes, int timeout) {
		this.request = request;
		this.requestStatus = requestStatus;
		this.currentBytes = currentBytes;
		this.timeout = timeout;
	}
	
	public void run() {
		request.processTimeout(requestStatus, currentBytes, timeout);		
	}

}
