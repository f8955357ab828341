/*
 * Shows one Facebook video passed in through Args, with thumbnail, title and date, and offers a
 * watch action that hands it to the playback prompt. onCreate must set the layout before looking
 * up views and must load Args before reading video. watchNowAction then builds a single-item
 * MediaItem list from the same video.
 */
package com.calvinix.activities.browse.facebook;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.MediaItem;
import com.calvinix.model.facebook.FbVideos;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;

public class FacebookVideoDetailsActivity extends CommonActivity {
    protected static final Class<?> clazz = FacebookVideoDetailsActivity.class;
    private FbVideos.Datum video;
    private String friendName = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.browse_fb_details);

        loadDataFromArgs();

        ImageView imageThumb = (ImageView) findViewById(R.id.imageThumb);
        // Picasso loads the thumbnail asynchronously into the view.
        Picasso.with(getBaseContext()).load(video.picture).into(imageThumb);

        TextView titleText = (TextView) findViewById(R.id.titleText);
        // Null or empty names show "No title".
        titleText.setText(TextUtils.isEmpty(video.name) ? "No title" : video.name);

        TextView dateText = (TextView) findViewById(R.id.dateText);
        // created_time is shown as received, with no date formatting.
        dateText.setText(video.created_time);

        configureRightButton(CommonUtils.getStringFromRes("Logout"), new NoFastClick.ViewOnClickListener() {
            @Override
            public void doOnClick(View v) {
                facebookManualLogout();
                BrowseActivityGroup.instance.backToFirstPage();
            }
        });
    }

    public static ActivityArgs createArgs(FbVideos.Datum video, String friendName) {
        Args args = new Args();
        args.video = video;
        args.friendName = friendName;
        return args;
    }

    private void loadDataFromArgs() {
        Args typedArgs = (Args) args;
        video = typedArgs.video;
        friendName = typedArgs.friendName;
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void applicationPause() {
        return;
    }

    @Override
    public void applicationResume() {
        return;
    }

    public void watchNowAction(View view) {
        // Only proceeds when NoFastClick.preClick allows it; the matching postClick call follows
        // the prompt.
        if (NoFastClick.preClick()) {
            MediaItem mi = new MediaItem();

            mi.setContentType("video/mp4");
            mi.setURI(video.source);
            mi.setBaseURI(video.source);

            String title = video.name;

            // Only null falls back to "Facebook"; an empty name is kept as is, unlike the title
            // text set in onCreate.
            if (title == null) {
                title = "Facebook";
            }
            mi.setTitle(title);
            mi.setType(MediaItem.Type.VIDEO);
            mi.setDescription(video.description);
            mi.setAppType(MediaItem.AppType.FACEBOOK);
            mi.setDate("" + video.created_time);
            mi.setIconURI(video.picture);
            mi.setCreator(video.from.name);
            final ArrayList<MediaItem> itemList = new ArrayList<MediaItem>();
            itemList.add(mi);

            // Position 0 selects the only item in the list.
            UIUtils.showPlaybackPrompt(this, itemList, 0, true);
            NoFastClick.postClick();
        }
    }

    public static class Args extends ActivityArgs {
        String friendName;
        FbVideos.Datum video;
    }

}
