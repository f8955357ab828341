/*
 * Fetches the video list through an asynchronous Graph request and builds a thumbnailed list view
 * inside the callback. FacebookHandler attaches that view once message -1 arrives. An empty list,
 * or any failure while parsing or building, sends -2, which shows a no-videos dialog. Tapping row
 * n opens FacebookVideoDetailsActivity in the same tab for the n-th video of the response, so
 * entry order must match response order.
 */
package com.calvinix.activities.browse.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.adapters.ThumbnailedListAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.facebook.FacebookVideo;
import com.calvinix.model.facebook.FbVideos;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;
import com.calvinix.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the uploaded videos of the user in Args.uid (the logged-in user when null), or, for
 * "TAGGED_VIDEOS", the videos the logged-in user is tagged in.
 */
public class FacebookVideosActivity extends CommonActivity {
    protected static final Class<?> clazz = FacebookVideosActivity.class;
    private ThumbnailedListAdapter listAdapter;
    private ArrayList<Bitmap> bitmapsToRecycle = new ArrayList<Bitmap>();

    private ArrayList<ThumbnailedListAdapter.Entry> entryList;
    private ListView lv;
    private List<FacebookVideo> videos;
    private String[] imageUrls;
    private String friendName = null;

    private String uid = null;

    final FacebookHandler handler = new FacebookHandler();
    private String TAG = clazz.getName();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLoading(false);
        loadDataFromArgs();

        configureRightButton(CommonUtils.getStringFromRes("Logout"), new NoFastClick.ViewOnClickListener() {
            @Override
            public void doOnClick(View v) {
                facebookManualLogout();
                BrowseActivityGroup.instance.backToFirstPage();
            }
        });

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Path choice: uid "TAGGED_VIDEOS" gives the logged-in user's id followed by /videos. A
        // uid such as "123" gives "123/videos/uploaded". A null uid uses the logged-in user's id
        // followed by /videos/uploaded.
        GraphRequest graphRequest = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "TAGGED_VIDEOS".equals(uid) ? accessToken.getUserId() + "/videos"
                        : (uid != null ? uid : accessToken.getUserId()) + "/videos/uploaded",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(
                            GraphResponse response) {
                        // Any exception, including a response without a JSON body or a missing
                        // data list, ends in -2 rather than -3.
                        try {
                            Log.d(TAG, response.getJSONObject().toString());
                            FbVideos fbVideos = Util.getGsonObject().fromJson(response.getJSONObject().toString(), FbVideos.class);
                            final List<FbVideos.Datum> videos = fbVideos.data;
                            entryList = new ArrayList<ThumbnailedListAdapter.Entry>(videos.size());
                            imageUrls = new String[videos.size()];

                            int i = 0;
                            if (videos.size() <= 0) {
                                handler.sendEmptyMessage(-2);
                            } else {
                                // Entries are inserted at i, which always equals the list's
                                // current size, so they keep the response order that the click
                                // handler's videos.get(position) depends on.
                                for (final FbVideos.Datum video : videos) {
                                    final String url = video.picture;
                                    try {
                                        imageUrls[i] = url;
                                    } catch (NullPointerException e) {
                                        /* ignore */
                                    }

                                    entryList.add(i, new ThumbnailedListAdapter.Entry(UIUtils.photoCell, video.name, url));
                                    i++;
                                }

                                // The adapter and list view are built here with the activity
                                // group's context from getParent(); they are only shown later,
                                // when the handler gets -1.
                                listAdapter = new ThumbnailedListAdapter(getParent(), entryList);

                                lv = UIUtils.createListView(getParent(), new NoFastClick.AdapterViewOnItemClickListener() {
                                    @Override
                                    public void doOnItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // Uses the callback's own videos list, not the activity
                                        // field of the same name.
                                        FbVideos.Datum album = videos.get(position);
                                        // The video name becomes the title argument of the new
                                        // screen, and the whole Datum travels in
                                        // FacebookVideoDetailsActivity's Args.
                                        startActivityInSameTab(FacebookVideoDetailsActivity.class,
                                                FacebookVideoDetailsActivity.createArgs(album, friendName),
                                                album.name);
                                    }
                                }, listAdapter);
                                handler.sendEmptyMessage(-1);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(-2);
                        }
                    }
                });
        graphRequest.executeAsync();
    }

    /**
     * uid may be a user id, null for the logged-in user, or the marker "TAGGED_VIDEOS".
     */
    public static ActivityArgs createArgs(String uid, String friendName) {
        Args args = new Args();
        args.uid = uid;
        args.friendName = friendName;
        return args;
    }

    private void loadDataFromArgs() {
        Args typedArgs = (Args) args;
        uid = typedArgs.uid;
        friendName = typedArgs.friendName;
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void applicationPause() {
        return;
    }

    @Override
    public void applicationResume() {
        return;
    }

    /**
     * Needs lv from the callback, so it must only run after -1 has been sent.
     */
    private void updateTableUI() {
        dismissLoading();
        lv.setFastScrollEnabled(true);
        setContentView(lv);
    }

    private void updateImages(int key) {
        listAdapter.updateView(key);
    }

    /**
     * Bound to the looper of the thread that created the activity, so view changes happen there
     * rather than in the request callback. Codes other than -1, -2 and -3 are passed as a key to
     * updateImages.
     */
    private class FacebookHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    updateTableUI();
                    break;
                case -2:
                    UIUtils.showConnectionRelatedDialog(CommonUtils.getStringFromRes("back"),
                            CommonUtils.getStringFromRes("NoFBVideos"), true, BrowseActivityGroup.instance);
                    break;
                case -3:
                    navigateBack();
                    break;
                default:
                    updateImages(msg.what);
                    break;
            }
        }
    }

    ;


    public static class Args extends ActivityArgs {
        String friendName;
        String uid;
    }

}
