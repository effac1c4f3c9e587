package com.welvavex.mobile.ui;

/**
 * The platform's container of the application screen.
 */
public interface ApplicationContainer
{
	public void repaint();
}
