package com.welvavex.mobile.ui;

/**
 * Image of the platform (J2ME Image-like).
 */
public interface ImageWrapper
{
	public int getWidth();

	public int getHeight();

	public void getRGB( int[] rgbData, int offset, int scanlength, int x, int y, int width, int height );

	/** rotationConstant 3 rotates by 180 degrees. */
	public ImageWrapper rotate( int rotationConstant );

	public GraphicsWrapper getGraphics();
}
