// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): turns the app's hits
// into records of its GoogleAnalytics stand-in, with the tracking id, the referrer and the campaign
// parameters of a launch link added. Nothing is dispatched.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private static final String[] CAMPAIGN_PARAMS = { "utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content" };

	private final GoogleAnalytics analytics;
	private final String trackingId;
	private String referrer;
	private String screenName;
	private final Map<String, String> campaignParamsOnNextHit = new HashMap<String, String>();

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		synchronized (this) {
			if (trackingId != null) {
				hit.put("trackingId", trackingId);
			}
			if (referrer != null) {
				hit.put("referrer", referrer);
			}
			if (screenName != null) {
				hit.put("screenName", screenName);
			}
			hit.putAll(campaignParamsOnNextHit);
			campaignParamsOnNextHit.clear();
		}
		analytics.record(hit);
	}

	/** The next hit carries the campaign (utm_*) parameters of the link. */
	public synchronized void setCampaignParamsOnNextHit(Uri uri) {
		campaignParamsOnNextHit.clear();
		for (String name : CAMPAIGN_PARAMS) {
			String value = uri.getQueryParameter(name);
			if (value != null) {
				campaignParamsOnNextHit.put(name, value);
			}
		}
	}

	/** Every later hit carries this screen name. */
	public synchronized void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/** Every later hit carries this referrer. */
	public synchronized void setReferrer(String referrer) {
		this.referrer = referrer;
	}
}
