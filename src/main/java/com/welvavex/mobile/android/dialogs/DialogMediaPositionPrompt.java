package com.welvavex.mobile.android.dialogs;

import android.os.Bundle;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.dao.Media;

public class DialogMediaPositionPrompt extends DialogPositionPrompt {
	/**
	 * Stays null unless the has-media extra is true.
	 */
	protected Media media;

	public static final String EXTRA_MEDIA_TYPE = "poi-media-content-mediatype";
	
	public static final String EXTRA_MEDIA_CONTENT_URI = "poi-media-content-uri";
	public static final String EXTRA_MEDIA_CONTENT_TYPE = "poi-media-content-type";
	public static final String EXTRA_MEDIA_SIZE = "poi-media-size";
	public static final String EXTRA_MEDIA_AUTHOR = "poi-media-author";
	public static final String EXTRA_MEDIA_COPYRIGHT = "poi-media-copyright";
	public static final String EXTRA_MEDIA_CONTENT_TIMESTAMP = "poi-media-content-ts";

	protected void extractExtras(Bundle extras) {
		super.extractExtras(extras);
		boolean hasMedia = extras.getBoolean(DialogMediaPositionPrompt.EXTRA_HAS_MEDIA, false);
		if(hasMedia) {
			String mediaUri = extras.getString(EXTRA_MEDIA_CONTENT_URI);
			String mediaType = extras.getString(EXTRA_MEDIA_TYPE);
			media = new Media(mediaUri, mediaType);
			// Missing numeric extras such as size and timestamp default to 0.
			media.setSize(extras.getInt(EXTRA_MEDIA_SIZE));
			media.setAuthor(extras.getString(EXTRA_MEDIA_AUTHOR));
			media.setCopyright(extras.getString(EXTRA_MEDIA_COPYRIGHT));
			media.setContentType(extras.getString(EXTRA_MEDIA_CONTENT_TYPE));
			media.setTimestamp(extras.getLong(EXTRA_MEDIA_CONTENT_TIMESTAMP));
		}
	}
	protected String getViewTitle() {
		Bundle extras = getIntent().getExtras();
		boolean hasMedia = extras.getBoolean(DialogMediaPositionPrompt.EXTRA_HAS_MEDIA, false);
		
		String title = hasMedia ? getString(R.string.edit_media) : super.getViewTitle();
		return title;
	}
}
