/*
 * Shows the device's media-store photos as a thumbnail grid, 100 per page. PhotoListTask queries
 * one page from external and internal media. When both have rows it asks the user to pick one,
 * counts that source's images once to get the page total, then starts an ImageThread that decodes
 * each thumbnail into thumbBitmapArray. Background code reports to the UI thread through
 * serveTaskProgress. A negative code drives a dialog, the title or the layout, and a non-negative
 * code is a grid index whose cell is refreshed. reset closes cursors and stops the workers, and
 * nextPage calls its partial form before loading the next page.
 */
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
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.adapters.ThumbnailAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;

public class PhoneImageThumbnailsActivity extends CommonActivity {

	private Cursor thumbCursor;
	private Cursor thumbCursor2;
	private int imageColumnIndex;
	/**
	 * Shared next-index counter handed out by nextIteration to the image threads; reset puts it
	 * back to 0 for each page.
	 */
	private int iterator = 0;
	/**
	 * count is the chosen cursor's row count for this page and can be resultsPerPage + 1 because
	 * of the look-ahead row; fullCount is the source's total image count, computed once and
	 * cleared only by a full reset.
	 */
	private int count = 0,fullCount = 0;
	/**
	 * One slot per thumbnail on the current page, filled by ImageThread and shared with the
	 * adapter and with PhoneImageActivity.
	 */
	Bitmap[] thumbBitmapArray=null;
	private ArrayList<Bitmap> bitmapsToRecycle=null;
	private PhotoListTask photoListTask = null;
	private ConnectHandler handler = null;
	private ImageThread photoThreads[] = null;
	private ThumbnailAdapter adapter = null;

	private int resultsPageNumber = 0;
	private final int resultsPerPage = 100;
	// 0 = not chosen yet, 1 = memory card, 2 = internal storage
	private volatile int chosenSource = 0;

	private IntentFilter filter;
	private BroadcastReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showLoading(false);
		setTitleText(CommonUtils.getStringFromRes("photos"));

		filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addDataScheme("file");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				// Mount changes are posted as -4 so the toast and the return to the first browse
				// page run on the UI thread.
				if ( action.equals(Intent.ACTION_MEDIA_MOUNTED)
						|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED) )
					handler.sendEmptyMessage(-4);
			}
		};
		registerReceiver(receiver, filter);

		showAds  = true;

		handler = new ConnectHandler();

		(photoListTask = new PhotoListTask()).execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(receiver);
		}catch (IllegalArgumentException iae) {}
		// we need to clean up our thumbails, imageviewers threads etc
		reset();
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
	public void applicationPause() {
		// only a page still loading is left
		if (photoListTask!=null && !photoListTask.isCancelled() && photoListTask.continueRunning) {
			// continueRunning is cleared at the end of doInBackground, so this branch only applies
			// while a page query or the source-choice wait is still running.
			photoListTask.cancel(true);
			navigateBack();
		}
	}

	@Override
	public void applicationResume() {
	}
	
	private void displayPhotos() {
		GridView imagegrid = (GridView) findViewById(R.id.mainGridview);
		imagegrid.setDrawingCacheEnabled(false);
		this.adapter = new ThumbnailAdapter(this,thumbBitmapArray,imagegrid);
		imagegrid.setAdapter(adapter);
		imagegrid.setOnItemClickListener(new NoFastClick.AdapterViewOnItemClickListener() {
			@Override
			public void doOnItemClick(AdapterView<?> parent, View v, int position, long id) {
				showBigImage(v,position);
			}
		});
	}

	/**
	 * Each thread pulls indices from the shared nextIteration counter, so several threads would
	 * split the page without decoding any index twice; count is the number of slots to fill.
	 */
	private void startThreads(int numberOfThreads,int count) {
		photoThreads = new ImageThread[numberOfThreads];
		for (int i = 0; i < numberOfThreads; i++) {
			photoThreads[i] = new ImageThread(count);
			photoThreads[i].start();
		}
	}

	/**
	 * Only sets flags, and each thread stops at its next loop check; the catch covers photoThreads
	 * being null when no page has started its workers.
	 */
	private void stopThreads() {
		try {
			for (ImageThread thread : photoThreads) {
				thread.continueRunning = false;
			}
		} catch (Exception e) {}
	}

	/**
	 * Runs on the UI thread for both handler messages and task progress, and dismisses the loading
	 * view first whatever the code.
	 */
	private void serveTaskProgress(int workId) {
		dismissLoading();
		switch (workId) {
		case -6:
			// task failed
			navigateBack();
			break;
		case -3:
			UIUtils.showDialog(
					null, 
					CommonUtils.getStringFromRes("PINoPictures"),
					true,
					BrowseActivityGroup.instance,
					null
					);
			break;
		case -4:
			// memory card mounted or unmounted
			Toast.makeText(getParent(), CommonUtils.getStringFromRes("MMCMountUnmount"),Toast.LENGTH_SHORT).show();
			BrowseActivityGroup.instance.backToFirstPage();
			break;
		case -5:
			// Updating title
			this.setTitleText(
					CommonUtils.getStringFromRes("PIPhotosPage_1")+ 
					(this.resultsPageNumber + 1) + CommonUtils.getStringFromRes("_of_") +
					((this.fullCount - 1) / resultsPerPage + 1) + CommonUtils.getStringFromRes("PIPhotosPage_2")
					);
			break;
		case -1:
			// Adding next button
			if (this.count > resultsPerPage) {
				// count includes the extra look-ahead row, so Next appears only when more than 100
				// rows came back, meaning a later page exists.
				this.configureRightButton(CommonUtils.getStringFromRes("Next"), new NoFastClick.ViewOnClickListener() {
					@Override
					public void doOnClick(View v) { nextPage();	}
				});
			}

			if (this.count > 0) {
				this.setContentView(R.layout.gen_gridview1);
				displayPhotos();
			} else {
				this.setContentView(R.layout.gen_centered_message);
				((TextView) this.findViewById(R.id.centeredText)).setText(R.string.no_photos_found);
			}
			break;
		case -2:
			// both sources have pictures, let the user choose one
			AlertDialog.Builder builder = new AlertDialog.Builder(UIUtils.dialogContext);
			builder.setMessage(CommonUtils.getStringFromRes("PIPicturesInfo")+CommonUtils.getStringFromRes("PISelectSource"))
					.setCancelable(false)
					.setNegativeButton(CommonUtils.getStringFromRes("MemoryCard"),new NoFastClick.DialogInterfaceOnClickListener() {
						@Override
						public void doOnClick(DialogInterface dialog, int id) {
							// Setting chosenSource releases the polling loop in doInBackground;
							// the field is volatile so the background thread sees the change.
							chosenSource = 1;
							dialog.cancel();
						}
					})
					.setPositiveButton(CommonUtils.getStringFromRes("Internal"), new NoFastClick.DialogInterfaceOnClickListener() {
						@Override
						public void doOnClick(DialogInterface dialog, int id) {
							chosenSource = 2;
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		default:
			try {
				// A non-negative code is a thumbnail index just decoded; the exception is
				// swallowed when the adapter does not exist yet.
				adapter.updateView(workId);
			} catch (Exception e) {
			}
		}
	}

	private void nextPage() {
		reset(false);
		// reset(false) keeps fullCount, chosenSource and the handler. Example: with 3 pages, index
		// 2 becomes (2 + 1) % 3 = 0, wrapping back to the first page.
		int numberOfPages = (this.fullCount - 1)/resultsPerPage + 1;
		this.resultsPageNumber = (this.resultsPageNumber + 1)%numberOfPages;
		this.handler.sendEmptyMessage(-5);
		showLoading(false);
		(this.photoListTask = new PhotoListTask()).execute();
	}

	private class PhotoListTask extends AsyncTask<Void, Integer, Void> {
		public volatile boolean continueRunning=true;

		@Override
		protected Void doInBackground(Void... none) {
			Thread.currentThread().setName("PhoneImageThimb | PhotoListTask");
			try {
				String[] proj = {
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.DATE_TAKEN,
						MediaStore.Images.Media.MIME_TYPE,
						MediaStore.Images.Media.DESCRIPTION,
						MediaStore.Images.Media.DISPLAY_NAME
				};

				// one extra row tells whether there is a next page
				String pageSelector = MediaStore.Images.Media._ID+" LIMIT "+
						resultsPageNumber*resultsPerPage+
						", "+(resultsPerPage+1);

				// For page index 2 the sort argument becomes "_id LIMIT 200, 101", carrying the
				// LIMIT clause. A source is skipped only when the other one has already been
				// chosen.
				if (chosenSource!=2)
					thumbCursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null,
							pageSelector);
				if (chosenSource!=1)
					thumbCursor2 = getContentResolver().query(
							MediaStore.Images.Media.INTERNAL_CONTENT_URI, proj, null, null,
							pageSelector);
				count = (chosenSource==2)?0:((thumbCursor==null)?0:
					thumbCursor.getCount());
				int count2 = (chosenSource==1)?0:((thumbCursor2==null)?0:
					thumbCursor2.getCount());
				// Both sources have rows and none is chosen yet: ask the user with -2. Only
				// internal has rows: take 2. Otherwise take 1, which includes the case where both
				// are empty.
				if (count2>0)
					if (count>0)
						if (chosenSource==0) handler.sendEmptyMessage(-2);
						else;
					else chosenSource = 2;
				else chosenSource = 1;

				// wait for the user to pick a source
				while (chosenSource==0 && continueRunning)
					SystemClock.sleep(100);

				// After this step thumbCursor always holds the chosen source's cursor, and the
				// other cursor is closed.
				if (chosenSource==2)
				{
					if (thumbCursor!=null) thumbCursor.close();
					thumbCursor = thumbCursor2;
					count = count2;
				}
				else if (thumbCursor2!=null) thumbCursor2.close();

				// The total count runs only after a full reset, and -5 then shows the page count
				// in the title.
				if (fullCount==0)
				{
					Cursor fullThumbCursor = getContentResolver().query((chosenSource==2)?
							MediaStore.Images.Media.INTERNAL_CONTENT_URI:MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[]{MediaStore.Images.Media._ID},null, null, null);
					fullCount = (fullThumbCursor == null ? 0 : fullThumbCursor.getCount());
					if (fullThumbCursor!=null) fullThumbCursor.close();
					publishProgress(-5);
				}

				// Caps the images left from this page's offset at the page size. Example:
				// fullCount 250 on page index 2 gives min(50, 100) = 50 slots.
				int count3 = Math.min(fullCount-resultsPerPage*resultsPageNumber,resultsPerPage);
				thumbBitmapArray = new Bitmap[count3];
				bitmapsToRecycle = new ArrayList<Bitmap>();
				// -1 builds the grid before any bitmap exists, so cells fill in as the worker
				// reports indices.
				if (continueRunning)
					publishProgress(-1);

				if (!continueRunning) {
					if (thumbCursor != null) thumbCursor.close();
				} else if (count > 0) {
					imageColumnIndex = thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// A single worker decodes the page in index order.
					startThreads(1,count3);
				}
			} catch (Exception e) {
				// Any failure cancels the task and posts -6, which navigates back.
				cancel(true);
				publishProgress(-6);
			}
			// Marks the task finished, so applicationPause no longer cancels it or leaves the
			// screen.
			continueRunning = false;
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer ... workId) {
			serveTaskProgress(workId[0]);
		}
	}

	private class ConnectHandler extends Handler {
		public void handleMessage(Message message) {
			serveTaskProgress(message.what);
		}
	}

	/**
	 * Hands the grid position, the open cursor and the decoded bitmaps to the full-size viewer.
	 */
	private void showBigImage(View v, int position) {
		startActivityInSameTab(
				PhoneImageActivity.class,
				PhoneImageActivity.createArgs(position,thumbCursor,thumbBitmapArray),
				null);
	}

	public void reset() {
		reset(true);
	}

	/**
	 * Passing false keeps paging state (total, page index, source, handler) so only the current
	 * page's cursors, bitmaps and workers are discarded.
	 */
	public void reset(boolean fullReset) {
		try {
			photoListTask.continueRunning=false;
		} catch (Exception e) {}
		this.stopThreads();
		photoThreads = null;

		photoListTask = null;

		thumbBitmapArray = null;
		if (thumbCursor != null)
			thumbCursor.close();
		if (thumbCursor2 != null)
			thumbCursor2.close();
		// Set cursor to null so that we don't use closed cursors again
		thumbCursor = null;
		thumbCursor2 = null;
		iterator = 0;
		if (fullReset) {
			fullCount = 0;
			handler = null;
			resultsPageNumber = 0;
			chosenSource = 0;
		}
	}

	/**
	 * Synchronized so concurrent workers each receive a distinct index.
	 */
	private synchronized int nextIteration() {
		return iterator++;
	}

	class ImageThread extends Thread {
		public boolean continueRunning = true;
		int limit;
		ImageThread(int limit) {
			super();
			this.setName("PhoneImageThumb | ImageThread");
			this.limit = limit;
		}
		@Override
		public void run() {
			setPriority(CommonUtils.THREAD_PRIORITY_BG);
			while (true) {
				int index = nextIteration();
				// Ends once the counter passes this page's slot count or the stop flag is cleared.
				if (index>=limit || !continueRunning) break;
				String imageFilename;
				try {
					// The lock keeps moveToPosition and getString together so the position cannot
					// change between them.
					synchronized (thumbCursor) {
						thumbCursor.moveToPosition(index);
						imageFilename = thumbCursor.getString(imageColumnIndex);
					}

					try {
						thumbBitmapArray[index] = IOUtils.getBitmapFromUrl(imageFilename,
								UIUtils.photoCell,
								bitmapsToRecycle,ThumbnailAdapter.elementSize,ThumbnailAdapter.elementSize);
					} catch (OutOfMemoryError oome) {
						System.gc();
						thumbBitmapArray[index] = UIUtils.photoCell;
					}

					// Sending the index tells the UI thread to redraw just that cell.
					if (continueRunning)
						handler.sendEmptyMessage(index);
					else break;
				} catch (Exception exception) { }
			}
		}
	}
}
