/*
 * Shows the Picasa photos in a full-screen Gallery. It starts at the index given in Args, uses the
 * caller's thumbnails and fetches larger versions in the background. onCreate reads the args and
 * the saved slide interval. URLsTask then builds the photo URLs and the MediaItem playlist from
 * PicasaThumbnailsActivity.shownPhotos, and through serveTaskProgress it inflates the layout and
 * binds the gallery. Each selection keeps two BigPictureDownloadTask slots on one timer: slot 0
 * for the selected photo and slot 1 for the next one. It also schedules either a history entry or
 * playback on the device. A slideshow timer moves the selection forward through SlideshowHandler
 * on the UI thread.
 */
package com.calvinix.activities.browse.picasa;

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

import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.activities.myzappo.UserFavorites;
import com.calvinix.activities.myzappo.UserHistory;
import com.calvinix.adapters.GalleryPhotoAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.MediaItem;
import com.calvinix.model.picasa.model.PhotoEntry;
import com.calvinix.model.myzappotv.UserData;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.upnp.tasks.SplashTask;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PicasaPhotoActivity extends CommonActivity {

	/**
	 * numberOfPhotos is taken from the length of thumbBitmapArray, so the array must be non-null,
	 * and shownPhotos must hold at least that many entries indexed the same way.
	 */
	public static class Args extends ActivityArgs {
		int currentIndex;
		Bitmap[] thumbBitmapArray;
	}

	/**
	 * Static, so it is shared by every instance and read from timer threads. It holds the selected
	 * 0-based position, set from Args and changed by selection and by the slideshow.
	 */
	private static int currentIndex = 0;
	/**
	 * Slot 0 downloads the selected photo and slot 1 the following one, wrapping to 0 after the
	 * last.
	 */
	private BigPictureDownloadTask bigPictureDownloadTask[];
	private TimerTask slideshowPhotoChangeTask;
	private Timer slideshowTimer, bigPictureDownloadTimer;
	/**
	 * bigPicture is filled by download tasks under a lock on the array and is handed to the
	 * adapter. A null entry means that photo has not been fetched.
	 */
	private Bitmap[] thumbBitmapArray = null, bigPicture;
	private boolean slideshowOn;
	private int slideshowSeconds, numberOfPhotos;
	private String[] photoURLs;
	private SlideshowHandler slideshowHandler;
	private BigPhotoUpdateHandler bigPhotoUpdateHandler;
	private AddToHistoryTask addToHistoryTask;
	private ArrayList<MediaItem> playList;
	/**
	 * shouldShowPrompt decides whether the next device playback shows the prompt first. inProgress
	 * rejects further watchOnDevice calls until something clears it.
	 */
	private boolean shouldShowPrompt = true, inProgress = false;

	private int galleryHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadDataFromArgs();

		showTabs = false;
		showLoading(false);

		// Falls back to 5 seconds when no interval has been saved.
		slideshowSeconds = (getSharedPreferences()).getInt("SlideInterval", 5);
		slideshowTimer = new Timer();
		slideshowHandler = new SlideshowHandler();

		bigPictureDownloadTimer = new Timer();
		bigPhotoUpdateHandler = new BigPhotoUpdateHandler();

		bigPictureDownloadTask = new BigPictureDownloadTask[2];

		// For index 2 of 10 this reads "3", then the "_of_" string, then "10".
		setTitleText(currentIndex + 1 + CommonUtils.getStringFromRes("_of_") + numberOfPhotos);
		// Toggles the current photo as a favourite. A missing entry is added with its content type
		// and codec set, an existing one is removed, and then the button label is refreshed.
		configureRightButton("Add", new View.OnClickListener() {

			public void onClick(View v) {
				MediaItem mi = playList.get(currentIndex);
				String title = mi.getTitle();

				UserData userData = UserFavorites.getFavorite(title);

				if (userData == null) {
					mi.setContentType("image/jpeg");
					mi.setCodec("33/34/2232");
					userData = new UserData(mi);
					UserFavorites.addToFavorites(title, userData);
				} else {
					UserFavorites.removeFromFavorites(title);
				}

				enableFavButton(title);
			}
		});

		// The layout is only set once URLsTask reports -1, so view lookups made before then find
		// no gallery.
		new URLsTask().execute();
	}

	public void onResume() {
		super.onResume();

		Gallery gallery = (Gallery) findViewById(R.id.photoGallery);
		// onPause detached the listener and cancelled the timers, so both are set up again.
		if (gallery != null && gallery.getOnItemSelectedListener() == null) {
			// A cancelled java.util.Timer rejects new schedule calls, so fresh timers are needed
			// here. The slots are cleared so no task cancelled in onPause is kept.
			slideshowTimer = new Timer();
			bigPictureDownloadTimer = new Timer();
			bigPictureDownloadTask[0] = null;
			bigPictureDownloadTask[1] = null;
			gallery.setOnItemSelectedListener(new OnPhotoSelectedListener());
		}
		
		resetTVToggle();
	}

	@Override
	protected void onPause() {
		super.onPause();

		resetTVToggle();

		// toggleSlideshow flips the flag off, cancels the slide task and unchecks the button.
		if (slideshowOn) {
			toggleSlideshow(null);
		}

		Gallery gallery = (Gallery) findViewById(R.id.photoGallery);
		gallery.setOnItemSelectedListener(null);

		// This drops every pending download and history task. onResume creates new timers.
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

	static public ActivityArgs createArgs(int currentIndex, Bitmap[] thumbBitmapArray) {
		Args a = new Args();
		a.currentIndex = currentIndex;
		a.thumbBitmapArray = thumbBitmapArray;
		return a;
	}

	private void loadDataFromArgs() {
		Args argsData = (Args) args;
		currentIndex = argsData.currentIndex;
		thumbBitmapArray = argsData.thumbBitmapArray;
		numberOfPhotos = argsData.thumbBitmapArray.length;
	}

	/**
	 * The label shows "Remove" when the title is already a favourite and "Add" otherwise.
	 */
	private void enableFavButton(String title) {
		UserData userData = UserFavorites.getFavorite(title);

		if (userData != null)
			configureRightButton("Remove");
		else
			configureRightButton("Add");
	}

	/**
	 * The try swallows the failure that occurs while the layout is not yet set and the toggle
	 * lookup returns null, for example in onResume before URLsTask finishes.
	 */
	public void resetTVToggle() {
		try {
			((ToggleButton) findViewById(R.id.photoTVToggle)).setChecked(false);
			shouldShowPrompt = true;
			inProgress = false;
		} catch (Exception e) {
		}
	}

	/**
	 * Clears inProgress so a later watchOnDevice call is accepted.
	 */
	public void stoppedProgress() {
		inProgress = false;
	}

	private void displayPhotos() {
		Gallery gallery = (Gallery) findViewById(R.id.photoGallery);

		((Button) findViewById(R.id.photoSecondsButton)).setText("" + slideshowSeconds);
		((ToggleButton) findViewById(R.id.photoSlideToggle)).setChecked(slideshowOn);

		// The adapter gets the same bigPicture array, so entries filled later show once updateView
		// is called.
		gallery.setAdapter(new GalleryPhotoAdapter(this, thumbBitmapArray, bigPicture));
		gallery.setOnItemSelectedListener(new OnPhotoSelectedListener());

		// Big bitmaps are scaled to fit this height, which is the available height minus 132 dip.
		galleryHeight = UIUtils.availableHeight() - dip(132);
		gallery.setSelection(currentIndex, false);
	}

	/**
	 * With the prompt still due, the prompt is shown and inProgress stays true until
	 * stoppedProgress or resetTVToggle clears it. Otherwise playback starts at once and the flag
	 * is cleared right away.
	 */
	private void watchOnDevice(int position) {
		if (!inProgress) {
			inProgress = true;

			if (!shouldShowPrompt) {
				UIUtils.watchIfSupported(this, playList, position, false);
				inProgress = false;
			} else
				UIUtils.showPlaybackPrompt(this, playList, position, false);
		}
	}

	/**
	 * Needs photoURLs filled up to position. URI and base URI are both the full content URL, and
	 * the icon is the entry's own URL.
	 */
	private MediaItem prepareMediaItem(int position) {
		MediaItem mi = new MediaItem();

		mi.setAppType(MediaItem.AppType.PICASA);
		PhotoEntry photo = PicasaThumbnailsActivity.shownPhotos.get(position);
		mi.setURI(photoURLs[position]);
		mi.setBaseURI(photoURLs[position]);
		mi.setType(MediaItem.Type.IMAGE);
		mi.setTitle(photo.mediaGroup.title);
		mi.setDescription(photo.mediaGroup.description);
		mi.setIconURI(photo.getUrl());

		return mi;
	}

	private class URLsTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... unused) {

			Thread.currentThread().setName("PicasaPhoto | URLsTask");

			// These fields are set on the background thread before publishProgress(-1), so the UI
			// only uses them after that signal.
			photoURLs = new String[numberOfPhotos];

			bigPicture = new Bitmap[numberOfPhotos];

			playList = new ArrayList<MediaItem>(numberOfPhotos);
			for (int index = 0; index < numberOfPhotos; index++) {
				photoURLs[index] = PicasaThumbnailsActivity.shownPhotos.get(index).mediaGroup.content.url;
				playList.add(prepareMediaItem(index));
			}
			// -1: the URLs and the playlist are ready.
			publishProgress(-1);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			serveTaskProgress(progress[0]);
		}
	}

	/**
	 * Runs on the bigPictureDownloadTimer thread and fetches its photo scaled to the screen width
	 * and galleryHeight.
	 */
	private class BigPictureDownloadTask extends TimerTask {
		public int index;

		public BigPictureDownloadTask(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			if (bigPicture[index] == null) {
				Log.v("FPActivity", "run:" + index);

				Bitmap tempBitmap = IOUtils.getBitmapFromUrl(photoURLs[index], UIUtils.screenWidth, galleryHeight);

				// A failure is sent as index minus 1000, which is negative for any index below
				// 1000. For example, index 4 becomes -996 and the handler shows it as photo 5.
				if (tempBitmap == null) {
					bigPhotoUpdateHandler.sendEmptyMessage(index - 1000);
				} else if (bigPicture[index] == null && (currentIndex == index || (currentIndex + 1) % numberOfPhotos == index)) {
					synchronized (bigPicture) {
						bigPicture[index] = tempBitmap;
					}

					bigPhotoUpdateHandler.sendEmptyMessage(index);
				}
			}
		}
	}

	private void serveTaskProgress(int status) {
		if (status == -1) {
			dismissLoading();
			setContentView(R.layout.gen_photo);

			resetTVToggle();

			int i = 0;

			// i starts as View.VISIBLE (0). With one photo or none, the slideshow controls are
			// hidden.
			if (numberOfPhotos <= 1) {
				i = View.INVISIBLE;
			}

			findViewById(R.id.slideshowToggleLayout).setVisibility(i);
			findViewById(R.id.photoText02).setVisibility(i);
			findViewById(R.id.photoSecondsButton).setVisibility(i);
			findViewById(R.id.photoText01).setVisibility(i);

			displayPhotos();
		}
	}

	private void savePrefs() {
		SharedPreferences.Editor prefs = getSharedPreferences().edit();
		prefs.putInt("SlideInterval", slideshowSeconds);
		prefs.commit();
	}

	private boolean isTVChecked() {
		return ((ToggleButton) findViewById(R.id.photoTVToggle)).isChecked();
	}

	@Override
	public void applicationPause() {
	}

	@Override
	public void applicationResume() {
	}

	// Click on photo toggle button
	public void toggleTV(View view) {
		// When checked, the selected photo is sent to the device and later selections play without
		// the prompt. An interval of 5 or 10 seconds is raised to 15 through
		// changeSlideshowInterval.
		if (isTVChecked()) {
			try {
				watchOnDevice(((Gallery) findViewById(R.id.photoGallery)).getSelectedItemPosition());
				shouldShowPrompt = false;

				if (slideshowSeconds <= 10)
					changeSlideshowInterval(null);
			} catch (Exception e) {
			}
		} else {
			// Unchecking brings the prompt back and queues a Picasa splash task on the playback
			// controller.
			shouldShowPrompt = true;
			PlaybackController.taskManager.addTask(new SplashTask(SplashTask.SplashType.PICASA));
		}
	}

	// Click on slide show toggle button
	public void toggleSlideshow(View view) {
		// view is null when onPause calls this method.
		slideshowOn = !slideshowOn;
		setSlideshowTimer();

		((ToggleButton) findViewById(R.id.photoSlideToggle)).setChecked(slideshowOn);
	}

	// Click on slide interval change button
	public void changeSlideshowInterval(View view) {
		// Cycles 5, 10, …, 60, then wraps to 5, because 60 % 60 + 5 = 5. With the TV toggle on, 5
		// and 10 become 15.
		slideshowSeconds = slideshowSeconds % 60 + 5;

		if (isTVChecked() && slideshowSeconds <= 10)
			slideshowSeconds = 15;

		setSlideshowTimer();

		((Button) findViewById(R.id.photoSecondsButton)).setText("" + slideshowSeconds);

		savePrefs();
	}

	/**
	 * A TimerTask cannot be scheduled twice, so a new one always replaces the old, and it is
	 * scheduled only while the slideshow is on.
	 */
	private void setSlideshowTimer() {
		if (slideshowPhotoChangeTask != null) {
			slideshowPhotoChangeTask.cancel();
		}

		slideshowPhotoChangeTask = new TimerTask() {
			public void run() {
				// Handler was created on the UI thread in onCreate, so the gallery is changed
				// there rather than on the timer thread.
				slideshowHandler.sendEmptyMessage(0);
			}
		};

		if (slideshowOn) {
			try {
				// Timer throws IllegalStateException once cancelled, as after onPause; the
				// slideshow flag is then turned off.
				slideshowTimer.schedule(slideshowPhotoChangeTask, slideshowSeconds * 1000, slideshowSeconds * 1000);
			} catch (IllegalStateException e) {
				slideshowOn = false;
			}
		}
	}

	// Slideshow timer handler
	private class SlideshowHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Gallery gallery = (Gallery) findViewById(R.id.photoGallery);

			currentIndex++;
			// Wraps after the last photo; index 9 of 10 becomes 0.
			currentIndex = currentIndex % numberOfPhotos;
			gallery.setSelection(currentIndex, false);
		}
	}

	private class BigPhotoUpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// A non-negative message is a finished index. The gallery is refreshed only if that
			// index is still the selected or next photo.
			if (msg.what >= 0) {
				if (msg.what == currentIndex || msg.what == (currentIndex + 1) % numberOfPhotos) {
					Gallery gallery = (Gallery) findViewById(R.id.photoGallery);
					((GalleryPhotoAdapter) gallery.getAdapter()).updateView(currentIndex);
				}
			} else {
				// Adding 1001 turns the encoded failure back into a 1-based photo number.
				Toast.makeText(BrowseActivityGroup.instance, CommonUtils.getStringFromRes("PicasaDownloadFail") + (msg.what + 1001)
						+ CommonUtils.getStringFromRes("_of_") + numberOfPhotos, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Runs 600 ms after a selection and is replaced by each new one, so while scrolling only the
	 * photo left selected is recorded or played. With the TV toggle on, it plays on the device
	 * instead and stops the prompt.
	 */
	private class AddToHistoryTask extends TimerTask {
		int index;

		public AddToHistoryTask(int index) {
			super();
			this.index = index;
		}

		public void run() {
			if (!isTVChecked()) {
				UserHistory.addToHistory(prepareMediaItem(index));
			} else {
				watchOnDevice(index);
				shouldShowPrompt = false;
			}
		}
	}

	private class OnPhotoSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

			// With more than two photos, this frees the big images at the old index minus 1 and
			// plus 2, and cancels any slot task aimed at them. Adding numberOfPhotos keeps the
			// modulo non-negative: old 0 of 10 gives 9.
			if (numberOfPhotos > 2) {
				GalleryPhotoAdapter gpa = (GalleryPhotoAdapter) ((Gallery) findViewById(R.id.photoGallery)).getAdapter();
				gpa.freeBigImage((currentIndex + numberOfPhotos - 1) % numberOfPhotos);

				if (bigPictureDownloadTask[0] != null && bigPictureDownloadTask[0].index == (currentIndex + numberOfPhotos - 1) % numberOfPhotos) {
					bigPictureDownloadTask[0].cancel();
				}

				gpa.freeBigImage((currentIndex + 2) % numberOfPhotos);

				if (bigPictureDownloadTask[1] != null && bigPictureDownloadTask[1].index == (currentIndex + 2) % numberOfPhotos) {
					bigPictureDownloadTask[1].cancel();
				}
			}

			currentIndex = position;

			MediaItem mi = playList.get(currentIndex);
			String title = mi.getTitle();

			enableFavButton(title);

			// The next photo wraps to 0 after the last one.
			int nextIndex = (position + 1) % numberOfPhotos;

			setTitleText(currentIndex + 1 + CommonUtils.getStringFromRes("_of_") + numberOfPhotos);

			// Slots are reused where possible. Moving forward 3→4, slot 1 (photo 4) becomes slot 0
			// and a new task is made for 5. Moving back 4→3, slot 1 (photo 5) is cancelled and
			// slot 0 (photo 4) becomes slot 1.
			if (bigPictureDownloadTask[1] != null) {
				if (bigPictureDownloadTask[1].index == position) {
					if (bigPictureDownloadTask[0] != null)
						bigPictureDownloadTask[0].cancel();

					bigPictureDownloadTask[0] = bigPictureDownloadTask[1];
					bigPictureDownloadTask[1] = null;
				} else {
					bigPictureDownloadTask[1].cancel();
					if (bigPictureDownloadTask[0] != null && bigPictureDownloadTask[0].index == nextIndex) {
						bigPictureDownloadTask[1] = bigPictureDownloadTask[0];
					} else {
						bigPictureDownloadTask[1] = null;
						if (bigPictureDownloadTask[0] != null)
							bigPictureDownloadTask[0].cancel();
					}
					bigPictureDownloadTask[0] = null;
				}
			} else if (bigPictureDownloadTask[0] != null) {
				if (bigPictureDownloadTask[0].index == nextIndex) {
					bigPictureDownloadTask[1] = bigPictureDownloadTask[0];
				} else {
					bigPictureDownloadTask[0].cancel();
				}

				bigPictureDownloadTask[0] = null;
			}

			// New downloads are started only for photos not yet fetched, after a 500 ms delay, so
			// a task cancelled within that delay never runs.
			if (bigPictureDownloadTask[0] == null && bigPicture[position] == null) {
				bigPictureDownloadTask[0] = new BigPictureDownloadTask(position);
				bigPictureDownloadTimer.schedule(bigPictureDownloadTask[0], 500);
			}

			// With a single photo, nextIndex equals position, so no second task is made.
			if (bigPictureDownloadTask[1] == null && bigPicture[nextIndex] == null && numberOfPhotos > 1) {
				bigPictureDownloadTask[1] = new BigPictureDownloadTask(nextIndex);
				bigPictureDownloadTimer.schedule(bigPictureDownloadTask[1], 500);
			}

			if (addToHistoryTask != null)
				addToHistoryTask.cancel();

			addToHistoryTask = new AddToHistoryTask(position);
			bigPictureDownloadTimer.schedule(addToHistoryTask, 600);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
