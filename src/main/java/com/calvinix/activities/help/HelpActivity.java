/*
 * Help tab screen. onCreate fills the help text once from string resources. onResume runs on every
 * return to the tab; it sets the title, resets the left button, writes the version line and
 * records a page view. Back is not handled here but posted to the tab host's handler.
 */
package com.calvinix.activities.help;

import android.os.Bundle;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.activities.MainTabActivity;
import com.calvinix.common.CommonActivity;
import com.calvinix.utils.CommonUtils;

/**
 * Help tab: a plain text page with the app's version.
 */
public class HelpActivity extends CommonActivity {

	static final Class<?> clazz = HelpActivity.class;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabNumber = 4;
		setContentView(R.layout.help);
		((TextView) findViewById(R.id.helpText)).setText(CommonUtils.getStringFromRes("HelpText"));
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitleText(CommonUtils.getStringFromRes("Help"));
		configureLeftButton(null, null);
		((TextView) findViewById(R.id.versionText)).setText(CommonUtils.getStringFromRes("VersionStr") + CommonUtils.revision);
		trackPageView("/Help");
	}

	@Override
	public void onBackPressed() {
		// Not inside an activity group: back goes to the tab host's handler.
		MainTabActivity.handler.sendEmptyMessage(20);
	}

	/**
	 * This static page has no per-application pause or resume work.
	 */
	@Override
	public void applicationPause() {
	}

	@Override
	public void applicationResume() {
	}
}
