package com.calvinix.activities.browse.picasa;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.calvinix.adapters.ThumbnailAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.ActivityArgs;
import com.calvinix.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Thumbnail screen for Picasa photo results. The query mode and text come from the Args built by
 * createArgs.
 */
public class PicasaThumbnailsActivity extends CommonActivity {

	static final Class<?> clazz = PicasaThumbnailsActivity.class;
	private Bitmap[] thumbBitmapArray = null;
	private ArrayList<Bitmap> bitmapsToRecycle = null;
	private PhotoListTask photoListTask = null;
	private ConnectHandler handler = null;
	private ThumbnailAdapter adapter = null;
	private int resultsPageNumber = 1;
	private final int resultsPerPage = 100; // Photos per page
	private Mode queryMode = Mode.FEATURED;
	public enum Mode	{
		FEATURED,
		SEARCH_STRING,
		SEARCH_TAG,
		ALBUM};
	private String queryText = null;
	private int iterator =0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before the title is set, because the title depends on queryMode and
		// queryText.
		loadDataFromArgs();
		showLoading(false);
		// The title is the featured label for FEATURED, the query text for the two search modes,
		// and empty for ALBUM.
		setTitleText(queryMode == Mode.FEATURED
							? CommonUtils.getStringFromRes("featured_photos")
							: queryMode != Mode.ALBUM ? queryText : "");
		handler = new ConnectHandler();
		photoListTask = new PhotoListTask();
		photoListTask.execute();
	}

	@Override
	protected void onDestroy()	{
		super.onDestroy();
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
		
		public boolean continueRunning = true;
		
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
		@Override
        protected void onProgressUpdate(Integer... progress) {
        	serveTaskProgress((int)(progress[0]));
        }
    }
	
	@Override
	public void applicationPause() {
		// Leaves the screen only when a task exists and was not already cancelled, so a repeated
		// pause does not navigate back twice.
		if(photoListTask != null && !photoListTask.isCancelled()) {
			photoListTask.cancel(true);	
			navigateBack();
		}			
	}

	@Override
	public void applicationResume() {
	}
	
	private void displayPhotos()	{}
	private void startThreads(final int start, final int number) 	{}
	private void stopThreads() {}
	private void serveTaskProgress(int taskId) {
		dismissLoading();
	}
	private void nextPage() {}
	private void showBigImage(View v, final int pos) {}
	
	public void reset() {
		thumbBitmapArray = null;
		// reset() nulls photoListTask, so a second call would fail on this line. The catch lets
		// reset run more than once.
		try {
			photoListTask.continueRunning = false;
		} catch (Exception exc) {}
		stopThreads();
		handler = null;
		photoListTask = null;
		resultsPageNumber = 1;
		iterator = 0;		
		CommonUtils.recycle(bitmapsToRecycle);
	}
	
	@SuppressWarnings("unused")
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

	private class ConnectHandler extends Handler {
	     @Override
	     public void handleMessage(Message msg) {
	    	 // msg.what carries the task id that is passed on to serveTaskProgress.
	    	 serveTaskProgress(msg.what);
	     }	 
	}
}
