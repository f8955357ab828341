// Stand-in for Google Play services analytics (com.google.android.gms.analytics, not served on
// Maven Central): the analytics logger's level.
package com.google.android.gms.analytics;

public interface Logger {

	void setLogLevel(int level);

	int getLogLevel();
}
