package com.welvavex.mobile.ui;

/**
 * Drawing surface of the platform (J2ME Graphics-like).
 */
public interface GraphicsWrapper
{
	public void fillTriangle( int x1, int y1, int x2, int y2, int x3, int y3 );

	public void fillRect( int x, int y, int width, int height );

	public void drawLine( int x1, int y1, int x2, int y2, int width );
}
