package com.welvavex.mobile;

public interface IConfirmationListener
{
	/**
	 * Gets whether the action was confirmed or not. To identify the action correctly, use the
	 * passed in token.
	 * @param isConfirmed True if this action was confirmed, false otherwise.
	 * @param token The token passed in when the action was created.
	 */
	public void confirmAction(boolean isConfirmed, String token);
}
