package com.welvavex.mobile.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for locating media files and decoding bitmaps.
 */
public class BaseMediaManager {

	/**
	 * Returns a file Uri when the media can be found locally, otherwise tries the raw string as a
	 * Uri; null only for a null path.
	 */
	public static Uri getMediaInputUri(Context ctx, String filePath, String mediaType) {

		Uri mediaUri = null;
		if (filePath != null) {
			File mediaFile = getMediaFile(ctx, filePath, mediaType);
			if (mediaFile != null) {
				mediaUri = Uri.fromFile(mediaFile);
			} else {
				try {
					// if we can't find an actual file, try parsing it as a
					// Uri:
					mediaUri = Uri.parse(filePath);
				} catch (Exception e) {
					Log.i("MediaManager", "Unable to infer uri from file "
							+ filePath);
					e.printStackTrace();
				}
			}
		}
		Log.d("BaseMediaManager", "getMediaInputUri: in media path: " + filePath);
		Log.d("BaseMediaManager", "getMediaInputUri: out media path: " + mediaUri);

		return mediaUri;
	}

	/**
	 * Search order: the exact path, then the file's name in the app's private files directory,
	 * then in a per-type external folder such as Media/Audio; null when none exists.
	 */
	public static File getMediaFile(Context ctx, String filePath, String mediaType) {

		if (filePath != null) {
			// look for the file at the given path first
			File mediaFile = new File(filePath);
			
			if (mediaFile.exists())
				return mediaFile;
			else {

				// look for file in private directory
				mediaFile = new File(ctx.getFilesDir(), mediaFile.getName());
				if (mediaFile.exists())
					return mediaFile;
				else {
					// now look in the app's external files directory
					File externalDirectory = null;
					if (Media.TYPE_AUDIO.equals(mediaType)) {
						// getExternalFilesDir can return null when storage is missing, in which
						// case the path becomes relative to the current directory.
						externalDirectory = new File(ctx.getExternalFilesDir(null), File.separator + "Media" + File.separator + "Audio");
					} else if (Media.TYPE_VIDEO.equals(mediaType)) {
						externalDirectory = new File(ctx.getExternalFilesDir(null), File.separator + "Media" + File.separator + "Video");
					} else if (Media.TYPE_PHOTO.equals(mediaType)) {
						externalDirectory = new File(ctx.getExternalFilesDir(null), File.separator + "Media" + File.separator + "Images");
					} else {
						externalDirectory = new File(ctx.getExternalFilesDir(null), File.separator + "Media" + File.separator + "Others");
					}
					// Only the file name is kept, so files with the same name from different
					// folders resolve to the same file.
					mediaFile = new File(externalDirectory, mediaFile.getName());
					if (mediaFile.exists())
						return mediaFile;
				}
			}
		}
		return null;
	}

	public static Uri getMediaInputUri(Context context, Media media) {
		return getMediaInputUri(context, media.getFilename(), media.getType());
	}

	public static Bitmap makeBitmap(byte[] jpegData, int max_numOfPixels) {
			Bitmap bitmap = null;
			try {
				/*
				 * Compute the sample size as a function of minSideLength
				 * and max_numOfPixels. minSideLength is used to specify that
				 * minimal width or height of a bitmap. max_numOfPixels is
				 * used to specify the maximal size in pixels that is
				 * tolerable in terms of memory usage.
				 */
				int minSideLength = -1;
				
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// First pass reads only the dimensions so the sample size can be chosen before any
				// pixel memory is allocated.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
				// A width or height of -1 means the data could not be decoded.
				if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
					return bitmap;
				}

				options.inSampleSize = computeSampleSize(
						options, minSideLength, max_numOfPixels);

				options.inJustDecodeBounds = false;
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// Returns null if memory runs out even with sampling.
				bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
			} catch (OutOfMemoryError ex) {
				// no bitmap
				Log.e("Test", "Got oom exception ", ex);
			}
			return bitmap;
		}

	public static Bitmap makeBitmap(File sourcePhotoPath, int max_numOfPixels) {
		Bitmap bitmap = null;
		InputStream is = null;
		InputStream bis = null;
		try {
			/*
			 * Compute the sample size as a function of minSideLength and
			 * max_numOfPixels. minSideLength is used to specify that
			 * minimal width or height of a bitmap. max_numOfPixels is used
			 * to specify the maximal size in pixels that is tolerable in
			 * terms of memory usage.
			 */
			int minSideLength = -1;
			bis = new FileInputStream(sourcePhotoPath);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(bis, null, options);
			if (options.mCancel || options.outWidth == -1
					|| options.outHeight == -1) {
				return bitmap;
			}
			options.inSampleSize = computeSampleSize(options, minSideLength,
					max_numOfPixels);
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// The first stream has been consumed by the bounds pass, so the file is reopened for
			// the real decode.
			bis.close();
			is = new FileInputStream(sourcePhotoPath);
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} catch (OutOfMemoryError ex) {
			// no bitmap
			ex.printStackTrace();
		} catch (IOException e) {
			// no bitmap
			e.printStackTrace();
		} finally {
			// Closing bis again is harmless after the close above and covers early exits.
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		return bitmap;

	}

	private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int max_numOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, max_numOfPixels);
		int roundedSize;
		// Small sizes round up to a power of two: 3 gives 4, 5 gives 8. Larger ones round up to a
		// multiple of 8: 9 gives 16, 17 gives 24.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength,
			int max_numOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// Smallest factor that fits the pixel limit: 4000x3000 with a limit of 1000000 gives
		// ceil(sqrt(12)) = 4.
		int lowerBound = (max_numOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / max_numOfPixels));
		// With no minimum side the upper bound is fixed at 128.
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
				.floor(w / minSideLength), Math.floor(h / minSideLength));

		// The pixel limit wins over the minimum side when they conflict.
		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((max_numOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	public static Bitmap correctBitmapOrientation(Bitmap bitmap,
			String photoPath) {
		
		
		if (bitmap == null || photoPath == null)
			return bitmap;

		try {
			// Check the orientation of the photo. Fix up the image if
			// necessary.
			ExifInterface exif = new ExifInterface(photoPath);
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			int rotate = 0;
			// Mirrored or other EXIF values fall through with no rotation.
			switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90; // rotated cw
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180; // upside down
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270; // rotated ccw
				break;
			case ExifInterface.ORIENTATION_NORMAL:
			case ExifInterface.ORIENTATION_UNDEFINED:
				rotate = 0;
				break;

			}
			Log.d("RotateImage", "Exif orientation: " + exifOrientation);
			Log.d("RotateImage", "Rotate value: " + rotate);
			
			if (rotate != 0) {

				// Getting width & height of the given image.
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();

				// Setting pre rotate
				Matrix mtx = new Matrix();
				mtx.postRotate(rotate);

				// Rotating Bitmap
				Bitmap rotatedBMP = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
				
				// dispose of old bitmap
				bitmap.recycle();
				bitmap = rotatedBMP;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap;

	}
}
