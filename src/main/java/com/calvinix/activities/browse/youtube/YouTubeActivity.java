/*
 * Builds the YouTube entry menu, whose handlers start YouTubeListActivity in the same tab in modes
 * for search prompt, featured, top rated, most viewed, most popular or most recent, with a null
 * second argument. Featured and most-recent first call showDisconnectedDialogIfNeeded and start
 * nothing when it returns true. openMyTube asks Accounts.prepareAccount to prepare a YouTube
 * account and gives it this screen's handler plus four reply codes. MyHandler opens
 * MyYouTubeActivity on success or shows an auth or connection dialog. onActivityResult hands
 * results to Accounts so that the account flow can complete.
 */
package com.calvinix.activities.browse.youtube;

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

public class YouTubeActivity extends CommonActivity {
    /**
     * Created in onCreate, cleared in onDestroy, and used as the reply target for
     * Accounts.prepareAccount.
     */
    private MyHandler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browse_tube);
        setTitleText(CommonUtils.getStringFromRes("youtube"));
        handler = new MyHandler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped after super.onDestroy, so this activity no longer holds its handler.
        handler = null;
    }

    @Override
    public void applicationPause() {
        // do nothing
    }

    @Override
    public void applicationResume() {
        // do nothing
    }

    public void openSearch(View view) {
        if (NoFastClick.preClick()) {
            trackPageView("/YouTube/Search");
            // Search is started without the connectivity check used by featured and most recent.
            startActivityInSameTab(YouTubeListActivity.class, YouTubeListActivity.createArgs(YouTubeListActivity.Mode.SEARCH_PROMPT, null), null);
            NoFastClick.postClick();
        }
    }

    public void openFeaturedVideos(View view) {
        if (NoFastClick.preClick()) {
            // When this returns true nothing starts, but postClick still runs so the click guard
            // is released.
            if (!UIUtils.showDisconnectedDialogIfNeeded(false, null)) {
                trackPageView("/YouTube/FeaturedVideos");
                startActivityInSameTab(YouTubeListActivity.class, YouTubeListActivity.createArgs(YouTubeListActivity.Mode.FEATURED, null), null);
            }
            NoFastClick.postClick();
        }
    }

    public void openTopRated(View view) {
        if (NoFastClick.preClick()) {
            trackPageView("/YouTube/TopRated");
            startActivityInSameTab(YouTubeListActivity.class, YouTubeListActivity.createArgs(YouTubeListActivity.Mode.TOP_RATED, null), null);
            NoFastClick.postClick();
        }
    }

    public void openMostViewed(View view) {
        if (NoFastClick.preClick()) {
            trackPageView("/YouTube/MostViewed");
            startActivityInSameTab(YouTubeListActivity.class, YouTubeListActivity.createArgs(YouTubeListActivity.Mode.MOST_VIEWED, null), null);
            NoFastClick.postClick();
        }
    }

    public void openMostPopular(View view) {
        if (NoFastClick.preClick()) {
            trackPageView("/YouTube/MostPopular");
            startActivityInSameTab(YouTubeListActivity.class, YouTubeListActivity.createArgs(YouTubeListActivity.Mode.MOST_POPULAR, null), null);
            NoFastClick.postClick();
        }
    }

    public void openMostRecent(View view) {
        if (NoFastClick.preClick()) {
            if (!UIUtils.showDisconnectedDialogIfNeeded(false, null)) {
                trackPageView("/YouTube/MostRecent");
                startActivityInSameTab(YouTubeListActivity.class, YouTubeListActivity.createArgs(YouTubeListActivity.Mode.MOST_RECENT, null), null);
            }
            NoFastClick.postClick();
        }
    }

    /**
     * postClick and dismissLoading run in both branches, so the spinner from showLoading(true) is
     * cleared right after the start call. No page view is tracked here.
     */
    public void openMyTube(View view) {
        if (NoFastClick.preClick()) {
            if (!UIUtils.showDisconnectedDialogIfNeeded(false, null)) {
                showLoading(true);
                // The codes given here are -2, -7, -6 and -8, in that order. MyHandler has no case
                // for -6, so that reply does nothing on this screen.
                Accounts.prepareAccount(YouTubeActivity.this, getParent(), Accounts.Service.YouTube, handler, -2, -7, -6, -8);
            }
            NoFastClick.postClick();
            // Runs on every path inside the guard, so the spinner is cleared right after the
            // prepareAccount call returns.
            dismissLoading();
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The page view is tracked only when -2 arrives, not when openMyTube is clicked.
                case -2:
                    trackPageView("/YouTube/MyYouTube");
                    startActivityInSameTab(MyYouTubeActivity.class);
                    break;
                case -7:
                    UIUtils.showDialog(CommonUtils.getStringFromRes("YTAuthFail"), null, false, BrowseActivityGroup.instance, null);
                    break;
                case -8:
                    // Passes false as the flag, whereas MyYouTubeActivity's -8 case passes true.
                    UIUtils.showConnectionRelatedDialog(CommonUtils.getStringFromRes("YTConnFail"), null, false, BrowseActivityGroup.instance);
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first, and then Accounts acts on the request and result codes for the YouTube
        // service.
        Accounts.onActivityResult(this, requestCode, resultCode, Accounts.Service.YouTube);
    }
}
