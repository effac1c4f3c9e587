/*
 * Declares playback of photo, video or audio bytes, selected by the type codes, plus tone output.
 * Tones can be fixed tones, a note with duration and volume, or raw tone data. The remaining
 * numeric constants are shared values for implementations.
 */
package com.welvavex.mobile.media;

public interface MediaPlayer {
	
	int TYPE_PHOTO = 0;
	int TYPE_VIDEO = 1;
	int TYPE_AUDIO = 2;
	
	static final int TEMPO = -3;
	static final int VERSION = -2;
	static final int SET_VOLUME = -8;
	static final int SILENCE = -1;
	
	/**
	 * NOTIFICATION_DURATION and C4 are separate constants that both hold 60.
	 */
	static final int NOTIFICATION_DURATION = 60;
	static final int C4 = 60;
	
	static final int HIGH_TONE = 85;
	static final int LOW_TONE = 75;
	
	static final int MAX_VOLUME = 100;

	/**
	 * type is expected to be one of TYPE_PHOTO, TYPE_VIDEO or TYPE_AUDIO; failure is reported as
	 * MediaException.
	 */
	public void play(byte[] data, int type, String encodingContentType) throws MediaException;
	public void stop();
	public void setEncodingContentType(String encodingContentType);
	public boolean isPlaying();
	public boolean supportsAudioClips();
	public boolean supportsPhotos();
	public boolean supportsVideo();
	public String getEncodingString();
	public String getEncodingContentType();

	public void playHighTone();

	public void playLowTone();
	public void startPlayingTone(int note, int durationInMillis, int volume);
	public void startPlayingTone(byte[] data);
	public void stopPlayingTone();
	public void playGpsFoundTone();
	
	public void playGpsLostTone();

	public void playNotificationTone();
	
	void close();

}
