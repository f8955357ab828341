/*
 * Lists audio tracks from the device media store, or the members of one playlist, and shows them
 * in a list whose rows open a playback prompt. onCreate reads the query arguments and starts
 * MusicListTask. The task queries the external and internal stores, picks one (asking the user if
 * both hold music), and copies its rows into playList and entryList. It reports each outcome
 * through publishProgress codes, which serveTaskProgress turns into a dialog, a toast or the list.
 * A receiver for card mount and unmount events sends the user back to the first page.
 */
package com.calvinix.activities.browse.phone;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.code.microlog4android.Level;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.adapters.MusicListAdapter1;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.MediaItem;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;

public class PhoneMusicActivity extends CommonActivity
{	
	/**
	 * Static, so the cursors, column indexes, query arguments and count are shared by every
	 * instance of this activity and kept between launches.
	 */
	private static Cursor audioCursor = null;
	private static Cursor audioCursor2 = null;
	private static int audioColumnIndex;
	private static int audioDurationColumnIndex;
	private static int audioAlbumColumnIndex;
	private static int audioArtistColumnIndex;
	private static int audioSizeColumnIndex;
	private static int audioMimeColumnIndex;
	private static int audioNameColumnIndex;
	private static String whereClause = null;
	private static String[] whereValues = null;
	private static int count = 0;
	private MusicListTask musicListTask = null;
	/**
	 * Volatile because the task's background loop polls it while the source dialog's click
	 * handlers set it.
	 */
	private volatile int chosenSource = 0; //0 - not chosen
								  //1 - external
								  //2 - internal

	IntentFilter filter;
	BroadcastReceiver receiver;
	
