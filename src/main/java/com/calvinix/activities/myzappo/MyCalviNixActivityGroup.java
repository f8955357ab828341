/*
 * Acts as the MyCalviNix tab's container. A fresh onCreate stores itself in instance and shows
 * MyCalviNixActivity first, while a recreated one restarts the application. Once onDestroy clears
 * instance, each static helper asks MainTabActivity to restart the app instead of switching
 * screens.
 */
package com.calvinix.activities.myzappo;

import android.os.Bundle;

import com.calvinix.activities.MainTabActivity;
import com.calvinix.common.ChronicledActivityGroup;
import com.calvinix.model.ActivityArgs;
import com.calvinix.utils.CommonUtils;

/**
 * Hosts the MyCalviNix tab's screens. The static helpers all route through instance.
 */
public class MyCalviNixActivityGroup extends ChronicledActivityGroup {

	public static MyCalviNixActivityGroup instance = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Saved state means Android recreated the group, so it is not rebuilt.
			CommonUtils.restartApplication(this);
		} else {
			ID = 1;
			// Must come before the next call, which goes through the static helper and would
			// otherwise restart the app.
			instance = this;
			replaceView(MyCalviNixActivity.class, null, null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	/**
	 * The ads tag travels to the started activity as its "Extra" extra.
	 */
	public static void replaceView(Class activityClass, ActivityArgs args, String adsTag) {
		if (instance != null) {
			instance.replaceView_(activityClass, args, adsTag);
		} else {
			MainTabActivity.instance.restartApp();
		}
	}

	public static void replaceView(Class activityClass, boolean cancelIfPresent) {
		if (instance != null) {
			instance.replaceView_(activityClass, cancelIfPresent);
		} else {
			MainTabActivity.instance.restartApp();
		}
	}

	public static void back() {
		if (instance != null) {
			instance.back_();
		} else {
			MainTabActivity.instance.restartApp();
		}
	}
}
