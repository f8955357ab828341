// Stand-in for the Parse Android SDK (com.parse, not served on Maven Central): remembers the
// activity that a push notification opens. Pushes reach the app as intents (PayloadReceiver).
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class PushService {

	static Class<? extends Activity> defaultPushCallback;

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		defaultPushCallback = cls;
		Log.i("Parse", "default push callback: " + cls.getName());
	}
}
