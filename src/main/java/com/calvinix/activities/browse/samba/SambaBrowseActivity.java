/*
 * Shows the contents of one SMB folder: its subfolders, then files playable as audio, video or
 * images. A ContentLoader thread lists the folder taken from Args. It adds visible directories to
 * model and turns files with known extensions into MediaItems in miList, then posts message 0.
 * SambaHandler then builds the list view on the UI thread. Rows within the folder count open
 * another SambaBrowseActivity, and later rows index into miList for a playback prompt. A failed
 * listing posts a toast code and then 6, which navigates back.
 */
package com.calvinix.activities.browse.samba;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableLayout;

import com.calvinix.R;
import com.calvinix.adapters.SambaBrowseAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.MediaItem;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import jcifs.smb.SmbFile;

public class SambaBrowseActivity extends CommonActivity {
	// Common extensions that we'll use to enable users to play with
	private static final String[] AUDIOEXTENSIONS = new String[]  {"mp3", "wma", "wav", "aac", "flac", "ogg", "m4a"};
	private static final String[] VIDEOEXTENSIONS = new String[] {"mp4", "wmv", "mpeg", "avi", "mpg", "mkv", "m4v"};
	private static final String[] IMAGEEXTENSIONS = new String[] {"jpeg", "jpg", "png", "bmp", "gif"};
	
	protected static final Class<?> clazz = SambaBrowseActivity.class;
	
	// View
	private SambaBrowseAdapter adapter;
	private TableLayout table;
	
	// Model
	private SmbFile device;
	private List<SmbFile> model;
	private ContentLoader contentLoader;
	private ListView listView;
	private LinkedHashMap<String, Bitmap> loadedBitmaps;
	/**
	 * Created while the activity is constructed, so the loader's messages are handled on that
	 * thread rather than the loader's.
	 */
	final SambaHandler handler = new SambaHandler();
	
	private List<MediaItem> miList = new ArrayList<MediaItem>();
	/**
	 * Month/day/year, used for the Created text of each media item.
	 */
	private SimpleDateFormat sdfOut = new SimpleDateFormat("MM/dd/yyyy");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both lists are filled only by the loader thread, before it posts message 0.
		model = new LinkedList<SmbFile>();
		miList = new ArrayList<MediaItem>();
		
		showLoading(false, false);
		
		loadDataFromArgs();

		contentLoader = new ContentLoader();
		// Started after loadDataFromArgs because it lists the folder stored in device.
		contentLoader.setPriority(CommonUtils.THREAD_PRIORITY_BG);
		contentLoader.start();
		
