/*
 * Records microphone audio as 3GPP with AMR-NB encoding into one fixed file under external
 * storage, then hands the recording back as bytes. startCapture first checks that storage
 * directory, showing a dialog and failing when it is missing or not writable, then configures and
 * starts a MediaRecorder. stopCapture needs a prior successful startCapture: it stops that same
 * recorder, reads the file back, and deletes it once fully read. defaultDir is set during the
 * check and shared by both methods.
 */
package com.welvavex.mobile.android.media;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Environment;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.lib.R;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.media.AudioRecorder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AndroidAudioRecorder implements AudioRecorder {

	/**
	 * Appended to the external storage path, so every recording uses the same file.
	 */
	private static final String FILENAME = "/audio.3gpp";
	private MediaRecorder recorder;
	/**
	 * Reassigned by outputFileAvail on each startCapture; stopCapture reads the file from here.
	 */
	File defaultDir;

	@Override
	public void startCapture() throws IOException {
		try {
			if (outputFileAvail()) {
				// MediaRecorder needs this order: source, format, encoder, output file, prepare,
				// start; setting the encoder before the format throws IllegalStateException.
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(defaultDir.getAbsolutePath() + FILENAME);
				recorder.prepare();
				recorder.start();
			} else {
				// Caught by the catch below, which logs it and passes it on to the caller;
				// recorder then stays unset.
				throw new IOException();
			}

		} catch (Exception me) {
			// Any failure, from the storage check through start, is logged and the half-built
			// recorder released before an IOException carrying the original message is thrown.
			Debug.debugWrite(me.toString());
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			throw new IOException(me.toString());
		}

	}

	@Override
	public byte[] stopCapture() {
		// Stopping and releasing first completes the file before it is read.
		recorder.stop();
		recorder.release();
		// read the recorded file into a byte array and delete the file
		byte[] bs = null;
		try {
			File infile = new File(defaultDir.getAbsolutePath() + FILENAME);
			long len = infile.length();
			// The buffer and array are sized to the file length and filled by one read; the file
			// is deleted only when that read returned the whole length, e.g. 4000 of 4000 bytes.
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(defaultDir.getAbsolutePath() + FILENAME), (int) len);
			bs = new byte[(int) len];
			int numRead = bis.read(bs);
			bis.close();
			if (numRead == len)
				infile.delete();
		} catch (Exception e) {
			// Any read failure makes the method return null.
			bs = null;
		}
		return bs;
	}

	@Override
	public void closeDevice() {
	}

	@Override
	public String getContentType() {
		String contentType = Application.getPlatformProvider().getMediaPlayer().getEncodingContentType();
		if (contentType == null)
			contentType = "";
		return contentType;
	}

	// determine whether there is an sdcard available or not
	private boolean outputFileAvail() {
		// Both checks always run, so a missing directory also fails canWrite and shows two
		// dialogs.
		boolean avail = true;
		defaultDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		if (!defaultDir.exists()) {
			showDialog(Application.getPlatformProvider().getContext().getString(R.string.error_title_sdcard), Application.getPlatformProvider().getContext()
					.getString(R.string.sdcard_not_available));
			avail = false;
		}
		if (!defaultDir.canWrite()) {
			showDialog(Application.getPlatformProvider().getContext().getString(R.string.cannot_write_to_sdcard), Application.getPlatformProvider().getContext()
					.getString(R.string.sdcard_not_available));
			avail = false;

		}
		return avail;
	}

	private void showDialog(String title, String msg) {
		// The OK listener does nothing; pressing the button just dismisses the dialog.
		new AlertDialog.Builder(Application.getPlatformProvider().getContext()).setTitle(title).setMessage(msg)
				.setPositiveButton(Application.getPlatformProvider().getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

}
