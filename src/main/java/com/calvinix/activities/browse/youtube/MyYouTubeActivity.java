/*
 * Shows the YouTube menu that is opened after an account is prepared: the uploads, subscriptions,
 * playlists and favorites handlers each record a page view and start YouTubeListActivity in the
 * same tab with a user-scoped mode and the "YTDefault" resource string. Each handler runs inside a
 * NoFastClick preClick/postClick pair. The title-bar button logs out through YouTubeModule. back()
 * can restore the menu layout once, and MyHandler turns negative message codes into a centered
 * message, a dialog, a list or a backward navigation.
 */
package com.calvinix.activities.browse.youtube;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.model.youtube.YouTubeData;
import com.calvinix.model.youtube.YouTubeModule;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;

public class MyYouTubeActivity extends CommonActivity {
    private static final Class<?> clazz = MyYouTubeActivity.class;
    /**
     * When true, back() swaps the menu layout back in and consumes the press; it is cleared after
     * one use.
     */
    private boolean overrideBackBehavior = false;
    private ListView listView = null;
    private MyHandler handler;
    private boolean firstTry;
    private YouTubeModule youTubeModule;
    private Mode mode;

    private ArrayList<YouTubeData> feed;

    private enum Mode {
        SUBSCRIPTIONS,
        PLAYLISTS
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(CommonUtils.getStringFromRes("my_youtube"));
        handler = new MyHandler();
        firstTry = true;
        setContentView(R.layout.browse_tube_my);
        // The button goes through NoFastClick.ViewOnClickListener, so logoutAction runs only under
        // the same click guard as the menu handlers.
        configureRightButton(CommonUtils.getStringFromRes("YTLogOut"), new NoFastClick.ViewOnClickListener() {
            @Override
            public void doOnClick(View v) {
                logoutAction(v);
            }
        });
        // Created last in onCreate and read by getFeedInThread.
        youTubeModule = new YouTubeModule(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Left empty so that application-level pause and resume trigger no work on this screen.
     */
    @Override
    public void applicationPause() {
        // do nothing
    }

    @Override
    public void applicationResume() {
        // do nothing
    }

    public void logoutAction(View v) {
        // Logout acts on a fresh YouTubeModule built here, not on the youTubeModule field.
        YouTubeModule youTubeModule = new YouTubeModule(this);
        youTubeModule.logout();
    }

    @Override
    public boolean back() {
        // Runs before any early return, so a spinner is cleared even when the back press is
        // blocked.
        dismissLoading();
        // backDisabled comes from CommonActivity; when it is set, the press is consumed and
        // nothing else changes.
        if (backDisabled) return true;
        // restore the original content
        if (overrideBackBehavior) {
            // Resets the same title and layout that onCreate sets, so the menu buttons show again.
            setTitleText(CommonUtils.getStringFromRes("my_youtube"));
            setContentView(R.layout.browse_tube_my);
            // With the flag cleared, the next back press falls through and returns false, which
            // leaves the default behavior to the caller.
            overrideBackBehavior = false;
            return true;
        }
        // now use the default behavior
        return false;
    }

    public void openMyUploadedVideos(View view) {
        // When preClick returns false the click is dropped. postClick runs after the start call to
        // release the guard.
        if (NoFastClick.preClick()) {
            trackPageView("/YouTube/MyYouTube/MyUploadedVideo");
            // The null third argument passes no extra options. The other handlers differ only in
            // mode and tracked path.
            startActivityInSameTab(YouTubeListActivity.class, YouTubeListActivity.createArgs(YouTubeListActivity.Mode.USER_UPLOADS, CommonUtils.getStringFromRes("YTDefault")), null);
            NoFastClick.postClick();
        }
    }

    public void openSubscriptions(View view) {
        if (NoFastClick.preClick()) {
            trackPageView("/YouTube/MyYouTube/MySubscriptions");
            startActivityInSameTab(YouTubeListActivity.class, YouTubeListActivity.createArgs(YouTubeListActivity.Mode.USER_SUBSCRIPTIONS, CommonUtils.getStringFromRes("YTDefault")), null);
            NoFastClick.postClick();
        }
    }

    /**
     * SUBSCRIPTIONS points the module at the SUBCRIPTIONS type value. PLAYLISTS leaves the module
     * unchanged.
     */
    private void getFeedInThread() {
        switch (mode) {
            case SUBSCRIPTIONS:
                youTubeModule.setYoutubeId(YouTubeModule.YouTubeType.SUBCRIPTIONS.getValue());
                break;
            case PLAYLISTS:
                break;
        }
    }

    public void openPlaylists(View view) {
        if (NoFastClick.preClick()) {
            trackPageView("/YouTube/MyYouTube/MyPlaylists");
            startActivityInSameTab(YouTubeListActivity.class, YouTubeListActivity.createArgs(YouTubeListActivity.Mode.USER_PLAYLIST, CommonUtils.getStringFromRes("YTDefault")), null);
            NoFastClick.postClick();
        }
    }

    public void openFavorites(View view) {
        if (NoFastClick.preClick()) {
            trackPageView("/YouTube/MyYouTube/MyFavorites");
            startActivityInSameTab(YouTubeListActivity.class, YouTubeListActivity.createArgs(YouTubeListActivity.Mode.USER_FAVORITES, CommonUtils.getStringFromRes("YTDefault")), null);
            NoFastClick.postClick();
        }
    }

    /**
     * Every message first clears the loading spinner, and then the message's what code picks the
     * screen state.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            dismissLoading();
            switch (msg.what) {
                case -2:
                    // -2 installs the logout button again, with the same listener as onCreate.
                    configureRightButton(CommonUtils.getStringFromRes("YTLogOut"), new NoFastClick.ViewOnClickListener() {
                        @Override
                        public void doOnClick(View v) {
                            logoutAction(v);
                        }
                    });
                    break;
                case -3:
                    // For -3 the dialog carries the error text, and the centered-message layout is
                    // shown without setting its text.
                    UIUtils.showConnectionRelatedDialog(null, CommonUtils.getStringFromRes("YTDataErr"), false, null);
                    setContentView(R.layout.gen_centered_message);
                    break;
                case -4:
                    // findViewById must follow setContentView, because centeredText exists only in
                    // the newly set layout. The same applies to -6, -7 and -9.
                    setContentView(R.layout.gen_centered_message);
                    ((TextView) findViewById(R.id.centeredText)).setText(CommonUtils.getStringFromRes("YTNoResults"));
                    break;
                case -5:
                    // -5 replaces the layout with listView and turns on fast scrolling.
                    listView.setFastScrollEnabled(true);
                    setContentView(listView);
                    break;
                case -6:
                    setContentView(R.layout.gen_centered_message);
                    ((TextView) findViewById(R.id.centeredText)).setText(CommonUtils.getStringFromRes("YTOperationCanceled"));
                    break;
                case -7:
                    setContentView(R.layout.gen_centered_message);
                    ((TextView) findViewById(R.id.centeredText)).setText(CommonUtils.getStringFromRes("YTAuthFail"));
                    break;
                case -8:
                    // Unlike -3, this dialog passes its text as the first argument, true as the
                    // flag, and BrowseActivityGroup.instance.
                    UIUtils.showConnectionRelatedDialog(CommonUtils.getStringFromRes("YTConnFail"), null, true, BrowseActivityGroup.instance);
                    setContentView(R.layout.gen_centered_message);
                    break;
                case -9:
                    setContentView(R.layout.gen_centered_message);
                    ((TextView) findViewById(R.id.centeredText)).setText(CommonUtils.getStringFromRes("YTProfileErr"));
                    break;
                case -10:
                    // -10 leaves the screen, and any other code is ignored.
                    navigateBack();
                    break;
                default:
                    break;
            }
        }
    }
}
