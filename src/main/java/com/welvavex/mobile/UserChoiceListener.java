package com.welvavex.mobile;

/**
 * Apps implement to receive selection confirmations
 */
public interface UserChoiceListener
{
	/**
	 * User has selected a value from some app-provided set.  Refined by custom host-
	 * implementations.
	 * @param key
	 * @param value
	 */
	public void userSelected( String key, Object value );
	/**
	 * User has selected a value from some host-implemented set.
	 * @param key
	 * @param isChecked
	 */
	public void userCheckBoxSelections(String key, boolean isChecked);
}
