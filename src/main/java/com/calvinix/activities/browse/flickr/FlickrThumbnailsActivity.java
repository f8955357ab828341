/*
 * Shows one page of up to 100 Flickr photos as a thumbnail grid, for the query mode and text
 * passed in Args. PhotoListTask fetches the page in the background and reports through
 * serveTaskProgress: -1 means the list arrived, -2 means no list, -3 means an exception, and -4
 * (sent through the handler) carries a title. On -1, displayPhotos sets up the grid and starts
 * three ImageThreads, which take indices from the shared iterator, download thumbnails into
 * thumbBitmapArray and send each finished index to the handler so the adapter can refresh that
 * cell. reset, which runs on destroy and before each new page, cancels the task and stops the
 * threads under the activity lock.
 */
package com.calvinix.activities.browse.flickr;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.flickr4java.flickr.FlickrException;
import com.flickr4java.flickr.photos.Photo;
import com.flickr4java.flickr.photos.PhotoList;
import com.flickr4java.flickr.photos.SearchParameters;
import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.adapters.ThumbnailAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.ActivityArgs;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class FlickrThumbnailsActivity extends CommonActivity {

    /**
     * Assigned by the background task, then read by the UI thread and, through their own
     * reference, by the image threads.
     */
    private PhotoList photos = null;
    /**
     * One slot per photo on the page, filled by the image threads; the adapter reads it, and it is
     * passed to FlickrPhotoActivity.
     */
    private Bitmap[] thumbBitmapArray = null;
    /**
     * Created fresh in displayPhotos and handed to IOUtils with every thumbnail download.
     */
    private ArrayList<Bitmap> bitmapsToRecycle = null;

    private PhotoListTask photoListTask = null;
    /**
     * Created on the UI thread in onCreate or nextPage, so the thumbnail indices and -4 title
     * messages it receives are handled there.
     */
    private ConnectHandler handler = null;
    private ImageThread[] photoThreads = null;
    private ThumbnailAdapter adapter = null;

    /**
     * The 1-based results page passed to the Flickr calls.
     */
    private int resultsPageNumber = 1;
    private String queryText = null;
    private Mode queryMode;

    /**
     * Next photo index to hand out to an image thread; it counts indices started, not thumbnails
     * finished.
     */
    private int iterator = 0;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the title is set, because it fills queryMode and queryText from args,
        // which must be an Args instance.
        loadDataFromArgs();

        // In PHOTOSET mode the title arrives later, through the -4 message from PhotoListTask.
        if(queryMode!=Mode.PHOTOSET)
            setTitleText(queryMode==Mode.INTERESTING_PHOTOS?"Interesting Photos":queryText);
        showLoading(false);
        showAds = true;
        handler = new ConnectHandler();
        photoListTask = new PhotoListTask();
        photoListTask.execute();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
        reset();
	}
    
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public static ActivityArgs createArgs(Mode _mode, String searchString) { 
		Args a = new Args();
		a.searchString = searchString;
		a.mode = _mode;
		return a;
	}
	
	private void loadDataFromArgs() {
		Args a = (Args)args;
		queryText = a.searchString;
		queryMode = a.mode;
	}
	
	@Override
	public void applicationPause() {
		// cancel only succeeds while the task is still running, so the screen leaves only if it is
		// paused before the photo list has arrived.
		if (photoListTask != null && !photoListTask.isCancelled() && photoListTask.cancel(true)) {
			navigateBack();
		}
	}

	@Override
	public void applicationResume() {
		// nothing to do
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void displayPhotos() {
        int limit = photos.size();
        thumbBitmapArray = new Bitmap[limit];
        bitmapsToRecycle = new ArrayList<Bitmap>();

        GridView gridview = (GridView) findViewById(R.id.mainGridview);
        gridview.setDrawingCacheEnabled(false);
        adapter = new ThumbnailAdapter(this, thumbBitmapArray, gridview);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new NoFastClick.AdapterViewOnItemClickListener() {
		    @Override
		    public void doOnItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	// A tap opens the large view only after loading has reached a few cells past the
		    	// tapped one. For example, at position 10 of 100 the iterator must be at least 13;
		    	// for the last cell, position 99, min(102, 99) needs 99.
		    	if (getIterator() >= Math.min(position + 3, thumbBitmapArray.length - 1)) {
		    		showBigImage(v, position);
		    	}
		    }
		});

        // Three threads share the work, each taking the next free index until all limit indices
        // are handed out.
        startThreads(3, limit);
    }

    private void startThreads(int howMany, int limit) {
        photoThreads = new ImageThread[howMany];
        for (int i = 0; i < howMany; i++) {
            photoThreads[i] = new ImageThread(photos, limit);
            photoThreads[i].start();
        }
    }

    private void stopThreads() {
        try {
            // The catch covers photoThreads still being null when reset runs before any photos
            // were shown.
            for (ImageThread it : photoThreads) {
                it.continueRunning = false;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Non-negative results are thumbnail indices from the image threads and only refresh that grid
     * cell; the negative codes come from PhotoListTask. dismissLoading runs for every code.
     */
    private void serveTaskProgress(int result) {
        dismissLoading();
        switch (result) {
            case -3:
            	break;
            // Reached when the list call failed or threw, leaving no photos to show.
            case -2:
            	UIUtils.showConnectionRelatedDialog(null, CommonUtils.getStringFromRes("FlickrCommunicationErr"), true, BrowseActivityGroup.instance);
            	break;
            case -1:
                // The Next button only appears when the query has more than one page; clicking it
                // removes the button before loading the next page.
                if (photos.getPages() > 1) {
                    configureRightButton(CommonUtils.getStringFromRes("Next"), new NoFastClick.ViewOnClickListener() {
                        @Override
                        public void doOnClick(View v) {
                            configureRightButton((String)null);
                            nextPage();
                        }
                    });
                }
                // getTotal counts matches across all pages, so zero means the query found nothing
                // at all.
                if (photos.getTotal() > 0) {
                    setContentView(R.layout.gen_gridview1);
                    displayPhotos();
                } else {
                    setContentView(R.layout.gen_centered_message);
                    ((TextView) findViewById(R.id.centeredText)).setText(R.string.no_photos_found);
                }
                break;
            default:
                try {
                    adapter.updateView(result);
                } catch (Exception e) {
                	// ignore
                }
        }
    }

    private void nextPage() {
        final int pages = photos.getPages();
        // Wraps around after the last page: with 5 pages, page 2 gives 3 and page 5 gives 1.
        final int page = (resultsPageNumber % pages) + 1;
        setContentView(R.layout.gen_gridview1);
        showLoading(false);
        // reset sets resultsPageNumber back to 1 and nulls the handler, so the page is computed
        // before it and both are restored after it.
        reset();
        resultsPageNumber = page;
        handler = new ConnectHandler();
        photoListTask = new PhotoListTask();
        photoListTask.execute();
    }

    void showBigImage(View view, int index) {
        startActivityInSameTab(FlickrPhotoActivity.class, FlickrPhotoActivity.createArgs(queryMode, index, photos, thumbBitmapArray), null);
    }

    /**
     * Holds the same lock the image threads take around their stop check and their array write, so
     * no thread can store a bitmap into the array reset is clearing.
     */
    public synchronized void reset() {
        photos = null;
        thumbBitmapArray = null;
        try {
        	photoListTask.cancel(true);
        } catch (Exception e) {
        	// ignore
        }
        stopThreads();
        photoThreads = null;
        handler = null;
        photoListTask = null;
        resultsPageNumber = 1;
        iterator = 0;
    }

    private class PhotoListTask extends AsyncTask<Void, Integer, Void> {

        @Override
		protected Void doInBackground(Void... params) {
			try {
	            PhotoList<Photo> tempPhotos = null;
	            Thread.currentThread().setName(
	                    "FlickrThumb | PhotoListTask");
	
	            // Prepare the parameters and add them to the query array
	            SearchParameters searchParams = new SearchParameters();
	
	            // Asks Flickr to include several image URL sizes and the description with each
	            // photo.
	            HashSet<String> extras = new HashSet<String>(3);
	            extras.add("url_o");
	            extras.add("url_m");
	            extras.add("url_s");
	            extras.add("url_t");
	            extras.add("description");
	            searchParams.setExtras(extras);
	
	            // Only the two search modes use tags or text; the other modes send their own
	            // requests.
	            switch (queryMode) {
	                case SEARCH_TAG:
	                    searchParams.setTags(new String[]{queryText});
	                    break;
	                case SEARCH_STRING:
	                    searchParams.setText(queryText);
	                    break;
	            }
	
	            try {
	                switch (queryMode) {
	                    case SEARCH_TAG:
	                    case SEARCH_STRING:
	                        // Run the search with the parameters generated
	                    	tempPhotos = FlickrActivity.f.getPhotosInterface()
	                                                  .search(searchParams, 100,
	                                                         resultsPageNumber);
	                        break;
	                    case INTERESTING_PHOTOS:
	                    	tempPhotos = FlickrActivity.f.getInterestingnessInterface()
	                                                  .getList((String) null, null, 100,
	                                                          resultsPageNumber);
	                        break;
	                    case PHOTOSET:
	                        // Here queryMode is PHOTOSET, so the title resolves to the
	                        // "YourPhotostream" string when queryText is null, and to the
	                        // photoset's title otherwise.
	                        FlickrActivity.setAuthForThisThread();
	                        try {
		                        Message m = Message.obtain();
		                        m.what = -4;
		                        Bundle b = new Bundle();
	                        	b.putString("title", (queryMode==Mode.INTERESTING_PHOTOS)?CommonUtils.getStringFromRes("FlickrInterestingPhotos"):
	                        		(queryMode!=Mode.PHOTOSET)?queryText:
	                        			(queryText==null)?
		                        			CommonUtils.getStringFromRes("YourPhotostream"):
		                        				FlickrActivity.f.getPhotosetsInterface().getInfo(queryText).getTitle());
	                        	m.setData(b);
								Thread.sleep(1);
								handler.sendMessage(m);
	                        } catch (FlickrException e) {
	                        	//ignore
	                        } catch (InterruptedException e) {
								// An interrupt here, such as one from cancel(true), ends the task
								// without publishing anything.
								cancel(true);
		    					return null;
							}
	                        Thread.sleep(1);
	                        // A null queryText loads the user's photos that are not in any set;
	                        // otherwise queryText is used as the photoset id.
	                        if(queryText==null) {
	                            tempPhotos = FlickrActivity.f
	                                    .getPhotosInterface()
	                                    .getNotInSet(100, resultsPageNumber);
	                        } else {
		                        tempPhotos =
		                            FlickrActivity.f.getPhotosetsInterface()
	                            	.getPhotos(queryText, extras,
	                                0, 100, resultsPageNumber);
	                        }
	                        break;
	                }
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
	
				// A cancelled task publishes nothing, so a destroyed or reset screen is not
				// updated.
				if (!isCancelled()) {
	            if (tempPhotos == null) {
	                publishProgress(-2);
	            } else {
	                photos = tempPhotos;
	                publishProgress(-1);
	            }
	            }
			} catch (Exception e) {
				cancel(true);
				publishProgress(-3);
			}
            
            return null;
        }

        @Override
		protected void onProgressUpdate(Integer... values) {
			serveTaskProgress(values[0]);
		}
    }

    private class ConnectHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	// -4 carries a new title; every other value is a thumbnail index passed on to
        	// serveTaskProgress.
        	if (msg.what == -4) {
        		try {
	            	String title = msg.getData().getString("title");
	            	setTitleText(title);
	        	} catch (NullPointerException e) {
	        		// ignore
	        	}
        	} else {
        		serveTaskProgress(msg.what);
	        }
        }
    }

    class ImageThread extends Thread {
        PhotoList photos;
        int limit;
        /**
         * Cleared by stopThreads; checked under the activity lock before taking an index and again
         * before storing a result.
         */
        public boolean continueRunning = true;

        ImageThread(PhotoList photos, int limit) {
            setName("FlickrThyumb | ImageThread");
            this.photos = photos;
            this.limit = limit;
        }

        @Override
        public void run() {
            int i;

            Bitmap tempBitmap;

            setPriority(CommonUtils.THREAD_PRIORITY_BG);
            String url = "";
            while (true) {
            		synchronized (FlickrThumbnailsActivity.this) {
            			if (!continueRunning) {
            				return;
            			}
            			// Taking the index under the activity lock gives each index to exactly one
            			// thread.
            			i = nextIteration();
            		}
            		// Once the counter passes the page size, each thread ends on its next pass.
            		if (i < limit) {
	                    url = ((Photo) photos.get(i)).getThumbnailUrl();
	                    // The download runs outside the lock, so the three threads fetch in
	                    // parallel.
	                    tempBitmap = IOUtils.getBitmapFromUrl((url), UIUtils.photoCell,
	                                                bitmapsToRecycle,
	                                                ThumbnailAdapter.elementSize,
	                                                ThumbnailAdapter.elementSize);
	                		// The second check throws away a bitmap whose download finished after
	                		// reset or stopThreads.
	                		synchronized (FlickrThumbnailsActivity.this) {
	                		if (!continueRunning) {
	                			return;
	                		}
	                    thumbBitmapArray[i] = tempBitmap;
	                    // The index is sent as the message code; it is never negative, so it
	                    // cannot clash with the task's status codes.
	                    handler.sendEmptyMessage(i);
	                		}
	                } else {
	                    return;
	                }
            }
        }
    }

    private synchronized int nextIteration() {
        return iterator++;
    }

    private int getIterator() {
		return iterator;
	}
    
    public static enum Mode { INTERESTING_PHOTOS, SEARCH_STRING, SEARCH_TAG, PHOTOSET }
    
    /**
     * Carries the query mode and the search text, a tag or a photoset id (null for the user's own
     * photostream), from createArgs to loadDataFromArgs.
     */
    public static class Args extends ActivityArgs {
    	Mode mode;
    	String searchString;
    }
}
