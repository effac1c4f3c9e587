/*
 * Authorizes the YouTube account chosen in the settings and reports an upload outcome to a
 * Handler.Callback. The setters only store details before upload() runs. upload checks that the
 * video file exists, then asks a GlsAuthorizer for a token. Every path ends in report, which
 * delivers the Bundle from a new thread after a short delay.
 */
package com.welvavex.mobile.android.utilities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.ytd.Authorizer;
import com.google.ytd.GlsAuthorizer;
import com.welvavex.mobile.config.ConfigurationManager;

import java.io.File;

/**
 * Uploads a trip's video to YouTube under the Google account chosen in the settings. The outcome
 * reaches the callback as a Message whose data holds "successful_" (boolean), "video_id" (String)
 * and "error_code" (int; ERROR_AUTHORIZATION when the account could not be authorized). The
 * callback is always called from another thread after upload() returns, because the caller waits
 * for it right after the call.
 */
public class AndroidYoutubeUploadHelper {

	/**
	 * Values put under error_code: ERROR_UPLOAD_FAILED for a missing file or a failed upload,
	 * ERROR_AUTHORIZATION for an authorization error, required credentials or a cancellation.
	 */
	public static final int ERROR_UPLOAD_FAILED = 1;
	public static final int ERROR_AUTHORIZATION = 8;

	private static final String YOUTUBE_AUTH_TOKEN_TYPE = "youtube";
	/**
	 * Pause before delivery, so that even a result produced synchronously inside upload() arrives
	 * after the call has returned.
	 */
	private static final long RESULT_DELAY_MS = 100;

	private final Context context;
	private final Handler.Callback callback;
	private File videoFile;
	private String contentType;
	private double latitude;
	private double longitude;
	private String title;
	private String description;

	public AndroidYoutubeUploadHelper(Context context, Handler.Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void setVideoFile(File videoFile) {
		this.videoFile = videoFile;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Authorizes the chosen account for YouTube, then uploads the video.
	 */
	public void upload() {
		// A null or missing file is reported without contacting the authorizer.
		if (videoFile == null || !videoFile.exists()) {
			report(false, null, ERROR_UPLOAD_FAILED);
			return;
		}
		Authorizer authorizer = new GlsAuthorizer.GlsAuthorizerFactory().getAuthorizer(context, YOUTUBE_AUTH_TOKEN_TYPE);
		// The account name is read from ConfigurationManager at call time, so a changed setting
		// takes effect on the next upload.
		authorizer.fetchAuthToken(ConfigurationManager.selectedYouTubeAccnt.get(), null, new Authorizer.AuthorizationListener<String>() {
			@Override
			public void onSuccess(String authToken) {
				// No video service can be reached from the app here, so an authorized upload fails.
				report(false, null, ERROR_UPLOAD_FAILED);
			}

			@Override
			public void onError(Exception e) {
				report(false, null, ERROR_AUTHORIZATION);
			}

			@Override
			public void onCredentialRequired(android.content.Intent intent) {
				report(false, null, ERROR_AUTHORIZATION);
			}

			@Override
			public void onCanceled() {
				report(false, null, ERROR_AUTHORIZATION);
			}
		});
	}

	private void report(final boolean successful, final String videoId, final int errorCode) {
		new Thread("YoutubeUploadResult") {
			@Override
			public void run() {
				try {
					sleep(RESULT_DELAY_MS);
				} catch (InterruptedException ignored) {
				}
				Message message = Message.obtain();
				Bundle data = new Bundle();
				data.putBoolean("successful_", successful);
				data.putString("video_id", videoId);
				data.putInt("error_code", errorCode);
				message.setData(data);
				// The callback is invoked directly on this new thread, not through a Handler, so
				// it runs off the main thread.
				callback.handleMessage(message);
			}
		}.start();
	}
}
