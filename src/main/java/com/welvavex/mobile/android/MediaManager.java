/*
 * Static helpers that load, scale and decorate media bitmaps, write received or downloaded media
 * into app storage, delete it, and launch camera, recorder, picker and viewer activities for Media
 * records. A thumbnail request tries a MediaStore lookup first, then decodes the file, then falls
 * back to a bundled placeholder drawable. Real thumbnails then get their orientation corrected,
 * and video thumbnails get a triangle bitmap drawn over them. Saved data goes into a timestamped
 * file from createMediaOutputFile; its path is written back into the Media and handed to the media
 * scanner. Audio recording shares static state across calls: a flag, a FileObserver and a list of
 * file names. recordAudio sets this state and onAudioRecordingStopped reads it.
 */
package com.welvavex.mobile.android;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.welvavex.mobile.android.media.BaseMediaManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class MediaManager extends BaseMediaManager {
	
	/**
	 * Evaluates to 104,857,600 bytes; the int product fits without overflow before it is widened
	 * to long.
	 */
	public static final long VIDEO_MAX_SIZE_BYTES = 1024 * 1024 * 100; // 100 MB 
	/**
	 * Bundle key under which the recorder flag is saved and restored with the activity state.
	 */
	private static final String SAMSUNG_VOICE_RECORDER = "SamsungVoiceRecorder";
	/**
	 * Package and activity class compared against the single resolved recorder activity in
	 * samsungVoiceRecorderFix.
	 */
	private final static String SAMSUNG_VOICE_RECORDER_PACKAGE_NAME = "com.sec.android.app.voicerecorder";
	private final static String SAMSUNG_VOICE_RECORDER_CLASS_NAME = "com.sec.android.app.voicerecorder.VoiceRecorder";

	/**
	 * The save methods append the received bytes to this prefix when the content type mentions
	 * youtube, so those bytes are treated as the video id.
	 */
	private static final String YOUTUBE_URL = "http://www.youtube.com/watch?v=";
	
	/**
	 * Set to true only in samsungVoiceRecorderFix; read by onAudioRecordingStopped and the
	 * instance-state methods.
	 */
	private static boolean deviceHasOnlySamsungVoiceRecorder = false;
	/**
	 * Watches the audio output directory; created in addObserver and stopped in
	 * onAudioRecordingStopped.
	 */
	private static FileObserver mFileObserver;
	/**
	 * File names seen by the observer's callbacks; a new list is created each time the recorder
	 * check matches, and the last entry is compared in onAudioRecordingStopped.
	 */
	private static ArrayList<String> mAudioFileNames;

	/**
	 * Each value is the second number in its name, for example "Size100x80" maps to 80 and
	 * "Size640x480" to 480; getThumbnail uses the 480 entry as its threshold between thumbnail
	 * kinds.
	 */
	private static Hashtable<String, Integer> imageSizes = new Hashtable<String, Integer>();
	static {
		imageSizes.put("Size32x32", 32);
		imageSizes.put("Size48x48", 48);
		imageSizes.put("Size69x54", 54);
		imageSizes.put("Size97x97", 97);
		imageSizes.put("Size100x80", 80);
		imageSizes.put("Size120x120", 120);
		imageSizes.put("Size265x180", 180);
		imageSizes.put("Size640x480", 480);
	}

	/**
	 * Hard coded image sizes do not take different screen resolutions into consideration.
	 * For this purpose we calculate the DisplayMetrics and pixel density to take it into consideration when setting the image size.
	 */
	public static float getPredefinedImageSizeForDisplay(Context context, String predefinedSizeName){
	    DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    // The display density is needed to turn the table's pixel counts into pixels for this
	    // screen.
	    manager.getDefaultDisplay().getMetrics(metrics);
				
	    // Unboxing throws a NullPointerException for a name missing from imageSizes. Example:
	    // "Size48x48" on a display with density 2.0 returns 96.0.
	    int pixelSize = imageSizes.get(predefinedSizeName);
	    return pixelSize * metrics.density;		
	}

	/**
	 * Returns the full-size bitmap, or null when there is no filename or nothing decodes. A
	 * content Uri is read through MediaStore; otherwise the filename is tried first as a private
	 * app file and then as a plain path.
	 */
	public static Bitmap getPhotoBitmap(Context context, Media media) {
		Bitmap bitmap = null;
		if (media.getFilename() != null) {
			Uri mediaUri = getMediaInputUri(context, media);
			if (mediaUri != null && "content".equals(mediaUri.getScheme())) {
				try {
					// Any Throwable, including OutOfMemoryError on a large image, is printed and
					// leaves the result null.
					bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), mediaUri);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} else {
				File file = context.getFileStreamPath(media.getFilename());
				if (!file.exists()) {
					// When no private app file has that name, the stored filename is treated as a
					// full file system path.
					file = new File(media.getFilename()); 
				}
				if (file.exists()) {
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				}
			}
		}
		return bitmap;
	}

	/**
	 * Scales both axes by customWidth divided by the width, so the aspect ratio is kept. Example:
	 * a 1000x800 photo with customWidth 250 gives a factor of 0.25 and a 250x200 result.
	 */
	public static Bitmap getPhotoBitmap(Context context, Media media, int customWidth) {
		Bitmap bitmap = getPhotoBitmap(context, media);
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			float scaleWidth = ((float) customWidth) / width;
			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale(scaleWidth, scaleWidth);
			// "RECREATE" THE NEW BITMAP
			Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
			// createBitmap may hand back the source itself when no scaling is needed
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			// The caller receives only the scaled bitmap; the source has been recycled unless
			// createBitmap returned it unchanged.
			bitmap = scaled;
		}
		return bitmap;
	}

	public static Bitmap getThumbnailForDisplay(Context context, Media media, String predefinedSizeName) {
		float desiredImageSize = getPredefinedImageSizeForDisplay(context, predefinedSizeName);
		return getThumbnail(context, media, desiredImageSize);
	}

	/**
	 * Picks MICRO_KIND for requests below 480 pixels and MINI_KIND otherwise, for videos and
	 * photos alike; audio and other types keep kind 0, which the int overload does not use for
	 * them.
	 */
	public static Bitmap getThumbnail(Context context, Media media, float desiredSize) {
		if (media == null) {
			return null;
		}
		int kind = 0;
		if (Media.TYPE_VIDEO.equals(media.getType())) {
			int bigSize = imageSizes.get("Size640x480");
			if (desiredSize < bigSize) {
				kind = MediaStore.Video.Thumbnails.MICRO_KIND;
			} else {
				kind = MediaStore.Video.Thumbnails.MINI_KIND;
			}
		} else if (Media.TYPE_PHOTO.equals(media.getType())) {
			int bigSize = imageSizes.get("Size640x480");
			if (desiredSize < bigSize) {
				kind = MediaStore.Images.Thumbnails.MICRO_KIND;
			} else {
				kind = MediaStore.Images.Thumbnails.MINI_KIND;
			}
		}

		/*
		 * Retrieve the proper size thumbnail and then rescale it as needed.
		 */
		Bitmap thumbnailBM = getThumbnail(context, media, kind);
		// The longer side is scaled to desiredSize. Example: a 512x384 thumbnail with desiredSize
		// 96 is landscape, so the factor is 96/512 = 0.1875 and the result is 96x72. A square
		// image takes the width branch.
		if (thumbnailBM != null) {
			int width = thumbnailBM.getWidth();
			int height = thumbnailBM.getHeight();

			// Create the matrix to scale it
			float scaleFactor = 1.0f;
			if (height > width) { // If portrait image
				scaleFactor = desiredSize / height;
			} else { // If landscape image
				scaleFactor = desiredSize / width;
			}
			Matrix matrix = new Matrix();

			// When the factor is exactly 1 the matrix stays identity, and createBitmap may then
			// return the thumbnail itself rather than a copy.
			if (scaleFactor != 1.0f) {
				// RESIZE THE BIT MAP
				matrix.postScale(scaleFactor, scaleFactor);
			}

			// "RECREATE" THE NEW BITMAP
			return Bitmap.createBitmap(thumbnailBM, 0, 0, width, height, matrix, true);
		}
		return null;
	}

	/**
	 * Tries each source in turn and stops at the first that yields a bitmap. Only a real thumbnail
	 * reaches the orientation step and, for videos, the overlay; every placeholder is returned
	 * straight away.
	 */
	public static Bitmap getThumbnail(Context context, Media media, int desiredKind) {
		
		if (context == null || media == null) {
			return null;
		}
		Bitmap bitmap = null;
		File inputFile = null;

		// If audio recording show audio thumbnail and no more.
		if (Media.TYPE_AUDIO.equals(media.getType())) {
			// Audio never reads the file; the bundled drawable's bitmap is returned without
			// orientation correction or overlay.
			return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.thumbnail_audio)).getBitmap();
		} else if (Media.TYPE_VIDEO.equals(media.getType())) {
			// Only videos with a filename and a non-youtube content type try extraction; any other
			// video goes straight to the shared steps below with no bitmap.
			if (media.getFilename() != null && !media.getContentType().contains("youtube")) {
				Uri mediaUri = getMediaInputUri(context, media);
				if (mediaUri != null && "content".equals(mediaUri.getScheme())) {
					try {
						// parseId reads the trailing numeric segment of the content Uri; a Uri
						// without one throws, and the catch leaves the bitmap null for the next
						// attempt.
						bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), ContentUris.parseId(mediaUri), desiredKind,
								null);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

				if (bitmap == null) {
					// Second attempt: a frame is decoded straight from the stored file path.
					bitmap = ThumbnailUtils.createVideoThumbnail(media.getFilename(), desiredKind);
				}

				if (bitmap == null) { // If error, show default video thumbnail.
					return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.thumbnail_video)).getBitmap();
				}
			}
		} else if (Media.TYPE_PHOTO.equals(media.getType())) {
			if (media.getFilename() != null) {
				ContentResolver contentResolver = context.getContentResolver();
				Uri mediaUri = getMediaInputUri(context, media);
				if (mediaUri != null) {
					if ("content".equals(mediaUri.getScheme())) {
						try {
							bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, ContentUris.parseId(mediaUri), desiredKind, null);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}

					if (bitmap == null) {
						// Finds a MediaStore image whose DATA column ends with this Uri's path,
						// thanks to the leading % wildcard, and uses the first row's id. Example:
						// the path /a/b.jpg matches the pattern %/a/b.jpg.
						Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
								MediaStore.Images.Media.DATA + " LIKE ?",
								new String[] { "%" + mediaUri.getPath() }, null);
						if (cursor != null) {
							try {
								if (cursor.moveToFirst()) {
									int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
									bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, desiredKind, null);
								}
							} finally {
								cursor.close();
							}
						}
					}
				}

				// Last attempt decodes the file found by getMediaFile. inputFile is remembered so
				// the orientation step reads the same file.
				if (bitmap == null) {
					InputStream is = null;
					try {
						inputFile = getMediaFile(context, media.getFilename(), media.getType());
						if (inputFile != null) {
							is = new FileInputStream(inputFile);
							bitmap = makeBitmap(inputFile, 0x30000);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

				}
			}

			if (bitmap == null) { // If error, show default photo thumbnail.
				// Photos that could not be decoded by any path get the bundled photo placeholder.
				return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.thumbnail_photo)).getBitmap();
			}
		} else {
			// For other notes show other thumbnail and no more.
			return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.thumbnail_other)).getBitmap();
		}
		
		// Uses the resolved file's absolute path when the decode fallback found one, and the
		// stored filename otherwise.
		bitmap = correctBitmapOrientation(bitmap, inputFile != null ? inputFile.getAbsolutePath() : media.getFilename());
		/*
		 * Prepare the bitmap.
		 */
		if (Media.TYPE_VIDEO.equals(media.getType()) && bitmap != null) {
			Bitmap triangle = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_video_triangle);
			int videoWidth = bitmap.getWidth();
			int videoHeight = bitmap.getHeight();
			int triangleWidth = triangle.getWidth();
			int triangleHeight = triangle.getHeight();

			// Calculate the scale factors that stretch the triangle over the video thumbnail.
			float multWidth = ((float) videoWidth) / triangleWidth;
			// The two factors stretch the triangle to exactly the thumbnail's size. Example: a
			// 96x72 thumbnail with a 48x48 triangle gives 2.0 across and 1.5 down.
			float multHeight = ((float) videoHeight) / triangleHeight;

			// Create the matrix to scale it
			Matrix matrix = new Matrix();

			// RESIZE THE BIT MAP
			matrix.postScale(multWidth, multHeight);

			// Make a mutable copy to draw on
			Bitmap mutableBitMap = bitmap.copy(bitmap.getConfig(), true);
			// Canvas accepts only a mutable bitmap, so the source is recycled only after the copy
			// exists; from here the copy is what gets drawn on and returned.
			bitmap.recycle(); // Free the memory
			bitmap = mutableBitMap;
			// Add triangle over video thumbnail.
			Canvas c = new Canvas(bitmap);
			Bitmap resizedTriangle = Bitmap.createBitmap(triangle, 0, 0, triangleWidth, triangleHeight, matrix, true);
			triangle.recycle(); // Free the memory
			c.drawBitmap(resizedTriangle, 0, 0, new Paint()); // The scaled triangle covers the whole thumbnail from the top left corner
			resizedTriangle.recycle(); // Free the memory
		}

		return bitmap;
	}

	/**
	 * For youtube content the bytes are decoded with the default charset as the video id, and
	 * nothing is written or scanned. For any other type the data is written to a new output file.
	 */
	public static Uri saveMediaData(Context context, Media media, byte[] mediaData) throws IOException {
		Uri uri;

		if (media.getContentType() != null && media.getContentType().toLowerCase().contains("youtube")) {
			String youtubeUrl = YOUTUBE_URL + new String(mediaData);
			uri = Uri.parse(youtubeUrl);
		} else {
			File mediaFile = createMediaOutputFile(context, media.getType(), media.getContentType());
			// The Media's filename is set to the new path before any bytes are written.
			media.setFilename(mediaFile.toString());

			InputStream is = null;
			FileOutputStream os = null;
			try {
				is = new ByteArrayInputStream(mediaData);
				os = new FileOutputStream(mediaFile);

				// The data is copied in chunks of 4096 bytes until read returns -1.
				byte[] readBuffer = new byte[4096];
				int readCount;
				while ((readCount = is.read(readBuffer)) != -1) {
					os.write(readBuffer, 0, readCount);
				}
			} finally {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			}
			// The scan registers the file with the media store asynchronously. The returned value
			// is a file Uri, not a MediaStore content Uri.
			scanMedia(context, mediaFile.getAbsolutePath());
			uri = Uri.fromFile(mediaFile);
		}

		return uri;
	}

	/**
	 * Works like saveMediaData but reads from the caller's stream, which is not closed here.
	 * Extensionless results also get their type sniffed.
	 */
	public static Uri saveMediaDataStream(Context context, Media media, InputStream iStream) throws IOException {
		Uri uri;

		if (media.getContentType() != null && media.getContentType().toLowerCase().contains("youtube")) {
			// The whole stream is read into memory and taken as the youtube video id.
			String youtubeUrl = YOUTUBE_URL + new String(RestAPIMethod.readDataChunked(iStream));
			uri = Uri.parse(youtubeUrl);
		} else {
			File mediaFile = createMediaOutputFile(context, media.getType(), media.getContentType());
			media.setFilename(mediaFile.toString());

			FileOutputStream os = null;
			try {
				os = new FileOutputStream(mediaFile);

				byte[] readBuffer = new byte[4096];
				int readCount;
				while ((readCount = iStream.read(readBuffer)) != -1) {
					os.write(readBuffer, 0, readCount);
				}
			} finally {
				if (os != null) {
					os.close();
				}
			}

			if (mediaFile.exists() && mediaFile.getName() != null) {
				// check file extension
				String mediaFileName = mediaFile.getName();
				// Only a file name without a dot needs sniffing. createMediaOutputFile gives
				// audio, video and photo files a default extension, so this case arises for other
				// types whose MIME type MimeTypeMap does not know.
				int dotIdx = mediaFileName.lastIndexOf('.');
				if (dotIdx == -1) {

					InputStream is = null;
					try {
						is = new BufferedInputStream(new FileInputStream(mediaFile));
						// The guess inspects the stream's first bytes and resets afterwards, so it
						// needs a stream that supports mark; the BufferedInputStream provides
						// that.
						String guessedContentType = URLConnection.guessContentTypeFromStream(is);
						if (guessedContentType != null) {
							String guessedExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(guessedContentType);
							if (guessedExtension != null) {
								File parent = mediaFile.getParentFile();
								File newPath = new File(parent, mediaFileName + "." + guessedExtension);
								// When the rename succeeds, mediaFile and the stored file name
								// follow the new path, so the scan and returned Uri use it.
								if (mediaFile.renameTo(newPath)) {
									mediaFile = newPath;
									media.setFilename(mediaFile.toString());
								}

								// The sniffed content type is stored even when the rename fails
								// and the file keeps its old name.
								media.setContentType(guessedContentType);
							}
						}
					} finally {
						if (is != null) {
							is.close();
						}
					}
				}
			}

			scanMedia(context, mediaFile.getAbsolutePath());
			uri = Uri.fromFile(mediaFile);
		}

		return uri;
	}

	/**
	 * Returns true as soon as one step removes the media: first a content resolver delete, then
	 * deleting the filename as a path, then deleting it as a private app file. Nothing is tried
	 * when getMediaInputUri returns null.
	 */
	public static boolean deleteMediaData(Context context, Media media) {

		boolean mediaDeleted = false;
		Uri mediaUri = getMediaInputUri(context, media);

		if (mediaUri != null) {

			try {
				// The delete succeeds only when at least one row was removed; a file Uri usually
				// lands in the catch or returns 0, which leads on to the file steps.
				if (context.getContentResolver().delete(mediaUri, null, null) > 0) {
					mediaDeleted = true;
				} else {
					mediaDeleted = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (!mediaDeleted) {
				File mediaFile = new File(media.getFilename());
				mediaDeleted = mediaFile.delete();
			}

			if (!mediaDeleted) {
				try {
					// deleteFile looks up the name inside the app's private files directory.
					mediaDeleted = context.deleteFile(media.getFilename());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return mediaDeleted;
	}

	/**
	 * A non-empty YouTube id counts as valid without touching storage; otherwise the stored media
	 * must open and report more than zero readable bytes.
	 */
	public static boolean hasValidMedia(Context context, Media media) {
		if (media.getYouTubeMediaID() != null && media.getYouTubeMediaID().length() > 0) {
			return true;
		}
		if (media.getFilename() != null) {
			Uri mediaUri = getMediaInputUri(context, media);
			if (mediaUri != null) {
				return getSizeFromUri(context, mediaUri) > 0;
			}
		}
		return false;
	}

	public static void launchMediaViewer(Context context, Media media) {
		Uri uri = getMediaInputUri(context, media);
		launchMediaViewer(context, media, uri);
	}

	/**
	 * The MIME type of the intent follows the media type. Youtube videos set only the Uri, so the
	 * handler is chosen by the Uri itself. Other media use their trimmed content type when it is
	 * non-blank.
	 */
	public static void launchMediaViewer(Context context, Media media, Uri uri) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		if (Media.TYPE_PHOTO.equals(media.getType())) {
			it.setDataAndType(uri, "image/*");
		} else if (Media.TYPE_AUDIO.equals(media.getType())) {
			it.setDataAndType(uri, "audio/*");
		} else if (Media.TYPE_VIDEO.equals(media.getType())) {
			if (media.getContentType().contains("youtube")) {
				it.setData(uri);
			} else {
				it.setDataAndType(uri, "video/*");
			}
		} else {
			String contentType = media.getContentType();
			if (contentType != null && contentType.trim().length() > 0) {
				it.setDataAndType(uri, contentType.trim());
			} else {
				it.setData(uri);
			}
		}
		context.startActivity(it);
	}

	/**
	 * Reads the whole response one byte at a time into a growing in-memory buffer with an initial
	 * capacity of 50. Only then is the private file opened, with MODE_PRIVATE, which replaces any
	 * earlier file of that name.
	 */
	public static void downloadFromUrl(Context context, String imageURL, String fileName) throws IOException {
		URL url = new URL(imageURL);

		long startTime = System.currentTimeMillis();

		/* Open a connection to that URL. */
		URLConnection ucon = url.openConnection();

		/* Define InputStreams to read from the URLConnection. */
		InputStream is = null;
		BufferedInputStream bis = null;
		try {
			is = ucon.getInputStream();
			bis = new BufferedInputStream(is);
			/*
			 * Read bytes to the Buffer until there is nothing more to read(-1).
			 */

			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}

			/* Write the bytes read to the private file. */
			FileOutputStream fos = null;
			try {
				fos = context.openFileOutput(
						fileName, Context.MODE_PRIVATE);
				fos.write(baf.toByteArray());
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
		} finally {
			if (bis != null) {
				bis.close();
			}
			if (is != null) {
				is.close();
			}
		}

		// Integer division reports whole seconds: 2500 ms is logged as 2.
		Log.d("MM", "download ready in" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");

	}
	
	/**
	 * Decodes a file from the app's private files directory. A missing file throws, and data that
	 * cannot be decoded gives null.
	 */
	public static Bitmap getAvatarBitmap(Context context, String fileName) throws IOException {
		Bitmap bm;
		InputStream is = null;
		try {
			is = context.openFileInput(fileName);
			bm = BitmapFactory.decodeStream(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return bm;
	}

	/** Create a File for saving a media file */
	public static File createMediaOutputFile(Context context, String mediaType, String mimeType) throws IOException {

		// Stays null when external storage is not mounted or the directory cannot be created, and
		// the method then returns null.
		File mediaFile = null;
		// The timestamp has one-second resolution. createTempFile adds its own random part between
		// prefix and suffix, so two calls in the same second still get distinct names.
		final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

		// Request external storage is mounted?
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			String fileNamePrefix;
			String fileNameExtension = "";
			File mediaStorageDir;

			// Each type picks a prefix, a default extension and a subfolder, and a MIME type known
			// to MimeTypeMap replaces the default extension. Example: a photo with "image/png"
			// gets ".png", and a photo with no MIME type gets ".jpg".
			if (Media.TYPE_AUDIO.equals(mediaType)) {
				fileNamePrefix = "AUD_" + timeStamp + "_";
				fileNameExtension = ".mp3";
				if (mimeType != null && mimeType.trim().length() > 0) {
					String inferedExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
					if (inferedExtension != null) {
						fileNameExtension = "." + inferedExtension;
					}
				}
				
				// getExternalFilesDir(null) is the app-specific external directory; the leading
				// separator in the child path still resolves beneath it.
				mediaStorageDir = new File(context.getExternalFilesDir(null), File.separator + "Media" + File.separator + "Audio");
			} else if (Media.TYPE_VIDEO.equals(mediaType)) {
				fileNamePrefix = "VID_" + timeStamp + "_";
				fileNameExtension = ".mp4";
				if (mimeType != null && mimeType.trim().length() > 0) {
					String inferedExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
					if (inferedExtension != null) {
						fileNameExtension = "." + inferedExtension;
					}
				}
				
				mediaStorageDir = new File(context.getExternalFilesDir(null), File.separator + "Media" + File.separator + "Video");
			} else if (Media.TYPE_PHOTO.equals(mediaType)) {
				fileNamePrefix = "IMG_" + timeStamp + "_";
				fileNameExtension = ".jpg";
				if (mimeType != null && mimeType.trim().length() > 0) {
					String inferedExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
					if (inferedExtension != null) {
						fileNameExtension = "." + inferedExtension;
					}
				}
				
				mediaStorageDir = new File(context.getExternalFilesDir(null), File.separator + "Media" + File.separator + "Images");
			} else {
				// Other types have no default extension, so the name ends without a dot unless the
				// MIME type maps to one.
				fileNamePrefix = "OTHER_" + timeStamp + "_";
				if (mimeType != null && mimeType.trim().length() > 0) {
					String inferedExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
					if (inferedExtension != null) {
						fileNameExtension = "." + inferedExtension;
					}
				}
				
				mediaStorageDir = new File(context.getExternalFilesDir(null), File.separator + "Media" + File.separator + "Others");
			}

			// Create the storage directory if it does not exist.
			if (!mediaStorageDir.exists()) {
				// When mkdirs fails the file is not created and null is returned.
				if (mediaStorageDir.mkdirs()) {
					mediaFile = File.createTempFile(fileNamePrefix, fileNameExtension, mediaStorageDir);
				}
			} else {
				mediaFile = File.createTempFile(fileNamePrefix, fileNameExtension, mediaStorageDir);
			}
		} else {
			Log.w("TBA", "Attempted to create a media output file but no external storage was mounted.");
		}

		return mediaFile;
	}

	public static Uri createMediaOutputUri(Context context, String type) throws IOException {
		// Passing a null MIME type leaves each type's default extension in place.
		return Uri.fromFile(createMediaOutputFile(context, type, null));
	}

	/**
	 * Opens the Uri through the content resolver and returns the stream's available() count. Any
	 * exception, including a null stream, gives 0, so callers can rely on a positive value only.
	 */
	public static int getSizeFromUri(Context context, Uri uri) {
		int size = 0;
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			try {
				size = is.available();
			} finally {
				if (is != null) {
					is.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			size = 0;
		}

		return size;

	}

	public static void takeVideo(WelvavexBaseActivity activity, int activityRequestCode) {
		try {
			// Create an intent to take a video
			Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// A configured YouTube account raises the recording limit from 30 to 60 seconds;
			// EXTRA_VIDEO_QUALITY 0 asks the camera for low quality.
			if (isYouTubeUploadEnabled()){
				i.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60); // No more than 1 minute for YouTube videos.
			} else { 
				i.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30); // No more than 30 seconds for non YouTube videos.
			}
			i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); // Low quality	
	
			// Is there an app to open that action?
			if ((i.resolveActivity(activity.getPackageManager())) != null) {
	
				// Launch the activity and request a result to come back
				activity.startActivityForResult(i, activityRequestCode);
	
			} else {
				activity.showToast(R.string.no_viewer_found_for_this_content_msg);
			}
		} catch (Exception e) { //e.g. android.content.ActivityNotFoundException
			Log.w("MediaManager", "Error recording video: " + e);
			activity.showToast(R.string.errorUnexpected);
		}
	}

	private static boolean isYouTubeUploadEnabled() {
		// An account value made only of whitespace counts as not configured.
		return ConfigurationManager.selectedYouTubeAccnt.get().trim().length() > 0;
	}

	/**
	 * With an output Uri the camera writes the full image there; without one the camera picks the
	 * location itself.
	 */
	public static void takePhoto(WelvavexBaseActivity activity, int activityRequestCode, Uri uri) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		try {
			if (uri != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			} else {
				// Default behavior 
				Log.v("MediaManager", "Uri = null -> Default location will be used.");
			}
	
			// Check if there is any activity that support the camera.
			if (intent.resolveActivity(activity.getPackageManager()) != null) {
				activity.startActivityForResult(intent, activityRequestCode);
			} else {
				activity.showToast(R.string.no_viewer_found_for_this_content_msg);
			}
			
		} catch(Exception e) { //e.g. android.content.ActivityNotFoundException
			Log.w("MediaManager", "Error taking photo: " + e);
			activity.showToast(R.string.errorUnexpected);
		}
	}

	/**
	 * EXTRA_OUTPUT is passed to the picker when a Uri is given. This method has no try/catch,
	 * unlike takePhoto.
	 */
	public static void selectPhotoFromLibrary(WelvavexBaseActivity activity, int activityRequestCode, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		if (uri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		} else {
			// Default behavior 
			Log.v("MediaManager", "Uri = null -> Default location will be used.");
		}

		// Check if there is any activity that supports picking an image.
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivityForResult(intent, activityRequestCode);
		} else {
			activity.showToast(R.string.no_viewer_found_for_this_content_msg);
		}
	}

	/**
	 * A fresh audio output file is created first, so recording needs mounted external storage;
	 * otherwise the IOException path shows the generic error.
	 */
	public static void recordAudio(WelvavexBaseActivity activity, int activityRequestCode) {

		try {
			Uri uri = createMediaOutputUri(activity, Media.TYPE_AUDIO);

			Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

			// FIX FOR THE SAMSUNG RECORDER
			samsungVoiceRecorderFix(activity, intent);

			// Is there an app to open that action?
			if ((intent.resolveActivity(activity.getPackageManager())) != null) {
				// Launch the activity and request a result to come back
				activity.startActivityForResult(intent, activityRequestCode);
			} else {
				activity.showToast(R.string.no_sound_recorder_app_found);
			}
		} catch (ActivityNotFoundException e) {
			activity.showToast(R.string.no_sound_recorder_app_found);
		} catch (IOException e) {
			activity.showToast(R.string.errorUnexpected);
			e.printStackTrace();
		}
	}

	/**
	 * Returns a Uri only when the special recorder flag is set and the display name of the last
	 * audio row in the media store matches the newest file name the observer saw; in every other
	 * case it returns null.
	 */
	public static Uri onAudioRecordingStopped(WelvavexBaseActivity activity) {
		Uri uri = null;
		// FIX FOR SAMSUNG RECORDER
		if (deviceHasOnlySamsungVoiceRecorder) {

			if (mFileObserver != null) {
				mFileObserver.stopWatching();
			}
			// query all audio files on external storage
			Cursor recordings = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.DISPLAY_NAME }, null, null, null);

			try {
				if (recordings.getCount() > 0 && mAudioFileNames != null && mAudioFileNames.size() > 0) {
					// The query gives no sort order, so the last row is whatever the provider
					// returns last.
					recordings.moveToLast();
					String _ID = recordings.getString(recordings.getColumnIndex(MediaStore.Audio.Media._ID));
					String displayName = recordings.getString(recordings.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
					String lastCreatedRecording = mAudioFileNames.get(mAudioFileNames.size()-1);
					
					if (displayName.equals(lastCreatedRecording)) {
						// The content Uri is built by appending the row id to the external audio
						// collection Uri.
						uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + _ID);
					}
				}
			} finally {
				if (recordings != null) {
					recordings.close();
				}
			}
		}
		return uri;
	}

	/**
	 * Restore the state of MediaManager when Activity is created.
	 * @param state 
	 */
	public static void onRestoreActivityInstanceState(Bundle state) {
		// The bundle is read only while the static flag is already true in this process, so a
		// cleared flag is not set again from saved state.
		if (deviceHasOnlySamsungVoiceRecorder) {
			deviceHasOnlySamsungVoiceRecorder = state.getBoolean(SAMSUNG_VOICE_RECORDER);
		}
	}
	
	/**
	 * Save the state of MediaManager if Activity is restored.
	 * @param outState 
	 */
	public static void onSaveActivityInstanceState(Bundle outState) {
		// The key is written only when the flag is true; a false flag leaves the bundle untouched.
		if (deviceHasOnlySamsungVoiceRecorder) {
			outState.putBoolean(SAMSUNG_VOICE_RECORDER, deviceHasOnlySamsungVoiceRecorder);
		}
	}
	
	/**
	 * Applies only when exactly one activity handles the record intent and it is the named package
	 * and class. It then sets the flag, starts a new name list and begins watching the audio
	 * directory.
	 */
	private static void samsungVoiceRecorderFix(WelvavexBaseActivity activity, Intent i) {

		final PackageManager pm = activity.getPackageManager();
		final List<ResolveInfo> list = pm.queryIntentActivities(i, 0);
		final int size = list.size();
		if (size == 1) {
			ResolveInfo res = list.get(0);
			final String packageName = res.activityInfo.packageName;
			final String className = res.activityInfo.name;
			if (packageName != null && className != null) {
				if (packageName.equals(SAMSUNG_VOICE_RECORDER_PACKAGE_NAME) && className.equals(SAMSUNG_VOICE_RECORDER_CLASS_NAME)) {

					deviceHasOnlySamsungVoiceRecorder = true;
					mAudioFileNames = new ArrayList<String>();
					addObserver(activity, Media.TYPE_AUDIO);
				}
			}
		}
	}

	/**
	 * An audio output file is created only to learn its parent directory, which is then watched.
	 * An IOException leaves the observer unchanged.
	 */
	private static void addObserver(Context context, String type) {
		try {
			File file = MediaManager.createMediaOutputFile(context, type, null);
			if (file.getParentFile() != null) {
				file = file.getParentFile();
			}

			mFileObserver = new FileObserver(file.getAbsolutePath()) {
				@Override
				public void onEvent(int event, String path) {

					if (event == FileObserver.CREATE) {
						if (path != null) {
							// Keeps the text up to one character before the first "tmp". Example:
							// "rec.tmp" has "tmp" at index 4, so "rec" is stored. Names without
							// "tmp", or that start with it, are ignored.
							int index = path.indexOf("tmp");
							if (index > 0) {
								String tempFileName = (String) path.subSequence(0, index-1);
								mAudioFileNames.add(tempFileName);
							}
						}
					} else if (event == FileObserver.DELETE) {
						if (path != null) {
							int index = path.indexOf("tmp");
							if (index > 0) {
								String tempFileName = (String) path.subSequence(0, index-1);
								// Deleted names are removed from the list, so the last entry
								// reflects a file that still exists.
								if (mAudioFileNames.contains(tempFileName)) {
									mAudioFileNames.remove(tempFileName);
								}
							}
						}
					} 
				}
			};
			mFileObserver.startWatching();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks the media scanner to index one path; the callback only logs the path and the Uri it
	 * got.
	 */
	public static void scanMedia(Context context, String filePath)  
	{  
	  MediaScannerConnection.scanFile(context, new String[] { filePath }, null,  
	       new MediaScannerConnection.OnScanCompletedListener() {  
	    public void onScanCompleted(String path, Uri uri)  
	    {  
	      Log.d("MediaManager", "Scanned path: " + path);  
	      Log.d("MediaManager", "Scanned file's Uri: " + uri);  
	    }  
	  }); 
	}  
	
    /**
     * A content Uri is deleted through the resolver, and an IllegalArgumentException from that
     * delete is ignored. The Uri's path is then also tried as a plain file, which covers file
     * Uris.
     */
    public static void cancelPhotoCapture(Context context, Uri uri){
        if (uri != null){
            if ("content".equals(uri.getScheme())) {
                try {
                    context.getContentResolver().delete(uri, null, null);
                } catch (IllegalArgumentException iae){
                    //do nothing
                }
            }
            File file = new File(uri.getPath());
            if (file.exists()){
                file.delete();
            }
        }
    }
}
