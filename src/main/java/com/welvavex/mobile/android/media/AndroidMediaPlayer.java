/*
 * Plays recorded audio clips and bundled tones through two Android players. play writes the given
 * bytes to a fixed file on external storage and plays it with mp, which is reused across calls and
 * is what stop, isPlaying and close act on. Each tone method first releases the previous tone
 * player and then creates a fresh one from a raw resource. Tone-sequence methods are empty, the
 * capability flags are fixed at true, and the encoding content type can be replaced through its
 * setter.
 */
package com.welvavex.mobile.android.media;

import android.content.Context;
import android.os.Environment;

import com.welvavex.mobile.android.file.FileUtils;
import com.welvavex.mobile.android.lib.R;
import com.welvavex.mobile.android.utilities.TLog;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.media.MediaException;
import com.welvavex.mobile.media.MediaPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AndroidMediaPlayer implements MediaPlayer {

	private boolean supportsPhotos = true;
	private boolean supportsAudioClips = true;
	private boolean supportsVideo = true;
	/**
	 * Opening this path for output truncates it, so each play rewrites the same file.
	 */
	private static final String FILENAME = "/audioReplay.3gpp";
	/**
	 * Created on the first play and reused afterwards.
	 */
	private android.media.MediaPlayer mp = null;
	private String encodingString = "";
	private String encodingContentType = "audio/gpp";
	private Context mContext;
	/**
	 * Holds only the most recent tone player.
	 */
	private android.media.MediaPlayer mMediaPlayer;

	public AndroidMediaPlayer(Context context) {
		mContext = context;
	}

	@Override
	public void startPlayingTone(byte[] sequence) {
		// not implemented on Android
	}

	@Override
	public void startPlayingTone(int note, int duration, int volume) {
		// not implemented on Android
	}

	@Override
	public void stopPlayingTone() {
		// not implemented on Android
	}

	@Override
	public boolean supportsAudioClips() {
		return supportsAudioClips;
	}

	@Override
	public boolean supportsPhotos() {
		return supportsPhotos;
	}

	@Override
	public boolean supportsVideo() {
		return supportsVideo;
	}

	@Override
	public String getEncodingString() {
		return encodingString;
	}

	@Override
	public String getEncodingContentType() {
		return encodingContentType;
	}

	@Override
	public void setEncodingContentType(String s) {
		encodingContentType = s;
	}

	/**
	 * Releases only the tone player; the clip player mp is released by close.
	 */
	public void release() {

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}

	}

	@Override
	public void play(byte[] data, int type, String contentType) throws MediaException {
		try {
			if (mp == null) {
				Debug.debugWrite("AMP.play() mp is null, creating a new one");
				mp = new android.media.MediaPlayer();
			}
			String title = "";
			String msg = "";
			String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + FILENAME;
			// When storage is unavailable, play returns without error and nothing is played.
			if (FileUtils.sdcardAvail(title, msg)) {
				try {
					// write data to file
					int len = data.length;
					File f = new File(filename);
					FileOutputStream os = new FileOutputStream(f);
					// The buffer is sized to the data; an empty array makes this constructor throw
					// IllegalArgumentException, which the outer catch turns into a MediaException.
					BufferedOutputStream bos = new BufferedOutputStream(os, len);
					try {
						// The finally block flushes and closes the stream even when the write
						// fails.
						bos.write(data);
					} finally {
						bos.flush();
						bos.close();
					}
					// mp is reset before each new source, so a second play can set a source
					// again.
					mp.reset();
					mp.setDataSource(filename);
					mp.prepare();
					mp.start();
				} catch (IOException ioe) {
					// Write or prepare IOExceptions are only logged, so the caller sees no error.
					TLog.log("AMP play ioe " + ioe.toString());
				}
			}
		} catch (Exception e) {
			// Throw Media exception if anything goes wrong and trapped
			throw new MediaException(e.toString());
		}

	}

	@Override
	public boolean isPlaying() {
		boolean isPlaying = false;
		if (mp != null) {
			isPlaying = mp.isPlaying();
		}
		return isPlaying;
	}

	@Override
	public void playLowTone() {
		// not implemented on Android
	}

	@Override
	public void playHighTone() {
		// not implemented on Android
	}

	@Override
	public void playNotificationTone() {
		try {
			release();
			// create returns an already prepared player, so start can follow directly; a null
			// return surfaces as an exception that is logged here.
			mMediaPlayer = android.media.MediaPlayer.create(mContext, R.raw.lap);
			mMediaPlayer.start();

		} catch (Exception e) {
			e.printStackTrace();
			TLog.log("AMP play e " + e.toString());
		}
	}

	@Override
	public void stop() {
		if (mp != null) {
			// Stopping only when playing avoids calling stop in a state where it is not allowed.
			if (mp.isPlaying()) {
				mp.stop();
			}
		}
	}

	@Override
	public void close() {
		if (mp != null) {
			mp.release();
		}
	}

	// Start playing the GPS-found sound
	@Override
	public void playGpsFoundTone() {
		try {
			release();
			mMediaPlayer = android.media.MediaPlayer.create(mContext, R.raw.gpsin);
			mMediaPlayer.start();

		} catch (Exception e) {
			e.printStackTrace();
			TLog.log("AMP play e " + e.toString());
		}
	}

	// Start playing the GPS-lost sound
	@Override
	public void playGpsLostTone() {
		try {
			release();
			mMediaPlayer = android.media.MediaPlayer.create(mContext, R.raw.gpsout);
			mMediaPlayer.start();

		} catch (Exception e) {
			e.printStackTrace();
			TLog.log("AMP play e " + e.toString());
		}
	}

}
