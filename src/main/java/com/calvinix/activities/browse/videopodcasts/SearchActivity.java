/*
 * Runs a text search over video podcasts and shows the results as a paged list with thumbnails.
 * Entering text (the Enter key or searchAction) or choosing a sort order tears the screen down
 * with reset() and rebuilds it with initialSetup(), which starts a ContentTask. That task fetches
 * the result ids, loads one page of playable videos and reports back through numeric codes that
 * serveTaskProgress handles. A long-lived ImageDownloader polls the shared urlToLoad queue, which
 * is refilled and drained while holding the downloader object's lock, and fills loadedBitmaps, the
 * same map the adapter draws from. The footer view requests the next page by advancing range.
 */
package com.calvinix.activities.browse.videopodcasts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.activities.myzappo.VPHistory;
import com.calvinix.adapters.VideoPodcastsAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.common.Pair;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.MediaItem;
import com.calvinix.model.videopodcast.Content;
import com.calvinix.model.videopodcast.ContentWithStatus;
import com.calvinix.network.ws.WebServiceCall;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchActivity extends CommonActivity {

	/**
	 * Negative sentinels for channelId; onCreate sets SEARCH_PROMPT.
	 */
	public static final int SEARCH_PROMPT = -4;
	public static final int SEARCH_STRING = -5;
	private static final Class<?> clazz = SearchActivity.class;
	
	int channelId;
	/**
	 * Thumbnails keyed by image URL, shared by reference with the adapter; ImageDownloader writes
	 * to it only on the UI thread, and clearImages sets it to null.
	 */
	private LinkedHashMap<String, Bitmap> loadedBitmaps;
	/**
	 * URLs waiting for ImageDownloader, taken from the head; refills and removals happen while
	 * holding the downloadThread monitor.
	 */
	private List<String> urlToLoad;
	/**
	 * Result of the last search call: element 0 is the total hit count, and the rest are video
	 * ids.
	 */
	private List<Integer> contentIds;
	private VideoPodcastsAdapter adapter;
	private ImageDownloader downloadThread;
	List<Integer> channelIdList = null;
	/**
	 * Playback items kept in the same order as the adapter's model, so one list position indexes
	 * both.
	 */
	private ArrayList<MediaItem> miList = new ArrayList<MediaItem>();
	/**
	 * Set by loadContent; tells ContentTask whether the footer should offer another page.
	 */
	private boolean showNext = false;
	/**
	 * True until the first page is shown; selects progress code 1 rather than 4.
	 */
	private boolean firstRun = true;
	/**
	 * Zero-based page number sent with the search; each footer click increments it.
	 */
	private int range = 0;
	/**
	 * Cursor into contentIds, advanced by loadContent.
	 */
	private int pos;
	private ListView lv;
	private View moreView;
	private EditText searchText;
	private RadioGroup radioGroup;
	/**
	 * Sort order passed to the search: "" for relevance, "up" for oldest, "down" for newest, set
	 * by the radio group.
	 */
	private String order = "";
	/**
	 * Failure status from the last search call, read by code 5 to build the error dialog.
	 */
	private WebServiceCall.CallStatus status;
	private ContentTask contentTask;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// search flag
		channelId = SEARCH_PROMPT;
		
		contentIds = new ArrayList<Integer>();
		
		// Clears the shared query so this screen starts without an earlier search text;
		// ContentTask reads the query from this field.
		ContentListActivity.searchString = null;
		
		setContentView(R.layout.gen_search);

		setTitleText(CommonUtils.getStringFromRes("VPSearch"));
		
        searchText = (EditText) this.findViewById(R.id.search);
        searchText.setBackgroundColor(Color.WHITE); 
        searchText.setTextColor(Color.BLACK);
        searchText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean retVal = false;
				// Only the key-down half of Enter triggers a search, so one press searches once;
				// returning true consumes the key.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_ENTER) {
					searchAction(v);
					retVal = true;
				}
				return retVal;
			}}); 
        radioGroup = (RadioGroup) findViewById(R.id.periodVPRadioGroup);
		radioGroup.setVisibility(View.VISIBLE);
 		radioGroup.setOnCheckedChangeListener(new PeriodRadioGroupOnCheckedChangeListener());
		
		loadedBitmaps = new LinkedHashMap<String, Bitmap>();
		urlToLoad = new LinkedList<String>();
		miList = new ArrayList<MediaItem>();
		adapter = new VideoPodcastsAdapter(this, loadedBitmaps);
		// The downloader starts now and keeps polling until shouldWork is cleared, even before any
		// search has run.
		downloadThread = new ImageDownloader();
		downloadThread.execute();
		
		 // Create the list, add the footer and set the adapter
        lv = (ListView) findViewById(R.id.mainList);
        lv.setDrawingCacheEnabled(false);
        moreView = getLayoutInflater().inflate(R.layout.browse_tube_more, null);
        // Requests the next page: shows the loading text, advances range and starts a new
        // ContentTask whose rows are appended to the list.
        moreView.setOnClickListener (new NoFastClick.ViewOnClickListener() {
			@Override
			public void doOnClick(View v) {
				setAndShowLoadingText();
				range++;
				// start the content task
				serveTaskProgress(3);
			}});
        // The footer stays hidden until a loaded page reports more results.
        setVisibleMore(View.GONE);
        lv.addFooterView(moreView);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				trackEvent("VideoPodcast", "Played", adapter.getModel().get(position).getContent().getTitle());
                // position indexes miList directly because ContentTask appends to miList and the
                // adapter model in the same order.
                UIUtils.showPlaybackPrompt(SearchActivity.this, miList, position, true);
                SearchActivity.this.adapter.notifyDataSetChanged();
			}
		});
        
        lv.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// nothing
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops, the queue is replaced by the rows now visible, so URLs for
				// rows scrolled past are dropped.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					synchronized (downloadThread) {
						urlToLoad.clear();
						addUrlToList();
					}
			}});
        lv.setAdapter(adapter);
        
		dismissLoading();
		

		showAds = true;
    }

	@Override
	protected void onDestroy() {
		radioGroup.setVisibility(View.GONE);
		cancelContentTask();
		super.onDestroy();
		clearImages();
		// Clearing the flag lets the downloader's loops end after its current download or sleep.
		if (downloadThread != null)
			downloadThread.shouldWork = false;
		miList.clear();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateLabels();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void applicationPause() {
		// Only the search task is cancelled here; the image downloader keeps polling.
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
	
	private void updateLabels() {
    	// Recomputes each row's badge from VPHistory: new first, otherwise unplayed if not yet
    	// watched, otherwise default, then redraws.
    	ArrayList<ContentWithStatus> list = adapter.getModel();
    	for (int i = 0; i < list.size(); i++) {
    		ContentWithStatus contentWithStatus = list.get(i);
    		if (VPHistory.isNew(contentWithStatus.getContent()))
        		contentWithStatus.setContentStatus(ContentWithStatus.ContentStatus.STATUS_NEW);
        	else if (!VPHistory.isWatched(contentWithStatus.getContent().getId()))
        		contentWithStatus.setContentStatus(ContentWithStatus.ContentStatus.STATUS_UNPLAYED);
        	else
        		contentWithStatus.setContentStatus(ContentWithStatus.ContentStatus.STATUS_DEFAULT);
    	}
    	adapter.notifyDataSetChanged();
	}

	public void updateStatusLabels() {
		// Goes through code -2, the same path the background task uses to refresh labels.
		serveTaskProgress(-2);
	}
	
	/**
	 * Loads the videos for the given search result ids.
	 */
	private ArrayList<Content> loadContent(List<Integer> contentIds, AtomicBoolean keepWorking) {
		// Collects up to 25 videos that have a playable file, fetching ids in batches sized by how
		// many slots are still empty; it runs on ContentTask's thread and sets pos and showNext.
		ArrayList<Content> content_list = new ArrayList<Content>();
		// Empty slots left in this page; each kept video lowers the count.
		int[] posc = {25};
		
		// An empty id list makes get(0) throw, which ContentTask's catch turns into code 7. With a
		// total of 60, totalPages is ceil(60/25) = 3.
		int total = contentIds.get(0);
		int totalPages = (int) Math.ceil((double)total/posc[0]);
		int count = contentIds.size();
		// index 0 holds the total result count, the ids start at 1
		pos = 1;

		// Ends when 25 videos are kept or when every id has been requested.
		while (posc[0] != 0) {
			List<Integer> contentIdsList = new ArrayList<Integer>();
			// Each batch requests exactly as many ids as there are empty slots. Example: with
			// count 31, the first batch takes indexes 1..25; if 22 of those have a best file, posc
			// is 3 and the next batch takes 26..28.
			int last = pos + posc[0];
			for (; pos < last && pos < count; pos++ ) {
				int id = contentIds.get(pos);
				contentIdsList.add(id);
			}
			List<Content> contentList = WebServiceCall.getVideos(contentIdsList, keepWorking).first; 
			for (Content content : contentList) {
				// Videos without a best file are skipped and don't use up a slot, so a later batch
				// requests more ids.
				if (content.getBestFile() != null) {
					String imageUrl = content.getImage();
					if (imageUrl == null) {
						imageUrl = content.getChannelImage();
					}
					
					content_list.add(content);
					posc[0]--;
				}
			}
			// check to make sure we have finished
			if (pos == count)
				break;
		}
		
		// showNext compares the page index with the page total: with 3 pages, range 0 and 1 offer
		// more and range 2 does not.
		LoggerWrap.getLogger(clazz).info("Position: " + pos);
		// done loading videos 
		// check to see if there is any more data
		if (range + 1 >= totalPages)
			showNext = false;
		else
			showNext = true;
		// done download
		return content_list;
	}
	
	/**
	 * Updates the UI accordingly to the state of the task.
	 * 
	 * @param result Says what to do, depending on the result of the background task.
	 */
	private void serveTaskProgress(final int result) {
		// Dispatches codes from ContentTask.onProgressUpdate and direct calls: -2 relabels, 1
		// finishes the first page, 4 queues visible images, 6 ends a load by repeating 4, 7 goes
		// back, 3 starts a task, 5 and -1 show error dialogs.
		switch(result) {
		case -2: // update statuses
			updateLabels();
			break;
	    case 1: // first content view
	    	updateTableUI();
	    	ListView lv = (ListView) findViewById(R.id.mainList);
	        lv.setDrawingCacheEnabled(false);
	        
	    	int first = lv.getFirstVisiblePosition();
	    	int last = lv.getLastVisiblePosition();
	    	synchronized (downloadThread) {
	    		// The last visible row is left out here; the code 6 sent right after reaches
	    		// addUrlToList, which includes it.
	    		for (int i = first; i < last; i++) {
	    			String img = adapter.getModel().get(i).getContent().getImage();
	    			if (img == null)
	    				img = adapter.getModel().get(i).getContent().getChannelImage();
	    			if (!urlToLoad.contains(img))
	    				urlToLoad.add(img);
	    		}
	    	}
	    	break;
	    case 4: // update table
	    	synchronized (downloadThread) {
	    		addUrlToList();
	    	}
	    	break;
		case 6: // update table finished
			updateTable();
			break;
	    case 7: // go back
	    	navigateBack();
	    	break;
	    case 3: // start the content task
			// Each call makes a new task, and contentTask holds only the newest one, so
			// cancelContentTask reaches only that one.
			contentTask = new ContentTask(this);
			contentTask.execute();
	    	break;
		case 5: // web service call error
			// status was set by the failing ContentTask just before it published 5.
			UIUtils.showWSErrorDialog(status, true, getCurrentActivityGroup());
			break;
		case -1: // connection error
			UIUtils.showConnectionRelatedDialog(CommonUtils.getStringFromRes("back"), 
					CommonUtils.getStringFromRes("VPDataErr"), true, BrowseActivityGroup.instance);
			break;
		default:
			// do nothing
			break;
		}
	}
	
	private void clearImages() {
    	if (loadedBitmaps != null) {
    		// Empties the shared map and drops the field; a downloader callback that arrives
    		// afterwards hits the null field, and its NullPointerException is swallowed.
    		Object[] bitmaps = loadedBitmaps.values().toArray();
    		List<Bitmap> bitmapList = new ArrayList<Bitmap>();
    		for (int i=0; i < bitmaps.length; i++) {
    			if (bitmaps[i] != null)
    				bitmapList.add((Bitmap) bitmaps[i]);
    		}
    		loadedBitmaps.clear();
    		loadedBitmaps = null;
    	}
	}
	
	private void updateTableUI() {
		dismissLoading();
		// Once this is false, later pages send code 4 instead of 1.
		firstRun = false;
	}
	
	private void updateTable() {
		serveTaskProgress(4);

	}
	private MediaItem createMediaItem(Content content) {
		// Builds the playback entry from the video's best file; the icon falls back to the channel
		// image.
		MediaItem mi = new MediaItem();
		String url = content.getBestFile().getUrl();
		mi.setURI(url);
		mi.setBaseURI(url);
		mi.setCodec(content.getBestFile().getCodec());
		mi.setTitle(content.getTitle());
		String mimeType = content.getBestFile().getMime();
		// Keeps the subtype and forces the main type to video, for example "application/mp4"
		// becomes "video/mp4".
		mimeType = "video"+mimeType.substring(mimeType.lastIndexOf('/'));
		mi.setContentType(mimeType );
		mi.setType(MediaItem.Type.VIDEO);
		String imageUrl = content.getImage();
		if (imageUrl == null) {
			imageUrl = content.getChannelImage();
		}
		mi.setIconURI(imageUrl);
		mi.setAppType(MediaItem.AppType.VIDEO_PODCAST);
		mi.setChannel(content.getChannel());
		mi.setCreator(content.getChannel());
		// The description carries the channel id and the object id carries the content id, both as
		// strings.
		mi.setDescription("" + content.getChannelId());
		mi.setObjectId("" + content.getId());
		mi.setDuration(content.getBestFile().getSeconds());
		// A null date makes the format call throw, and the item is then left without a date.
		try {
			mi.setDate(CommonUtils.dateFormat.format(content.getDate()));
		} catch (NullPointerException e) {
			
		}
		return mi;
	}
	
	private void setVisibleMore(final int visibility) {
		// Posted to the UI thread so ContentTask's background thread can call it.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				moreView.setVisibility(visibility);
				TextView tv = ((TextView) moreView.findViewById(R.id.text));
				tv.setVisibility(visibility);
				ProgressBar pb = (ProgressBar) moreView.findViewById(R.id.progressBar);
				pb.setVisibility(visibility);
			}});
	}
	
	private void setAndShowLoadingText() {
		// Touches views directly, so it runs only from the UI thread, as the footer click does.
		moreView.setVisibility(View.VISIBLE);
		TextView tv = ((TextView) moreView.findViewById(R.id.text));
		tv.setText(CommonUtils.getStringFromRes("loading_"));
		tv.setVisibility(View.VISIBLE);
		ProgressBar pb = (ProgressBar) moreView.findViewById(R.id.progressBar);
		pb.setVisibility(View.VISIBLE);
	}
	
	private void setAndShowMoreText() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				moreView.setVisibility(View.VISIBLE);
				TextView tv = ((TextView) moreView.findViewById(R.id.text));
				tv.setText(CommonUtils.getStringFromRes("more_"));
				tv.setVisibility(View.VISIBLE);
				ProgressBar pb = (ProgressBar) moreView.findViewById(R.id.progressBar);
				pb.setVisibility(View.GONE);
			}
		});
	}
	/**
	 * Loads one page: waits for VPHistory, runs the search for the current text, range and order,
	 * loads the videos and hands them to the UI thread; outcomes reach serveTaskProgress as
	 * progress codes.
	 */
	private class ContentTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Passed to every web call so that cancel() can signal them to stop.
		 */
		volatile AtomicBoolean keepWorking = new AtomicBoolean(true);
		
		CommonActivity activity; 
		public ContentTask(CommonActivity activity) {
			this.activity = activity;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			Thread.currentThread().setName("ContentList | ContentTask");
			long start = Calendar.getInstance().getTimeInMillis();
			
			try {
				// wait if the history is being updated.
				boolean proceed = VPHistory.waitUntilFinished(activity);
				if (!proceed) {
					// If the wait for history fails, code -1 shows the connection dialog.
					publishProgress(-1);
				} else {
					
					 Pair<List<Integer>, WebServiceCall.CallStatus> p = WebServiceCall.getSearchResults(ContentListActivity.searchString, keepWorking, range, order);
					if (p.second == WebServiceCall.CallStatus.OK) {
						 // Replaces contentIds with this page's ids; loadContent reads index 0 as
						 // the total.
						 contentIds = p.first;
						 long part1  = Calendar.getInstance().getTimeInMillis();
						 LoggerWrap.getLogger(clazz).info("base load " + (part1 - start));
						 
						ArrayList<Content> contentList = loadContent(contentIds, keepWorking);
						ArrayList<ContentWithStatus> contentWithStatusList = new ArrayList<ContentWithStatus>();
					   	for (int i = 0; i < contentList.size(); i++) {
					    	ContentWithStatus contentWithStatus = new ContentWithStatus(contentList.get(i));
					    	contentWithStatusList.add(contentWithStatus);
					    }
					   	final ArrayList<ContentWithStatus> page = contentWithStatusList;
					   	// The adapter model and miList grow together on the UI thread, keeping
					   	// their indexes aligned; a task cancelled in the meantime adds nothing.
					   	runOnUiThread(new Runnable() {
					   		public void run() {
					   			if (isCancelled())
					   				return;
					   			adapter.getModel().addAll(page);
					   			for (ContentWithStatus content : page) {
					   				miList.add(createMediaItem(content.getContent()));
					   			}
					   			adapter.notifyDataSetChanged();
					   		}
					   	});
					   	// Labels the rows just added.
					   	publishProgress(-2);
						long part2  = Calendar.getInstance().getTimeInMillis();
						LoggerWrap.getLogger(clazz).info("final load " + (part2 - part1));
						
						if (showNext) {
							setAndShowMoreText();
						}
						else {
							setVisibleMore(View.GONE);
						}
						long end  = Calendar.getInstance().getTimeInMillis();
						// Code 1 is sent for the first page and 4 for later pages, followed by 6
						// in both cases.
						LoggerWrap.getLogger(clazz).info("Loop " + (end - part2));
						// send some signals		
						if (firstRun)
							publishProgress(1);
						else
							publishProgress(4);
						// finished
						publishProgress(6);
					}
					else {
						// Only a failed call reaches here; the dialog is skipped for a cancelled
						// task because cancel clears keepWorking.
						status = p.second;
						if (keepWorking.get()) 
							publishProgress(5);
					}	
				}	
			} catch (Exception e) {
				// Any exception, including one from loadContent, cancels the task and sends code 7
				// to leave the screen.
				cancel(true);
				// go back
 				publishProgress(7);
			}

			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			serveTaskProgress(values[0].intValue());
		}
		
		@Override
		public final boolean cancel(boolean mayInterruptIfRunning) {
			// keepWorking is cleared before the base cancel, so in-flight web calls and the error
			// path see the cancellation.
			keepWorking.set(false);
			return super.cancel(mayInterruptIfRunning);
		}

	}
	

	/**
	 * Long-running poller that turns queued URLs into thumbnails 68 dip square; it does not finish
	 * on its own, only once shouldWork becomes false.
	 */
	private class ImageDownloader extends AsyncTask<Void, Void, Void> {

		/**
		 * Cleared by onDestroy and reset to end the loops.
		 */
		boolean shouldWork = true;
		
		@Override
		protected void onPostExecute(Void result) {
			// do nothing
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {

			Thread.currentThread().setName("ContentList | ImageDownloader");
			while (shouldWork) {
				while (urlToLoad.size() > 0 && shouldWork) {
					String urlString;
					synchronized (downloadThread) {
						// The head is read and removed under the same lock the UI holds while
						// refilling the queue.
						urlString = urlToLoad.get(0);
						urlToLoad.remove(0);
					}
					Bitmap bitmap = IOUtils.getBitmapFromUrl(urlString, dip(68), dip(68));
					// Bitmaps of 1 pixel or less on either side are discarded and not retried.
					if (bitmap != null && bitmap.getHeight() > 1 && bitmap.getWidth() > 1) {
						final String loadedUrl = urlString;
						final Bitmap loadedBitmap = bitmap;
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									// The map is written only on the UI thread, where the adapter
									// reads it.
									loadedBitmaps.put(loadedUrl, loadedBitmap);
								}
								catch (NullPointerException  e) {
									// the images may have been cleared meanwhile
								}
							}
						});
						// Triggers onProgressUpdate, which redraws the list so the new thumbnail
						// appears.
						publishProgress();
					}
				}
				// wait for 200ms if there is no more work
				SystemClock.sleep(200);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void addUrlToList() {
		// Queues image URLs for the visible rows, skipping any already queued; callers hold the
		// downloadThread lock. last is raised by one so the last visible row is included unless it
		// is the footer: with first 0, last 5 and 20 rows, rows 0..5 are queued; with the footer
		// at index 20, last stays 20 and rows up to 19 are queued.
		ListView lv = (ListView) findViewById(R.id.mainList);
		lv.setDrawingCacheEnabled(false);
    	int first = lv.getFirstVisiblePosition();
    	int last = lv.getLastVisiblePosition();
    	if (last  < adapter.getModel().size())
    			last++;
    	for (int i = first; i < last; i++) {
    		String img = adapter.getModel().get(i).getContent().getImage();
    		// Rows without their own image use the channel image, the same rule as
    		// createMediaItem.
    		if (img == null)
    			img = adapter.getModel().get(i).getContent().getChannelImage();
    		
    		if (!urlToLoad.contains(img))
    			urlToLoad.add(img);
    	}
	}
	
	private void reset() {
    	// Stops the downloader and the task, drops images and rows, detaches the list listeners
    	// and returns paging to its start; initialSetup must follow to make the screen usable
    	// again.
    	if (downloadThread != null) {
    		downloadThread.shouldWork = false;
    		downloadThread.cancel(true);
    		downloadThread = null;
    	}
    	if (contentTask != null) {
			// Cancelling clears keepWorking, so a running task adds no rows and shows no error
			// dialog.
			contentTask.cancel(true);
    	}
    	clearImages();
    	if (adapter != null) {
    		adapter.getModel().clear();    	
    		adapter.notifyDataSetInvalidated();
    		adapter = null;
    	}
    	if (lv != null) {
    		lv.setOnScrollListener(null);
    		lv.setOnItemClickListener(null);
    		lv.setAdapter(null);
    	}
    	if (contentIds != null)
    		contentIds.clear();
    	if (miList != null)
    		miList.clear();
    	if (urlToLoad != null)
    		urlToLoad.clear();
    	
    	firstRun = true;
    	showNext = false;
    	pos = 0;
    	range = 0;
    	
    	channelIdList = null;
    	status = null;
	}
	
	private void initialSetup() {
		
		// re-initialize variables
		loadedBitmaps = new LinkedHashMap<String, Bitmap>();
		downloadThread = new ImageDownloader();
		downloadThread.execute();
		contentIds = new ArrayList<Integer>();
		urlToLoad = new LinkedList<String>();
		miList = new ArrayList<MediaItem>();
		adapter = new VideoPodcastsAdapter(this, loadedBitmaps);
		// add the footer
		lv = (ListView) findViewById(R.id.mainList);
        lv.setDrawingCacheEnabled(false);
        // The footer is inflated only if missing; after onCreate it already exists and is reused
        // rather than added as a second footer.
        if (moreView == null) {
        	moreView = getLayoutInflater().inflate(R.layout.browse_tube_more, null);
            lv.addFooterView(moreView);
            moreView.setOnClickListener (new NoFastClick.ViewOnClickListener() {
        		@Override
    			public void doOnClick(View v) {
        			setAndShowLoadingText();
    				range++;
    				// start the content task
    				serveTaskProgress(3);
    			}
            });
        }
        setVisibleMore(View.GONE);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				trackEvent("VideoPodcast", "Played", adapter.getModel().get(position).getContent().getTitle());
                UIUtils.showPlaybackPrompt(SearchActivity.this, miList, position, true);
                SearchActivity.this.adapter.notifyDataSetChanged();
			}
		});
        
        lv.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// nothing
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					synchronized (downloadThread) {
						urlToLoad.clear();
						addUrlToList();
					}
			}});
        lv.setAdapter(adapter);
        
		showLoading(false, false);
		
		contentTask = new ContentTask(this);
		contentTask.execute();
		
		showAds = true;

		// Runs at once on the still-empty model; the task's -2 code labels rows once they arrive.
		updateLabels();
	}
	
	private class PeriodRadioGroupOnCheckedChangeListener implements
			RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Each choice restarts the current search from page 0; an unmatched id leaves order
			// unchanged but still restarts the search.
			int checkedRadioButtonId = checkedId;
			switch (checkedRadioButtonId) {
			case R.id.vpRelevance:
				order = "";
				break;
			case R.id.vpOldest:
				order = "up";
				break;
			case R.id.vpNewest:
				order = "down";
				break;
			default:
				break;
			}
			reset();
			initialSetup();
		}

	}

	/**
	 * Starts a search for the entered text.
	 */
	public void searchAction(View view) {
		// The preClick/postClick pair brackets the whole action so that a quick second tap is
		// ignored.
		if (NoFastClick.preClick()) {
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	
			// Stored in the static field that ContentTask reads as the query.
			ContentListActivity.searchString = searchText.getText().toString();
			trackPageView("/VideoPodcasts/Search");
			
			reset();
				
			// set the title
			setTitleText(ContentListActivity.searchString);
			
			initialSetup();
			
			NoFastClick.postClick();
		}
	} 

}
