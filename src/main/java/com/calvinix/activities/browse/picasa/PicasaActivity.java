/*
 * Shows the Picasa browse menu and opens the screen for each of its buttons in the same tab.
 * onCreate picks an image size from the screen width and stores it in the static imgmax. It then
 * creates the handler that openMyPhotos passes to Accounts.prepareAccount. The account outcome
 * comes back through that handler as a message code, and only the success code opens the user's
 * own albums. Each button action runs only when NoFastClick.preClick() returns true, and it calls
 * NoFastClick.postClick() afterwards.
 */
package com.calvinix.activities.browse.picasa;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.common.Accounts;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

public class PicasaActivity extends CommonActivity {
	/**
	 * Set on every onCreate from UIUtils.screenWidth. For example, a width of 540 fails the 600
	 * test and passes the 480 test, giving "512"; any width below 320 gives "320".
	 */
	public static String imgmax;
	private MyHandler handler;
	
	@Override
	public void applicationPause() { }
	@Override
	public void applicationResume() { }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_pic);
		if (UIUtils.screenWidth >= 600) { //extra-large => 800
			imgmax = "800";
		} else if (UIUtils.screenWidth >= 480) { //large => 512
			imgmax = "512";
		} else if (UIUtils.screenWidth >= 320) { //normal => 400
			imgmax = "400";
		} else { //small => 320
			imgmax = "320"; 
		}
		setTitleText(CommonUtils.getStringFromRes("picasa"));
		
		handler = new MyHandler();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler = null;
	}
	
	public void openSearch(View v) {
		if (NoFastClick.preClick()) {
			trackPageView("/Picasa/Search");
			startActivityInSameTab(PicasaSearchActivity.class);
			NoFastClick.postClick();
		}
	}
	
	public void openMyPhotos(View v) {
		if (NoFastClick.preClick()) {
			if (!UIUtils.showDisconnectedDialogIfNeeded(false, null)) {
				// MyHandler dismisses this loading indicator whichever code comes back.
				showLoading(true);
				// message codes: success, auth failure, canceled, connection failure
				Accounts.prepareAccount(
						PicasaActivity.this, getParent(), Accounts.Service.Picasa, handler, 
						-2, 
						-7, 
						-6, 
						-8,
						false);
			}
			NoFastClick.postClick();
		}
	}
	
	public void openFeaturedPhotos(View v) {
		if (NoFastClick.preClick()) {
			if (!UIUtils.showDisconnectedDialogIfNeeded(false, null)) {
				trackPageView("/Picasa/FeaturedPhotos");
				startActivityInSameTab(
						PicasaThumbnailsActivity.class,
						PicasaThumbnailsActivity.createArgs(PicasaThumbnailsActivity.Mode.FEATURED, null),
						null);
			}
			NoFastClick.postClick();
		}
	}
	
	public void openPopularTags(View v) {
		if (NoFastClick.preClick()) {
			trackPageView("/Picasa/PopularTags");
			startActivityInSameTab(PicasaPopularTagsActivity.class);
			NoFastClick.postClick();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands every result to Accounts for the Picasa service, whatever its request code.
		Accounts.onActivityResult(this, requestCode, resultCode, Accounts.Service.Picasa);
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// For code -6 (canceled) and any unknown code, removing the loading indicator is all
			// that happens; -7 and -8 also show their dialogs on BrowseActivityGroup.instance.
			dismissLoading();
			switch(msg.what) {
			case -2:
				trackPageView("/Picasa/MyPhotos");
				startActivityInSameTab(PicasaMyPhotosActivity.class);
				break;
			case -7:
				UIUtils.showDialog(CommonUtils.getStringFromRes("PicasaAuthFail"), null, false, BrowseActivityGroup.instance, null);
				break;
			case -6:
				break;
			case -8:
				UIUtils.showConnectionRelatedDialog(CommonUtils.getStringFromRes("PicasaConnFail"), null, false, BrowseActivityGroup.instance);
				break;
			default: break;
			}
		}
	}
}
