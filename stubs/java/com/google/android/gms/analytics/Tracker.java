// Stand-in for Google Play services analytics (com.google.android.gms.analytics, not served on
// Maven Central): a tracker that logs each hit (with its tracking id and screen name) to
// android.util.Log instead of sending it.
package com.google.android.gms.analytics;

import java.util.Map;

import android.util.Log;

public class Tracker {

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Log.i("GAv4", "hit tid=" + trackingId + " cd=" + screenName + " " + params);
	}
}
