/*
 * Browses one container of a UPnP media server in pages of 25, showing subcontainers first and
 * then playable media items. onCreate reads the device, container id and sort criteria from Args,
 * starts the ImageDownloader loop and calls UPnPController.browseServer with this activity's
 * handler. On message 1 a ContentLoader thread turns the DIDL response in
 * UPnPController.serverResponse into Container and MediaItem entries and queues image thumbnails.
 * Message 0 then builds or refreshes the list and its "More..." footer. Tapping a container opens
 * another instance of this activity for that container, and tapping an item opens the playback
 * prompt.
 */
package com.calvinix.activities.browse.mediaservers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.adapters.MediaServerBrowseAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.Pair;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.MediaItem;
import com.calvinix.network.upnp.UPnPController;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.jupnp.model.meta.Device;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;

public class MediaServersBrowseActivity extends CommonActivity {

	private static Class<?> clazz = MediaServersBrowseActivity.class;
	
	private ListView listView;
	private com.calvinix.adapters.MediaServerBrowseAdapter 		adapter;
	/**
	 * Rows below model.size() are containers, and every later row indexes miList after subtracting
	 * model.size().
	 */
	private List<Container> 									model;
	private List<MediaItem>										miList;
	private TableLayout											table;
	
	final MediaServerBrowseHandler handler = new MediaServerBrowseHandler();	
	
	private Device	device;
	private String 	parent;	
	private String	sortCriteria =  "";
	private long 	startIndex = 0;	
	
	private HashMap<String,String> 		imageUrls = new HashMap<String, String>();	
	private 									HashMap<String, ImageView>	imageMap = new HashMap<String, ImageView>();
	private HashMap<String, Bitmap> 			bitmaps = new HashMap<String, Bitmap>();
	private ContentLoader	contentLoader;	
	private SimpleDateFormat	sdfOut = new SimpleDateFormat("MM/dd/yyyy");
	private SimpleDateFormat	sdfIn = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Maps thumbnail URL to bitmap and is shared with the adapter. Only onProgressUpdate writes to
	 * it, and that runs on the UI thread.
	 */
	private LinkedHashMap<String, Bitmap>	 	loadedBitmaps; 
	/**
	 * Queue of thumbnail URLs. ContentLoader adds to it and ImageDownloader takes from the front,
	 * both while holding the downloadTask monitor.
	 */
	private  List<String>					urlToLoad;
	private ImageDownloader downloadTask;		
	private View moreView;
	/**
	 * Stays false until "More..." is tapped. While it is true, prepareMainView keeps the existing
	 * layout and adapter, so the next page is appended to the rows already shown.
	 */
	private boolean	showMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// init 
		model = new LinkedList<Container>();		
		miList = new ArrayList<MediaItem>();
		loadedBitmaps = new LinkedHashMap<String, Bitmap>();
		urlToLoad = new LinkedList<String>();
		// The downloader starts before any browse and polls the empty queue until ContentLoader
		// adds URLs.
		downloadTask = new ImageDownloader();
		downloadTask.execute();
		
		showLoading(false, false);
		loadDataFromArgs();		
		clearImages();
		UPnPController.browseServer(parent, device, handler, startIndex, sortCriteria);
		
