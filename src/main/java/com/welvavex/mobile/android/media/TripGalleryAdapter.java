/*
 * Supplies thumbnails of a trip's media points to a Gallery widget. The constructor takes a
 * snapshot, under the trip's read lock, of every point that has media (only photos when photoOnly
 * is set). getView, getURI, getPoi and setFilename all index that snapshot list, so points added
 * to the trip later are not shown. getItem and getItemId simply return the position.
 */
package com.welvavex.mobile.android.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.ArrayList;
import java.util.Iterator;

public class TripGalleryAdapter extends BaseAdapter {
    /**
     * Background resource read from the styled attribute; 0 when the theme does not define it.
     */
    private int mGalleryItemBackground;
    private Context mContext;
    private Trip trip;

    /**
     * References to the trip's own point objects, in trip order, so changes made through this list
     * reach those points.
     */
    private ArrayList<PointOfInterest> mediaPoiList = new ArrayList<PointOfInterest>();

    private boolean photoOnly;

    public TripGalleryAdapter(Context c, Trip trip, boolean photoOnly) {
        this.trip = trip;
        mContext = c;
        this.photoOnly = photoOnly;
        TypedArray a = c.obtainStyledAttributes(R.styleable.HelloGallery);
        mGalleryItemBackground = a.getResourceId(R.styleable.HelloGallery_android_galleryItemBackground, 0);
        // The TypedArray must be recycled once its value has been read.
        a.recycle();
        setupAdapter();
    }

    private void setupAdapter() {
        createIds();
    }

    private void createIds() {
        // The hold count returned by readLock is passed back to readUnlock in finally.
        int readHolds = trip.readLock();
        try {
            AdvancedVector points = trip.getPoints();
            Iterator iterator = points.iterator();
            while (iterator.hasNext()) {
                PointOfInterest poi = (PointOfInterest) iterator.next();
                Media m = poi.getMedia();
                // Points without media are skipped; with photoOnly set, only media whose type
                // equals TYPE_PHOTO is kept.
                if (m != null && (!photoOnly || Media.TYPE_PHOTO.equals(m.getType()))) {
                    mediaPoiList.add(poi);
                }
            }
        } catch (Exception e) {
            // keep whatever media points were collected so far
            return;
        } finally {
            trip.readUnlock(readHolds);
        }
    }

    public int getCount() {
        return mediaPoiList.size();
    }

    public Object getItem(int position) {
        // Returns the boxed position, not the point; use getPoi to get the point itself.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled ImageView is reused and given the thumbnail for this position.
        if (convertView == null || !(convertView instanceof ImageView)) {
            ImageView i = new ImageView(mContext);
            i.setScaleType(ImageView.ScaleType.FIT_XY);
            // Each cell is a fixed 200 by 200 pixels, and FIT_XY stretches the thumbnail to fill
            // it.
            i.setLayoutParams(new Gallery.LayoutParams(200, 200));
            i.setBackgroundResource(mGalleryItemBackground);
            convertView = i;
        }
        Media media = mediaPoiList.get(position).getMedia();
        Bitmap bm = MediaManager.getThumbnail(mContext, media, 1);
        ((ImageView) convertView).setImageBitmap(bm);
        return convertView;
    }

    public String getURI(int position) {
        Media media = mediaPoiList.get(position).getMedia();
        return MediaManager.getMediaInputUri(mContext, media).toString();
    }

    public PointOfInterest getPoi(int position) {
        return mediaPoiList.get(position);
    }

    public void setFilename(int selectedPhotoIndex, String filename) {
        // Changes the Media of the trip's own point at that list position.
        mediaPoiList.get(selectedPhotoIndex).getMedia().setFilename(filename);
    }

}
