package com.welvavex.mobile.android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.media.IMediaViewer;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.GetMedia;

import java.util.ArrayList;

/**
 * Description: Fragment for displaying PointOfInterest media files.
 */
public class TripMediaFragment extends WelvavexFragment {
	
	/**
	 * Pairs a downloaded thumbnail's media with its raw image bytes.
	 */
	public class Thumbnail {
    	public Media media;
    	public byte[] data;
    };
	
	protected final int THUMBNAIL_DOWNLOADED = 1;
	protected final int MEDIA_DOWNLOADED = 2;
	protected final int ERROR = 3;

	protected Trip trip;
	private LinearLayout row;
	private int mediaPerRow = 3;
	private int maxInitialMediaDisplayed = 6;
	private int maxDownloadedMediaDisplayed = 30;
	private LinearLayout moreContainer;
	private LinearLayout mediaContainer;
	private TextView moreText;
	private String thumbnailSize = "Size97x97";
	private int mediaCount = 0;
	protected WelvavexBaseActivity mActivity;
	private volatile boolean cancelled;
	private ArrayList<Thumbnail> thumbnailList = new ArrayList<Thumbnail>();

	@Override
	public void onDestroyView() {
		unregisterLocalBroadcastReceivers();
		thumbnailList.clear();
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mActivity = (WelvavexBaseActivity)getActivity();
		
		setupTripMedia();
		
		registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");
	}

	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		if ("BROADCAST_TRIP_UPDATED".equals(action)) {
			int tripId = intent.getIntExtra("EXTRA_TRIP_ID", -1);
			long updateTime = intent.getLongExtra("EXTRA_UPDATE_TIME", -1);
			// Only reacts to updates for this trip whose timestamp differs from the one already
			// held.
			if (trip != null && trip.getId() == tripId && updateTime != trip.getUpdateTimestamp()) {
				//update trip and related view
				Log.w("TripMediaFragment", "Please add code to update the trip and related view.");
			}
			
		}
	}
	
	/**
	 * Get a list of thumbnails
	 * @return
	 */
	public ArrayList<Thumbnail> getThumbnails() {
		return thumbnailList;
	}
	
	/**
	 * Sets the trip associated with the TripMediaFragment
	 * @param trip
	 */
	public void setTrip(Trip trip) {
		// The old trip's write lock is held while the reference is swapped, so readers locking the
		// old trip cannot overlap with the change. The new trip is not locked.
		if (this.trip != null) {
			Trip lockedTrip = null;
			this.trip.writeLock();
			try {
				lockedTrip = this.trip;
				this.trip = trip;
			} finally {
				lockedTrip.writeUnlock();
			}
		} else {
			this.trip = trip;
		}
	}
	
	/**
	 * Sets the Media container linear layout
	 * @param layout linear layout for media items
	 */
	public void setMediaContainer(LinearLayout layout) {
		this.mediaContainer = layout;
	}

	/**
	 * This method updates the all trip media views. 
	 */
	private void refreshTripMedia() {
		
		mediaCount = 0;	
		// moreContainer is emptied here as well, and setupTripMedia then replaces it with a new
		// one.
		mediaContainer.removeAllViews();
		moreContainer.removeAllViews();
		
		setupTripMedia();
	}

	/**
	 * Setup trip media views such as thumbnails, click
	 * listeners for the thumbnails, etc.
	 */
	private void setupTripMedia() {
		// setup trip media views
		if (trip != null && mediaContainer != null) {
			
			row = new LinearLayout(mActivity);
			mediaContainer.addView(row);
			
			moreContainer = new LinearLayout(mActivity);
			
			ImageView thumbnailContainer = null;
			
			// A read lock is held for the whole walk over the points so the point list stays
			// consistent. The hold count it returns must be passed back to readUnlock.
			int readHolds = trip.readLock();
			try {
				// An unsaved trip (id -1) or one with flag 15 is shown from the server. Photos
				// without a local file get their thumbnail downloaded, and at most
				// maxDownloadedMediaDisplayed media points are counted. Any other trip is listed
				// from local data with no such cap.
				if(trip.getId() == -1 || trip.getFlag(15)) {
					int counter = 0;
				
					for (int i = 0; i < trip.getPoints().size(); i++) {
						
						// Stop downloading media if we've already downloaded the maximum limit allowed.
						if(counter >= maxDownloadedMediaDisplayed) 
							break;
						
						PointOfInterest pointOfInterest = (PointOfInterest)trip.getPoints().elementAt(i);
						if (pointOfInterest.getMedia() != null) {
							counter++;
							if (pointOfInterest.getMedia().getType().equals(Media.TYPE_PHOTO)) {
								// only show thumbnail of photo media
								if (pointOfInterest.getMedia().getFilename() == null) {
									// The thumbnail arrives asynchronously through mediaHandler,
									// which builds the tile there, so no tile is added here yet.
									getMedia(pointOfInterest.getMedia(), true);
								} else {
									thumbnailContainer = setupThumbnail(pointOfInterest.getMedia(), null);
									setupMediaViewer(pointOfInterest, thumbnailContainer);
								}
							} else {
								thumbnailContainer = setupThumbnail(pointOfInterest.getMedia(), null);
								setupMediaDownload(pointOfInterest.getMedia(), thumbnailContainer);
							}
						}
					}
				} else { // display listing
					
					for (int i = 0; i < trip.getPoints().size(); i++) {
						PointOfInterest pointOfInterest = (PointOfInterest)trip.getPoints().elementAt(i);
						if (pointOfInterest.getId() != -1 && pointOfInterest.getMedia() != null) {
							
							thumbnailContainer = setupThumbnail(pointOfInterest.getMedia(), null);
							if (pointOfInterest.getMedia().getFilename() == null) {
								setupMediaDownload(pointOfInterest.getMedia(), thumbnailContainer);
							} else {
								setupMediaViewer(pointOfInterest, thumbnailContainer);
							}
						}
					}
					
					// Pads the listing's last row with empty placeholder tiles so it lines up with
					// full rows. The loop runs while fillerCount >= 0, so it always adds one more
					// tile than the remainder, even when the remainder is 0. Each placeholder also
					// raises mediaCount. With mediaPerRow 3 and 4 items, the remainder is 1 and
					// two blanks are added.
					int fillerCount = mediaCount % mediaPerRow;
					
					while(fillerCount >= 0) {
						thumbnailContainer = setupThumbnail(null, null);
						fillerCount --;
					}
				}
			} finally {
				trip.readUnlock(readHolds);
			}
		}
	}

	/**
	 * Sets the number of media items to display per row.
	 * @param value the number of media images to display per row.
	 */
	public void setMediaPerRow(int value) {
		this.mediaPerRow = value;
	}
	
	/**
	 * Sets the maximum initial number of media items to display in the view
	 * @param value maximum initial number of media items to display in the view
	 */
	public void setMaxInitialMediaDisplayed(int value) {
		this.maxInitialMediaDisplayed = value;
	}
	
	/**
	 * Sets the maximum downloaded number of media items to display in the view
	 * @param value maximum downloaded number of media items to display in the view
	 */
	public void setMaxDownloadedMediaDisplayed(int value) {
		this.maxDownloadedMediaDisplayed = value;
	}
	
	/**
	 * Sets the thumbnail size that gets displayed in the view
	 * @param value thumbnail size that gets displayed in the view
	 */
	public void setThumbnailSize(String value) {
		this.thumbnailSize = value;
	}

	/**
	 * Setup media item thumbnail display and corresponding on click functionality
	 * @param media Media item display
	 * @param thumbnailImage Actual image for the thumbnail.
	 * If null, the thumbnail is taken from the MediaManager.
	 */
	private ImageView setupThumbnail(Media media, Bitmap thumbnailImage) {
		mediaCount++;
		
		// The predefined size is truncated to whole pixels before use. The same value is used for
		// the tile's width and height and for fetching the cached thumbnail.
		float imageSize = (int)MediaManager.getPredefinedImageSizeForDisplay(mActivity, thumbnailSize);
		
		LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1);
		thumbnailParams.setMargins(10, 10, 10, 10	);
		thumbnailParams.width = (int)imageSize;
		thumbnailParams.height = (int)imageSize;
		
		
		ImageView thumbnailContainer = new ImageView(mActivity);
		try {
			// A null media with a null image gives a blank placeholder tile that still takes a
			// slot in the row.
			if(media != null && thumbnailImage == null) {
				thumbnailImage = MediaManager.getThumbnail(mActivity, media, imageSize);
			}
			if (thumbnailImage != null) {
				thumbnailContainer.setScaleType(ImageView.ScaleType.CENTER);
				thumbnailContainer.setImageBitmap(thumbnailImage);
			}
		}
		catch (OutOfMemoryError e) {
			// just eat it.
		}
		catch (Exception e) {
			Debug.e(e);
		}

		row.addView(thumbnailContainer, thumbnailParams);

		// The "show more" text and the collapsed moreContainer are created exactly once, when the
		// count first reaches maxInitialMediaDisplayed. From then on, new rows go into
		// moreContainer.
		if (mediaCount == maxInitialMediaDisplayed) {
			moreContainer.setOrientation(LinearLayout.VERTICAL);
			moreContainer.setVisibility(View.GONE);
			
			moreText = new TextView(mActivity);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT,
					1);
			textParams.setMargins(0, 0, 0	, 5);
			moreText.setVisibility(View.GONE);
			moreText.setGravity(Gravity.CENTER_HORIZONTAL);
			moreText.setText(R.string.show_more);
			moreText.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View view) {
			    	moreText.setVisibility(View.GONE);
			    	moreContainer.setVisibility(View.VISIBLE);
			    	
			    }
			});
			
			mediaContainer.addView(moreText, textParams);
			mediaContainer.addView(moreContainer);	
		}
		
		// moreText is only revealed once at least one tile goes beyond the initial limit. With the
		// default of 6, the seventh tile makes it visible.
		if (mediaCount > maxInitialMediaDisplayed && moreText != null) {
			moreText.setVisibility(View.VISIBLE); 	
		}
		
		// Starts a new row after every mediaPerRow tiles. This runs after the tile is added, so
		// the last row can end up empty.
		if (mediaCount % mediaPerRow == 0) {
			row = new LinearLayout(mActivity);
			if(mediaCount >= maxInitialMediaDisplayed) {
				moreContainer.addView(row);
			} else {
				mediaContainer.addView(row);
			}
		}
		
		return thumbnailContainer;
	}

	/**
	 * View the media directly from its local file.
	 * @param point Point of interest which media is shown.
	 */
	private void setupMediaViewer(final PointOfInterest point, ImageView thumbnailContainer) {
		thumbnailContainer.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	try {
					((IMediaViewer)mActivity).viewMedia(point, trip.getId());
		    	}
				catch (OutOfMemoryError oom) {
			    	oom.printStackTrace();	
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Setup media download view
	 * @param media Media item which full images should be downloaded.
	 */
	protected void setupMediaDownload(final Media media, ImageView thumbnailContainer) {
		thumbnailContainer.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// Reset on each click so a cancel from an earlier download does not suppress this
		    	// one.
		    	cancelled = false;
		    	
		    	mActivity.showProgressDialog(R.string.loading, new DialogInterface.OnCancelListener() {
			        public void onCancel(DialogInterface dialog) {
			        	cancelled = true;
			        }
			    }, false);
				
				getMedia(media, false);
		    }
		});
	}

	private Handler mediaHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ERROR) {
				String message = null;
				if(msg.obj != null && msg.obj instanceof WelvavexException) {
					message = ((WelvavexException)msg.obj).getMessage();
				} else {
					message = mActivity.getResources().getString(R.string.networkUnexpectedError);
				}
				mActivity.dismissProgressDialog();
				mActivity.showToast(message);
			} else if(msg.what == MEDIA_DOWNLOADED) {
				// If the user cancelled the progress dialog while downloading, the result is
				// dropped without saving or viewing it.
				if(!cancelled) {
					mActivity.dismissProgressDialog();
					Uri uri;
					try {
						Media media = (Media) msg.obj;
						byte[] data = msg.getData().getByteArray("data");
								
						// The data is saved first because the trip is stored and the views rebuilt
						// on the assumption that the media now has a local file. The viewer is
						// launched last, using the saved uri.
						uri = MediaManager.saveMediaData(mActivity, media, data);
											
						// needs to save trip in db
						TripManager.getInstance().saveTrip(trip);
						
						// The rebuild clears both containers and resets mediaCount before laying
						// everything out again.
						refreshTripMedia();
						
						MediaManager.launchMediaViewer(mActivity, media, uri);
					} catch (Exception e) {
						e.printStackTrace();
						mActivity.showToast(R.string.error_download_media);
					} finally {
						System.gc();
					}
				}
			} else if(msg.what == THUMBNAIL_DOWNLOADED) {
				// The raw bytes are also kept in thumbnailList so getThumbnails() can return them.
				// onDestroyView clears the list.
				Media media = (Media) msg.obj;
				byte[] data = msg.getData().getByteArray("data");
				Thumbnail t = new Thumbnail();
				t.media = media;
				t.data = data;
				thumbnailList.add(t);
				try {
					// A decode that fails returns null, which produces a blank tile that can still
					// be clicked to download.
					Bitmap thumbnailImage = BitmapFactory.decodeByteArray(data, 0, data.length);
					ImageView thumbnailContainer = setupThumbnail(media, thumbnailImage);
					setupMediaDownload(media, thumbnailContainer);
				}
				catch (OutOfMemoryError e) {
					// just eat it. It's not the end of the world if a thumbnail can't be generated.
				}
			} 
		}
	};

	/**
	 * Get the media via the RESTful API.
	 * @param media Media item
	 * @param thumbnail true = scale media to the default thumbnail size. 
	 * 							otherwise, the media download is at Size640x480
	 */
	protected void getMedia(final Media media, final boolean thumbnail) {

		RestAPISuccessFailureListener mediaListener = new RestAPISuccessFailureListener()
		{
			public void onRestAPIMethodCallSuccess(RestAPIMethod restApiMethod)
			{
				// The listener may be called off the UI thread, so results are posted to
				// mediaHandler, which builds views on the thread its Handler was created on.
				Message m = new Message();
				m.what = thumbnail ? THUMBNAIL_DOWNLOADED : MEDIA_DOWNLOADED;
				m.obj = media;
				
				Bundle data = new Bundle();
				byte[] rawImageData = ((GetMedia) restApiMethod).getData();
				data.putByteArray("data", rawImageData);
				m.setData(data);
								
				mediaHandler.sendMessage(m);
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod restApiMethod, Exception e)
			{
				Message m = new Message();
				m.what = ERROR;
				m.obj = e;
				mediaHandler.sendMessage(m);
			}
		};

		GetMedia gm = new GetMedia(mediaListener, media.getServerId(),  media.getType(),
				thumbnail == true ? thumbnailSize : "Size640x480");
		
		gm.execute();
	}

	/**
	 * Scaled thumbnail into size provided
	 * @param bmp Bitmap thumbnail to scale.
	 * @param scaleSize scale size to apply (e.g. 100, 240 etc.)
	 * @return Bitmap thumbnail scaled to scaleSize
	 */
	protected Bitmap scaleThumbnail(Bitmap bmp, int scaleSize) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// Scales each axis on its own to a scaleSize square, so the aspect ratio is not kept. A
		// 200x100 bitmap scaled to 100 uses factors 0.5 and 1.0.
		float scaleWidth = ((float)scaleSize) / width;
		float scaleHeight = ((float)scaleSize) / height;

		Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // If createBitmap runs out of memory, run the garbage collector and try once more.
        Bitmap resizedBitmap = null;
    	try {
            resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
        }
    	catch (OutOfMemoryError e) {
    		// A second OutOfMemoryError on the retry is not caught and goes to the caller.
    		System.gc();
            resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
    	}
        return resizedBitmap;
	}
}
