package com.welvavex.mobile.media;

/** 
 * Interface to abstract
 * 		capturing images on different Platforms
 */
public interface CameraRecorder {
  /**
   * Mode codes passed to photoTaken and videoRecorded; MODE_VIDEO_VIEW is a third value beyond the
   * two the docs list.
   */
  public static final int MODE_PICTURE = 1;
  public static final int MODE_VIDEO = 2;
  public static final int MODE_VIDEO_VIEW = 3;

	/**
	 * Function to Display the Image/Video.
	 * 
	 * @param path path where image/video is located for viewing
	 * @param mode MODE_VIDEO or MODE_PICTURE
	 */
	public abstract void photoTaken(String path, int mode);

	/**
	 * Function to inform the application that video was recorded.
	 * 
	 * @param videoURL location of the recorded video
	 * @param mode MODE_VIDEO or MODE_PICTURE
	 */
  public abstract void videoRecorded(String videoURL, int mode);
  
  /**
   * Function to take a picture
   */
  public abstract void takePicture();
  
  /**
   * Function to take a video
   */
  public abstract void takeVideo();

  /**
   * sets the bytes for the camera recorder
   * 
   * @param bs
   *            the bytes that are being passed back
   * @param close
   *            whether to close
   */
  public void setData(byte[] bs, boolean close);
}