		table = new TableLayout(getParent());
		table.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		table.setColumnStretchable(1, true);
	}
	
	private void prepareMainView()	{
		setContentView(R.layout.browse_media_servers);		
		// Rows are model entries first, then miList entries.
		adapter = new SambaBrowseAdapter(this, model, miList, loadedBitmaps);
		listView = (ListView)findViewById(R.id.mainList);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For example, with 2 folders, position 3 is miList index 1.
				if (position < model.size()) {
					startActivityInSameTab(SambaBrowseActivity.class, SambaBrowseActivity.createArgs(model.get(position)), model.get(position).getName());
				} else {
					UIUtils.showPlaybackPrompt(SambaBrowseActivity.this, 
							miList, (position - model.size()), true);
				}
			}
		});
	}

	public static ActivityArgs createArgs(SmbFile device)	{
		Args args = new Args();
		args.device = device;
		return args;
	}
	
	private void loadDataFromArgs()	{
		Args args = (Args) this.args;
		device = args.device;
	}
	
	@Override
	protected void onDestroy()	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()	{
		super.onPause();
	}
	
	public void applicationPause() {
		if(contentLoader != null) {
			if(contentLoader.isAlive()) {
				contentLoader.interrupt();
			}
		}
	}

	@Override
	public void applicationResume() {
	}
	
	private MediaItem createMediaItem(SmbFile item) {
		// The remote path serves as both the playback URI and the base URI.
		String uri = item.getPath();
		MediaItem mi = new MediaItem();
		mi.setURI(uri);
		
		// Setting the baseURI as the remote file path.
		mi.setBaseURI(uri);
		mi.setTitle(item.getName());
		// A name with no extension gives "null", which no list below holds.
		String t = String.valueOf(CommonUtils.getContainerForFileAtPath(uri)).toLowerCase();
		// First match wins; a file matching no list yields null and is left out of the listing.
		ArrayList<String> AudioExtensions = new ArrayList<String>(Arrays.asList(AUDIOEXTENSIONS));
	    ArrayList<String> VideoExtensions = new ArrayList<String>(Arrays.asList(VIDEOEXTENSIONS));
	    ArrayList<String> ImageExtensions = new ArrayList<String>(Arrays.asList(IMAGEEXTENSIONS));
	    String date = "";
	    
	    if(AudioExtensions.contains(t)) {
	    	mi.setType(MediaItem.Type.AUDIO);
	    }
	    else {
	    	if(VideoExtensions.contains(t)) {
    			mi.setType(MediaItem.Type.VIDEO);
	    	} 
	    	else {
	    		if(ImageExtensions.contains(t)) {
	    			mi.setType(MediaItem.Type.IMAGE);
	    		}
	    		else {
	    			// Other file types are not supported
	    			return null;
	    		}
	    	}
	    }	    

		mi.setAppType(MediaItem.AppType.SAMBA);
		mi.setCreator("Samba");
		
		date = "";
		try {
			// getDate gives milliseconds since the epoch. On failure the date stays empty.
			Date mydate = new Date(item.getDate());
			date = "Created: " + sdfOut.format(mydate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mi.setDate(date);
		// If the length cannot be read, the size is left unset.
		try {
			mi.setSize(item.length());
		} catch (Exception e) {}
		return mi;
	}
	
	private class ContentLoader extends Thread {

		public ContentLoader() {
			setName("SambaServers | ContentLoader");
		}

		@Override
		public void run() {
			try	{
				// Hidden entries are skipped, as are entries that are neither file nor directory.
				for (SmbFile smbFile : device.listFiles()) {
					if (smbFile.isFile() && !smbFile.isHidden()) {						
						MediaItem mi = createMediaItem(smbFile);
						if(mi != null)
							miList.add(mi);
						
					} else if(smbFile.isDirectory() && !smbFile.isHidden()) {
						model.add(smbFile);
					}
				}
				// Posted only after the whole folder has been listed.
				handler.sendEmptyMessage(0);
			}
			catch (Exception e) {
				String mess= e.getMessage();
				LoggerWrap.getLogger(clazz).info("Error: " +mess);
				// Only this exact message counts as a refused login and gives code 7; any other
				// failure gives 8. Either way, code 6 follows and leaves the screen.
				if("Access is denied.".equals(mess))
					handler.sendEmptyMessage(7);
				else
					handler.sendEmptyMessage(8);
				// Clears the thread's interrupt flag.
				interrupted();
				handler.sendEmptyMessage(6);
			}	
		}
	}
	
	private class SambaHandler extends Handler	{
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				prepareMainView();
				adapter.notifyDataSetChanged();
				dismissLoading();
				break;
			case 1:
				// Starts a new loader over the same folder, which appends to the current lists.
				contentLoader = new ContentLoader();
				contentLoader.setPriority(CommonUtils.THREAD_PRIORITY_BG);
				contentLoader.start();
				break;
			case 2:
			case 3:
				// Needs the adapter that message 0 created.
				adapter.notifyDataSetChanged();
				break;
			case 6:
				navigateBack();
				break;	
			case 7:
				UIUtils.showToast("Server denied access.");
				break;
			case 8:
				UIUtils.showToast("Failed to browse server.");
				break;
			default:
				break;
			}
		}
	}
	
	public static class Args extends ActivityArgs
	{
		String parent;
		SmbFile device;
	}
}
