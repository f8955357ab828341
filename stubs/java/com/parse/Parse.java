// Stand-in for the Parse Android SDK (com.parse, not served on Maven Central): keeps the keys
// and the application context given at start; no push server is contacted.
package com.parse;

import android.content.Context;
import android.util.Log;

public class Parse {

	static Context applicationContext;
	static String applicationId;
	static String clientKey;

	public static void initialize(Context context, String applicationId, String clientKey) {
		Parse.applicationContext = context.getApplicationContext();
		Parse.applicationId = applicationId;
		Parse.clientKey = clientKey;
		Log.i("Parse", "initialized for application " + applicationId);
	}
}
