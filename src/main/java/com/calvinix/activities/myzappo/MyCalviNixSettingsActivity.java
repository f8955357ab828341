package com.calvinix.activities.myzappo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.calvinix.R;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

/**
 * Settings page of the MyCalviNix tab: sends a feedback log and clears the play history. While it
 * is shown, the main menu's settings entry is disabled.
 */
public class MyCalviNixSettingsActivity extends CommonActivity {

	static final Class<?> clazz = MyCalviNixSettingsActivity.class;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabNumber = 2;
		setContentView(R.layout.myzappo_settings);
		setTitleText(CommonUtils.getStringFromRes("MCNSettings"));
	}

	@Override
	public void onResume() {
		super.onResume();
		trackPageView("/MyCalviNix/Settings");
	}

	@Override
	public void applicationPause() {
	}

	@Override
	public void applicationResume() {
	}

	/**
	 * Asks for a description and sends it with the app's log ("ml").
	 */
	public void sendFeedbackAction(View v) {
		UIUtils.showInputDialog(CommonUtils.getStringFromRes("MCNFeedbackTitle"));
	}

	/**
	 * Empties the whole play history after a yes.
	 */
	public void clearHistoryAction(View v) {
		UIUtils.showYesNoDialog(CommonUtils.getStringFromRes("MCNClearHistory"),
				CommonUtils.getStringFromRes("MCNClearHistoryConfirm"),
				new NoFastClick.DialogInterfaceOnClickListener() {
					@Override
					public void doOnClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							UserHistory.clearAll();
						}
					}
				});
	}
}
