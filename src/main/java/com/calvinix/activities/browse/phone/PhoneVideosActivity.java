package com.calvinix.activities.browse.phone;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.Media;
import android.provider.MediaStore.Video.Thumbnails;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.adapters.AndroidGalleryVideoAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.common.Pair;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.compatibility.SDK8Wrapper;
import com.calvinix.model.MediaItem;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * This class handles video search on phone's internal and external memory to be
 * displayed within {@link android.widget.ListView} and associates an action to
 * an item press to play clicked video.
 * 
 */
public class PhoneVideosActivity extends CommonActivity {
	/** Logger tag definition. */
	private static final Class<?> clazz = PhoneVideosActivity.class;
	/** Loaded thumbnail bitmaps, keyed by their url. */
	private LinkedHashMap<String, Bitmap> loadedBitmaps;
	/** Adapter for displaying contents of an {@link ArrayList}. */
	private AndroidGalleryVideoAdapter adapter;
	/** The list view showing the videos. */
	private ListView mainList;
	/** Column index for the Thumbnails video IDs. */
	private int thumbsIdColumnIndex;
	/** Column index for the Thumbnails data. */
	private int thumbsColumnIndex;
	/** Column index for the Album Name. */
	private int vidsAlbumColumnIndex;
	/** Column index for the Video IDs. */
	private int vidsIdColumnIndex;
	/** Column index for Date column of Media Videos. */
	private int vidsDateColumnIndex;
	/** Column index for the Video data. */
	private int vidsColumnIndex;
	/** Column index for duration column of Media Videos. */
	private int vidsDurationColumnIndex;
	/** Column index for mime a.k.a content type column of Media Videos. */
	private int vidsMimeColumnIndex;
	/** Column index for the Video Names. */
	private int vidsNameColumnIndex;
	/** Column index for size column of Media Videos. */
	private int vidsSizeColumnIndex;
	/** This {@link ArrayList} objects stores the data that will be displayed. */
	private volatile ArrayList<MediaItem> playList;

	/** {@link IntentFilter} for media mounting status. */
	IntentFilter filter;
	/** {@link BroadcastReceiver} for media mounting status. */
	BroadcastReceiver receiver;

	/** Contains video count for the selected source. */
	private volatile int count = 0;
	/** URL list for thumbnail urls and content urls. */
	private List<Pair<String, String>> urls;
	/** The image downloader. */
	private ImageDownloader imageDownloader;

	/** The {@link AsyncTask} for the list creation. */
	private VideoListTask videoListTask = null;

	/** Chosen video source: 0 not chosen yet, 1 memory card, 2 internal memory. */
	private volatile int chosenSource = 0;

	/**
	 * Upon its creation, this {@link Activity} shows a simple
	 * {@link android.widget.ListView} containing found video files, if any.
	 * However, if no video file is found, the user will be notified via a
	 * dialog containing an appropriate message.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.browse_video_main);

		setTitleText(CommonUtils.getStringFromRes("videos"));

		showLoading(false, false);

		videoListTask = new VideoListTask();
		videoListTask.execute();

	}

	/**
	 * {@inheritDoc} In addition, {@link Activity}'s data creator
	 * {@link AsyncTask} and the {@link ImageDownloader} is canceled.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		reset();
		// Stops the downloader only after it finishes its current pass and its 200 ms sleep.
		imageDownloader.shouldWork = false;
	}

	@Override
	public void applicationPause() {
		;
	}

	@Override
	public void applicationResume() {
		;
	}

	/**
	 * Cancels the list creation task, unregisters the media mount receiver and
	 * collects the loaded bitmaps into a list.
	 */
	private void reset() {
		// cancel(true) interrupts the list task; the interrupt ends it only at one of its
		// Thread.sleep calls.
		videoListTask.cancel(true);

		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// The receiver may not have been registered yet.
		}

		// We will be using the values of this map, thus there is no need for
		// the keys. Let's get the array directly with the legacy method.
		Object[] bitmapValues = loadedBitmaps.values().toArray();

		List<Bitmap> bitmapList = new ArrayList<Bitmap>();

