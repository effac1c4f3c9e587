/*
 * Wraps an Android Bitmap so it can be used through the ImageWrapper interface. The bitmap is
 * either decoded from a stream or passed in directly. Callers can read its size and pixels, get a
 * rotated version as a new wrapper, and get a graphics wrapper whose canvas draws onto this same
 * bitmap.
 */
package com.welvavex.mobile.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;

import java.io.InputStream;

public class AndroidImageWrapper implements ImageWrapper
{
	Bitmap image;
	public AndroidImageWrapper(InputStream is) {
		image = BitmapFactory.decodeStream(is);
	}

	public AndroidImageWrapper(Bitmap i) {
		image = i;
	}

	public int getHeight() {
		return image.getHeight();
	}

	public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
		image.getPixels(rgbData, offset, scanlength, x, y, width, height);
	}

	public int getWidth() {
		return image.getWidth();
	}

	/**
	 * Only the value 3 sets a rotation. Any other value leaves the matrix as identity, so the
	 * returned wrapper holds the image unrotated.
	 */
	public ImageWrapper rotate(int rotationConstant) {
		Matrix m = new Matrix();
		// 3 requests a 180 degree rotation around the image centre
		if(rotationConstant == 3) {
			m.setRotate(180, ((float)image.getWidth())/2, ((float)image.getHeight())/2);
		}
		return new AndroidImageWrapper(Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true));
	}

	public Bitmap getImage() {
		return image;
	}

	@Override
	public GraphicsWrapper getGraphics()
	{
		// The canvas draws directly into this wrapper's bitmap, so drawing changes what getRGB and
		// getImage return afterwards.
		return new AndroidGraphicsWrapper(new Canvas(image));
	}

}
