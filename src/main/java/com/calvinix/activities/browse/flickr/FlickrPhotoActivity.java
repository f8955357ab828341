/*
 * Shows Flickr photos full screen in a swipeable gallery, with a favorites button, a timed
 * slideshow and sending the photo to a TV. The photos, the starting index and the thumbnails come
 * in through Args. URLsTask then builds the image URLs and the MediaItem playlist and passes -1 to
 * serveTaskProgress, which loads the photo layout. From then on, each gallery selection drives the
 * work: the listener keeps two delayed big-image downloads (for the current and the next photo)
 * and schedules a history or TV task. Timer threads hand results back through the two Handlers;
 * onResume creates the timers and onPause cancels them.
 */
package com.calvinix.activities.browse.flickr;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flickr4java.flickr.FlickrException;
import com.flickr4java.flickr.photos.Photo;
import com.flickr4java.flickr.photos.PhotoList;
import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.activities.myzappo.UserFavorites;
import com.calvinix.activities.myzappo.UserHistory;
import com.calvinix.adapters.GalleryPhotoAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.MediaItem;
import com.calvinix.model.myzappotv.UserData;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.upnp.tasks.SplashTask;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FlickrPhotoActivity extends CommonActivity {
	
	private SlideshowHandler slideshowHandler;
	/**
	 * Selected gallery position, also read by the download and slideshow code running on timer
	 * threads.
	 */
	private int currentIndex = 0;
	private ArrayList<MediaItem> playList;

	private Timer slideshowTimer;
	/**
	 * Replaced on every setSlideshowTimer call, and the old one is cancelled first, so at most one
	 * slideshow task is pending.
	 */
	private TimerTask slideshowPhotoChangeTask;
	/**
	 * Shared by big-picture downloads and AddToHistoryTask, so cancelling it drops both kinds of
	 * pending work.
	 */
	private Timer bigPictureDownloadTimer;
	private AddToHistoryTask addToHistoryTask;
	private int slideshowSeconds;
	private boolean slideshowOn;
	private FlickrThumbnailsActivity.Mode queryMode;
	private String[] photoURLs;
	/**
	 * Full-size bitmaps by photo index, null until downloaded; the same array is given to
	 * GalleryPhotoAdapter so finished downloads show there.
	 */
	private Bitmap[] bigPicture;
	private BigPhotoUpdateHandler bigPhotoUpdateHandler;
	/**
	 * Slot 0 holds the download for the selected photo and slot 1 the download for the one after
	 * it.
	 */
	private BigPictureDownloadTask[] bigPictureDownloadTask;

	private int galleryHeight;
	/**
	 * Taken from the thumbnail array length, so the thumbnails must line up with photos by index.
	 */
	private int numberOfPhotos;

	private PhotoList<Photo> photos;
	Bitmap[] thumbBitmapArray;

	/**
	 * When true, sending to the device goes through a playback prompt instead of playing directly.
	 */
	private boolean shouldShowPrompt = true;
	/**
	 * Blocks overlapping watchOnDevice calls; stoppedProgress or resetTVToggle clears it.
	 */
	private boolean inProgress = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadDataFromArgs();

		showTabs = false;		
		showLoading(false);
		//Loading any saved preferences
		slideshowSeconds = getSharedPreferences().getInt("SlideInterval", 5);

		slideshowHandler = new SlideshowHandler();
		bigPhotoUpdateHandler = new BigPhotoUpdateHandler();

        bigPictureDownloadTask = new BigPictureDownloadTask[2];

		// For example, currentIndex 2 of 10 photos gives "3" + the "_of_" resource text + "10".
		setTitleText((currentIndex + 1) + CommonUtils.getStringFromRes("_of_") + numberOfPhotos);
		configureRightButton("Add", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Adding or removing a favorite is keyed by title, so one click toggles the state
                // and the button label then follows it.
                MediaItem mi = playList.get(currentIndex);
				String title = mi.getTitle();
				UserData userData = UserFavorites.getFavorite(title);
				if (userData == null) {
					mi.setContentType("image/jpeg");
					mi.setCodec("33/34/2232");
					UserData favorite = new UserData(mi);
					UserFavorites.addToFavorites(title, favorite);
				} else {
					UserFavorites.removeFromFavorites(title);
				}
				enableFavButton(title);
			}
		});

        // The playlist and URLs are built off the main flow; the photo layout only appears once
        // this task reports -1.
        new URLsTask().execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		resetTVToggle();
		// A cancelled java.util.Timer cannot schedule again, and onPause cancels both, so fresh
		// ones are needed here.
		slideshowTimer = new Timer();
		bigPictureDownloadTimer = new Timer();
		Gallery g = (Gallery) findViewById(R.id.photoGallery);
		if (g != null) {
			// Downloads left on the cancelled timer never run, so they are dropped.
			bigPictureDownloadTask[0] = null;
			bigPictureDownloadTask[1] = null;
			// Puts back the listener that onPause removed, so that selections start downloads
			// again.
			g.setOnItemSelectedListener(new OnPhotoSelectedListener());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resetTVToggle();

		if (slideshowOn) {
			// Turns the slideshow off through the normal toggle path, which also cancels its
			// TimerTask.
			toggleSlideshow(null);
		}

		Gallery g = (Gallery) findViewById(R.id.photoGallery);
		if (g != null)
			g.setOnItemSelectedListener(null);
		// Cancelling discards any queued downloads and history tasks.
		slideshowTimer.cancel();
		bigPictureDownloadTimer.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (slideshowPhotoChangeTask != null)
			slideshowPhotoChangeTask.cancel();
		if (bigPictureDownloadTask[0] != null)
			bigPictureDownloadTask[0].cancel();
		if (bigPictureDownloadTask[1] != null)
			bigPictureDownloadTask[1].cancel();
	}

	public static ActivityArgs createArgs(FlickrThumbnailsActivity.Mode mode, int selectedIndex, PhotoList photos,
			Bitmap[] thumbBitmapArray) {
		Args result = new Args();
		result.mode = mode;
		result.currentIndex = selectedIndex;
		result.photos = photos;
		result.thumbBitmapArray = thumbBitmapArray;
		return result;
	}

	private void loadDataFromArgs() {
		Args flickrArgs = (Args)args;
		currentIndex = flickrArgs.currentIndex;
		queryMode = flickrArgs.mode;
		photos = flickrArgs.photos;
		thumbBitmapArray = flickrArgs.thumbBitmapArray;
		// thumbBitmapArray must not be null here.
		numberOfPhotos = flickrArgs.thumbBitmapArray.length;
	}

	@Override
	public void applicationPause() {}
	@Override
	public void applicationResume() {}

	private void enableFavButton(String title) {
		UserData userData = UserFavorites.getFavorite(title);
		if (userData != null)
			configureRightButton("Remove");
		else
			configureRightButton("Add");
	}

	/**
	 * Any exception is swallowed, for example when the toggle is not in the current layout; in
	 * that case the flags are not reset either.
	 */
	public void resetTVToggle() {
		try {
			((ToggleButton) findViewById(R.id.photoTVToggle)).setChecked(false);
			shouldShowPrompt = true;
			inProgress = false;
		} catch (Exception e) {}
	}

	public void stoppedProgress() {
		inProgress = false;
	}

	private void displayPhotos() {
        Gallery gallery = (Gallery) findViewById(R.id.photoGallery);
		((Button) findViewById(R.id.photoSecondsButton)).setText("" + slideshowSeconds);
		((ToggleButton) findViewById(R.id.photoSlideToggle)).setChecked(slideshowOn);
		gallery.setAdapter(new GalleryPhotoAdapter(FlickrPhotoActivity.this, thumbBitmapArray, bigPicture));
		gallery.setOnItemSelectedListener(new OnPhotoSelectedListener());
		// Target height for big downloads: the available height minus 132 dip.
		galleryHeight = UIUtils.availableHeight() - dip(132.0F);
		// Selecting the start index fires onItemSelected, which starts the first downloads.
		gallery.setSelection(currentIndex, false);
	}

	/**
	 * With a prompt, inProgress stays true after this returns; without one it is cleared at once.
	 */
	private void watchOnDevice(int position) {
		if (!inProgress) {
			inProgress = true;
			if (!shouldShowPrompt) {
				UIUtils.watchIfSupported(this, playList, position, false);
				inProgress = false;
			} else {
				UIUtils.showPlaybackPrompt(this, playList, position, false);
			}
		}
	}

	/**
	 * Uses the original URL, and when getOriginalUrl throws FlickrException falls back to the
	 * large URL, then to the medium URL if large is null or empty.
	 */
	private MediaItem prepareMediaItem(int position) {
		MediaItem mi = new MediaItem();
		Photo photo = photos.get(position);
		String url;
		try {
			url = photo.getOriginalUrl();
		} catch (FlickrException e) {
			url = photo.getLargeUrl();
			if (url == null || url.equals(""))
				url = photo.getMediumUrl();
		}
		mi.setURI(url);
		mi.setBaseURI(url);
		mi.setType(MediaItem.Type.IMAGE);
		mi.setTitle(photo.getTitle());
		mi.setAppType(MediaItem.AppType.FLICKR);
		mi.setDescription(photo.getDescription());
		mi.setIconURI(photo.getThumbnailUrl());
		// Owner is set only outside PHOTOSET mode; an empty or null username becomes "<unknown>".
		if (queryMode != FlickrThumbnailsActivity.Mode.PHOTOSET) {
			String owner = photo.getOwner().getUsername();
			if (owner == null || owner.length() == 0) {
				owner = "<unknown>";
			}
			mi.setCreator(owner);
		}
		return mi;
	}

	private void serveTaskProgress(int result) {
        // Only -1 is acted on; it swaps in the photo layout and fills the gallery.
        if (result == -1) {
        	dismissLoading();
            setContentView(R.layout.gen_photo);
        	resetTVToggle();
            // Slideshow controls are hidden when there is just one photo.
            int visibility = (numberOfPhotos > 1) ? View.VISIBLE : View.INVISIBLE;
        	findViewById(R.id.slideshowToggleLayout).setVisibility(visibility);
        	findViewById(R.id.photoText02).setVisibility(visibility);
        	findViewById(R.id.photoSecondsButton).setVisibility(visibility);
        	findViewById(R.id.photoText01).setVisibility(visibility);
        	displayPhotos();
        }
	}

	private void savePrefs() {
		SharedPreferences.Editor prefs = getSharedPreferences().edit();
		prefs.putInt("SlideInterval",slideshowSeconds);
		prefs.commit();
	}

	private boolean isTVChecked() {
		return ((ToggleButton) findViewById(R.id.photoTVToggle)).isChecked();
	}

	/**
	 * Turning TV on sends the selected photo; intervals of 10 seconds or less are bumped through
	 * changeSlideshowInterval (5 becomes 15). Turning it off queues a Flickr splash task.
	 */
	public void toggleTV(View v) {
		if (isTVChecked()) {
			try {
				watchOnDevice(((Gallery) findViewById(R.id.photoGallery)).getSelectedItemPosition());
				shouldShowPrompt = false;
				if (slideshowSeconds <= 10)
					changeSlideshowInterval(null);
			} catch (Exception e){}
		} else {
			shouldShowPrompt = true;
			PlaybackController.taskManager.addTask(new SplashTask(SplashTask.SplashType.FLICKR));
		}
	}

	public void toggleSlideshow(View v){
		slideshowOn = !slideshowOn;
		setSlideshowTimer();
		((ToggleButton)findViewById(R.id.photoSlideToggle)).setChecked(slideshowOn);
	}

	public void changeSlideshowInterval(View v){
		// Steps through 5..60 and back: 55 becomes 60, 60 becomes 0+5 = 5. With TV on, 5 or 10
		// become 15.
		slideshowSeconds = (slideshowSeconds % 60) + 5;
		if (isTVChecked() && slideshowSeconds <= 10)
			slideshowSeconds = 15;
		setSlideshowTimer();
		((Button)findViewById(R.id.photoSecondsButton)).setText(""+slideshowSeconds);
		savePrefs();
	}

	/**
	 * Always replaces the task, but schedules it only when the slideshow is on, so calling it with
	 * the slideshow off just stops it.
	 */
	private void setSlideshowTimer(){
		if (slideshowPhotoChangeTask != null) {
			slideshowPhotoChangeTask.cancel();
		}
		slideshowPhotoChangeTask = new TimerTask(){
			@Override
			public void run(){
				slideshowHandler.sendEmptyMessage(0);
			}
		};
		if(slideshowOn){
			try {
				// Both the first delay and the period are slideshowSeconds in milliseconds, e.g. 5
				// gives 5000 ms.
				slideshowTimer.schedule(slideshowPhotoChangeTask, slideshowSeconds * 1000, slideshowSeconds * 1000);
			} catch (IllegalStateException e) {
				//some condition which cause the Timer to cancel
				slideshowOn = false;
			}
		}
	}
	
  	/**
  	 * Non-negative codes are downloaded indices; failures arrive as index - 1000, so msg.what +
  	 * 1001 is the one-based photo number (index 4 gives -996, shown as 5).
  	 */
  	private class BigPhotoUpdateHandler extends Handler {

		public BigPhotoUpdateHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what >= 0) {
				// Only downloads for the current or next photo refresh the view.
				if (msg.what == currentIndex || msg.what == (currentIndex + 1) % numberOfPhotos) {
					Gallery g = (Gallery) findViewById(R.id.photoGallery);
					((GalleryPhotoAdapter)g.getAdapter()).updateView(currentIndex);
				}
			} else {
				Toast.makeText(BrowseActivityGroup.instance, CommonUtils.getStringFromRes("FlickrDownloadFail") + (msg.what + 1001) + CommonUtils.getStringFromRes("_of_") + numberOfPhotos,Toast.LENGTH_SHORT).show();
			}
		}
	};

	private class SlideshowHandler extends Handler {
		@Override
		public void handleMessage(Message m) {
			Gallery g = (Gallery) findViewById(R.id.photoGallery);
			// Wraps around: with 5 photos, index 4 goes to 0; setSelection then triggers the
			// selection listener.
			currentIndex = (currentIndex + 1) % numberOfPhotos;
			g.setSelection(currentIndex, false);
		}
	};

	/**
	 * Runs on bigPictureDownloadTimer; fetches photoURLs[index] scaled to the screen width and
	 * galleryHeight, unless that bitmap is already present.
	 */
	private class BigPictureDownloadTask extends TimerTask {
		public int index;

		public BigPictureDownloadTask(int index) {
			super();
			this.index = index;
		}

		@Override
		public void run() {
			if (bigPicture[index] == null) {
				
				Log.v("FPActivity", "run:" + index);

				Bitmap tempBitmap = IOUtils.
						getBitmapFromUrl(photoURLs[index],UIUtils.screenWidth,galleryHeight);

				if(tempBitmap == null){
					bigPhotoUpdateHandler.sendEmptyMessage(index - 1000);
				} else {
					// Checked again after the fetch because the selection may have moved
					// meanwhile; a bitmap for a photo that is no longer current or next is
					// dropped.
					if (bigPicture[index] == null &&
							(currentIndex == index || (currentIndex + 1) % numberOfPhotos == index)) {
						synchronized(bigPicture){
							bigPicture[index] = tempBitmap;
						}
						bigPhotoUpdateHandler.sendEmptyMessage(index);
					}
				}
			}
		}
	};

	/**
	 * Runs 600 ms after a selection: with TV off it records the photo in history, with TV on it
	 * sends it to the device.
	 */
	private class AddToHistoryTask extends TimerTask {

		int index;

		public AddToHistoryTask(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			if (!isTVChecked()) {
				UserHistory.addToHistory(prepareMediaItem(index));
			} else {
				watchOnDevice(index);
				shouldShowPrompt = false;
			}
		}

	};

	private class OnPhotoSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// With two or fewer photos, the indices freed below would be the current or next
			// photo.
			if(numberOfPhotos > 2){
				Gallery g = (Gallery) findViewById(R.id.photoGallery);
				((GalleryPhotoAdapter)g.getAdapter()).freeBigImage((currentIndex + numberOfPhotos - 1) % numberOfPhotos);
				if (bigPictureDownloadTask[0] != null && bigPictureDownloadTask[0].index == (currentIndex + numberOfPhotos - 1) % numberOfPhotos) {
					bigPictureDownloadTask[0].cancel();
				}
				((GalleryPhotoAdapter)g.getAdapter()).freeBigImage((currentIndex + 2) % numberOfPhotos);
				if (bigPictureDownloadTask[1] != null && bigPictureDownloadTask[1].index == (currentIndex + 2) % numberOfPhotos) {
					bigPictureDownloadTask[1].cancel();
				}
			}
			currentIndex = position;
			MediaItem mi = playList.get(currentIndex);
			String title = mi.getTitle();
			enableFavButton(title);

        	int nextIndex = (position + 1) % numberOfPhotos;

			setTitleText((currentIndex + 1) + " of " + numberOfPhotos);
			BigPictureDownloadTask downloadTask;
			// If the pending "next" download is the newly selected photo, it moves to slot 0;
			// otherwise slot 0 is kept only when it matches the new next index, moving into slot 1
			// (e.g. stepping back from 5 to 4).
			if ((downloadTask = bigPictureDownloadTask[1]) != null) {
				if (downloadTask.index == position) {
					if(bigPictureDownloadTask[0] != null) bigPictureDownloadTask[0].cancel();
					bigPictureDownloadTask[0] = bigPictureDownloadTask[1];
					bigPictureDownloadTask[1] = null;
				} else {
					bigPictureDownloadTask[1].cancel();
					if (bigPictureDownloadTask[0] != null && bigPictureDownloadTask[0].index != nextIndex) {
						bigPictureDownloadTask[0].cancel();
						bigPictureDownloadTask[0] = null;
					}
					bigPictureDownloadTask[1] = bigPictureDownloadTask[0];
					bigPictureDownloadTask[0] = null;
				}
			} else if (bigPictureDownloadTask[0] != null) {
				if (bigPictureDownloadTask[0].index == nextIndex){
					bigPictureDownloadTask[1] = bigPictureDownloadTask[0];
				} else {
					bigPictureDownloadTask[0].cancel();
				}
				bigPictureDownloadTask[0] = null;
			}
			// New downloads wait 500 ms, so during fast swiping they are cancelled before they
			// fetch anything.
			if(bigPictureDownloadTask[0] == null && bigPicture[position] == null){
				bigPictureDownloadTask[0] = new BigPictureDownloadTask(position);
				bigPictureDownloadTimer.schedule(bigPictureDownloadTask[0],500);
			}
			// With one photo the next index equals the current one, so no second download is made.
			if (bigPictureDownloadTask[1] == null && bigPicture[nextIndex] == null && numberOfPhotos > 1) {
				bigPictureDownloadTask[1] = new BigPictureDownloadTask(nextIndex);
				bigPictureDownloadTimer.schedule(bigPictureDownloadTask[1], 500);
			}
			// Only a selection held for 600 ms reaches history, since each new selection cancels
			// the pending one.
			if (addToHistoryTask != null) {
				addToHistoryTask.cancel();
			}
			addToHistoryTask = new AddToHistoryTask(position);
			bigPictureDownloadTimer.schedule(addToHistoryTask, 600);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	private class URLsTask extends AsyncTask<Void, Integer, Void> {
		
		@Override
		protected Void doInBackground(Void... arg) {

			Thread.currentThread().setName("FlickrPhoto | URLsTask");

        	// Allocated here, so bigPicture is null until this task runs; the adapter is created
        	// only afterwards.
        	photoURLs = new String[numberOfPhotos];
        	bigPicture = new Bitmap[numberOfPhotos];

        	int index;
        	// Screens at least 320 wide get medium URLs, narrower ones get small URLs.
        	if (UIUtils.screenWidth >= 320) {
				for(index = 0; index < numberOfPhotos; index++) {
					photoURLs[index] = photos.get(index).getMediumUrl();
				}
			} else {
				for(index = 0; index < numberOfPhotos; index++) {
					photoURLs[index] = photos.get(index).getSmallUrl();
				}
			}
            // Playlist order matches photos, so gallery positions index it directly.
            playList = new ArrayList<MediaItem>(numberOfPhotos);
			for (index = 0; index < numberOfPhotos; index++) {
				playList.add(prepareMediaItem(index));
			}
			publishProgress(-1);
			return null;
		}

		@Override
        protected void onProgressUpdate(Integer... values) {
			serveTaskProgress(values[0]);
        }
	}

	/**
	 * Filled by createArgs and read back in loadDataFromArgs.
	 */
	@SuppressWarnings("unused")
	public static class Args extends ActivityArgs {
		FlickrThumbnailsActivity.Mode mode;
		int currentIndex;
		Bitmap[] thumbBitmapArray;
		PhotoList photos;
	}
}
