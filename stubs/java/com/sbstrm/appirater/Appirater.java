// Stand-in for Appirater for Android (com.sbstrm.appirater, not served on Maven Central):
// counts the app's launches and the days since the first one in SharedPreferences; from the
// 7th launch and 3 days on, it asks once with a dialog whether the user wants to rate the app.
// "Rate" opens the given market URL, "Remind me later" starts the count again, "No, thanks"
// stops asking.
package com.sbstrm.appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class Appirater {

	private static final String PREFS_NAME = "appirater";
	private static final String PREF_LAUNCH_COUNT = "launch_count";
	private static final String PREF_FIRST_LAUNCHED = "date_firstlaunch";
	private static final String PREF_DONT_SHOW = "dontshowagain";

	private static final int LAUNCHES_UNTIL_PROMPT = 7;
	private static final int DAYS_UNTIL_PROMPT = 3;

	public static void appLaunched(Context context, String marketUrl) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(PREF_DONT_SHOW, false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();

		long launchCount = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
		editor.putLong(PREF_LAUNCH_COUNT, launchCount);

		long firstLaunch = prefs.getLong(PREF_FIRST_LAUNCHED, 0);
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong(PREF_FIRST_LAUNCHED, firstLaunch);
		}
		editor.commit();

		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(context, marketUrl, editor);
		}
	}

	private static void showRateDialog(final Context context, final String marketUrl, final SharedPreferences.Editor editor) {
		String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		new AlertDialog.Builder(context)
				.setTitle("Rate " + appName)
				.setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
						editor.putBoolean(PREF_DONT_SHOW, true);
						editor.commit();
					}
				})
				.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putLong(PREF_LAUNCH_COUNT, 0);
						editor.putLong(PREF_FIRST_LAUNCHED, System.currentTimeMillis());
						editor.commit();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putBoolean(PREF_DONT_SHOW, true);
						editor.commit();
					}
				})
				.show();
	}
}