	private ListView listView;
	private ArrayList<MediaItem> playList;
	private ArrayList<MusicListAdapter1.Entry> entryList;
	
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);            
    	// Must run before loadMusic so the task sees this launch's query arguments and source.
    	loadDataFromArgs();
        showLoading(true);
        
        loadMusic();
        filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount and unmount intents carry a file scheme data URI, so the filter matches them
        // only with this scheme added.
        filter.addDataScheme("file");
        receiver = new BroadcastReceiver() {
        	public void onReceive(Context c, Intent i)
        	{
        		String action = i.getAction();
        		if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
        			|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
        		{
        			// Code -3 shows a toast and returns the group to its first page.
        			serveTaskProgress(-3);  //task was interrupted due to sdcard change
        		}
        	}
        };
        registerReceiver(receiver, filter);
        showAds = true;
        
    }
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Stops the wait-for-choice loop and the row-copy loop, so the task exits early and does
    	// not publish the list.
    	musicListTask.continueRunning = false;
    	try
    	{
	    	// unregisterReceiver throws IllegalArgumentException when the receiver is not
	    	// registered, and that case is ignored here.
	    	unregisterReceiver(receiver);
    	}
    	catch (IllegalArgumentException iae)
    	{}
    }
	public static ActivityArgs createArgs(String whereClause, String[] whereValues, int source)
	{
		 Args a = new Args();
		 a.whereValues = whereValues;
		 a.whereClause = whereClause;
		 a.chosenSource = source;
		 return a;
	}
	/**
	 * If args is not an Args, the exception is printed and the static query fields keep whatever
	 * the previous launch left in them.
	 */
	private void loadDataFromArgs(){
		try{
			Args a = (Args)args;
			whereValues = a.whereValues;
			whereClause = a.whereClause;			
			chosenSource = a.chosenSource;
		}catch (ClassCastException cce)
		{
			cce.printStackTrace();
		}
	}
	public static class Args extends ActivityArgs{
		String[] whereValues = null;
		String whereClause = null;
		int chosenSource = 0;
	}
    public void applicationPause()
    {
    }

	public void applicationResume() 
    {
    }
    private void loadMusic()
    {
	   setTitleText(args.title != null ? args.title : CommonUtils.getStringFromRes("music"));
	   showLoading(true, true);
       entryList = new ArrayList<MusicListAdapter1.Entry>();
	   musicListTask = new MusicListTask();
	   musicListTask.execute();
    }

    /**
     * Handles the task's progress codes: -4 no-music dialog, -3 card change, -2 source choice, -1
     * show the list. Any other code, such as -6 after an error, only dismisses the loading
     * indicator.
     */
    private void serveTaskProgress(int type)
    {
    	switch (type)
    	{
    	case -4:
    		UIUtils.showDialog(null,CommonUtils.getStringFromRes("PMNoMusic"), true,BrowseActivityGroup.instance,null );
    	break;
    	case -3:
    		Toast.makeText(this.getParent(), CommonUtils.getStringFromRes("MMCMountUnmount"), Toast.LENGTH_SHORT).show();
			BrowseActivityGroup.instance.backToFirstPage();
    	break;
    	case -2:
    		AlertDialog.Builder builder = new AlertDialog.Builder(UIUtils.dialogContext);
    		builder.setMessage(CommonUtils.getStringFromRes("PMMusicInfo") +  
    				CommonUtils.getStringFromRes("PISelectSource"))
    		 	   .setCancelable(false)
    		 	   .setNegativeButton(CommonUtils.getStringFromRes("MemoryCard"), new NoFastClick.DialogInterfaceOnClickListener() {
				    public void doOnClick(DialogInterface dialog, int id) {
				    	// Setting chosenSource releases the task's polling loop. Here 1 keeps the
				    	// external cursor.
				    	chosenSource = 1;
						dialog.cancel();   	
				    }
				   })
    		 	   .setPositiveButton(CommonUtils.getStringFromRes("Internal"), new NoFastClick.DialogInterfaceOnClickListener() {
				    public void doOnClick(DialogInterface dialog, int id) {
				            chosenSource = 2;
						    dialog.cancel();
				    }
				   });
    		AlertDialog alert = builder.create();
    		alert.show();
    	break;
    	case -1:
			// entryList and playList are filled in the same order, so a clicked row position is
			// also the index of its track in playList.
			MusicListAdapter1 listAdapter = new MusicListAdapter1(getParent(), entryList);  
			listView = UIUtils.createListView(getParent(), new NoFastClick.AdapterViewOnItemClickListener() {
				public void doOnItemClick(AdapterView<?> parent, View view, int position, long id) {
					UIUtils.showPlaybackPrompt(PhoneMusicActivity.this, playList, position, true);
				}			
			},listAdapter);
			listView.setFastScrollEnabled(true);
	     	setContentView(listView);	
    	break;
    	
		}
    	dismissLoading();
    }
    
	private class MusicListTask extends AsyncTask<Void, Integer, Void>
	{
		public volatile boolean continueRunning = true;
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Any cursor left open by an earlier run is closed before audioCursor is reassigned.
			Thread.currentThread().setName("PhoneMusic | MusicLustTask");
			try 
			{
				if (audioCursor != null)
					audioCursor.close();						
				
				String[] proj = {MediaStore.Audio.Media.DATA, 
		                MediaStore.Audio.Media.ALBUM, 
		                MediaStore.Audio.Media.ARTIST, 
		                MediaStore.Audio.Media.DURATION, 
		                MediaStore.Audio.Media.SIZE,
		                MediaStore.Audio.Media.MIME_TYPE,
		                MediaStore.Audio.Media.DISPLAY_NAME};
				
				try
				{
					// A whereClause that parses as a number is treated as a playlist id on the
					// external volume, with rows in play order. A non-numeric or null whereClause
					// makes Long.parseLong throw NumberFormatException, which falls through to a
					// query of the media stores.
					Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(whereClause));
					audioCursor = getContentResolver().query(uri, 
					         proj, 
					         null, 
					         null, 
					         MediaStore.Audio.Playlists.Members.PLAY_ORDER);
						
				}
				catch (NumberFormatException nfe) //not a playlist id, query the media stores
				{
					// Source 0 queries both stores, source 1 only external and source 2 only
					// internal.
					if (chosenSource != 2) //external
					{
						audioCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
									proj, 
						            whereClause, 
						            whereValues,
						            MediaStore.Audio.Media.ALBUM);
					}
					if (chosenSource != 1) //internal
					{
						audioCursor2 = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, 
								proj, 
					            whereClause, 
					            whereValues,
					            MediaStore.Audio.Media.ALBUM);
					}
				}

				// Choice rules: with no source chosen, internal music present and external count
				// 5, code -2 asks the user. With external 0 and internal 3, internal is taken
				// directly. With internal 0, the card is used.
				if (chosenSource != 2) //external
					count = audioCursor == null ? 0 : audioCursor.getCount();
				int internalCount = chosenSource != 1 ?  (audioCursor2 == null ? 0 : audioCursor2.getCount()) : 0;

				//if nothing was chosen and there is music on internal storage
				if (chosenSource == 0 && internalCount > 0)
				{
					//if there was some music on external, ask the user
					if (count > 0)
						publishProgress(-2);
					//if there was no music on external, select internal
					else
						chosenSource = 2; //internal					
				}
				else if (chosenSource == 0) //no music on internal, use the memory card
					chosenSource = 1;

				// Polls every 100 ms until a dialog button sets chosenSource or onDestroy clears
				// continueRunning.
				while (chosenSource == 0 && continueRunning) //wait for user to choose
				{
					SystemClock.sleep(100);
				}
				//use the second
				if (chosenSource == 2) //internal music
				{
					if (audioCursor != null)
						audioCursor.close();						
					// The internal cursor takes the place of the external one, so the rest of the
					// method reads only audioCursor and count.
					audioCursor = audioCursor2;
					count = internalCount;
				}
				else
				{
					if (audioCursor2 != null)
						audioCursor2.close();
				}
				
				if (!continueRunning && audioCursor != null)
				{
					audioCursor.close();
				}
				
				if (count != 0)
				{
					// Column indexes are looked up once per run, before the row loop. Most use the
					// OrThrow form, so a missing column goes to the catch block.
					audioColumnIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
					audioDurationColumnIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
					audioSizeColumnIndex = audioCursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
					audioMimeColumnIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
					audioNameColumnIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
					audioArtistColumnIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
					audioAlbumColumnIndex = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
				
					playList = new ArrayList<MediaItem>(count);
					for (int i = 0; i < count; i++)
					{
						if (!continueRunning)
						{
							break;
						}
						
						audioCursor.moveToPosition(i);
				        String url = audioCursor.getString(audioColumnIndex);
				        // The store gives duration in milliseconds. It is stored as whole seconds,
				        // e.g. 215000 becomes 215.
				        int duration = (int)(audioCursor.getLong(audioDurationColumnIndex) / 1000);
				        String artist = audioCursor.getString(audioArtistColumnIndex);
				        String description = audioCursor.getString(audioAlbumColumnIndex);
				        String mime = audioCursor.getString(audioMimeColumnIndex);
				        String name = audioCursor.getString(audioNameColumnIndex);
				        long size = audioCursor.getLong(audioSizeColumnIndex);
				       
	
				        MediaItem mi = new MediaItem();
				        mi.setURI(url);
				        // The file path from the DATA column serves as both the URI and the base
				        // URI.
				        mi.setBaseURI(url);
				        mi.setType(MediaItem.Type.AUDIO);
				        mi.setTitle(name);
				        mi.setDuration(duration);
				        mi.setSize(size);
				        mi.setContentType(mime);
				        mi.setAppType(MediaItem.AppType.DEVICE);
				        mi.setDescription(description);
				        mi.setCreator(artist);
				        
				        playList.add(mi);
				        
						entryList.add(new MusicListAdapter1.Entry(mi));
					}
			        // The list is shown only if the activity was not destroyed during the copy.
			        if (continueRunning)
			        {
				        publishProgress(-1);
			        }
				}
				else
				{
					publishProgress(-4);
				}
			}
			catch (Exception e)
			{
				LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
				CommonUtils.logException(LoggerWrap.getLogger(clazz), e, Level.ERROR);
				// The task is cancelled and code -6 is published, which only dismisses the loading
				// indicator.
				cancel(true);
				publishProgress(-6);
			}
			// The rows have been copied into playList, so the cursor is no longer needed.
			if (audioCursor != null)
				audioCursor.close();
			return null;
		}
		protected void onProgressUpdate(Integer... values)
		{
			// Only the first value is used, since each call passes a single code.
			serveTaskProgress(values[0]);
		}
	}

 }
