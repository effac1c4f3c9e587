/*
 * Downloads a places XML feed, turns each place element into a Place with a pull parser, and
 * replaces the stored places through the owning PlacesManager. doInBackground only delegates to
 * executeInCurrentThread, which can also be called directly to run on the calling thread. The
 * whole document is parsed into a list before storage is touched. The manager then gets
 * deleteAllPlaces, insertPlaces and onPlacesSyncDone(false) in that order, or only
 * onPlacesSyncDone(true) if any exception is thrown. The stream and connection are released in the
 * finally block before the connection is returned.
 */
package com.welvavex.mobile.android.tasks;

import android.util.Xml;

import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.Place;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

public class PlacesXMLTask extends AsyncHttpTask {

	/**
	 * Set once by the constructor; it receives the parsed places and the success or failure
	 * callback.
	 */
	private PlacesManager placesManager;

	

	public PlacesXMLTask(PlacesManager owner) {
		placesManager = owner;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The connection is returned only as the AsyncTask result, and it has already been
		// disconnected by then.
		HttpURLConnection resp = executeInCurrentThread(params);
		return resp;
	}
	
	//Executes the task in the calling thread
	public HttpURLConnection executeInCurrentThread(Object... params) {
		// params[0] must be the feed URL as a String. If the response is null, getInputStream
		// throws, and the catch reports that as a failed sync.
		HttpURLConnection resp = super.getResponse((String)params[0]);
		InputStream instream = null;
		try {
			instream = resp.getInputStream();

			XmlPullParser placesParser = Xml.newPullParser();
			// A null encoding lets the parser work out the document encoding itself.
			placesParser.setInput(instream, null);
			int eventType = placesParser.getEventType();

			ArrayList<Place> latestPlaces = new ArrayList<Place>();
			Place currentPlace = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {

				case XmlPullParser.START_TAG:;
					String tagName = placesParser.getName();

					// Tag names are matched ignoring case. Field tags that come before the first
					// place element are skipped because currentPlace is still null.
					if (tagName.equalsIgnoreCase(XML_PLACE)) {
						// create a new place object
						currentPlace = new Place();
					} else if (tagName.equalsIgnoreCase(XML_PLACE_ID)) {
						if (currentPlace != null) {
							// nextText reads the element's text and leaves the parser on its end
							// tag. A non-numeric value throws NumberFormatException, which stops
							// the whole parse and reports failure.
							currentPlace.setPlaceId(Integer.parseInt(placesParser.nextText()));
						}
					} else if (tagName.equalsIgnoreCase(XML_PLACE_CODE)) {
						if (currentPlace != null) {
							currentPlace.setPlaceCode(placesParser.nextText());
						}
					} else if (tagName.equalsIgnoreCase(XML_PLACE_NAME)) {
						if (currentPlace != null) {
							currentPlace.setPlaceName(placesParser.nextText());
						}
					} else if (tagName.equalsIgnoreCase(XML_MEDIAOBJECT_ID)) {
						if (currentPlace != null) {
							currentPlace.setMediaObjectId(Integer.parseInt(placesParser.nextText()));
						}
					} else if (tagName.equalsIgnoreCase(XML_INAPPPRODUCT_ID)) {
						if (currentPlace != null) {
							currentPlace.setInAppProductId(Integer.parseInt(placesParser.nextText()));
						}
					} else if (tagName.equalsIgnoreCase(XML_PLACE_TYPE)) {
						if (currentPlace != null) {
							currentPlace.setPlaceType(placesParser.nextText());
						}
					} else if (tagName.equalsIgnoreCase(XML_PARENT_PLACE_ID)) {
						if (currentPlace != null) {
							currentPlace.setParentPlaceId(Integer.parseInt(placesParser.nextText()));
						}
					} else if (tagName.equalsIgnoreCase(XML_PLACE_POPULAR)) {
						if (currentPlace != null) {
							currentPlace.setPopularPlace(Boolean.parseBoolean(placesParser.nextText()));
						}
					} else if (tagName.equalsIgnoreCase(XML_PLACE_CENTER_LATITUDE)) {
						if (currentPlace != null) {
							currentPlace.setCenterLatitude(Double.parseDouble((placesParser.nextText())));
						}
					} else if (tagName.equalsIgnoreCase(XML_PLACE_CENTER_LONGITUDE)) {
						if (currentPlace != null) {
							currentPlace.setCenterLongitude(Double.parseDouble(placesParser.nextText()));
						}
					} else if (tagName.equalsIgnoreCase(XML_PLACE_ACTIVE)) {
						if (currentPlace != null) {
							currentPlace.setActive(Boolean.parseBoolean(placesParser.nextText()));
						}
					} else if (tagName.equalsIgnoreCase(XML_PLACE_DESC)) {
						if (currentPlace != null) {
							currentPlace.setDescription(placesParser.nextText());
						}
					} else if (tagName.equalsIgnoreCase(XML_PLACE_GMUUPDATE)) {
						//2011-02-16 17:21:55
						if (currentPlace != null) {
							String gmuUpdateDate = placesParser.nextText();
							// An empty date element leaves the field unset instead of failing the
							// parse.
							if (gmuUpdateDate.length() > 0) {
								// The text is parsed in the device's default time zone and stored
								// as epoch milliseconds.
								SimpleDateFormat sdf = new SimpleDateFormat(updateFormatString);
								Date date = sdf.parse(gmuUpdateDate);
								currentPlace.setGmuUpdatedDate(date.getTime());
							}
						}
					} else if (tagName.equalsIgnoreCase(XML_PLACE_PLATUPDATE)) {
						if (currentPlace != null) {
							String platUpdateDate = placesParser.nextText();
							if (platUpdateDate.length() > 0) {
								SimpleDateFormat sdf = new SimpleDateFormat(updateFormatString);
								Date date = sdf.parse(platUpdateDate);
								currentPlace.setPlatUpdatedDate(date.getTime());
							}
						}
					} else if (tagName.equalsIgnoreCase(XML_PLAT_INAPPPRODUCT_ID)) {
						if (currentPlace != null) {
							// The boolean flag separates the regular product id (false) from the
							// discounted one (true) in the same setter.
							currentPlace.setPlatInAppProductId(Integer.parseInt(placesParser.nextText()), false);
						}
					} else if (tagName.equalsIgnoreCase(XML_PLAT_DISCOUNTED_INAPPPRODUCT_ID)) {
						if (currentPlace != null) {
							currentPlace.setPlatInAppProductId(Integer.parseInt(placesParser.nextText()), true);
						}
					}
					
					
					break;
				case XmlPullParser.END_TAG:
					// Only the closing place tag adds the object, so each place is added after all
					// its child elements have been read.
					if (placesParser.getName().equalsIgnoreCase("place")) {
						latestPlaces.add(currentPlace);
					}
					break;

				}
				// next moves past the current event, including the end tag that nextText stopped
				// on.
				eventType = placesParser.next();
			}

			// Deletion runs only after the whole document has parsed, so a malformed feed leaves
			// the stored places as they were.
			placesManager.deleteAllPlaces();
			placesManager.insertPlaces(latestPlaces);
	            
           //mark the time that we last did a PlacesXML update
            ConfigurationManager.lastPlacesXmlDateTime.set(System.currentTimeMillis());
            
            // false tells the manager the sync succeeded.
            placesManager.onPlacesSyncDone(false);
            
		} catch (Exception e) {
			
			// true tells the manager the sync failed. This also covers NumberFormatException and
			// ParseException thrown by field values.
			placesManager.onPlacesSyncDone(true);
			
			e.printStackTrace();
		}  finally {
			try {
				if (instream != null) {
					instream.close();
				}
				
			} catch (IOException e2) {}
			 
			// Runs whatever the outcome, after the stream has been closed.
			if (resp != null) resp.disconnect();
		}
		
