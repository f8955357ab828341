/*
 * Shows a paged list of video podcast entries for one channel, several channels, or the featured
 * or recent feeds, and opens a playback prompt for a tapped entry. ContentTask fetches the full
 * list of content ids in the background. loadContent then pulls details for a batch starting at
 * pos and sorts them newest first, and the results are appended on the UI thread to both the
 * adapter model and miList. Task progress codes are routed through serveTaskProgress, which also
 * starts a fresh ContentTask when the footer view is tapped. ImageDownloader polls the shared
 * urlToLoad queue, locking on the downloader object, and stores thumbnails in loadedBitmaps, which
 * the adapter reads.
 */
package com.calvinix.activities.browse.videopodcasts;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.huber.youtubeExtractor.YouTubeUriExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.calvinix.R;
import com.calvinix.activities.myzappo.MyCalviNixActivityGroup;
import com.calvinix.activities.myzappo.VPHistory;
import com.calvinix.adapters.VideoPodcastsAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.common.Pair;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.MediaItem;
import com.calvinix.model.videopodcast.Content;
import com.calvinix.model.videopodcast.ContentWithStatus;
import com.calvinix.network.ws.WebServiceCall;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContentListActivity extends CommonActivity {

    private static final Logger logger = LoggerFactory.getLogger(ContentListActivity.class);

    // Progress codes handled by serveTaskProgress
    private static final int UPDATE_LABELS = -2;
    private static final int CONTENT_ERROR = -1;
    private static final int UPDATE_TABLE = 1;
    /**
     * SHOULD_LOAD_MORE is not published by ContentTask; the footer click passes it to
     * serveTaskProgress directly on the UI thread.
     */
    private static final int SHOULD_LOAD_MORE = 3;
    private static final int LOAD_IMAGES = 4;
    private static final int WS_ERROR = 5;
    private static final int UPDATE_TABLE_UI = 6;
    private static final int BACK = 7;

    /**
     * Playable items built from loaded content, appended in the same runnable and order as the
     * adapter model, so one list position indexes both.
     */
    private ArrayList<MediaItem> miList = new ArrayList<MediaItem>();
    /**
     * Failing call status, written by ContentTask just before it publishes WS_ERROR and read when
     * the error dialog is shown.
     */
    private WebServiceCall.CallStatus status;
    /**
     * When non-null, ContentTask gathers ids from each listed channel instead of using channelId.
     */
    List<Integer> channelIdList = null;
    /**
     * Full id list from the last successful id request; loadContent reads it in batches starting
     * at pos.
     */
    private List<Integer> allContentIdsToLoad;
    private ContentTask contentTask;
    /**
     * Index into the id list of the next id to request; it is never reset, so each new ContentTask
     * continues where the previous page stopped.
     */
    private int pos;
    /**
     * Set by loadContent to true while ids remain past pos, which decides whether the footer shows
     * the more text or is hidden.
     */
    private boolean showNext = false;
    private View moreView;
    /**
     * Cleared by updateTableUI after the first page; selects whether ContentTask publishes
     * UPDATE_TABLE or LOAD_IMAGES.
     */
    private boolean firstRun = true;
    private boolean showInfo = true;
    private ImageDownloader downloadThread;

    /**
     * Maps urls to loaded Bitmaps.
     */
    private LinkedHashMap<String, Bitmap> loadedBitmaps;

    /**
     * Queue of image urls for ImageDownloader; producers fill it and the downloader takes entries
     * while locked on downloadThread.
     */
    private List<String> urlToLoad;

    private VideoPodcastsAdapter adapter;
    /**
     * Values for channelId that select a feed instead of a real channel; FEATURED and NEW pick
     * their own web-service calls in ContentTask.
     */
    public static final int LIST = -1;
    public static final int FEATURED = -2;
    public static final int NEW = -3;
    public static String searchString = null;
    int channelId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Args must be read before the task starts, because ContentTask picks its web-service call
        // from channelId and channelIdList.
        loadDataFromArgs();
        allContentIdsToLoad = new ArrayList<>();
        setContentView(R.layout.browse_vp_main);

        loadedBitmaps = new LinkedHashMap<>();
        urlToLoad = new LinkedList<>();
        miList = new ArrayList<>();
        // The adapter shares loadedBitmaps, so images stored by the downloader show up on the next
        // notifyDataSetChanged.
        adapter = new VideoPodcastsAdapter(this, loadedBitmaps);

        // The downloader starts before any url is queued and keeps polling the empty queue until
        // the first page arrives.
        downloadThread = new ImageDownloader();
        downloadThread.execute();
        ListView lv = findViewById(R.id.mainList);
        lv.setDrawingCacheEnabled(false);

        moreView = getLayoutInflater().inflate(R.layout.browse_tube_more, null);
        moreView.setOnClickListener(new NoFastClick.ViewOnClickListener() {
            @Override
            public void doOnClick(View v) {
                // The loading state shows at once; the new task later switches the footer to the
                // more text or hides it.
                setAndShowLoadingText();
                serveTaskProgress(SHOULD_LOAD_MORE);
            }
        });
        // Stays -1 unless exactly one channel is shown, and the favorite button needs a
        // non-negative id, so the feed codes never get it.
        int favoriteContentId = -1;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes both the adapter model and miList, which grow together.
                trackEvent("VideoPodcast", "Played", adapter.getModel().get(position).getContent().getTitle());
                retrievePlayableLink(miList, position, true);

                UIUtils.showPlaybackPrompt(ContentListActivity.this, miList, position, true);
                adapter.notifyDataSetChanged();
            }
        });

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // On idle, the queue is replaced with the urls of the rows now visible, so images
                // for rows scrolled away are no longer downloaded.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    synchronized (downloadThread) {
                        urlToLoad.clear();
                        addUrlToList();
                    }
                }
            }
        });
        // The footer stays hidden until a page reports that more ids remain.
        setVisibleMore(View.GONE);
        lv.addFooterView(moreView);
        lv.setAdapter(adapter);

        showLoading(false, false);
        // This task loads the first page; later pages come from SHOULD_LOAD_MORE.
        contentTask = new ContentTask(this);
        contentTask.execute();

        if (channelIdList == null) {
            favoriteContentId = channelId;
        } else if (channelIdList.size() == 1) {
            favoriteContentId = channelIdList.get(0);
        }

        // A final copy lets the click listener capture it; once the favorite is added the button
        // is removed.
        final int channelToAddInButton = favoriteContentId;
        if (channelToAddInButton >= 0 && !VPHistory.isFavorite(channelToAddInButton)) {
            configureRightButton(CommonUtils.getStringFromRes("VPAdd"), new NoFastClick.ViewOnClickListener() {
                @Override
                public void doOnClick(View v) {
                    VPHistory.addVPFavorite(channelToAddInButton, getTitle().toString());
                    configureRightButton((String) null);
                }
            });
        }

        showAds = true;
        showInfo = true;
    }

    private void retrievePlayableLink(final ArrayList<MediaItem> miList, final int index, final boolean changeTab) {
        final MediaItem item = miList.get(index);
        new YouTubeUriExtractor(this) {
            @Override
            public void onUrisAvailable(String videoId, String videoTitle, SparseArray<YtFile> ytFiles) {
                if (ytFiles != null) {
                    int itag = 22;
                    ytFiles.get(itag).getUrl();
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Cancelling clears the task's keepWorking flag so web-service calls in progress can stop.
        cancelContentTask();
        super.onDestroy();

        // The downloader checks shouldWork before each url and after each 200 ms sleep, so it ends
        // after at most one more download or sleep.
        downloadThread.shouldWork = false;
        clearImages();
        miList.clear();
        showInfo = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        showInfo = true;
        updateLabels();
    }

    @Override
    protected void onPause() {
        super.onPause();
        showInfo = false;
    }

    /**
     * Args for a single channel or for one of the LIST, FEATURED or NEW codes; channelIdList stays
     * null.
     */
    public static ActivityArgs createArgs(final int channelId) {
        Args newArgs = new Args();
        newArgs.channelId = channelId;
        return newArgs;
    }

    /**
     * Args for several channels; channelId stays -1, so ContentTask takes the multi-channel
     * branch, and a one-element list still gets the favorite button.
     */
    public static ActivityArgs createArgs(List<Integer> channelIdList) {
        Args newArgs = new Args();
        newArgs.channelIdList = channelIdList;
        return newArgs;
    }

    private void loadDataFromArgs() {
        // The cast requires the activity to be started with Args made by createArgs.
        Args contentArgs = (Args) this.args;
        channelIdList = contentArgs.channelIdList;
        channelId = contentArgs.channelId;
    }

    public static class Args extends ActivityArgs {
        int channelId = -1;
        List<Integer> channelIdList = null;
    }

    @Override
    public void applicationPause() {
        cancelContentTask();
    }

    private void cancelContentTask() {
        if (contentTask != null && !contentTask.isCancelled()) {
            contentTask.cancel(true);
        }
    }

    @Override
    public void applicationResume() {
    }

    /**
     * Recomputes every row's badge from VPHistory: new takes precedence over unplayed, and watched
     * rows get the default status.
     */
    private void updateLabels() {
        ArrayList<ContentWithStatus> list = adapter.getModel();
        for (int i = 0; i < list.size(); i++) {
            ContentWithStatus c = list.get(i);
            if (VPHistory.isNew(c.getContent())) {
                c.setContentStatus(ContentWithStatus.ContentStatus.STATUS_NEW);
            } else if (VPHistory.isWatched(c.getContent().getId()) == false) {
                c.setContentStatus(ContentWithStatus.ContentStatus.STATUS_UNPLAYED);
            } else {
                c.setContentStatus(ContentWithStatus.ContentStatus.STATUS_DEFAULT);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Goes through serveTaskProgress so outside callers get the same label refresh as the task's
     * UPDATE_LABELS code.
     */
    public void updateStatusLabels() {
        serveTaskProgress(UPDATE_LABELS);
    }

    /**
     * Fills 25 slots with contents that have a best file, requesting as many ids as slots remain
     * and advancing pos past them, so contents without a file are replaced from the following ids.
     * Example: pos 0, total 60, and 20 usable contents among the first 25 leave 5 slots, so the
     * next pass asks for ids 25 to 29 and pos ends at 30.
     */
    private ArrayList<Content> loadContent(final List<Integer> contentIds,
                                           AtomicBoolean keepWorking) {
        ArrayList<Content> sortedList = new ArrayList<Content>();

        int slots = 25;
        final int total = contentIds.size();
        // The loop ends when every slot is filled or the id list is exhausted.
        while (slots != 0) {
            List<Integer> ids = new ArrayList<Integer>();
            int end = pos + slots;
            int i;
            for (i = pos; i < end && i < total; i++) {
                int id = contentIds.get(i);
                ids.add(id);
            }
            // pos is the activity field, so the next page resumes from here.
            pos = i;
            List<Content> list;
            list = WebServiceCall.getVideos(ids, keepWorking).first;
            for (Content content : list) {
                if (content.getBestFile() != null) {
                    String img = content.getImage();
                    if (img == null) {
                        img = content.getChannelImage();
                    }
                    sortedList.add(content);
                    slots--;
                }
            }
            // Stops once every id has been requested, even with slots left, so the last page can
            // be shorter.
            if (pos == total) {
                break;
            }
        }

        // Only this page is sorted; rows already in the adapter keep their place, so ordering is
        // newest first within each page.
        Collections.sort(sortedList, new Comparator<Content>() {

            @Override
            public int compare(Content object1, Content object2) {
                Date date2 = object2.getDate();
                Date date1 = object1.getDate();

                // Later dates come first, undated contents go last, and two undated ones compare
                // equal.
                return date1 == null && date2 == null ? 0
                        : date1 == null && date2 != null ? 1
                        : date1 != null && date2 == null ? -1
                        : date2.compareTo(date1);
            }
        });

        logger.info("Position: " + pos);
        // pos at or past total means no further page, which hides the footer.
        if (pos >= total) {
            showNext = false;
        } else {
            showNext = true;
        }
        return sortedList;
    }

    /**
     * Called from ContentTask.onProgressUpdate and from UI listeners; each code maps to one UI
     * step.
     */
    private void serveTaskProgress(int result) {
        switch (result) {
            case UPDATE_LABELS: {
                updateLabels();
                break;
            }
            case CONTENT_ERROR: {
                UIUtils.showConnectionRelatedDialog(CommonUtils.getStringFromRes("back"),
                        CommonUtils.getStringFromRes("VPDataErr"), true, MyCalviNixActivityGroup.instance);
                break;
            }
            case SHOULD_LOAD_MORE: {
                // The new ContentTask refetches the id list and, because pos is kept, loads the
                // following page.
                contentTask = new ContentTask(this);
                contentTask.execute();
                break;
            }
            case WS_ERROR:
                UIUtils.showWSErrorDialog(status, true, getCurrentActivityGroup());
                break;
            // UPDATE_TABLE_UI goes through updateTable, which queues visible image urls via
            // LOAD_IMAGES.
            case UPDATE_TABLE_UI: {
                updateTable();
                break;
            }
            case LOAD_IMAGES: {
                synchronized (downloadThread) {
                    addUrlToList();
                }
                break;
            }
            // Published only for the first page: hides the loading screen through updateTableUI,
            // then queues urls of the visible rows.
            case UPDATE_TABLE:
                updateTableUI();
                final ListView lv = (ListView) findViewById(R.id.mainList);
                lv.setDrawingCacheEnabled(false);
                final int start = lv.getFirstVisiblePosition();
                final int end = lv.getLastVisiblePosition();
                synchronized (downloadThread) {
                    for (int i = start; i < end; i++) {
                        String img = adapter.getModel().get(i).getContent().getImage();
                        if (img == null) {
                            img = adapter.getModel().get(i).getContent().getChannelImage();
                        }
                        // The contains check keeps each url in the queue at most once.
                        if (!urlToLoad.contains(img)) {
                            urlToLoad.add(img);
                        }
                    }
                }
                break;
            case BACK: {
                navigateBack();
                break;
            }
        }
    }

    /**
     * Background loop that downloads queued thumbnails one at a time at 68 dip square and keeps
     * running until shouldWork is cleared.
     */
    private class ImageDownloader extends AsyncTask<Void, Void, Void> {

        /**
         * Cleared in onDestroy to end the loop.
         */
        boolean shouldWork = true;

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the UI thread after each stored bitmap so visible rows redraw with it.
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("ContentList | ImageDownloader");
            String url;

            while (shouldWork) {
                while (urlToLoad.size() > 0 && shouldWork) {
                    // The head is taken under the same lock the producers hold, so clearing or
                    // refilling the queue cannot interleave with the removal.
                    synchronized (downloadThread) {
                        url = urlToLoad.get(0);
                        urlToLoad.remove(0);
                    }
                    Bitmap b = IOUtils.getBitmapFromUrl(url, dip(68), dip(68));

                    // Bitmaps of one pixel or less in either dimension are dropped, leaving that
                    // row without its image.
                    if (b != null && b.getHeight() > 1 && b.getWidth() > 1) {
                        final String loadedUrl = url;
                        final Bitmap loadedBitmap = b;
                        // loadedBitmaps is written on the UI thread, where the adapter reads it.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                loadedBitmaps.put(loadedUrl, loadedBitmap);
                            }
                        });
                        publishProgress();
                    }
                }
                // While the queue is empty, it is checked again every 200 ms.
                SystemClock.sleep(200);
            }
            return null;
        }
    }

    /**
     * Loads one page: waits for the history sync, fetches the id list for the selected source,
     * loads details through loadContent, appends them on the UI thread and publishes the codes
     * that drive the UI steps.
     */
    private class ContentTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Passed to every web-service call; cancel clears it so those calls can stop early.
         */
        volatile AtomicBoolean keepWorking = new AtomicBoolean(true);

        CommonActivity activity;

        public ContentTask(CommonActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            serveTaskProgress(values[0]);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("ContentList | ContentTask");
            long start = Calendar.getInstance().getTimeInMillis();

            try {
                // A failed sync shows the data error dialog and nothing is loaded.
                boolean successfullySynced = VPHistory.waitUntilFinished(activity);
                if (!successfullySynced) {
                    publishProgress(CONTENT_ERROR);
                } else {
                    Pair<List<Integer>, WebServiceCall.CallStatus> response;
                    if (channelId == NEW) {
                        response = WebServiceCall.getContentList("recent",
                                keepWorking);
                    } else if (channelId == FEATURED) {
                        response = WebServiceCall.getFeatured(keepWorking);
                    } else if (channelIdList == null) {
                        response = WebServiceCall.getChannelVideos(channelId,
                                keepWorking);
                    } else {
                        // Merges ids from each channel: the result is OK if any channel succeeds;
                        // with one channel its own failure status is kept, and with several
                        // failing channels it stays BAD_RESPONSE.
                        List<Integer> ids = new ArrayList<Integer>();
                        WebServiceCall.CallStatus status = WebServiceCall.CallStatus.BAD_RESPONSE;
                        WebServiceCall.CallStatus localStatus;
                        for (Integer id : channelIdList) {
                            Pair<List<Integer>, WebServiceCall.CallStatus> localResponse = WebServiceCall.getChannelVideos(
                                    id, keepWorking);
                            localStatus = localResponse.second;
                            if (localStatus == WebServiceCall.CallStatus.OK) {
                                ids.addAll(localResponse.first);
                                status = WebServiceCall.CallStatus.OK;
                            } else if (channelIdList.size() == 1) {
                                status = localStatus;
                            }
                        }
                        // Merged ids are ordered highest first; ids appearing in several channels
                        // are kept twice.
                        Collections.sort(ids);
                        Collections.reverse(ids);
                        response = new Pair<>(ids, status);
                    }
                    if (response.second == WebServiceCall.CallStatus.OK) {
                        // Replaced on every run while pos is kept, so loadContent continues from
                        // the previous page's end.
                        allContentIdsToLoad = response.first;
                        long part1 = Calendar.getInstance().getTimeInMillis();
                        logger.info("base load " + (part1 - start));

                        ArrayList<Content> contents = loadContent(allContentIdsToLoad,
                                keepWorking);
                        ArrayList<ContentWithStatus> model = new ArrayList<>();

                        for (int i = 0; i < contents.size(); i++) {
                            ContentWithStatus cws = new ContentWithStatus(contents.get(i));
                            model.add(cws);
                        }

                        // The model is extended on the UI thread, where the list reads it.
                        final ArrayList<ContentWithStatus> page = model;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.getModel().addAll(page);
                                // miList grows in the same runnable and order as the model,
                                // keeping their positions aligned for the click handler.
                                for (ContentWithStatus content : page) {
                                    miList.add(createMediaItem(content.getContent()));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                        publishProgress(UPDATE_LABELS);

                        long part2 = Calendar.getInstance().getTimeInMillis();
                        logger.info("final load " + (part2 - part1));

                        // The footer helpers post to the UI thread themselves, so they can be
                        // called from this background thread.
                        if (showNext) {
                            setAndShowMoreText();
                        } else {
                            setVisibleMore(View.GONE);
                        }
                        long end = Calendar.getInstance().getTimeInMillis();
                        logger.info("Loop " + (end - part2));

                        // Only the first page hides the loading screen through UPDATE_TABLE; later
                        // pages just queue images.
                        if (firstRun) {
                            publishProgress(UPDATE_TABLE);
                        } else {
                            publishProgress(LOAD_IMAGES);
                        }
                        publishProgress(UPDATE_TABLE_UI);
                    } else {
                        status = response.second;
                        // No error dialog when the task was cancelled, since keepWorking is then
                        // false.
                        if (keepWorking.get()) {
                            publishProgress(WS_ERROR);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception cancels the task and navigates back out of the list.
                cancel(true);
                publishProgress(BACK);
            }
            return null;
        }

        @Override
        public final boolean cancel(boolean mayInterruptIfRunning) {
            keepWorking.set(false);
            return super.cancel(mayInterruptIfRunning);
        }
    }

    private void clearImages() {
        Object[] values = loadedBitmaps.values().toArray();
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                bitmaps.add((Bitmap) values[i]);
            }
        }

    }

    private void updateTableUI() {
        dismissLoading();
        firstRun = false;
    }

    private void updateTable() {
        serveTaskProgress(LOAD_IMAGES);
    }

    /**
     * Needs getBestFile to be non-null, which holds for every content loadContent returns.
     */
    private MediaItem createMediaItem(Content content) {
        MediaItem mi = new MediaItem();
        String url = content.getBestFile().getUrl();
        mi.setURI(url);
        mi.setBaseURI(url);
        mi.setCodec(content.getBestFile().getCodec());
        mi.setTitle(content.getTitle());
        String mimeType = content.getBestFile().getMime();
        // Keeps the subtype of the file's mime type and forces the video type: application/mp4
        // becomes video/mp4.
        mimeType = "video" + mimeType.substring(mimeType.lastIndexOf('/'));
        mi.setContentType(mimeType);
        mi.setType(MediaItem.Type.VIDEO);
        String image = content.getImage();
        if (image == null) {
            image = content.getChannelImage();
        }
        mi.setIconURI(image);
        mi.setAppType(MediaItem.AppType.VIDEO_PODCAST);
        mi.setChannel(content.getChannel());
        mi.setCreator(content.getChannel());
        // The description field carries the channel id as text, and the object id carries the
        // content id.
        mi.setDescription(content.getChannelId() + "");
        mi.setObjectId(content.getId() + "");
        mi.setDuration(content.getBestFile().getSeconds());
        // A null date leaves the item's date unset instead of failing the whole item.
        try {
            mi.setDate(CommonUtils.dateFormat.format(content.getDate()));
        } catch (NullPointerException e) {
        }
        return mi;
    }

    /**
     * Posts to the UI thread so ContentTask can call it; footer, text and spinner all take the
     * same visibility.
     */
    private void setVisibleMore(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moreView.setVisibility(visibility);
                TextView tv = (TextView) moreView.findViewById(R.id.text);
                tv.setVisibility(visibility);

                ProgressBar pb = (ProgressBar) moreView.findViewById(R.id.progressBar);
                pb.setVisibility(visibility);
            }
        });
    }

    /**
     * Touches views directly, so it must run on the UI thread; its only caller is the footer
     * click.
     */
    private void setAndShowLoadingText() {
        moreView.setVisibility(View.VISIBLE);
        TextView tv = (TextView) moreView.findViewById(R.id.text);
        tv.setText(CommonUtils.getStringFromRes("loading_"));
        tv.setVisibility(View.VISIBLE);

        ProgressBar pb = (ProgressBar) moreView.findViewById(R.id.progressBar);
        pb.setVisibility(View.VISIBLE);
    }

    /**
     * Posts to the UI thread; shows the more text with the spinner hidden.
     */
    private void setAndShowMoreText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moreView.setVisibility(View.VISIBLE);
                TextView tv = (TextView) moreView.findViewById(R.id.text);
                tv.setText(CommonUtils.getStringFromRes("more_"));
                tv.setVisibility(View.VISIBLE);

                ProgressBar pb = (ProgressBar) moreView.findViewById(R.id.progressBar);
                pb.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Callers hold the downloadThread lock. Queues urls for the visible rows plus the row after
     * the last visible one when the model has more, with end exclusive. Example: rows 3 to 9
     * visible in a 20-row model raise end to 10, so rows 3 to 9 are queued; when the footer is
     * last visible its position equals the model size, so end is not raised and no index runs past
     * the model.
     */
    private void addUrlToList() {
        final ListView lv = (ListView) findViewById(R.id.mainList);
        lv.setDrawingCacheEnabled(false);
        final int start = lv.getFirstVisiblePosition();
        int end = lv.getLastVisiblePosition();
        if (end < adapter.getModel().size()) {
            end++;
        }

        String img;
        for (int i = start; i < end; i++) {
            img = adapter.getModel().get(i).getContent().getImage();
            // Rows without their own image fall back to the channel image.
            if (img == null) {
                img = adapter.getModel().get(i).getContent().getChannelImage();
            }
            if (!urlToLoad.contains(img)) {
                urlToLoad.add(img);
            }
        }
    }

}
