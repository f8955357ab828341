/*
 * Hub screen for video podcasts whose buttons open the New, Search, Featured, Categories and
 * Networks screens in the current tab. Each handler runs inside a NoFastClick preClick/postClick
 * pair so rapid taps are ignored, and the first three also record a page view.
 */
package com.calvinix.activities.browse.videopodcasts;

import android.os.Bundle;
import android.view.View;

import com.calvinix.R;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

public class VideoPodcastMainActivity extends CommonActivity {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_vp);
		setTitleText(CommonUtils.getStringFromRes("video_podcasts"));
	}

	@Override
	public void applicationPause() {
	}
	
	@Override
	public void applicationResume() {
	}

	public void openNew(View view) {
		if (NoFastClick.preClick()) {
			// A true result from the disconnection check cancels navigation.
			boolean dismiss = UIUtils.showDisconnectedDialogIfNeeded(false, null);
			if (!dismiss) {
				trackPageView("/VideoPodcasts/New");
				// The new and featured lists both use ContentListActivity and differ only in the
				// argument to createArgs (-3 here, -2 in openFeatured).
				startActivityInSameTab(ContentListActivity.class, ContentListActivity.createArgs(-3), CommonUtils.getStringFromRes("newStr"));
			}
			NoFastClick.postClick();
		}
	}
	
	public void openSearch(View view) {
		if (NoFastClick.preClick()) {
			boolean dismiss = UIUtils.showDisconnectedDialogIfNeeded(false, null);
			if (!dismiss) {
				trackPageView("/VideoPodcasts/Search");
				startActivityInSameTab(SearchActivity.class);
			}
			NoFastClick.postClick();
		}
	}
	
	public void openFeatured(View view) {
		if (NoFastClick.preClick()) {
			boolean dismiss = UIUtils.showDisconnectedDialogIfNeeded(false, null);
			if (!dismiss) {
				trackPageView("/VideoPodcasts/Featured");
				startActivityInSameTab(ContentListActivity.class, ContentListActivity.createArgs(-2), CommonUtils.getStringFromRes("featured"));
			}
			NoFastClick.postClick();
		}
	}
	
	public void openCategories(View view) {
		if (NoFastClick.preClick()) {
			boolean dismiss = UIUtils.showDisconnectedDialogIfNeeded(false, null);
			if (!dismiss) {
				// Categories and networks open without recording a page view.
				startActivityInSameTab(CategoriesActivity.class, 
						CategoriesActivity.createArgs(CommonUtils.getStringFromRes("VPTop")), CommonUtils.getStringFromRes("categories"));
			}
			NoFastClick.postClick();
		}
	}

	public void openNetworks(View view) {
		if (NoFastClick.preClick()) {
			boolean dismiss = UIUtils.showDisconnectedDialogIfNeeded(false, null);
			if (!dismiss) {
				startActivityInSameTab(NetworksActivity.class, null, CommonUtils.getStringFromRes("networks"), null);
			}
			NoFastClick.postClick();
		}
	}

}