		return resp;
	}
	
	/**
	 * Element names in the feed, compared without regard to case.
	 */
	public static final String XML_PLACE_ID = "PlaceID";
	public static final String XML_PARENT_PLACE_ID = "ParentPlaceID";
	public static final String XML_MEDIAOBJECT_ID = "MediaObjectID";
	public static final String XML_INAPPPRODUCT_ID = "InAppProductID";
	public static final String XML_PLACE_CODE = "PlaceCode";
	public static final String XML_PLACE_NAME = "PlaceName";
	public static final String XML_PLACE = "place";
	public static final String XML_PLACE_TYPE = "PlacesType";
	public static final String XML_PLACE_POPULAR = "PopularPlace";
	public static final String XML_PLACE_CENTER_LATITUDE = "CenterLat";
	public static final String XML_PLACE_CENTER_LONGITUDE = "CenterLon";
	public static final String XML_PLACE_ACTIVE = "IsActive";
	public static final String XML_PLACE_DESC = "PlaceDescription";
	public static final String XML_PLACE_GMUUPDATE = "GmuUpdatedDate";
	public static final String XML_PLACE_PLATUPDATE = "PrivateLandUpdatedDate";
	public static final String XML_PLAT_INAPPPRODUCT_ID = "PlatInAppProductID";
	public static final String XML_PLAT_DISCOUNTED_INAPPPRODUCT_ID = "PlatDiscountedInAppProductID";
	/**
	 * Pattern shared by the two update-date elements.
	 */
	public static final String updateFormatString = "yyyy-MM-dd HH:mm:ss";
}
