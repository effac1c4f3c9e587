/*
 * Callback given the changed object; AdvancedVector passes itself after each change.
 */
package com.welvavex.mobile.util;

public interface ChangeListener
{
	public void itemChanged(Object item);
}
