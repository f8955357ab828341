// Stand-in for Google Play services analytics (com.google.android.gms.analytics, not served on
// Maven Central): makes trackers that write their hits to android.util.Log; nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Logger logger = new Logger() {
		private int level;

		public void setLogLevel(int level) {
			this.level = level;
		}

		public int getLogLevel() {
			return level;
		}
	};

	private int localDispatchPeriod = 1800;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void setLocalDispatchPeriod(int seconds) {
		localDispatchPeriod = seconds;
	}

	public Logger getLogger() {
		return logger;
	}
}
