/*
 * Lists YouTube videos for one query mode in a ListView inside the browse activity group, and
 * starts playback when a row is tapped. onCreate reads the mode and text from the Args it was
 * started with, builds the adapter over the feed list and calls initialSetup, which sets the title
 * and mode-specific widgets and asks YouTubeModule for a first page. Results come back through
 * loaderCallback, which fills the list and falls back to handleLoaderResults when the feed ends up
 * empty. Scrolling to the end, the "more" footer, the period radio buttons and the search box each
 * start further loads. Row taps either open a playlist or subscription folder in the same list or
 * build a MediaItem playlist from the whole feed.
 */
package com.calvinix.activities.browse.youtube;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.adapters.YouTubeAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.MediaItem;
import com.calvinix.model.youtube.YouTubeData;
import com.calvinix.model.youtube.YouTubeModule;
import com.calvinix.network.upnp.UPnPController;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.EndlessScrollListener;
import com.calvinix.utils.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class YouTubeListActivity extends CommonActivity {
    protected static final Class<?> clazz = YouTubeListActivity.class;
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    /**
     * Set only by setUpSearchFieldListener; searchAction reads its window token to hide the
     * keyboard.
     */
    EditText editText; 
    /**
     * Footer row, inflated lazily in the -2 branch of handleLoaderResults and null until then, so
     * initialSetup and addMorePrompt check it; loadMoreResults and the -4 branch dereference it
     * directly and rely on it having been created.
     */
    private View moreView;
    RadioGroup periodRadioGroup;

    private YouTubeModule youTubeModule;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initialSetup, whose switches read queryMode and queryText.
        loadDataFromArgs();
        
        setContentView(R.layout.browse_tube_main);
        
        listView = (ListView) this.findViewById(R.id.mainList);
        listView.setDrawingCacheEnabled(false);

        // The adapter is built over the same feed list that loaderCallback clears and checks.
        adapter = new YouTubeAdapter(this, feed);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnRowClickListener());

        initListViewListener();
        
        initialSetup();
        showAds = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * begin inner class
     */
    public static class Args extends ActivityArgs {
        Mode queryMode;
        String queryText;
        Bitmap[] thumbBitmapArray;
    }

    /**
     * Picks the title, which widgets are shown and how YouTubeModule is queried.
     */
    public enum Mode {
        FEATURED,
        SEARCH_PROMPT,
        SEARCH_STRING,
        MOST_VIEWED, MOST_POPULAR, TOP_RATED, MOST_RECENT, USER_UPLOADS, USER_FAVORITES, USER_PLAYLIST, USER_SUBSCRIPTIONS
    }

    public static ActivityArgs createArgs(Mode queryMode, String queryText) {
        final Args youTubeArgs = new Args();
        youTubeArgs.queryText = queryText;
        youTubeArgs.queryMode = queryMode;
        return youTubeArgs;
    }

    /**
     * Casts the inherited args, so starting this activity with another ActivityArgs subclass
     * throws ClassCastException, and null args throw NullPointerException on the field read.
     */
    private void loadDataFromArgs() {
        final Args youTubeArgs = (Args) args;
        queryMode = youTubeArgs.queryMode;
        queryText = youTubeArgs.queryText;
    }

    @Override
    public void applicationPause() {
    }

    @Override
    public void applicationResume() {
    }

    /*
     * region general query feed logic
     */
    private final int maxResults = 25;
    private int startIndex = 1;
    private final int hardLimit = 100;
    /**
     * Only a default; onCreate overwrites it from the args, and searchAction later switches it to
     * SEARCH_STRING.
     */
    private Mode queryMode = Mode.FEATURED;
    private String queryText = null;
    private boolean firstTry = true;
    private ArrayList<YouTubeData> feed = new ArrayList<YouTubeData>();
    private YouTubeAdapter adapter = null;
    private ListView listView = null;

    /**
     * Every load call in this class that takes a callback is given this one, so first pages and
     * appended pages share one path, told apart by isMore.
     */
    YouTubeModule.LoaderCallback loaderCallback = new YouTubeModule.LoaderCallback() {
        @Override
        public void onLoading(boolean isMore) {
            // Only a first-page load shows the full loading indicator; an appended page relies on
            // the footer text and spinner instead.
            if (!isMore)
                showLoading(!isMore);
        }

        @Override
        public void onSuccess(List<YouTubeData> data, boolean isMore) {
            // A fresh load replaces the list rather than appending, so a period change or new
            // search never shows rows from the previous query.
            if (!isMore) {
                feed.clear();
                adapter.notifyDataSetChanged();
            }
            // Null or empty data adds nothing but still refreshes the list and dismisses the
            // loading indicator.
            if (data != null && data.size() > 0)
                adapter.addDataToModel(data);
            adapter.notifyDataSetChanged();
            dismissLoading();
            // For example, a first page that returns zero items leaves feed empty, and
            // handleLoaderResults(-1) swaps the layout for the no-videos message.
            if (feed.isEmpty())
                handleLoaderResults(-1);
        }

        @Override
        public void onFailiure(String msg) {
            // Dismisses loading first so the failure dialog, shown on the activity group, is not
            // left under a spinner.
            dismissLoading();
            UIUtils.showConnectionRelatedDialog(null, msg, true, BrowseActivityGroup.instance);
        }
    };

    /**
     * Runs from onCreate and again from searchAction, each time making a new YouTubeModule on the
     * group's current activity. The first switch sets the title and visibility, the second wires
     * listeners, and one load is started at the end.
     */
    private void initialSetup() {
        youTubeModule = new YouTubeModule(BrowseActivityGroup.instance.getCurrentActivity());

        String searchQuery = null;

        switch (queryMode) {
            case FEATURED:
                setTitleText(CommonUtils.getStringFromRes("featured_videos"));
                showLoading(false, false);
                break;
            case USER_PLAYLIST:
                title = "My Playlists";
                setTitleText(title);
                break;
            case USER_SUBSCRIPTIONS:
                title = "My Subscriptions";
                setTitleText(title);
                break;
            case MOST_RECENT:
                setTitleText(CommonUtils.getStringFromRes("most_recent"));
                showLoading(false, false);
                break;
            case USER_UPLOADS:
                // If queryText equals the YTDefault string resource the title is the
                // my_uploaded_videos string, otherwise queryText itself; queryText must be
                // non-null in this mode.
                setTitleText(queryText.equals(CommonUtils.getStringFromRes("YTDefault")) ? CommonUtils
                        .getStringFromRes("my_uploaded_videos") : queryText);
                showLoading(false, false);
                break;
            case USER_FAVORITES:
                setTitleText(CommonUtils.getStringFromRes("favorites"));
                showLoading(false, false);
                break;
            case SEARCH_PROMPT:
                setTitleText(CommonUtils.getStringFromRes("search"));
                ((LinearLayout) findViewById(R.id.linearLayout)).setVisibility(View.VISIBLE);
                dismissLoading();
                break;
            case SEARCH_STRING:
                setTitleText(queryText);
                ((LinearLayout) findViewById(R.id.linearLayout)).setVisibility(View.VISIBLE);
                // A new search hides any "more" prompt left from a previous result list.
                if (moreView != null) {
                    final TextView tv = (TextView) moreView.findViewById(R.id.text);
                    moreView.setVisibility(View.GONE);
                    tv.setVisibility(View.GONE);
                }
                // Only SEARCH_STRING and the three period modes pass a query string; every other
                // mode loads with null.
                searchQuery = queryText;
                showLoading(false, false);
                break;
            case MOST_POPULAR:
                setTitleText(CommonUtils.getStringFromRes("most_popular"));
                ((RadioGroup) findViewById(R.id.periodRadioGroup)).setVisibility(View.GONE);
                dismissLoading();
                break;
            case TOP_RATED:
                setTitleText(CommonUtils.getStringFromRes("top_rated"));
                ((RadioGroup) findViewById(R.id.periodRadioGroup)).setVisibility(View.VISIBLE);
                dismissLoading();
                break;
            case MOST_VIEWED:
                setTitleText(CommonUtils.getStringFromRes("most_viewed"));
                ((RadioGroup) findViewById(R.id.periodRadioGroup)).setVisibility(View.VISIBLE);
                dismissLoading();
                break;

            default:
                break;
        }

        switch (queryMode) {
            case SEARCH_PROMPT:
                // Only the prompt mode wires Enter on the search field at setup; SEARCH_STRING
                // wires it again in the -2 branch of handleLoaderResults.
                setUpSearchFieldListener();
                break;

            case MOST_POPULAR:
            case TOP_RATED:
            case MOST_VIEWED:
                periodRadioGroup = (RadioGroup) findViewById(R.id.periodRadioGroup);
                periodRadioGroup.setOnCheckedChangeListener(new PeriodRadioGroupOnCheckedChangeListener());
                ((RadioButton) findViewById(R.id.periodDay)).setChecked(true);
                searchQuery = queryText;
                break;

            default:
                break;
        }

        // SEARCH_PROMPT reaches here too and loads with a null query.
        loadVideos(searchQuery);

    }

    private void loadVideos(String searchQuery) {
        // The final false marks a first page, so loaderCallback clears the feed; the two nulls
        // mean no channel and no playlist.
        youTubeModule.loadYoutubeData(queryMode, loaderCallback, searchQuery, null, null, false);
    }

    private void setUpSearchFieldListener() {

        this.editText = (EditText) findViewById(R.id.search);

        // A layout without the search field leaves editText null and no listener is set.
        if (this.editText != null) {

            this.editText.setHint(CommonUtils.getStringFromRes("YTSearch"));
            this.editText.setBackgroundColor(0xffffffff);
            this.editText.setTextColor(0xff000000);

            this.editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on the key-down half keeps one Enter press from starting two
                    // searches, and returning true consumes the key so the field does not handle
                    // it.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        searchAction(v);
                        return true;
                    }
                    return false;
                }
            });

        }
    }

    /**
     * Turns the footer into a tappable "more" row with its spinner hidden; before the footer
     * exists this does nothing.
     */
    private void addMorePrompt() {
        if (moreView != null) {
            final TextView tv = (TextView) moreView.findViewById(R.id.text);
            tv.setText(CommonUtils.getStringFromRes("more_"));
            moreView.setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
            final ProgressBar pb = (ProgressBar) moreView.findViewById(R.id.progressBar);
            pb.setVisibility(View.GONE);

            moreView.setOnClickListener(new NoFastClick.ViewOnClickListener() {
                @Override
                public void doOnClick(View v) {
                    // The listener is removed before loading so repeated taps cannot queue several
                    // loads; another addMorePrompt call re-arms it.
                    moreView.setOnClickListener(null);
                    loadMoreResults();
                }
            });
        }
    }

    /**
     * Blocks navigation and shows the loading text and spinner; the -4 branch of
     * handleLoaderResults restores both.
     */
    private void loadMoreResults() {
        setNavigable(false);
        final TextView tv = (TextView) moreView.findViewById(R.id.text);
        tv.setText(CommonUtils.getStringFromRes("loading_"));
        final ProgressBar pb = (ProgressBar) moreView.findViewById(R.id.progressBar);
        pb.setVisibility(View.VISIBLE);
        // Passes loaderCallback, unlike the scroll listener's no-argument loadMore.
        youTubeModule.loadMore(loaderCallback);
    }

    /**
     * Maps a negative result code to a screen change. Branches that swap in gen_centered_message
     * replace the list layout; branches that break fall through to the shared tail that restores
     * navigation and dismisses loading, while those that return skip it.
     */
    private void handleLoaderResults(int loaderResult) {
        switch (loaderResult) {
            case -17:
                setContentView(R.layout.gen_centered_message);
                ((TextView) findViewById(R.id.centeredText)).setText(CommonUtils.getStringFromRes("YTAuthFail"));
                break;
            case -19:
                setContentView(R.layout.gen_centered_message);
                ((TextView) findViewById(R.id.centeredText)).setText(CommonUtils.getStringFromRes("YTProfileErr"));
                break;
            case -18:
                UIUtils.showConnectionRelatedDialog(CommonUtils.getStringFromRes("YTConnFail"), null, true,
                        BrowseActivityGroup.instance);
                setContentView(R.layout.gen_centered_message);
                break;
            case -5:
                UIUtils.showConnectionRelatedDialog(null, CommonUtils.getStringFromRes("YTResultsErr"), true,
                        BrowseActivityGroup.instance);
                break;
            case -6:
                UIUtils.showConnectionRelatedDialog(null, CommonUtils.getStringFromRes("YTAcquireProblem"), true,
                        BrowseActivityGroup.instance);
                break;

            case -16:
                setContentView(R.layout.gen_centered_message);
                ((TextView) findViewById(R.id.centeredText)).setText(CommonUtils.getStringFromRes("YTOperationCanceled"));
                break;

            case -12:
                // Leaves the screen and returns, skipping the shared tail.
                back();
                return;

            // Reached from loaderCallback whenever the feed is empty after a load.
            case -1:
                setContentView(R.layout.gen_centered_message);
                ((TextView) findViewById(R.id.centeredText)).setText(R.string.no_videos_found);
                break;

            case -4:
                // Hands the feed list itself to the adapter, then hides the footer and spinner and
                // restores navigation.
                adapter.addDataToModel(feed);
                adapter.notifyDataSetChanged();

                final TextView tv = (TextView) moreView.findViewById(R.id.text);
                moreView.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
                final ProgressBar pb = (ProgressBar) moreView.findViewById(R.id.progressBar);
                pb.setVisibility(View.GONE);
                setNavigable(true);
                return;

            case -3:
                addMorePrompt();
                return;

            case -2:
                // Of all modes, only SEARCH_STRING does anything here, re-wiring the Enter key on
                // the search field.
                switch (queryMode) {
                    case FEATURED:
                    case MOST_POPULAR:
                    case MOST_RECENT:
                    case MOST_VIEWED:
                    case TOP_RATED:
                    case USER_FAVORITES:
                    case USER_UPLOADS:
                        break;
                    case USER_PLAYLIST:
                        break;
                    case SEARCH_STRING:
                        setUpSearchFieldListener();
                        break;
                    default:
                        break;
                }
                
                // The footer is inflated once and kept hidden until addMorePrompt shows it.
                if (moreView == null) {
                    // Setup the "More.." at list view footer
                    moreView = this.getLayoutInflater().inflate(R.layout.browse_tube_more, null);
                    listView.addFooterView(moreView);
                    final TextView tv1 = (TextView) moreView.findViewById(R.id.text);
                    moreView.setVisibility(View.GONE);
                    tv1.setVisibility(View.GONE);
                    final ProgressBar pb1 = (ProgressBar) moreView.findViewById(R.id.progressBar);
                    pb1.setVisibility(View.GONE);
                    
                }

                // Replaces the adapter from onCreate with a new one over the same feed and
                // re-installs the click and scroll listeners.
                adapter = new YouTubeAdapter(this, feed);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new OnRowClickListener());
                initListViewListener();
                break;
            default:
                return;
        }

        // Shared tail for branches that break out of the switch.
        setNavigable(true);
        if (adapter != null)
            adapter.notifyDataSetChanged();
        dismissLoading();
    }

    private class PeriodRadioGroupOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // The period goes to queryText and reloads the list for it.
            switch (checkedId) {
                case R.id.periodDay:
                    queryText = "today";
                    break;
                case R.id.periodWeek:
                    queryText = "this_week";
                    break;
                case R.id.periodAll:
                    queryText = "all_time";
                    break;
                // An unknown id leaves queryText unchanged but still reloads with it.
                default:
                    break;
            }
            // A first-page load, so the callback clears the old rows before adding the new
            // period's results.
            loadVideos(queryText);

        }
    }

    /**
     * Folder rows drill into a playlist or channel; any other row plays.
     */
    private class OnRowClickListener extends NoFastClick.AdapterViewOnItemClickListener {
        /**
         * Builds a MediaItem for every feed entry with the same format and passes position so the
         * prompt starts at the tapped row; tapping row 3 of 25 hands over all 25 items starting at
         * index 3.
         */
        private void play(final int format, int position) {

            ArrayList<MediaItem> pl = new ArrayList<MediaItem>();

            final YouTubeData video = feed.get(position);

            for (YouTubeData pv : feed) {
                pl.add(createMediaItem(pv, format));
            }

            UIUtils.showPlaybackPrompt(YouTubeListActivity.this, pl, position, true);

        }

        YouTubeData video;

        /**
         * If playableUrls is set and the current UPnP device alias differs from one fixed alias
         * string, the user picks between the first two formats: the negative button, labelled with
         * entry 0, plays format 8 and the positive, labelled with entry 1, plays format 3. This
         * needs at least two entries; otherwise format 3 plays directly.
         */
        public void doOnItemClickOld(final int position) {
            final YouTubeData data = feed.get(position);

            if (data.playableUrls != null && !UPnPController.getCurrentDeviceAlias().equals("PanasonicTV")) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(UIUtils.dialogContext);
                builder.setTitle(CommonUtils.getStringFromRes("YTMultipleFormats"))
                        .setMessage(CommonUtils.getStringFromRes("YTSelectFormat")).setCancelable(true)
                        .setNegativeButton(data.playableUrls.get(0).format, new NoFastClick.DialogInterfaceOnClickListener() {
                            @Override
                            public void doOnClick(DialogInterface dialog, int id) {
                                play(8, position);
                                dialog.cancel();
                            }
                        }).setPositiveButton(data.playableUrls.get(1).format, new NoFastClick.DialogInterfaceOnClickListener() {
                            @Override
                            public void doOnClick(DialogInterface dialog, int id) {
                                play(3, position);
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            } else {
                play(3, position);
            }
        }

        /**
         * Copies the values in ascending key order, which is SparseArray's index order; a null
         * array gives null, not an empty list.
         */
        public <C> List<C> asList(SparseArray<C> sparseArray) {
            if (sparseArray == null) {
                return null;
            }
            List<C> arrayList = new ArrayList<C>(sparseArray.size());
            for (int i = 0; i < sparseArray.size(); i++) {
                arrayList.add(sparseArray.valueAt(i));
            }
            return arrayList;
        }

        @Override
        public void doOnItemClick(AdapterView<?> parent, View view, int position, long id) {
            final YouTubeData data = feed.get(position);

            // A folder tap loads a fresh first page into this same list; in modes other than the
            // two below it does nothing.
            if (data.type == YouTubeData.Type.FOLDER) {
                if (queryMode == Mode.USER_PLAYLIST) {

                    youTubeModule.loadYoutubeData(queryMode, loaderCallback, null, null, data.mPlaylist, false);

                } else if (queryMode == Mode.USER_SUBSCRIPTIONS) {

                    // A non-blank playlist id opens that playlist; otherwise the channel is loaded
                    // and its subscription playlists are requested separately.
                    if (data.mPlaylist != null && data.mPlaylist.trim().length() > 0) {

                        youTubeModule.loadYoutubeData(queryMode, loaderCallback, null, null, data.mPlaylist, false);

                    } else {

                        youTubeModule.loadYoutubeData(queryMode, loaderCallback, null, data.mChannel, null, false);
                        youTubeModule.loadSubscriptionPlaylists(data.mChannel);

                    }

                }
            } else {
                play(3, position);
            }
        }
    }

    /*
     * endregion
     */

    public void searchAction(View v) {
        // Guarded by NoFastClick so a quick second Enter or tap is ignored; postClick runs only
        // when preClick let the click through.
        if (NoFastClick.preClick()) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            final Args youTubeArgs = (Args) args;
            // Writes the new mode and text back into args as well, so they agree with the fields
            // initialSetup reads.
            queryMode = youTubeArgs.queryMode = Mode.SEARCH_STRING;
            queryText = youTubeArgs.queryText = ((EditText) findViewById(R.id.search)).getText().toString();

            initialSetup();
            NoFastClick.postClick();
        }
    }

    /**
     * Called from onCreate and again whenever the -2 branch rebuilds the adapter.
     */
    private void initListViewListener() {
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                if (youTubeModule != null) {
                    // Ignores page and totalItemsCount and uses the no-argument loadMore, leaving
                    // paging state to YouTubeModule.
                    youTubeModule.loadMore();
                }

            }
        });
    }

    /**
     * Both URIs are set to an empty string, so the item is identified by its YouTube id and app
     * type. The chosen format goes into the description as text, e.g. 3 becomes "3".
     */
    private MediaItem createMediaItem(YouTubeData video, int format) {

        MediaItem mediaItem = new MediaItem();

        mediaItem.setType(MediaItem.Type.VIDEO);
        mediaItem.setTitle(video.mTitle);
        mediaItem.setCodec("1/2/1");
        mediaItem.setContentType("video/mp4");

        mediaItem.setIconURI(video.mThumbnail);

        String hdVideoURI = "";

        mediaItem.setYoutubeId(video.mVideo);
        mediaItem.setURI(hdVideoURI);
        mediaItem.setBaseURI(hdVideoURI);
        mediaItem.setAppType(MediaItem.AppType.YOUTUBE);
        mediaItem.setCreator(video.mDescription);
        // Rounds the millisecond duration from getDurationMS to a whole number.
        mediaItem.setDuration(Math.round(video.getDurationMS()));
        Date d = new Date(video.mPublishedDate);
        // Day, month and two-digit year, formatted in the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        String sDate = sdf.format(d);
        mediaItem.setDate(sDate);
        mediaItem.setObjectId("" + video.mID);
        mediaItem.setDescription("" + format);

        return mediaItem;

    }

}
