// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics): the app's
// analytics service. It records the hits of its trackers in memory (readable by tests) and
// dispatches nothing; while the app is opted out, hits are dropped.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private final Context context;
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private boolean appOptOut;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	/** The analytics service of the app that the context belongs to. */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Unlike the real service, which keeps one instance for the whole process, this stub
		// replaces the instance when it is given a different application context, and the
		// replacement drops the recorded hits and the opt-out setting.
		if (instance == null || instance.context != appContext) {
			instance = new GoogleAnalytics(appContext);
		}
		return instance;
	}

	/**
	 * A tracker configured by an XML resource whose {@code <string name="ga_trackingId">} holds the
	 * tracking id; its hits carry that id.
	 */
	public Tracker newTracker(int configResId) {
		String trackingId = null;
		try {
			XmlResourceParser parser = context.getResources().getXml(configResId);
			try {
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
							&& "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
						trackingId = parser.nextText().trim();
					}
				}
			} finally {
				parser.close();
			}
		} catch (Resources.NotFoundException | XmlPullParserException | IOException e) {
			Log.w("GoogleAnalytics", "Cannot read the tracker configuration: " + e);
		}
		return new Tracker(this, trackingId);
	}

	/** How often queued hits are sent; nothing is sent from this machine, so hits just stay recorded. */
	public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
	}

	/** While opted out, no hit is recorded. */
	public synchronized void setAppOptOut(boolean optOut) {
		appOptOut = optOut;
	}

	/** Records a screen-view hit named after the activity's class. */
	public void reportActivityStart(Activity activity) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("hitType", "screenview");
		hit.put("screenName", activity.getClass().getName());
		record(hit);
	}

	/** The end of an activity makes no hit. */
	public void reportActivityStop(Activity activity) {
	}

	/** The hits recorded so far, oldest first. */
	public synchronized List<Map<String, String>> getRecordedHits() {
		return new ArrayList<Map<String, String>>(hits);
	}

	synchronized void record(Map<String, String> hit) {
		if (!appOptOut) {
			hits.add(hit);
		}
	}
}
