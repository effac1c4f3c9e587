package com.welvavex.mobile;

import com.welvavex.mobile.ui.ApplicationContainer;

/**
 * Classes who wants to use the ScreenManager to manage texts, texts positions,
 * focus , etc should implement this class.
 * 
 */
public interface DisplayScreen
{

	/**
	 * Values returned by getOrientation.
	 */
	public final static int ORIENTATION_PORTRAIT = 0;
	public final static int ORIENTATION_LANDSCAPE = 1;

	/**
	 * Attach a container to the display screen.
	 * 
	 * @param container
	 *            to attach
	 */
	public abstract void setContainer(ApplicationContainer container);

	/**
	 * Associate the ScreenManager to this display screen.
	 */
	public abstract void setCurrent();

	/**
	 * Returns the width of this canvas.
	 * 
	 * @return the width of this canvas.
	 */
	public abstract int getWidth();

	/**
	 * Returns this canvas's height.
	 * 
	 * @return the height of this canvas.
	 */
	public abstract int getHeight();

	/**
	 * Requests a repaint of the entire canvas.
	 * 
	 */
	public abstract void repaint();

	/**
	 * Lets callers choose between touch and key input handling.
	 */
	public abstract boolean supportsTouchEvents();

	public abstract boolean isShown();

	public abstract void setFullScreenMode(boolean mode);

	public abstract void initFonts();

	/**
	 * Returns ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
	 */
	public abstract int getOrientation();
}
