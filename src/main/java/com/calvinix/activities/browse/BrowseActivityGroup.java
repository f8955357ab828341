/*
 * Hosts the Browse tab's stack of screens and exposes it through a static instance, so any screen
 * can replace or pop views. The instance exists only between a fresh onCreate and onDestroy. Each
 * static helper forwards to it, and when it is null asks MainTabActivity to restart the app
 * instead.
 */
package com.calvinix.activities.browse;

import android.os.Bundle;

import com.calvinix.activities.MainTabActivity;
import com.calvinix.common.ChronicledActivityGroup;
import com.calvinix.model.ActivityArgs;
import com.calvinix.utils.CommonUtils;

public class BrowseActivityGroup extends ChronicledActivityGroup {

	public static BrowseActivityGroup instance = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// A restore from saved state restarts the whole application rather than rebuilding the
			// stack, and leaves instance unset.
			CommonUtils.restartApplication(this);
		} else {
			ID = 0;
			instance = this;
			// BrowseActivity becomes the first screen of the stack, opened with no arguments.
			replaceView(BrowseActivity.class, null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	public static void replaceView(Class activityClass, ActivityArgs args) {
		if (instance != null) {
			instance.replaceView_(activityClass, args, null);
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
