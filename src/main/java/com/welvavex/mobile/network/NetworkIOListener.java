/*
 * Callback that receives the network request when it completes.
 */
package com.welvavex.mobile.network;

public interface NetworkIOListener {

	public void OnComplete(NetworkRequest networkRequest);
}
