// Stand-in for the Facebook Android SDK 4.x (com.facebook, the aar's Google-Maven dependencies
// are not served): keeps the application context and the app id read from the manifest's
// com.facebook.sdk.ApplicationId meta-data.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {

	public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

	private static Context applicationContext;
	private static String applicationId;

	public static synchronized void sdkInitialize(Context context) {
		if (applicationContext != null) {
			return;
		}
		applicationContext = context.getApplicationContext();
		try {
			ApplicationInfo ai = applicationContext.getPackageManager().getApplicationInfo(
					applicationContext.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				Object id = ai.metaData.get(APPLICATION_ID_PROPERTY);
				applicationId = id != null ? id.toString() : null;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// no meta-data: the app id stays unknown
		}
	}

	public static synchronized boolean isInitialized() {
		return applicationContext != null;
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	public static String getApplicationId() {
		return applicationId;
	}
}