		table = new TableLayout(getParent());
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		table.setLayoutParams(layoutParams);
		table.setColumnStretchable(1, true);		
	}
	
	private void prepareMainView() {		
		
		if(!showMore){
			// showing main layout
			setContentView( R.layout.browse_media_servers );
			adapter = new MediaServerBrowseAdapter(this, model, miList, loadedBitmaps);
			listView = (ListView) findViewById(R.id.mainList);				
			moreView = getLayoutInflater().inflate(R.layout.browse_tube_more, null);		

			// The footer is added before setAdapter, which older ListView versions require.
			listView.addFooterView(moreView);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){				

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// With 3 containers, for example, position 5 maps to miList index 2.
					if (position < model.size()) 
						// starting new activity									
						startActivityInSameTab(MediaServersBrowseActivity.class, 
											   MediaServersBrowseActivity.createArgs(device, model.get(position).getId(), sortCriteria), model.get(position).getTitle());
					else
						// preparing video to play
						UIUtils.showPlaybackPrompt((CommonActivity)MediaServersBrowseActivity.this,miList, position-model.size(), true);					
				}
			}); 
		}
		
		
		// Paging arithmetic, assuming 60 matches reported in serverResponse.second. Start 0 shows
		// the footer because 25 < 60, and start 25 shows it because 50 < 60. Start 50 hides it
		// because 75 is not below 60.
		if ( (25 + startIndex) < UPnPController.serverResponse.second) {
			showMoreResults();
		} else {
			hideMoreResult();
		}
	}			
		
	/**
	 * These arguments are read back by loadDataFromArgs. A child container opened from this screen
	 * keeps the same device and sort criteria.
	 */
	public static ActivityArgs createArgs(Device device, String parent, String sortCriteria) {		
		Args args = new Args();
		args.device = device;
		args.parent  = parent;
		args.sortCriteria = sortCriteria;
		return args;
	}	
	
	private void loadDataFromArgs() {
		Args activityArgs = (Args) this.args; 					
		this.device		= activityArgs.device;
		this.parent		= activityArgs.parent;
		this.sortCriteria = activityArgs.sortCriteria;		
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearImages();
		// Clearing shouldWork ends the downloader's polling loop at its next check.
		downloadTask.shouldWork = false;
		downloadTask.cancel(true);
	}
		
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void applicationPause() {		
		// applicationResume does nothing, so a page interrupted here is not requested again.
		if(contentLoader!=null && contentLoader.isAlive()){
			contentLoader.interrupt();
		}
	}

	@Override
	public void applicationResume() {
	}		
	
	private class ContentLoader extends Thread{
		public ContentLoader() {		
			super();
			setName("MediaServers | ContentLoader");
		}
		@Override
		public void run() {
			// Runs after message 1. It appends the response's containers and items to the shared
			// lists on the UI thread, then sends 0 so the view is built or refreshed.
			DIDLContent didl = UPnPController.serverResponse.first;
			final List<Container> containers = new ArrayList<Container>();
			final List<MediaItem> items = new ArrayList<MediaItem>();
						
			for (Container container : didl.getContainers()) {													
				new ImageView(getParent()).setImageResource(R.drawable.folder);
				containers.add(container);
			}
			
					
			// Each item is converted on its own. A failure is logged and skips only that item, not
			// the whole page.
			for (Item item : didl.getItems()) {					
				
				try {
					MediaItem mi = null;
					mi = createMediaItem(item);
					if(mi!=null){
						if(mi.getType() == MediaItem.Type.IMAGE){
							// Image thumbnails start at index 3, which tries _TN and then _SM
							// resources. When neither matches, the albumArtURI property is used
							// instead.
							Res r = getBestRes(item, 3);
							String thumb;
					
							if (r == null)
								thumb = checkOtherThumbLocation(item);
							else
								thumb = r.getValue();															
							
							synchronized (downloadTask) {
								urlToLoad.add(thumb);						
							}
							
							mi.setIconURI(thumb);
						}
						items.add(mi);	
					}			
				} catch (Exception e) {
					LoggerWrap.getLogger(clazz).error("Problematic item");
				}
			}		
			
			// Both the Runnable and message 0 go to the main thread's queue in this order. The
			// lists are therefore extended before message 0 rebuilds or refreshes the view.
			runOnUiThread(new Runnable() {
				public void run() {
					model.addAll(containers);
					miList.addAll(items);
				}
			});
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * The type comes from the item's class. Images prefer the largest DLNA-profiled resource, and
	 * any other item, or an image with no match, takes its first resource. Returns null when the
	 * item has no resource, and callers skip it.
	 */
	private MediaItem createMediaItem(Item item) {
		MediaItem mi = new MediaItem();
		
		Res r = null;
		if (item instanceof AudioItem) {
			mi.setType(MediaItem.Type.AUDIO);
		} else if (item instanceof VideoItem) {
			mi.setType(MediaItem.Type.VIDEO);
		} else if (item instanceof ImageItem) {
			mi.setType(MediaItem.Type.IMAGE);
			r = getBestRes(item, 0);			
		}
		
		if (r == null)
			r = item.getFirstResource();		
		
		if(r==null)
			mi = null;
		else{
		
			String uri = r.getValue();
			mi.setURI(uri);
			mi.setBaseURI(uri);
			mi.setTitle(item.getTitle());
			ProtocolInfo pi = r.getProtocolInfo();
			mi.setProtocolInfo(pi.toString());		
			mi.setContentType(pi.getContentFormatMimeType().toString());
			mi.setAppType(MediaItem.AppType.MEDIA_SERVER);
			mi.setCreator(device.getDetails().getFriendlyName());
			
			String dateText = "";		
	
			try {
				List<DIDLObject.Property<?>> props = item.getProperties();
				// When several date properties exist, the last one wins. A parse failure ends the
				// loop but keeps any text already set. For example, a yyyy-MM-dd value becomes
				// "Created: " followed by the MM/dd/yyyy form.
				for (DIDLObject.Property prop : props) {
					if (prop.getDescriptorName().equals("date")) {
						Date date = sdfIn.parse((String) prop.getValue());
						dateText = "Created: " + sdfOut.format(date);					
					}
				}
			} catch (Exception e) {
				e.printStackTrace();				
			}
			mi.setDate(dateText);
			
			long size = 0;
			try {
				// A missing or unreadable size leaves 0.
				size = r.getSize();
			} catch (Exception e) {				
			}
			mi.setSize(size);		
			String typeText = "";
			try {				
				typeText = r.getProtocolInfo().getContentFormatMimeType().toString();
			} catch (Exception e) {			
			}
			mi.setDescription(typeText);
			
			String duration = "";
			try {				
				String dur = r.getDuration();							
				// Drops everything from the last '.', so 0:03:25.000 becomes 0:03:25. A duration
				// that is null or has no '.' throws, which is caught, and the duration stays
				// empty.
				duration = dur.substring(0,dur.lastIndexOf("."));
			} catch (Exception e) {				
			}					
			// The duration text is kept in the item's channel field.
			mi.setChannel(duration);
		}
		
		return mi;			
	}



	// Tries the DLNA size profiles in order, starting at the given index, and returns the first matching resource
	private Res getBestRes(Item item, int type) {
		try {
			List<Res> resources = item.getResources();

			// Profiles are tried in the order LRG, MED, SM, TN, then SM again. Starting at 0 tries
			// all of them, and starting at 3 tries TN then SM. All resources are scanned for one
			// profile before moving to the next, so profile preference outranks resource order.
			// Any exception returns null.
			String[] patternString = { ".*DLNA\\.ORG_PN=.+_LRG;.*",
					".*DLNA\\.ORG_PN=.+_MED;.*", ".*DLNA\\.ORG_PN=.+_SM;.*",
					".*DLNA\\.ORG_PN=.+_TN;.*", ".*DLNA\\.ORG_PN=.+_SM;.*" };
			for (int i = type; i < 5; i++) {

				Pattern pattern = Pattern.compile(patternString[i]);

				for (Res res : resources) {
					String protocolInfo = res.getProtocolInfo()
							.getAdditionalInfo();
					res.getValue();

					if (pattern.matcher(protocolInfo).matches()) {
						return res;
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
		
	/**
	 * Returns the first albumArtURI property as text, or null when there is none or its value
	 * cannot be read as a URI.
	 */
	private String checkOtherThumbLocation(Item item) {
		try {
			List<DIDLObject.Property<?>> props = item.getProperties();		
			for (DIDLObject.Property prop : props) {
				if (prop.getDescriptorName().equals("albumArtURI")) {
					URI value = (URI) prop.getValue();
					return value.toString();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}			
		
	private void clearImages(){		
		if(bitmaps !=null){
			synchronized (bitmaps) {
				bitmaps.clear();	
			}			
		}
	} 
	
	/**
	 * Handles message 5 for one key. Bitmaps 1 pixel high or smaller are not shown.
	 */
	private void updateImages(String key) {
		Bitmap img;
		synchronized (bitmaps) {
			img = bitmaps.get(key);
		}		
		ImageView iv = imageMap.get(key);
		if (img != null && img.getHeight() > 1) {			
			iv.setImageBitmap(img);
			iv.invalidate();
		}				
	}	
		
	private void hideMoreResult() {
		if (moreView == null){
			moreView = getLayoutInflater().inflate(R.layout.browse_tube_more, null);
		}
			
		TextView tv = (TextView) moreView.findViewById(R.id.text);
		tv.setVisibility(View.GONE);	
		ProgressBar pb = (ProgressBar) moreView.findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);	
		moreView.setVisibility(View.GONE);
	}
		
	/**
	 * A tap moves startIndex forward by 25 and sets showMore so the rows are kept. It switches the
	 * footer to its loading state and requests the next page, which again comes back through
	 * messages 1 and 0.
	 */
	private void showMoreResults() {		
		if (moreView == null){
			moreView = getLayoutInflater().inflate(R.layout.browse_tube_more, null);
		}
			
		TextView tv = (TextView) moreView.findViewById(R.id.text);
		tv.setVisibility(View.VISIBLE);
		tv.setText("More...");
		ProgressBar pb = (ProgressBar) moreView.findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);		
		moreView.setVisibility(View.VISIBLE);
		moreView.setOnClickListener(new View.OnClickListener() {			

			@Override
			public void onClick(View v) {
				showMore = true;
				startIndex += 25;
				showLoadingMoreResults();
				UPnPController.browseServer(parent, device, handler, startIndex, sortCriteria);
			}
		});
	}	
	
	private void showLoadingMoreResults() {		
		if (moreView == null){
			moreView = getLayoutInflater().inflate(R.layout.browse_tube_more, null);
		}
			
		TextView tv = (TextView) moreView.findViewById(R.id.text);
		tv.setVisibility(View.VISIBLE);
		tv.setText("Loading...");
		ProgressBar pb = (ProgressBar) moreView.findViewById(R.id.progressBar);
		pb.setVisibility(View.VISIBLE);		
		moreView.setVisibility(View.VISIBLE);
		// Removing the listener stops a second tap from moving startIndex forward again before the
		// page arrives.
		moreView.setOnClickListener(null);
	}
	
	private class ImageDownloader extends AsyncTask<Void, Pair<String,Bitmap>, Void> {
		
		boolean	shouldWork = true;		
		@Override
		protected void onPostExecute(Void result) {
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName("YtList | YtimageDownloader");
			
			// Drains the queue, sleeps 200 ms and repeats until onDestroy clears shouldWork.
			while(shouldWork){												
				while (urlToLoad.size() > 0) {
					String url;
					synchronized (downloadTask) {
						url = urlToLoad.get(0);
						urlToLoad.remove(0);
					}		
					Bitmap b = IOUtils.getBitmapFromUrl(url, dip(70), dip(70));							
					// publishProgress hands each URL and bitmap pair to onProgressUpdate on the UI
					// thread.
					publishProgress(new Pair<String,Bitmap>(url,b));	
				}
				SystemClock.sleep(200);
			}							
			return null;
		}
		
		@Override
	    protected void onProgressUpdate(Pair<String,Bitmap>... values) {
	    	// Only the first pair is read, since each publishProgress call passes exactly one.
	    	loadedBitmaps.put(values[0].first, values[0].second);
	    	if(adapter!=null){
	    		adapter.notifyDataSetChanged();
	    	}				          
	    }		
	}
	
	public static class Args extends ActivityArgs {		
		Device 	device;
		String	parent;
		String sortCriteria;
	}
	
	private class MediaServerBrowseHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				prepareMainView();
				// adapter only exists once prepareMainView has run, so on the first page it must
				// come before this call.
				adapter.notifyDataSetChanged();
				dismissLoading();
				break;
			case 1:
				contentLoader = new ContentLoader();
				contentLoader.setPriority(CommonUtils.THREAD_PRIORITY_BG);
				contentLoader.start();				
				break;
			case 2:case 3:				
				adapter.notifyDataSetChanged();
				break;			
			case 5:
				updateImages(msg.getData().getString("key"));
				break;
			case 6:
				UIUtils.showToast("Server denied access.");
				break;
			case 7:
				navigateBack();
				break;
			case 8:
				UIUtils.showToast("Failed to browse server.");
				break;
			}
			
		}
	}
}
