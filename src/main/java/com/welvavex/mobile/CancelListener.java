/*
 * Callback invoked with a source object on cancellation.
 */
package com.welvavex.mobile;

public interface CancelListener {

	public void Cancelled(Object src);

}
