/*
 * Shows the details of one video podcast item passed in by the calling activity. It loads the full
 * record and a thumbnail off the UI thread, then fills the layout. onCreate reads the Content from
 * the Args built by createArgs, shows a loading indicator and starts LoaderTask, whose
 * onPostExecute stores contentFull and the bitmap, binds the views and dismisses the indicator.
 * Playback and sharing build a MediaItem from both content and contentFull, so they depend on that
 * load having finished. Favorite and watched state live in VPHistory, and each click handler runs
 * between NoFastClick.preClick and postClick.
 */
package com.calvinix.activities.browse.videopodcasts;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.activities.myzappo.VPHistory;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.common.Pair;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.MediaItem;
import com.calvinix.model.videopodcast.Content;
import com.calvinix.model.videopodcast.ContentFull;
import com.calvinix.network.ws.WebServiceCall;
import com.calvinix.sharing.Sharing;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.UIUtils;
import com.calvinix.views.VPDetailsView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContentDetailsActivity extends CommonActivity {


    // This activity needs the content from the calling activity
    static public class Args extends ActivityArgs {
        /**
         * Set only through createArgs and read back in loadDataFromArgs; the rest of the activity
         * dereferences it without a null check.
         */
        Content content = null;
    }

    /**
     * Null until LoaderTask.onPostExecute runs; createMediaItem turns an early use into the
     * emergency splash item.
     */
    private ContentFull contentFull;
    private Content content;
    /**
     * Looked up only in onPostExecute, so it stays null until loading finishes.
     */
    private SlidingDrawer shareDrawer;
    Bitmap img;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private LoaderTask loaderTask = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the task starts, because doInBackground reads content.
        loadDataFromArgs();

        setContentView(R.layout.browse_vp_details);

        // The indicator stays up until onPostExecute calls dismissLoading.
        showLoading(false, false);

        loaderTask = new LoaderTask();
        loaderTask.execute();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads favorite and watched state from VPHistory each time the activity returns to the
        // foreground.
        setFavoriteIcon(VPHistory.isFavorite(content));
        setViewedIcon(VPHistory.isWatched(content.getId()));
    }

    protected void onDestroy(){
        super.onDestroy();
        // The overridden cancel also clears keepWorking, so the flag passed to the web service
        // call changes as well.
        if(loaderTask != null && !loaderTask.isCancelled()){
            loaderTask.cancel(true);
        }
    }

    private class LoaderTask extends AsyncTask<Void, Void, Pair<ContentFull, Bitmap>> {

        /**
         * Passed to WebServiceCall.getVideo and set to false by cancel.
         */
        AtomicBoolean keepWorking = new AtomicBoolean(true);

        @Override
        protected Pair<ContentFull, Bitmap> doInBackground(Void... args) {
            // Only the first element of the returned pair is used.
            ContentFull contentFull = WebServiceCall.getVideo(content.getId(), keepWorking).first;
            // Uses the item's own image and falls back to the channel image when it is null;
            // createMediaItem picks the icon URI by the same rule.
            String iconUri = content.getImage();
            if (iconUri == null) {
                iconUri = content.getChannelImage();
            }
            // The thumbnail is requested at 100 by 100 dip.
            Bitmap img = IOUtils.getBitmapFromUrl(iconUri, UIUtils.videoCell, dip(100), dip(100));
            return new Pair<ContentFull, Bitmap>(contentFull, img);

        }

        @Override
        protected void onPostExecute(Pair<ContentFull, Bitmap> result) {
            // Runs on the UI thread; the fields set here are what createMediaItem and the share
            // handlers read later.
            contentFull = result.first;
            img = result.second;
            setTitleText(CommonUtils.getStringFromRes("VPDetails"));

            shareDrawer = (SlidingDrawer) findViewById(R.id.shareDrawer);
            ImageView iv = (ImageView)findViewById(R.id.detailImage);
            iv.setImageBitmap(img);

            VPDetailsView dsv = (VPDetailsView)findViewById(R.id.detailsGallery);
            // The gallery gets the summary content, the full description and the two arrow labels
            // it uses for navigation.
            dsv.setUp(ContentDetailsActivity.this, content, contentFull.getDescription(), (TextView) findViewById(R.id.arrowLeft), (TextView) findViewById(R.id.arrowRight));

            // Repeats the onResume check so the icons match stored state once the layout is
            // filled.
            setFavoriteIcon(VPHistory.isFavorite(content));
            setViewedIcon(VPHistory.isWatched(content.getId()));

            dismissLoading();
        }

        @Override
        public final boolean cancel(boolean mayInterruptIfRunning) {
            // The flag is cleared before super.cancel, so the background call sees the stop
            // request even if the thread is not interrupted.
            keepWorking.set(false);
            return super.cancel(mayInterruptIfRunning);
        }
    }


    /**
     * Callers pass this object when starting the activity, and loadDataFromArgs reads it back.
     */
    static public ActivityArgs createArgs(Content c) {
        Args contentArgs = new Args();
        contentArgs.content = c;
        return contentArgs;
    }


    private void loadDataFromArgs() {
        // args comes from CommonActivity and must be this Args subclass, or the cast throws
        // ClassCastException.
        Args contentArgs = (Args) args;
        content = contentArgs.content;
    }

    @Override
    public void applicationPause() {
    }

    @Override
    public void applicationResume() {
    }

    public void watchNowAction(View view) {
        // Returns without calling postClick when the guard refuses the click.
        if (NoFastClick.preClick() == false) return;

        MediaItem mi = createMediaItem();

        ArrayList<MediaItem> itemList = new ArrayList<MediaItem>();
        itemList.add(mi);

        trackEvent("VideoPodcast", "Played", content.getTitle());

        // A one-item list is passed together with index 0.
        UIUtils.showPlaybackPrompt(this, itemList, 0, true);

        // Shows the viewed icon as soon as playback is offered.
        setViewedIcon(true);
        NoFastClick.postClick();

    }

    /**
     * Takes the URL, title, channel and id from contentFull and the codec, MIME type, image,
     * channel id and duration from content. Any null along the way raises NullPointerException,
     * and the method then returns the emergency splash item.
     */
    private MediaItem createMediaItem() {
        MediaItem mi;
        try {
            mi = new MediaItem();

            // The stream URL serves as both the URI and the base URI.
            String url = contentFull.getContent().getBestFile().getUrl();

            mi.setURI(url);
            mi.setBaseURI(url);

            mi.setCodec(content.getBestFile().getCodec());
            mi.setTitle(contentFull.getContent().getTitle());
            mi.setType(MediaItem.Type.VIDEO);
            String mimeType = content.getBestFile().getMime();
            // Keeps only the subtype and forces the video type, so "application/mp4" becomes
            // "video/mp4".
            mimeType = "video" + mimeType.substring(mimeType.lastIndexOf('/'));
            mi.setContentType(mimeType);

            String imageUrl = content.getImage();
            if (imageUrl == null) {
                imageUrl = content.getChannelImage();
            }

            mi.setIconURI(imageUrl);

            mi.setAppType(MediaItem.AppType.VIDEO_PODCAST);
            mi.setChannel(contentFull.getContent().getChannel());
            mi.setCreator(contentFull.getContent().getChannel());
            // The numeric ids are turned into strings by concatenation.
            mi.setDescription(content.getChannelId() + "");
            mi.setObjectId(contentFull.getId() + "");
            mi.setDuration(content.getBestFile().getSeconds());
        } catch (NullPointerException t) {
            mi = CommonUtils.createEmergencySplashItem();
            return mi;
        }


        try {
            // The date is optional: a null date leaves the item without one rather than switching
            // to the splash item.
            mi.setDate(CommonUtils.dateFormat.format(content.getDate()));
        } catch (NullPointerException t) {
            //nothing, we can live with that.
        }

        return mi;
    }

    public void shareAction(View view) {
        shareToggleAction(view);
    }

    public void viewAction(View view) {
        if (NoFastClick.preClick()) {
            Integer id = content.getId();
            // Flips the watched flag in VPHistory, then reads it back to draw the icon.
            VPHistory.setWatched(content, !VPHistory.isWatched(id));

            setViewedIcon(VPHistory.isWatched(id));

            NoFastClick.postClick();
        }
    }

    public void favoriteAction(View view) {
        if (NoFastClick.preClick()) {
            // The favorite is toggled for the whole channel, not the single item, and the returned
            // state drives the icon.
            setFavoriteIcon(VPHistory.toggleFavorite(content.getChannelId(), content.getChannel()));
            NoFastClick.postClick();
        }
    }

    private void setFavoriteIcon(boolean selected) {
        // Does nothing if the current layout has no favorite button; setViewedIcon follows the
        // same pattern.
        Button favoriteButton = (Button) findViewById(R.id.favoriteButton);
        if (favoriteButton != null) {
            if (selected) {
                favoriteButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.favorite_selected), null, null, null);
            } else {
                favoriteButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.favorite_normal), null, null, null);
            }
            favoriteButton.invalidate();
        }
    }

    private void setViewedIcon(boolean viewed) {
        Button viewedButton = (Button) findViewById(R.id.viewedButton);
        if (viewedButton != null) {
            if (viewed) {
                viewedButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.viewed_selected), null, null, null);
            } else {
                viewedButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.viewed_normal), null, null, null);
            }
            viewedButton.invalidate();
        }
    }

    /**
     * Handle click on the share
     *
     * @param v
     */
    public void shareToggleAction(View v) {
        if (NoFastClick.preClick()) {
            if (shareDrawer != null) {
                // Opens a closed drawer or closes an open one, with animation.
                shareDrawer.animateToggle();
            }
            NoFastClick.postClick();
        }
    }

    /**
     * Handle click on the Email
     *
     * @param v
     */
    public void shareViaEmailAction(View v) {
        if (NoFastClick.preClick()) {
            // Each share rebuilds the MediaItem from the current data while the loading indicator
            // is shown, then closes the drawer.
            showLoading(true);
            Sharing.share(Sharing.Method.EMAIL, createMediaItem(), this);
            dismissLoading();
            shareDrawer.animateClose();
            NoFastClick.postClick();
        }
    }

    /**
     * Handle click on the Twitter
     *
     * @param v
     */
    public void shareViaTwitterAction(View v) {
        if (NoFastClick.preClick()) {
            showLoading(true);
            Sharing.share(Sharing.Method.TWITTER, createMediaItem(), this);
            dismissLoading();
            shareDrawer.animateClose();
            NoFastClick.postClick();
        }
    }

    /**
     * Handle click on the Facebook
     *
     * @param v
     */
    public void shareViaFacebookAction(View v) {
        if (NoFastClick.preClick()) {
            showLoading(true);
            Sharing.share(Sharing.Method.FACEBOOK, createMediaItem(), this);
            dismissLoading();
            shareDrawer.animateClose();
            NoFastClick.postClick();
        }
    }

    /**
     * Handle click on the Google+
     *
     * @param v
     */
    public void shareViaGooglePlusAction(View v) {
        if (NoFastClick.preClick()) {
            showLoading(true);
            Sharing.share(Sharing.Method.GOOGLE, createMediaItem(), this);
            dismissLoading();
            shareDrawer.animateClose();
            NoFastClick.postClick();
        }
    }


}
