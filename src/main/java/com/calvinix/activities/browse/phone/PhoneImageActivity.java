package com.calvinix.activities.browse.phone;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.activities.browse.picasa.PicasaThumbnailsActivity;
import com.calvinix.activities.myzappo.UserHistory;
import com.calvinix.adapters.GalleryPhotoAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.MediaItem;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.upnp.tasks.SplashTask;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles viewing of photos on the phone.
 *
 * @see CommonActivity
 *
 */
public class PhoneImageActivity extends CommonActivity {

    private static final Class<?> clazz = PhoneImageActivity.class;

    /** Current photo array index being shown. */
    private static int currentIndex = 0;

    /** Number of photos. */
    private int numberOfPhotos;

    /** Column index of the photo (MediaStore) ID. */
    private int imageIdColumnIndex;

    /** Column index of the photo URL. */
    private int imageColumnIndex;

    /** Column index of the photo timestamp. */
    private int imageDateColumnIndex;

    /** Column index of the photo name. */
    private int imageNameColumnIndex;

    /** Column index of the photo mime type. */
    private int imageMimeColumnIndex;

    /** Column index of the photo description, if any. */
    private int imageDescColumnIndex;

    /**
     * Should we show the prompt to ask the user whether to watch on the device or not.
     * <p>
     * It is initialized to true so that the prompt is shown first.
     */
    private boolean shouldShowPrompt = true;

    // Photos handling
    /** Cursor to the photo(s) being displayed. */
    private Cursor thumbCursor;

    /** Array of thumbnail bitmaps. */
    private Bitmap[] thumbBitmapArray;

    /** Array of full-size bitmaps displayed individually at a time. */
    private Bitmap[] bigPicture;

    /** Cursor to the full-size photos. */
    private Cursor imageCursor;

    /** BigPhotoUpdateHandler for this activity. */
    private BigPhotoUpdateHandler bigPhotoUpdateHandler;

    /** Timer for slide show purpose. */
    private Timer slideshowTimer;

    /**
     * Slideshow on or off?
     * <p> It is initialized to false as we don't want it to be auto playing at the beginning.
     */
    private boolean slideshowOn = false;

    /**
     * How fast to display the next photo in slideshow, in seconds.
     */
    private int slideshowSeconds;

    /** Height of the gallery. */
    private int galleryHeight;

    /** Timer for downloading the bitmaps. */
    private Timer bigPictureDownloadTimer;

    /** BigPictureDownloadTask. */
    private BigPictureDownloadTask[] bigPictureDownloadTask;

    /** SlideShowHandler. */
    private SlideshowHandler slideshowHandler;

    /** AddToHistoryTask. */
    private AddToHistoryTask addToHistoryTask;

    /** Slide show photo change task. */
    private TimerTask slideshowPhotoChangeTask;

    /** Playlist for all the photos. */
    private ArrayList<MediaItem> playList;

    /** Whether a playback request is currently in progress. */
    private boolean inProgress = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadDataFromArgs();

        showTabs = false;
        showLoading(false);

        // Set the initial slideshow speed to the shared preference settings
        slideshowSeconds = getSharedPreferences().getInt("SlideInterval", 5);

        slideshowHandler = new SlideshowHandler();
        bigPhotoUpdateHandler = new BigPhotoUpdateHandler();

        // Two slots: the current photo and the next one.
        bigPictureDownloadTask = new BigPictureDownloadTask[2];

        // Shows the one-based position, so index 0 is shown as 1.
        setTitleText((currentIndex+1) + CommonUtils.getStringFromRes("_of_")
            + numberOfPhotos);

