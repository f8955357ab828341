/*
 * Fetches the photos of one Facebook Graph node and shows them as a thumbnail grid whose items
 * open a playback prompt. onCreate reads the node id from Args and sends an asynchronous Graph
 * request. The request's callback turns the JSON into parallel arrays and a MediaItem list, then
 * reports the outcome to FacebookHandler by message code. The handler builds the grid on -1, shows
 * a no-photos dialog on -2 and navigates back on -3. Index i of imageUrls, photoList and miList
 * always describes the same photo.
 */
package com.calvinix.activities.browse.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.adapters.ThumbnailAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.MediaItem;
import com.calvinix.model.facebook.FbPhotos;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;
import com.calvinix.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class FacebookPhotosActivity extends CommonActivity {
    protected static final Class<?> clazz = FacebookPhotosActivity.class;
    private ArrayList<Bitmap> bitmapsToRecycle = new ArrayList<Bitmap>();

    private ThumbnailAdapter adapter;
    private String[] imageUrls;
    private FbPhotos.Datum[] photoList;
    private ArrayList<MediaItem> miList = new ArrayList<MediaItem>();

    private String friendName = null;
    private String aid = null;

    final FacebookHandler handler = new FacebookHandler();
    private String TAG = clazz.getName();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLoading(false);
        // Must run before the request below, because the request path is the aid taken from Args.
        loadDataFromArgs();

        configureRightButton(CommonUtils.getStringFromRes("Logout"), new NoFastClick.ViewOnClickListener() {
            @Override
            public void doOnClick(View v) {
                facebookManualLogout();
                BrowseActivityGroup.instance.backToFirstPage();
            }
        });

        // The Graph path is the aid alone; the fields parameter set further down asks for that
        // node's photos edge with only the listed sub-fields.
        final GraphRequest graphRequest = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                aid,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // Failures at this level, such as a response without a JSON body, fall to
                        // the outer catch and end in the no-photos dialog (-2).
                        try {
                            Log.d(TAG, response.getJSONObject().toString());
                            FbPhotos fbPhotos = Util.getGsonObject().fromJson(response.getJSONObject().toString(), FbPhotos.class);

                            // Failures while walking the parsed object, such as a missing photos
                            // edge, send -3 instead, which navigates back without a dialog.
                            try {
                                List<FbPhotos.Datum> photos = fbPhotos.photos.data;

                                if (photos.size() <= 0) {
                                    handler.sendEmptyMessage(-2);
                                } else {
                                    imageUrls = new String[photos.size()];
                                    photoList = new FbPhotos.Datum[photos.size()];

                                    // One counter fills all three collections, so with 3 photos
                                    // grid position 2 maps to imageUrls[2], photoList[2] and
                                    // miList.get(2).
                                    int i = 0;
                                    for (FbPhotos.Datum photo : photos) {
                                        imageUrls[i] = photo.picture;
                                        photoList[i] = photo;
                                        miList.add(createMediaItem(photo));
                                        i++;
                                    }

                                    // Sent only after every array is filled, so updateGrid never
                                    // sees a partly built list.
                                    handler.sendEmptyMessage(-1);
                                }

                            } catch (Exception e) {
                                handler.sendEmptyMessage(-3);
                            }
                        } catch (Exception e) {
                            // show some error msg
                            e.printStackTrace();
                            handler.sendEmptyMessage(-2);
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "photos{id,name,picture,source,link,created_time,from}");
        graphRequest.setParameters(parameters);
        // Returns at once; the callback reports later through handler.
        graphRequest.executeAsync();
    }

    /**
     * Builds the Args that loadDataFromArgs later casts back from the inherited args field; aid is
     * the Graph node whose photos are listed.
     */
    public static ActivityArgs createArgs(String aid, String friendName) {
        Args args = new Args();
        args.aid = aid;
        args.friendName = friendName;
        return args;
    }

    private void loadDataFromArgs() {
        Args typedArgs = (Args) args;
        aid = typedArgs.aid;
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
     * Maps one Graph photo to a playable image item: source is the full image, link the base URI
     * and picture the icon. A null or empty name becomes the title "Facebook".
     */
    private MediaItem createMediaItem(FbPhotos.Datum photo) {
        MediaItem mi = new MediaItem();
        mi.setURI(photo.source);
        mi.setBaseURI(photo.link);
        mi.setContentType("image/jpeg");

        String title = photo.name;

        if (title == null || (title != null && title.length() < 1)) {
            title = "Facebook";
        }
        mi.setTitle(title);
        mi.setType(MediaItem.Type.IMAGE);
        mi.setIconURI(photo.picture);
        mi.setAppType(MediaItem.AppType.FACEBOOK);
        mi.setDate("" + photo.created_time);
        mi.setCreator(photo.from.name);
        return mi;
    }

    /**
     * Replaces the loading view with the grid layout. The adapter receives the URL array, and a
     * tap passes the whole miList with the tapped position, so playback starts from that photo.
     */
    private void updateGrid() {
        dismissLoading();

        setContentView(R.layout.gen_gridview1);
        final GridView gridView = (GridView) findViewById(R.id.mainGridview);
        gridView.setDrawingCacheEnabled(false);
        adapter = new ThumbnailAdapter(getParent(), imageUrls, gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new NoFastClick.AdapterViewOnItemClickListener() {
            @Override
            public void doOnItemClick(AdapterView<?> parent, View v, int position, long id) {
                UIUtils.showPlaybackPrompt(FacebookPhotosActivity.this, miList, position, true);
            }
        });
    }

    /**
     * Created as a field, so it is bound to the looper of the thread that built the activity and
     * does its UI work there rather than in the request callback. Codes other than -1, -2 and -3
     * are passed to the adapter's updateView.
     */
    private class FacebookHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    updateGrid();
                    break;
                case -2:
                    UIUtils.showConnectionRelatedDialog(CommonUtils.getStringFromRes("back"),
                            CommonUtils.getStringFromRes("NoFBPhotos"), true, BrowseActivityGroup.instance);
                    break;
                case -3:
                    navigateBack();
                    break;
                default:
                    adapter.updateView(msg.what);
                    break;
            }
        }
    }

    ;


    public static class Args extends ActivityArgs {
        String friendName;
        String aid;
    }

}
