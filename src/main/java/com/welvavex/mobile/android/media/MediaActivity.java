/*
 * Lets the user capture a photo or video with an external camera app, or open a gallery of the
 * recording trip's media. setupViews builds one PointOfInterest from the last good GPS fix and
 * picks up the recording trip; the click handlers and onActivityResult both rely on it having run.
 * A finished capture is wrapped in a Media object and attached to that point. The point is then
 * appended to the trip under its write lock and saved through TripManager, and the activity
 * finishes. photoUri carries the pending photo across the camera round trip and is kept in
 * instance state so the result can still be matched after the activity is recreated.
 */
package com.welvavex.mobile.android.media;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.io.IOException;
import java.io.InputStream;

public class MediaActivity extends WelvavexBaseActivity {
    /**
     * Bundle key for the pending photo URI across activity recreation.
     */
    private static final String URI = "com.welvavex.mobile.android.media.URI";
    /**
     * Last good GPS fix read when the screen is built; null when there is none.
     */
    private GpsFixData positionStamp;
    /**
     * The single point built in setupViews; a capture fills in its media, name, timestamp and
     * order before it is added to the trip.
     */
    private PointOfInterest point;
    /**
     * Output location given to the camera for the pending photo; null when no photo capture is
     * pending, and reset to null once a result is handled.
     */
    private Uri photoUri;
    private Trip trip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_options);
        setupViews();
        registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so that a photo result arriving after recreation can still find the file the
        // camera was told to write.
        outState.putParcelable(URI, photoUri);
        super.onSaveInstanceState(outState);
    }

    /*
     * Restores the pending photo URI, which is needed when onActivityResult is hit after the activity was recreated.
     */
    @Override
    public void onRestoreInstanceState(Bundle state) {
        photoUri = (Uri) state.get(URI);
    }

    /*
     * showing all the buttons on the screen
     */
    private void setupViews() {
        Button galleryButton = (Button) findViewById(R.id.menu_gallery_button);
        // The gallery opens only when the recording trip holds at least one point of any kind;
        // otherwise a toast is shown. This activity finishes after starting the gallery.
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Start a new Activity to display a trips associated media in a Gallery
            	if (trip.getPoints().size()!=0) {	
	                Intent i = new Intent(MediaActivity.this, GalleryActivity.class);
	                startActivity(i);
	                finish();
            	} else {
            		showToast(R.string.nomedia_in_trip);
            	}
            }
        });
        // get GpsFixData
        Debug.debugWrite("MediaActivity:setupViews called.. getting the last know positionStamp.");
        positionStamp = LocationManager.getActiveLocationManager().getLastGoodPosition();
        // With a fix, the point takes its latitude and longitude, plus altitude when the fix
        // reports one; without a fix, the point is created empty.
        if(positionStamp != null) {
            point = new PointOfInterest(positionStamp.getLatitude(), positionStamp.getLongitude());
            if(positionStamp.isAltitudeAvailable()) {
                point.setAltitude(positionStamp.getAltitude());
            }
        } else {
            point = new PointOfInterest();
            point.setSyncDirtyFlags(Integer.MAX_VALUE);
        }
        Debug.debugWrite("MediaActivity:setupViews called.. getting the tripObject .");
        // get trip
        if (trip != null) {
            // lockedTrip keeps the old trip object so that the unlock in finally runs on the same
            // object that was locked, even though the field is switched to the recording trip
            // inside the lock.
            Trip lockedTrip = null;
            trip.writeLock();
            try {
                lockedTrip = trip;
                trip = getBaseApplication().getRecordingTrip();
            } finally {
                lockedTrip.writeUnlock();
            }  
        } else {
            trip = getBaseApplication().getRecordingTrip();
        }
        Debug.debugWrite("MediaActivity:setupViews called.. trip.getId() " + trip.getId());

        // Both capture buttons turn an UnsupportedOperationException into the no-SD-card toast.
        Button menu_take_photo_button = (Button) findViewById(R.id.menu_take_photo_button);
        menu_take_photo_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    takePicture();
                } catch (UnsupportedOperationException e) {
                    showToast(R.string.error_no_sd_card);
                }
            }
        });
        Button menu_take_video_button = (Button) findViewById(R.id.menu_take_video_button);
        menu_take_video_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    takeVideo();
                } catch (UnsupportedOperationException e) {
                    showToast(R.string.error_no_sd_card);
                }
            }
        });
    }

    /*
     * take a video invoking the COTS camera APP
     */
    public void takeVideo() {
        // 66 is the request code that onActivityResult matches for video; MediaManager picks the
        // output location.
        MediaManager.takeVideo(this, 66);
    }

    /*
     * take a photo invoking the COTS camera APP
     */
    public void takePicture() {
        try {
            // The output URI is created before the camera is launched; a null URI is reported as a
            // missing SD card, and an IOException is only printed, so no capture starts.
            photoUri = MediaManager.createMediaOutputUri(this, Media.TYPE_PHOTO);
            if (photoUri != null) {
                // 65 is the request code that onActivityResult matches for photos.
                MediaManager.takePhoto(this, 65, photoUri);
            } else {
                Toast.makeText(this, getString(R.string.error_no_sd_card), Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            // IO error creating file
            e.printStackTrace();
        }
    }

    /*
     * wait for the photo/video taken from the COTS app
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debug.debugWrite("onActivityResult called - " + requestCode + " " + resultCode + " data=" + data);
        
        // For video, the URI comes from the returned intent; the file is measured, scanned and
        // recorded. Any result other than RESULT_OK leaves everything unchanged.
        if (requestCode==66) {
            if (resultCode == RESULT_OK) {
                Uri videoUri = data.getData();
                int size = getSize(videoUri);
                MediaManager.scanMedia(this, videoUri.getPath());
                Debug.debugWrite("onActivityResult videoUri" + videoUri + "Size=" + size);
                videoRecorded(videoUri.toString(),size);
            } 
        } else if (requestCode==65) {
            // For a photo, a pending photoUri is required. A URI in the returned intent replaces
            // the one passed to the camera, and photoUri is cleared afterwards so a later result
            // cannot reuse it. On cancel, MediaManager is told to cancel the capture for that URI.
            if (resultCode == RESULT_OK && photoUri != null ){
                Debug.debugWrite("onActivityResult orig photoUri = "+photoUri);
                if (data != null) {
                    // 1.5 does not resolve the photoNameUri you passed to the COTS camera APP, hence it returns null;
                    Debug.debugWrite("1.5  device. Using the data.getData as the photoUri");
                    if (data.getData() != null) {
                        photoUri = data.getData();
                    }  
                }            
                Debug.debugWrite("onActivityResult photoUri"+photoUri);
                int size = getSize(photoUri);
                Debug.debugWrite("onActivityResult photoUri"+photoUri + "Size=" + size);
                MediaManager.scanMedia(this, photoUri.getPath());
                photoTaken(photoUri.toString(), size);
                photoUri = null;
            } else if(resultCode== RESULT_CANCELED && photoUri != null) {
                MediaManager.cancelPhotoCapture(this, photoUri);
                photoUri = null;
            }
        }
    }

    /**
     * @param uri the media to measure
     * @return the number of readable bytes, or 0 if the media cannot be opened
     */
    private int getSize(Uri uri) {
        // The size is whatever InputStream.available() reports on the opened stream. Any
        // exception, including one from a null stream, is printed and leaves 0.
        int available = 0;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            available = in.available();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return available;
    }
    

    /**
     * create the media point and add it to the trip.
     * @param uriPath
     * @param size
     */
    public void videoRecorded(String uriPath, int size) {
        Debug.debugWrite("VideoRecorded()-uriPath=" + uriPath);
        Media media = new Media(uriPath, Media.TYPE_VIDEO);
        media.setSize(size);
        media.setAuthor(ConfigurationManager.username.get());
        media.setCopyright(((WelvavexBaseApplication)this.getApplication()).getUserDisplayName());
        media.setContentType("video/3gpp");
        media.setTimestamp(System.currentTimeMillis());

        point.setMedia(media);

        // readLock returns a hold count that must be handed back to readUnlock; the next video id
        // is read under this lock and becomes the point's name.
        int readHoldCnt = trip.readLock();
        try {
	        String videoId = "video" + trip.getNextMediaId(Media.TYPE_VIDEO);
	        point.setName(videoId);
        } finally {
            trip.readUnlock(readHoldCnt);
        }
        // When isTNPApp is true, the point gets raw epoch milliseconds; otherwise it gets
        // DateTime's local-time-zone value. The media timestamp is epoch milliseconds either way.
        if (isTNPApp()){
            point.setTimestamp(System.currentTimeMillis());
        } else {
            point.setTimestamp(DateTime.getCurrentTimeInLocalTimeZone());
        }

        // Taking the next order number and appending the point happen inside one write-locked
        // section.
        trip.writeLock();
        try {
            point.setOrderInTrip(trip.getAndIncrementNextPoiOrder());
            trip.getPoints().addElement(point);        
        } finally {
            trip.writeUnlock();
        }
        // The trip is saved after the write lock is released, then the activity finishes and
        // returns to its caller.
        TripManager.getInstance().saveTrip(trip);
        finish();
    }

    /*
     * create the media point and add it to the trip.
     * @param uriPath
     * @param size
     */
    public void photoTaken(String uriPath, int size) {
        // Follows the same steps as videoRecorded, but with a photo id and an image/jpeg content
        // type. Here the id is read from the trip before the media is built, with no lock taken.
        Debug.debugWrite("photoTaken()-uriPath=" + uriPath);
        Debug.debugWrite("photoTaken()-filePath = " + uriPath);
        String photoId = "photo" + trip.getNextMediaId(Media.TYPE_PHOTO);
        Media media = new Media(uriPath, Media.TYPE_PHOTO);
        media.setSize(size);
        media.setAuthor(ConfigurationManager.username.get());
        media.setCopyright(((WelvavexBaseApplication)this.getApplication()).getUserDisplayName());
        media.setContentType("image/jpeg");
        media.setTimestamp(System.currentTimeMillis());

        point.setMedia(media);
        point.setName(photoId);
        if (isTNPApp()){
            point.setTimestamp(System.currentTimeMillis());
        } else {
            point.setTimestamp(DateTime.getCurrentTimeInLocalTimeZone());
        }

        trip.writeLock(); 
        try {
            point.setOrderInTrip(trip.getAndIncrementNextPoiOrder());
            trip.getPoints().addElement(point);
        } finally {
            trip.writeUnlock();
        }
        TripManager.getInstance().saveTrip(trip);
        finish();
    }
}