		for (int i = 0; i < bitmapValues.length; i++) {
			bitmapList.add((Bitmap) bitmapValues[i]);
		}
	}

	
	/**
	 * This method signals GUI to display or hide necessary or unnecessary
	 * information, according to the updates acquired from the concurrent thread
	 * that is, the Video Files List Creator.
	 * 
	 * @param result
	 *            Result code representing update status of the Video Files List
	 *            Creator.
	 */
	private void serveTaskProgress(final int result) {
		// Every progress code hides the loading indicator first.
		dismissLoading();
		switch (result) {
		case -3: // MMC is mounted/unmounted, do something about it.
			// Uses the parent as the toast context because this activity is hosted in the browse
			// activity group.
			Toast.makeText(getParent(), CommonUtils.getStringFromRes("MMCMountUnmount"), Toast.LENGTH_SHORT).show();
			// Go back home.
			BrowseActivityGroup.instance.backToFirstPage();
			break;
		case -4:
			// Notify user for not having videos on the phone.
			UIUtils.showDialog(null, CommonUtils.getStringFromRes("PVNoVideos"), true, BrowseActivityGroup.instance, null);
			break;
		case -2:
			// User will choose his video source here.
			AlertDialog.Builder builder = new AlertDialog.Builder(UIUtils.dialogContext);

			builder.setMessage(CommonUtils.getStringFromRes("PVVideosInfo") + CommonUtils.getStringFromRes("PISelectSource")).setCancelable(
					false).setNegativeButton(CommonUtils.getStringFromRes("MemoryCard"),
					new NoFastClick.DialogInterfaceOnClickListener() {
						public void doOnClick(DialogInterface dialog, int id) {
							// Written on the UI thread and read by the waiting background loop;
							// the field is volatile for that reason.
							chosenSource = 1;
							dialog.cancel();
						}
					}).setPositiveButton(CommonUtils.getStringFromRes("Internal"),
					new NoFastClick.DialogInterfaceOnClickListener() {
						public void doOnClick(DialogInterface dialog, int id) {
							chosenSource = 2;
							dialog.cancel();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
			break;
		}
	}


	/**
	 * Creates and returns {@link MediaItem} from the given parameters.
	 * 
	 * @param index
	 *            The index of the specified item.
	 * @param vidsCursor
	 *            The cursor containing the videos data.
	 * @param thumbUrlMap
	 *            The map containing proper thumbnail urls.
	 * 
	 * @return {@link MediaItem} representing an entry with the given index.
	 */
	private MediaItem createMediaItem(final int index, final Cursor vidsCursor, final HashMap<Integer, String> thumbUrlMap) {
		String date;

		vidsCursor.moveToPosition(index);

		Integer id = vidsCursor.getInt(vidsIdColumnIndex);
		String url = vidsCursor.getString(vidsColumnIndex);
		// The duration is read in milliseconds and stored in whole seconds, e.g. 125400 becomes
		// 125.
		int duration = (int) (vidsCursor.getInt(vidsDurationColumnIndex) / 1000);

		date = vidsCursor.getString(vidsDateColumnIndex);
		try {
			// A null date also ends up here, because new Long(null) throws NumberFormatException.
			// Missing or malformed dates become null.
			date = CommonUtils.getDateStringFromMilliseconds(new Long(date));
		} catch (NumberFormatException e) {
			LoggerWrap.getLogger(clazz).warn("^! Date does not follow specs: " + date);
			date = null;
		}

		String mime = vidsCursor.getString(vidsMimeColumnIndex);
		String name = vidsCursor.getString(vidsNameColumnIndex);
		String description = vidsCursor.getString(vidsAlbumColumnIndex);
		long size = vidsCursor.getLong(vidsSizeColumnIndex);

		// Initialize a new {@link MediaItem} instance.
		MediaItem mi = new MediaItem();
		mi.setURI(url);
		mi.setBaseURI(url);
		mi.setType(MediaItem.Type.VIDEO);
		mi.setTitle(name);
		mi.setDuration(duration);
		mi.setSize(size);
		// The icon is null when no thumbnail row matched this video id.
		mi.setIconURI(thumbUrlMap.get(id));
		mi.setDescription(description);
		mi.setDate(date);
		mi.setContentType(mime);
		mi.setAppType(MediaItem.AppType.DEVICE);

		return mi;
	}

	/**
	 * Adds the urls that can be seen in the current list view.
	 */
	private void addUrlToList() {
		try {
			ListView lv = (ListView) findViewById(R.id.mainList);
			int first = lv.getFirstVisiblePosition();
			int last = lv.getLastVisiblePosition();
			// getLastVisiblePosition is inclusive, so the bound is made exclusive. For example,
			// first 3 and last 9 queue rows 3 to 9.
			if (last < adapter.getModel().size()) {
				last++;
			}

			for (int i = first; i < last; i++) {
				String imgUlr = adapter.getModel().get(i).getIconURI();
				String clipUlr = adapter.getModel().get(i).getURI();
				urls.add(new Pair<String, String>(imgUlr, clipUlr));
			}
		} catch (NullPointerException e) {
			// The list view is not loaded yet.
		}
	}

	/**
	 * Image Downloader.
	 */
	private class ImageDownloader extends AsyncTask<Void, Void, Void> {

		/** Indicates whether this task should do the work. */
		boolean shouldWork = true;

		@Override
		protected void onPostExecute(Void result) {
		}

		/**
		 * Downloads and loads thumbnails for the queued urls, with the queue
		 * access synchronized on {@link ImageDownloader}.
		 */
		@Override
		protected Void doInBackground(final Void... params) {

			Thread.currentThread().setName("PhoneVideos | ImageDownloader");
			while (shouldWork) {
				// The queue is shared with the scroll listener. Each removal happens under the
				// imageDownloader lock, which the listener also holds while it clears and refills
				// the queue.
				while (urls.size() > 0) {
					String urlFirst;
					String urlSecond;
					synchronized (imageDownloader) {
						urlFirst = urls.get(0).first;
						urlSecond = urls.get(0).second;
						urls.remove(0);
					}
					// Get videos' icon.
					Bitmap b = IOUtils.getBitmapFromUrl(urlFirst);
					// Replace icon with actual thumbnail if icon is invalid.
					if (b != null) {
						loadedBitmaps.put(urlFirst, b);
						// Each loaded bitmap triggers an adapter refresh on the UI thread.
						publishProgress();
					} else {
						try {
							// Try to get video thumbnail.
							// This may throw exceptions.
							b = SDK8Wrapper.createVideoThumbnail(urlSecond, Thumbnails.MICRO_KIND);
						} catch (NoClassDefFoundError e) {// SDK8Wrapper has
							// thrown this.
						} catch (OutOfMemoryError e) {
							b = null;
						}

						if (b != null) {
							loadedBitmaps.put(urlSecond, b);
							publishProgress();
						}
					}
				}

				// Polls the queue every 200 ms until shouldWork is cleared.
				SystemClock.sleep(200);
			}
			return null;
		}

		/**
		 * Let's update the visual list.
		 */
		@Override
		protected void onProgressUpdate(final Void... values) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * This class handles the display of video-playback promt.
	 */
	class OnVideoClickListener extends NoFastClick.ViewOnClickListener {

		private int index;

		OnVideoClickListener(final int index) {
			this.index = index;
		}

		@Override
		public void doOnClick(final View v) {
			// The index is fixed when the listener is built and refers to a position in playList.
			UIUtils.showPlaybackPrompt(PhoneVideosActivity.this, playList, index, true);
		}

	}

	/**
	 * The {@link AsyncTask} that creates the videos list.
	 */
	private class VideoListTask extends AsyncTask<Void, Integer, Void> {

		/** Map for storing thumbnails urls vs. video ids. */
		private HashMap<Integer, String> thumbUrlMap;
		/** Cursor for the cursor for thumbnails on external memory .*/
		private Cursor thumbsCursor;
		/** Cursor for the cursor for thumbnails on internal memory .*/
		private Cursor thumbsCursor2;
		/** Cursor for the cursor for videos on external memory .*/
		private Cursor vidsCursor;
		/** Cursor for the cursor for videos on internal memory .*/
		private Cursor vidsCursor2;

		@Override
		public void onPreExecute() {
			// The map, the queue and the downloader are created here, before doInBackground. Code
			// running later, including reset, expects them to exist.
			loadedBitmaps = new LinkedHashMap<String, Bitmap>();
			urls = new LinkedList<Pair<String, String>>();
			imageDownloader = new ImageDownloader();
			imageDownloader.execute();
		}

		@Override
		protected Void doInBackground(final Void... params) {

			Thread.currentThread().setName("PhoneVideos | VideoListTask");
			try {
				if (vidsCursor != null) {// Avoid leaks.
					vidsCursor.close();
				}

				String[] proj = new String[] { Media._ID, Media.DATA, Media.ALBUM, Media.DURATION, Media.SIZE, Media.DATE_TAKEN,
						Media.MIME_TYPE, Media.DISPLAY_NAME };

				String[] thumbProj = new String[] { Video.Thumbnails.VIDEO_ID, Video.Thumbnails.DATA };

				// Thread.sleep(1) gives cancel(true) a point to surface as InterruptedException,
				// which ends the task through the catch below.
				Thread.sleep(1);
				thumbsCursor = getContentResolver().query(Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbProj, null, null, null);
				Thread.sleep(1);
				thumbsCursor2 = getContentResolver().query(Video.Thumbnails.INTERNAL_CONTENT_URI, thumbProj, null, null, null);
				Thread.sleep(1);
				vidsCursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
				Thread.sleep(1);
				vidsCursor2 = getContentResolver().query(Media.INTERNAL_CONTENT_URI, proj, null, null, null);
				Thread.sleep(1);

				try {
					count = vidsCursor.getCount();
				} catch (NullPointerException e) {
					count = 0;
				}
				int count2;
				try {
					count2 = vidsCursor2.getCount();
				} catch (NullPointerException e) {
					count2 = 0;
				}

				// Both sources have videos: ask the user (-2). Only internal has videos: use it
				// (2). Otherwise use the memory card (1), even when it is empty; count then stays
				// 0 and -4 is reported below.
				if (count2 > 0) {
					if (count > 0) { // Both sources have videos, user needs to select one.
						publishProgress(-2);
					} else {
						chosenSource = 2;
					}
				} else {
					chosenSource = 1; // Memory Card
				}
				Thread.sleep(1);
				// Waits until a source is chosen. The dialog cannot be cancelled, so only its two
				// buttons set the value. Thread.sleep throws on interrupt, so cancel(true) also
				// ends this loop, through the catch below.
				while (true) {
					if (chosenSource != 0) {
						break;
					}
					Thread.sleep(100);
				}

				// Swaps the internal cursors into the external slots so that everything after this
				// reads only vidsCursor and thumbsCursor. The cursors that are not needed are
				// closed here.
				if (chosenSource == 2) {// Internal memory
					if (thumbsCursor != null) {
						thumbsCursor.close();
					}
					thumbsCursor = thumbsCursor2;

					if (vidsCursor != null) {
						vidsCursor.close();
					}
					vidsCursor = vidsCursor2;

					count = count2;
				} else {
					if (vidsCursor2 != null) {
						vidsCursor2.close();
					}
					if (thumbsCursor2 != null) {
						thumbsCursor2.close();
					}
				}

				thumbUrlMap = new HashMap<Integer, String>();

				// An empty source returns early. onPostExecute still runs with a null playList and
				// shows an empty list.
				if (count == 0) {
					publishProgress(-4);
					return null;
				}

				try {
					thumbsIdColumnIndex = thumbsCursor.getColumnIndexOrThrow(Video.Thumbnails.VIDEO_ID);
					thumbsColumnIndex = thumbsCursor.getColumnIndexOrThrow(Video.Thumbnails.DATA);

					vidsIdColumnIndex = vidsCursor.getColumnIndexOrThrow(Media._ID);
					vidsColumnIndex = vidsCursor.getColumnIndexOrThrow(Media.DATA);
					vidsDurationColumnIndex = vidsCursor.getColumnIndexOrThrow(Media.DURATION);
					vidsDateColumnIndex = vidsCursor.getColumnIndexOrThrow(Media.DATE_TAKEN);
					vidsAlbumColumnIndex = vidsCursor.getColumnIndexOrThrow(Media.ALBUM);

					vidsMimeColumnIndex = vidsCursor.getColumnIndexOrThrow(Media.MIME_TYPE);
					vidsNameColumnIndex = vidsCursor.getColumnIndexOrThrow(Media.DISPLAY_NAME);

					vidsSizeColumnIndex = vidsCursor.getColumnIndexOrThrow(Media.SIZE);
				} catch (NullPointerException e) {
					publishProgress(-4);
					return null;
				}

				// Filter images to thumbnail urls.
				int thumbCount = thumbsCursor.getCount();

				int i;
				// A row that fails is logged and skipped. A later row with the same video id
				// replaces the earlier url.
				for (i = 0; i < thumbCount; i++) {
					try {
						thumbsCursor.moveToPosition(i);
						String s = thumbsCursor.getString(thumbsColumnIndex);
						Integer id = thumbsCursor.getInt(thumbsIdColumnIndex);

						thumbUrlMap.put(id, s);
					} catch (Exception e) {
						LoggerWrap.getLogger(clazz).info("Thumbnail URL could not be retrieved for entry #" + i);
						CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
					}
				}

				Thread.sleep(1);

				playList = new ArrayList<MediaItem>();

				/*
				 * Acquire all {@link MediaItem} instances representing videos.
				 */
				for (i = 0; i < count; i++) {
					// The playList index matches the cursor position, and the click handlers
					// depend on that.
					playList.add(createMediaItem(i, vidsCursor, thumbUrlMap));
				}

				thumbUrlMap = null;
			} catch (InterruptedException e) {
				return null;
			} finally {
				// Closing errors are swallowed here, including null cursors and, after the swap,
				// two fields that refer to the same cursor.
				try {
					vidsCursor.close();
				} catch (Exception e1) {
				}
				try {
					vidsCursor2.close();
				} catch (Exception e2) {
				}
				try {
					thumbsCursor.close();
				} catch (Exception e3) {
				}
				try {
					thumbsCursor2.close();
				} catch (Exception e4) {
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
			serveTaskProgress(values[0]);
		}

		@Override
		protected void onPostExecute(final Void result) {
			// The mount receiver is registered only after the list task finishes. Until then,
			// reset relies on catching IllegalArgumentException.
			filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addDataScheme("file");

			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					String action = intent.getAction();
					if (action.equals(Intent.ACTION_MEDIA_MOUNTED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
						// A mount change reports -3, which shows a toast and returns to the first
						// browse page.
						serveTaskProgress(-3);
					}
				}
			};

			registerReceiver(receiver, filter);

			showAds = true;

			mainList = (ListView) findViewById(R.id.mainList);
			mainList.setDrawingCacheEnabled(false);

			mainList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					UIUtils.showPlaybackPrompt(PhoneVideosActivity.this, playList, position, true);
				}
			});

			mainList.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(final AbsListView view, final int scrollState) {
					// 0 is the idle scroll state. Once scrolling stops, pending downloads are
					// replaced with the rows now on screen, so off-screen thumbnails are not
					// fetched.
					if (scrollState == 0) {
						synchronized (imageDownloader) {
							urls.clear();
							addUrlToList();
						}
					}
				}

				@Override
				public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
					;
				}
			});

			if (playList == null) {
				playList = new ArrayList<MediaItem>();
			}

			// The adapter reads the same map the downloader fills, so a refresh shows bitmaps as
			// they arrive.
			adapter = new AndroidGalleryVideoAdapter(PhoneVideosActivity.this, playList, loadedBitmaps);
			mainList.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			// Up to the first 10 rows are queued for thumbnails at start; with 4 videos only 4 are
			// queued.
			int max = 10;

			if (max > adapter.getModel().size()) {
				max = adapter.getModel().size();
			}

			for (int i = 0; i < max; i++) {
				String imgUlr = adapter.getModel().get(i).getIconURI();
				String clipUlr = adapter.getModel().get(i).getURI();
				urls.add(new Pair<String, String>(imgUlr, clipUlr));
			}

			dismissLoading();
		}
	}

}
