/*
 * Fetches one page of a Picasa photo feed (featured photos, a text or tag search, or an album) in
 * a background task and shows its photos as a grid of thumbnails. PhotoListTask reads the feed off
 * the UI thread and reports -1 when the page is ready or -2 on failure through serveTaskProgress.
 * On -1, serveTaskProgress builds the grid, and three worker threads then share the iterator
 * counter through nextIteration. Each worker posts the index of every finished thumbnail through
 * ConnectHandler back to serveTaskProgress, which refreshes that cell. reset detaches the workers
 * and task, and nextPage calls it before loading the following page.
 */
package com.calvinix.activities.browse.picasa;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.adapters.ThumbnailAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.picasa.PicasaModule;
import com.calvinix.model.picasa.core.PicasaListener;
import com.calvinix.model.picasa.model.AlbumFeed;
import com.calvinix.model.picasa.model.Feed;
import com.calvinix.model.picasa.model.PhotoEntry;
import com.calvinix.model.picasa.model.PhotoListFeed;
import com.calvinix.model.picasa.model.PicasaFeedUrl;
import com.calvinix.model.picasa.model.PicasaUrl;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class PicasaThumbnailsActivity extends CommonActivity {

	static final Class<?> clazz = PicasaThumbnailsActivity.class;
	/**
	 * One slot per photo of the page, filled by index by the workers and read by the adapter,
	 * which holds the same array. Workers keep their own reference, so nulling this field does not
	 * end them; stopThreads does.
	 */
	private Bitmap[] thumbBitmapArray = null;
	/**
	 * Handed to every IOUtils.getBitmapFromUrl call and later to CommonUtils.recycle in reset.
	 */
	private ArrayList<Bitmap> bitmapsToRecycle = null;
	private PhotoListTask photoListTask = null;
	private ConnectHandler handler = null;
	private ThumbnailAdapter adapter = null;
	/**
	 * One-based; reset puts it back to 1, so nextPage sets the new value only after calling reset.
	 */
	private int resultsPageNumber = 1;
	private final int resultsPerPage = 100; // Photos per page
	private Mode queryMode = Mode.FEATURED;
	public enum Mode	{
		FEATURED,
		SEARCH_STRING,
		SEARCH_TAG,
		ALBUM};
	private String queryText = null;
	/**
	 * Next thumbnail index to hand out; workers advance it only through the synchronized
	 * nextIteration.
	 */
	private int iterator =0;
	/**
	 * Written by the feed task and read on the UI thread once code -1 has been delivered.
	 */
	private Feed feed;
	private List<PhotoEntry> photos;
	/**
	 * Workers of the current grid. After each download a worker stores its bitmap only if it is
	 * still in this list, so nulling or replacing the list retires it.
	 */
	private List<Thread> photoThreads;
	/** The photos of the page whose photo was opened last; PicasaPhotoActivity shows them. */
	static List<PhotoEntry> shownPhotos;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadDataFromArgs();
		showLoading(false);
		// Featured mode shows a title from resources, the search modes show the query, and album
		// mode shows an empty title.
		setTitleText(queryMode == Mode.FEATURED
							? CommonUtils.getStringFromRes("featured_photos")
							: queryMode != Mode.ALBUM ? queryText : "");
		// Created before the task so workers started from the -1 code have a handler to post to.
		handler = new ConnectHandler();
		photoListTask = new PhotoListTask();
		photoListTask.execute();
	}

	@Override
	protected void onDestroy()	{
		super.onDestroy();
		// Detaches the workers and recycles the downloaded bitmaps.
		reset();
	}
	
	@Override
	protected void onPause()	{
		super.onPause();
	}
	
	@Override
	protected void onResume()	{
		super.onResume();
	}

	/**
	 * For ALBUM, searchString is the full feed URL, since the task passes it unchanged to
	 * PicasaFeedUrl.
	 */
	public static ActivityArgs createArgs(Mode mode, String searchString)
	{
		Args args = new Args();
		args.searchString = searchString;
		args.mode = mode;
		return args;
	}
	
	private void loadDataFromArgs()
	{
		Args args = (Args) this.args;
		queryText = args.searchString;
		queryMode = args.mode;
	}
	
	private class PhotoListTask extends AsyncTask<Void, Integer, Void> {
		
		/**
		 * Cleared by reset so a task whose page has been discarded does not rebuild the screen
		 * when it finishes.
		 */
		public boolean continueRunning = true;
		
		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName("PicasaThumb | PhotoListTask");
			// One page of the feed: start-index 1, 51, ... at 50 photos a page.
			PicasaFeedUrl.setFeedUrl(queryMode == Mode.ALBUM ? queryText
					: PicasaUrl.ROOT_URL + (queryMode == Mode.FEATURED ? "feed/api/featured" : "feed/api/all"));
			// For example, page 3 gives start index (3-1)*50+1 = 101.
			PicasaUrl url = new PicasaUrl(PicasaFeedUrl.getFeedUrl("" + ((resultsPageNumber - 1) * 50 + 1)));
			url.kinds = "photo";
			url.set("imgmax", PicasaActivity.imgmax);
			// Text searches add q and tag searches add tag; featured and album feeds add neither.
			if (queryMode == Mode.SEARCH_STRING)
				url.set("q", queryText);
			else if (queryMode == Mode.SEARCH_TAG)
				url.set("tag", queryText);
			try {
				PicasaModule module = new PicasaModule(PicasaThumbnailsActivity.this, new PicasaListener());
				if (queryMode == Mode.ALBUM) {
					AlbumFeed albumFeed = module.getFeed(url, AlbumFeed.class);
					feed = albumFeed;
					photos = albumFeed.photos;
				} else {
					PhotoListFeed photoListFeed = module.getFeed(url, PhotoListFeed.class);
					feed = photoListFeed;
					photos = photoListFeed.photos;
				}
				// A feed with no photos becomes an empty list, so code -1 shows the no-photos
				// message instead of failing on size().
				if (photos == null)
					photos = new ArrayList<PhotoEntry>();
				if (continueRunning)
					publishProgress(-1);
			} catch (Exception e) {
				LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
				if (continueRunning)
					publishProgress(-2);
			}
			return null;
		}
		
		@Override
        protected void onProgressUpdate(Integer... progress) {
        	serveTaskProgress((int)(progress[0]));
        }
    }
	
	@Override
	public void applicationPause() {
		// Only a task that has not been cancelled is stopped, and only then does the screen
		// navigate back.
		if(photoListTask != null && !photoListTask.isCancelled()) {
			photoListTask.cancel(true);	
			navigateBack();
		}			
	}

	@Override
	public void applicationResume() {
	}
	
	private void displayPhotos()	{
		thumbBitmapArray = new Bitmap[photos.size()];
		bitmapsToRecycle = new ArrayList<Bitmap>();
		GridView gridview = (GridView) findViewById(R.id.mainGridview);
		// The adapter gets the same array the workers fill, so updateView(i) can show slot i as
		// soon as it arrives.
		adapter = new ThumbnailAdapter(this, thumbBitmapArray, gridview);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new NoFastClick.AdapterViewOnItemClickListener() {
			@Override
			public void doOnItemClick(AdapterView<?> parent, View v, int position, long id) {
				showBigImage(v, position);
			}
		});
		startThreads(0, 3);
	}

	/** number threads fetch the thumbnails from index start on, each taking the next index. */
	private void startThreads(final int start, final int number) 	{
		iterator = start;
		photoThreads = new ArrayList<Thread>();
		for (int t = 0; t < number; t++) {
			Thread thread = new Thread("PicasaThumb | ImageThread") {
				@Override
				public void run() {
					setPriority(CommonUtils.THREAD_PRIORITY_BG);
					// Locals keep working after reset nulls the fields. The loop ends once the
					// shared counter passes the array length: three workers on five photos take
					// indices 0 to 4 between them, and none is fetched twice.
					final Bitmap[] thumbs = thumbBitmapArray;
					final List<PhotoEntry> list = photos;
					final Handler h = handler;
					for (int i = nextIteration(); thumbs != null && i < thumbs.length; i = nextIteration()) {
						Bitmap bitmap = IOUtils.getBitmapFromUrl(list.get(i).getUrl(), UIUtils.photoCell, bitmapsToRecycle,
								ThumbnailAdapter.elementSize, ThumbnailAdapter.elementSize);
						// A worker dropped by stopThreads or by a newer grid discards its bitmap
						// and ends here.
						if (photoThreads == null || !photoThreads.contains(this))
							return;
						thumbs[i] = bitmap;
						// The message's what is the thumbnail index, which serveTaskProgress
						// passes to adapter.updateView.
						h.sendEmptyMessage(i);
					}
				}
			};
			photoThreads.add(thread);
			thread.start();
		}
	}
	private void stopThreads() {
		// Workers stop at their next list check, after their current download finishes.
		photoThreads = null;
	}
	/**
	 * -2 the feed could not be read, -1 the page is ready; zero or more is the index of a
	 * thumbnail that arrived.
	 */
	private void serveTaskProgress(int taskId) {
		// Runs on every code, thumbnail indexes included, so the loading indicator goes away
		// however the page ends.
		dismissLoading();
		if (taskId == -2) {
			UIUtils.showConnectionRelatedDialog(CommonUtils.getStringFromRes("PicasaConnFail"), null, true, BrowseActivityGroup.instance);
		} else if (taskId == -1) {
			// Next appears only for multi-page feeds, and a tap removes it so it cannot be pressed
			// again during the load.
			if (feed.numPages() > 1) {
				configureRightButton(CommonUtils.getStringFromRes("Next"), new NoFastClick.ViewOnClickListener() {
					@Override
					public void doOnClick(View v) {
						configureRightButton((String) null);
						nextPage();
					}
				});
			}
			if (photos.size() > 0) {
				setContentView(R.layout.gen_gridview1);
				displayPhotos();
			} else {
				setContentView(R.layout.gen_centered_message);
				((TextView) findViewById(R.id.centeredText)).setText(R.string.no_photos_found);
			}
		} else if (adapter != null) {
			adapter.updateView(taskId);
		}
	}
	/** The next page of the feed, after the last one the first. */
	private void nextPage() {
		// Computed before reset, which sets the page number to 1. With 3 pages, page 3 gives 3%3+1
		// = 1 and page 1 gives 2.
		int page = resultsPageNumber % feed.numPages() + 1;
		showLoading(false);
		reset();
		resultsPageNumber = page;
		handler = new ConnectHandler();
		photoListTask = new PhotoListTask();
		photoListTask.execute();
	}
	private void showBigImage(View v, final int pos) {
		// PicasaPhotoActivity reads this static list; pos indexes into it, and the thumbnails go
		// along as an array.
		shownPhotos = photos;
		startActivityInSameTab(PicasaPhotoActivity.class, PicasaPhotoActivity.createArgs(pos, thumbBitmapArray), null);
	}
	
	public void reset() {
		thumbBitmapArray = null;
		try {
			// Guards against a task reference already nulled by an earlier reset.
			photoListTask.continueRunning = false;
		} catch (Exception exc) {}
		stopThreads();
		// Workers hold their own handler reference; they stop posting only because stopThreads
		// removed them from the list.
		handler = null;
		photoListTask = null;
		resultsPageNumber = 1;
		iterator = 0;		
		// Runs after the workers are detached, so no stored bitmap comes from the recycled list.
		CommonUtils.recycle(bitmapsToRecycle);
	}
	
	/**
	 * Synchronized so each index goes to exactly one worker.
	 */
	private synchronized int nextIteration() {
		return iterator++;
	}
	
	public int getIterator() {
		return iterator;
	}
	
	public static class Args extends ActivityArgs
	{
		Mode mode;
		String searchString;
	}

	/**
	 * Runs serveTaskProgress on the thread that created it; onCreate and nextPage both create it
	 * on the UI thread.
	 */
	private class ConnectHandler extends Handler {
	     @Override
	     public void handleMessage(Message msg) {
	    	 serveTaskProgress(msg.what);
	     }	 
	}
}