        new URLsTask().execute();
    }

    /**
     * Starts the event timers for this activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        bigPictureDownloadTimer = new Timer();
        slideshowTimer = new Timer();

        resetTVToggle();
        // the selection listener that onPause removed comes back with the timers
        Gallery gallery = (Gallery)findViewById(R.id.photoGallery);
        if (gallery != null) {
            gallery.setOnItemSelectedListener(new OnPhotoSelectedListener());
        }
    }

    /**
     * Pauses the slideshow.
     * <p>
     * Event timers are stopped from processing further event messages.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resetTVToggle();

        // Turns the slideshow off through the toggle so its task is cancelled and the button state
        // matches before the timer is cancelled.
        if (slideshowOn) {
            toggleSlideshow(null);
        }

        // The gallery is missing until URLsTask sets the layout, so findViewById returns null and
        // the NullPointerException is caught.
        try {
            ((Gallery)findViewById(R.id.photoGallery)).setOnItemSelectedListener(null);
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        // Nulling the download timer is what makes the selection listener skip scheduling. Both
        // timers are recreated in onResume.
        bigPictureDownloadTimer.cancel();
        bigPictureDownloadTimer = null;

        slideshowTimer.cancel();
    }

    /**
     * Cancels the pending timer tasks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (slideshowPhotoChangeTask != null) {
            slideshowPhotoChangeTask.cancel();
        }
        if (bigPictureDownloadTask[0] != null) {
            bigPictureDownloadTask[0].cancel();
        }
        if (bigPictureDownloadTask[1] != null) {
            bigPictureDownloadTask[1].cancel();
        }
    }

    /**
     * @param currentIndex set the current index
     */
    public static void setIndex(int currentIndex) {
        // The index is static and shared by all instances. loadDataFromArgs overwrites it in
        // onCreate.
        PhoneImageActivity.currentIndex = currentIndex;
    }

    /**
     * Creates the arguments for this activity.
     *
     * @param aCurrentIndex The photo index currently being displayed
     * @param aThumbCursor Cursor of thumbnail photos
     * @param aThumbBitmapArray Array of thumbnail photo bitmaps
     *
     * @return ActivityArgs of the activity to create
     */
    public static ActivityArgs createArgs(int aCurrentIndex, Cursor aThumbCursor,
            Bitmap[] aThumbBitmapArray) {

        Args activityArgs = new Args();
        activityArgs.currentIndex = aCurrentIndex;
        activityArgs.thumbCursor = aThumbCursor;
        activityArgs.thumbBitmapArray = aThumbBitmapArray;
        return activityArgs;
    }

    /**
     * Loads the data from the activity arguments.
     */
    private void loadDataFromArgs() {
        Args activityArgs = (Args) args;
        currentIndex = activityArgs.currentIndex;
        thumbCursor = activityArgs.thumbCursor;
        thumbBitmapArray = activityArgs.thumbBitmapArray;

        // The photo count comes from the bitmap array, not the cursor, so the cursor must have at
        // least that many rows.
        numberOfPhotos = activityArgs.thumbBitmapArray.length;
    }

    @Override
    public void applicationPause() {
    }

    @Override
    public void applicationResume() {
    }

    /**
     * Resets the TV toggle and the playback prompt state.
     */
    public void resetTVToggle() {
        try {
            ((ToggleButton)findViewById(R.id.photoTVToggle)).setChecked(false);
            shouldShowPrompt = true;
            inProgress = false;
        }
        catch (Exception ex) {
            // The views may not exist yet; nothing to reset.
        }
    }

    /**
     * Marks the playback request as finished.
     */
    public void stoppedProgress() {
        inProgress = false;
    }

    /**
     * Displays the photo(s) based on currentIndex.
     */
    private void displayPhotos() {
        Gallery gallery = (Gallery)findViewById(R.id.photoGallery);
        ((Button)findViewById(R.id.photoSecondsButton)).setText(slideshowSeconds + "");
        ((ToggleButton)findViewById(R.id.photoSlideToggle)).setChecked(slideshowOn);  // initialized to false
        gallery.setAdapter(new GalleryPhotoAdapter(this, thumbBitmapArray, bigPicture));

        gallery.setOnItemSelectedListener(new OnPhotoSelectedListener());
        // This height bounds the decoded size of the full-size bitmaps.
        galleryHeight = UIUtils.availableHeight() - dip(132.0F);

        // Selecting the index fires onItemSelected, which starts the first downloads.
        gallery.setSelection(currentIndex, false);
    }

    /**
     * Watches the current photo on the TV
     * <p> Shows the playback prompt first if it should still be shown.
     *
     * @param position The position currently on which playback is desired
     */
    private void watchOnDevice(int position) {
        // While a prompt is open, inProgress stays true until stoppedProgress or resetTVToggle
        // clears it, so repeated calls are ignored.
        if (!inProgress) {
            inProgress = true;
            if (!shouldShowPrompt) {
                UIUtils.watchIfSupported(this, playList, position, false);
                inProgress = false;
            }
            else {
                UIUtils.showPlaybackPrompt(this, playList, position, false);
            }
        }
    }

    /**
     * Prepares one media item from current index
     *
     * @param aIndex index in current list
     *
     * @return MediaItem prepared item
     */
    private MediaItem prepareMediaItem(int aIndex) {

        // imageCursor is the same cursor as thumbCursor (set in URLsTask), so moving thumbCursor
        // selects the row that the reads below use.
        if (!thumbCursor.isClosed()) {
            thumbCursor.moveToPosition(aIndex);
        }
        long id = imageCursor.getLong(imageIdColumnIndex);
        String data = imageCursor.getString(imageColumnIndex);
        String date = imageCursor.getString(imageDateColumnIndex);
        String name = imageCursor.getString(imageNameColumnIndex);
        String mime = imageCursor.getString(imageMimeColumnIndex);
        String desc = imageCursor.getString(imageDescColumnIndex);
        // An empty or null description falls back to the file path.
        if (desc == null || desc.length() < 1) {
            desc = data;
        }

        MediaItem currentItem = new MediaItem();
        currentItem.setURI(data);
        currentItem.setBaseURI(data);
        currentItem.setType(MediaItem.Type.IMAGE);
        currentItem.setTitle(name);
        try {
            // datetaken is expected to be a millisecond count. A null or non-numeric value makes
            // Long throw NumberFormatException and leaves the date null.
            currentItem.setDate(CommonUtils.getDateStringFromMilliseconds(new Long(date)));
        }
        catch (NumberFormatException e) {
            LoggerWrap.getLogger(clazz).warn("^! Date does not follow specs: " + date);
            // Protection in case "date" field does not follow the specs
            currentItem.setDate(null);
        }
        currentItem.setDescription(desc);
        currentItem.setObjectId(id + "");
        currentItem.setContentType(mime);
        currentItem.setAppType(MediaItem.AppType.DEVICE);

        return currentItem;
    }

    /**
     * @param progress Stage of progress
     */
    private void serveTaskProgress(int progress) {
        // -1 is the only progress value handled; it is published once, after the playlist is
        // built.
        if (progress == -1) {
            dismissLoading();
            setContentView(R.layout.gen_photo);
            resetTVToggle();

            // the text will be displayed only if multiple photos
            int visibility = numberOfPhotos > 1 ? View.VISIBLE : View.INVISIBLE;
            findViewById(R.id.slideshowToggleLayout).setVisibility(visibility);
            findViewById(R.id.photoText02).setVisibility(visibility);
            findViewById(R.id.photoSecondsButton).setVisibility(visibility);
            findViewById(R.id.photoText01).setVisibility(visibility);
            displayPhotos();
        }
    }

    private class URLsTask extends AsyncTask <Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("PhoneImage | URLsTask");
            // Allocated in the background before progress -1 is published, so displayPhotos
            // receives a non-null array.
            bigPicture = new Bitmap[numberOfPhotos];

            if (imageCursor == null) {
                imageCursor = thumbCursor;
            }

            imageIdColumnIndex = imageCursor.getColumnIndexOrThrow("_id");
            imageColumnIndex = imageCursor.getColumnIndexOrThrow("_data");
            imageDateColumnIndex = imageCursor.getColumnIndexOrThrow("datetaken");
            imageNameColumnIndex = imageCursor.getColumnIndexOrThrow("_display_name");
            imageMimeColumnIndex = imageCursor.getColumnIndexOrThrow("mime_type");
            imageDescColumnIndex = imageCursor.getColumnIndexOrThrow("description");

            // Wait until the thumbnails around the current index are loaded
            while (thumbBitmapArray[Math.min(currentIndex + 10, numberOfPhotos - 1)] == null) {
                // Polls every 100 ms until the thumbnail ten places ahead of the current one is
                // loaded, capped at the last photo. For example, with currentIndex 3 and 8 photos
                // it waits on index 7.
                SystemClock.sleep(100);
            }

            playList = new ArrayList<MediaItem>(numberOfPhotos);
            for (int x=0; x<numberOfPhotos; x++) {
                playList.add(prepareMediaItem(x));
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
     * Refreshes the gallery when a full-size bitmap was downloaded,
     * or reports a failed download.
     */
    private class BigPhotoUpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what >= 0) {
                // Only the current photo and the one after it (wrapping to 0 after the last)
                // trigger a refresh. With 5 photos and currentIndex 4, that means indexes 4 and 0.
                if (msg.what == currentIndex || msg.what == (currentIndex + 1)%numberOfPhotos) {
                    GalleryPhotoAdapter gpa = ((GalleryPhotoAdapter)
                        ((Gallery)findViewById(R.id.photoGallery)).getAdapter()
                    );
                    gpa.updateView(currentIndex);
                }
            }
            else {
                // Adding 100001 undoes the -100000 offset and makes the index one-based. For
                // example, a failure at index 4 arrives as -99996 and is shown as 5.
                Toast.makeText(BrowseActivityGroup.instance,
                    CommonUtils.getStringFromRes("PIDownloadFail")
                        + (100001+msg.what) + CommonUtils.getStringFromRes("_of_")
                        + numberOfPhotos, Toast.LENGTH_SHORT
                ).show();
            }
        }
    }

    /**
     * Load the next photo in a slideshow manner.
     */
    private class SlideshowHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Gallery g = (Gallery) findViewById(R.id.photoGallery);
            // Wraps to the first photo after the last.
            currentIndex = (currentIndex+1) % numberOfPhotos;
            g.setSelection(currentIndex, false);
        }
    }

    /**
     * Downloads the big picture asynchronously.
     */
    private class BigPictureDownloadTask extends TimerTask {
        public int index;

        public BigPictureDownloadTask(int index){
            this.index = index;
        }

        @Override
        public void run() {
            imageCursor.moveToPosition(index);
            String url = imageCursor.getString(imageColumnIndex);
            if (bigPicture[index] == null) {
                Bitmap tempBitmap = IOUtils.getBitmapFromUrl(url, UIUtils.screenWidth,
                    galleryHeight
                );
                if (tempBitmap == null) {
                    // Failures are reported as index - 100000, which is always negative, so the
                    // handler can tell them apart from success messages that carry the plain
                    // index.
                    bigPhotoUpdateHandler.sendEmptyMessage(index - 100000);
                }
                else if (bigPicture[index] == null) {
                    // A bitmap that finishes after the user has moved on is dropped, so at most
                    // the current and the next full-size bitmaps are kept.
                    if (currentIndex == index || (currentIndex + 1)%numberOfPhotos == index) {
                        // Locks the array while writing the slot.
                        synchronized (bigPicture) {
                            bigPicture[index] = tempBitmap;
                        }
                        bigPhotoUpdateHandler.sendEmptyMessage(index);
                    }
                }
            }
        }
    }

    /** Timer task for adding the image to history or watching it on the TV. */
    private class AddToHistoryTask extends TimerTask {
        int index = 0;

        /** AddToHistoryTask. */
        public AddToHistoryTask(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            if (!isTVChecked()) {
                UserHistory.addToHistory(prepareMediaItem(index));
            }
            else {
                // With the TV toggle on, the photo is sent to the TV instead of history, and later
                // selections skip the prompt.
                watchOnDevice(index);
                shouldShowPrompt = false;
            }
        }
    }

    /**
     * Operations to perform when a new photo is selected
     */
    private class OnPhotoSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v,
                int position, long id) {

            // With two or fewer photos, the previous and "+2" slots would be the current or next
            // photo, so nothing is freed then.
            if (numberOfPhotos > 2) {
                GalleryPhotoAdapter gpa = ((GalleryPhotoAdapter)
                    ((Gallery)findViewById(R.id.photoGallery)).getAdapter());
                // Frees the bitmap before the old current index, wrapping. With 5 photos and
                // currentIndex 0, that is index 4.
                gpa.freeBigImage((currentIndex + numberOfPhotos - 1)%numberOfPhotos);

                if (bigPictureDownloadTask[0] != null && bigPictureDownloadTask[0].index ==
                    (currentIndex + numberOfPhotos - 1)%numberOfPhotos) {

                    bigPictureDownloadTask[0].cancel();
                }

                gpa.freeBigImage((currentIndex + 2)%numberOfPhotos);
                if (bigPictureDownloadTask[1] != null &&
                    bigPictureDownloadTask[1].index == (currentIndex + 2)%numberOfPhotos) {
                    bigPictureDownloadTask[1].cancel();
                }
            }

            // currentIndex is only replaced after the frees above, which must use the old value.
            currentIndex = position;
            int nextIndex = (position + 1) % numberOfPhotos;

            setTitleText((currentIndex+1) + CommonUtils.getStringFromRes("_of_")
                +numberOfPhotos);

            // Slot 0 holds the download for the current photo and slot 1 the one for the next. If
            // the old "next" task is the new position, it is promoted to slot 0.
            if (bigPictureDownloadTask[1] != null) {
                if (bigPictureDownloadTask[1].index == position) {
                    if (bigPictureDownloadTask[0] != null) {
                        bigPictureDownloadTask[0].cancel();
                    }
                    bigPictureDownloadTask[0] = bigPictureDownloadTask[1];
                    bigPictureDownloadTask[1] = null;
                }
                else {
                    // Otherwise the old slot-0 task moves to slot 1 if it is for the new next photo,
                    // as when stepping back one photo; else it is cancelled.
                    bigPictureDownloadTask[1].cancel();
                    if (bigPictureDownloadTask[0] != null && bigPictureDownloadTask[0].index != nextIndex) {
                        bigPictureDownloadTask[0].cancel();
                        bigPictureDownloadTask[0] = null;
                    }
                    bigPictureDownloadTask[1] = bigPictureDownloadTask[0];
                    bigPictureDownloadTask[0] = null;
                }
            }
            else if (bigPictureDownloadTask[0] != null) {
                // A lone slot-0 task is kept as the next download only if it targets nextIndex;
                // otherwise it is cancelled.
                if (bigPictureDownloadTask[0].index == nextIndex) {
                    bigPictureDownloadTask[1] = bigPictureDownloadTask[0];
                }
                else {
                    bigPictureDownloadTask[0].cancel();
                }
                bigPictureDownloadTask[0] = null;
            }

            if (bigPictureDownloadTask[0] == null && bigPicture[position] == null) {
                bigPictureDownloadTask[0] = new BigPictureDownloadTask(position);
                // The timer is null between onPause and onResume, so no downloads are scheduled
                // then.
                if (bigPictureDownloadTimer != null) {
                    // The 400 ms delay lets a quick follow-up selection cancel the task before it
                    // starts downloading.
                    bigPictureDownloadTimer.schedule(bigPictureDownloadTask[0],
                        400);
                }
            }

            // A single photo has no next photo to preload.
            if (bigPictureDownloadTask[1] == null &&
                bigPicture[nextIndex] == null && numberOfPhotos > 1) {
                bigPictureDownloadTask[1] = new BigPictureDownloadTask(nextIndex);
                if (bigPictureDownloadTimer != null) {
                    bigPictureDownloadTimer.schedule(bigPictureDownloadTask[1],
                        400);
                }
            }
            if (addToHistoryTask != null) {
                addToHistoryTask.cancel();
            }

            // Replaced on every selection, so history or TV playback happens only for a photo left
            // selected for 600 ms.
            addToHistoryTask = new AddToHistoryTask(position);
            if (bigPictureDownloadTimer != null) {
                bigPictureDownloadTimer.schedule(addToHistoryTask, 600);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    }

    private boolean isTVChecked() {
        return ((ToggleButton)findViewById(R.id.photoTVToggle)).isChecked();
    }

    public void toggleTV(View v) {
        if (isTVChecked()) {
            try {
                watchOnDevice(((Gallery)findViewById(R.id.photoGallery)).getSelectedItemPosition());
                shouldShowPrompt = false;
                // Advancing once from 5 or 10 lands on 15 because changeSlideshowInterval sees the
                // TV toggle checked.
                if (slideshowSeconds <= 10) {
                    changeSlideshowInterval(null);
                }
            }
            catch (Exception ex) {
            }
        }
        else {
            shouldShowPrompt = true;
            PlaybackController.taskManager.addTask(new SplashTask(SplashTask.SplashType.DEFAULT));
        }
    }

    /**
     * Toggles the slideshow on or off.
     *
     * @param v View element (the toggle button) for slideshow
     */
    public void toggleSlideshow(View v) {
        slideshowOn = ! slideshowOn;

        setSlideshowTimer();

        ToggleButton tButton = (ToggleButton) findViewById(R.id.photoSlideToggle);
        tButton.setChecked(slideshowOn);
    }

    /**
     * Changes the slideshow interval and saves this preference for the application.
     *
     * @param v View element for changing the slideshow interval
     */
    public void changeSlideshowInterval(View v) {
        // Cycles the interval in 5-second steps: 5, 10, … 60, then back to 5, because 60 % 60 + 5
        // = 5.
        slideshowSeconds = (slideshowSeconds%60) + 5;
        // While the TV is selected, intervals of 5 or 10 seconds are raised to 15.
        if (isTVChecked() && slideshowSeconds <= 10) {
            slideshowSeconds = 15;
        }
        setSlideshowTimer();
        ((Button)findViewById(R.id.photoSecondsButton)).setText(slideshowSeconds + "");
        savePrefs();
    }

    /** Saves the user preference to a SharedPreference. */
    private void savePrefs() {
        SharedPreferences.Editor prefs = getSharedPreferences().edit();
        // Saves the correct data type as a 'shared preference'.
        prefs.putInt("SlideInterval", slideshowSeconds);
        prefs.commit(); // Commit all the changes into preferences
    }

    /** Set or reset the slideshow timer. */
    private void setSlideshowTimer() {
        // A fresh TimerTask is built each time because a cancelled or already scheduled TimerTask
        // cannot be scheduled again.
        if (slideshowPhotoChangeTask != null) {
            slideshowPhotoChangeTask.cancel();
        }
        slideshowPhotoChangeTask = new TimerTask() {
            @Override
            public void run() {
                slideshowHandler.sendEmptyMessage(0);
            }
        };

        if (slideshowOn) {
            try {
                // Timer.schedule throws IllegalStateException once the timer is cancelled, as
                // after onPause. The slideshow is then marked off instead of failing.
                slideshowTimer.schedule(slideshowPhotoChangeTask,
                        (long) (slideshowSeconds*1000), (long) (slideshowSeconds*1000));
            }
            catch (IllegalStateException ise) {
                slideshowOn = false;
            }
        }
    }


    /**
     * Arguments to be stored for the PhoneImageActivity.
     */
    public static class Args extends ActivityArgs {
        int currentIndex;
        Cursor thumbCursor;
        Bitmap[] thumbBitmapArray;
        PicasaThumbnailsActivity.Mode mode;
    }
}
