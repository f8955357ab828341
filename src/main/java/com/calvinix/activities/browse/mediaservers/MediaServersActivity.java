/*
 * Lists the UPnP media servers held in UPnPController.mediaServersList and opens a browse screen
 * for the server the user taps. onCreate shows a loading state and starts a LoaderTask. The task
 * copies the server map off the UI thread and builds one DeviceForMediaServer, with an icon, for
 * each entry. Its onPostExecute then installs the list, adapter, refresh button and click
 * listener. When the app is unlocked, a tap asks UPnPController for the server's sort
 * capabilities, passing the row position and this activity's handler. Message 0 reads both values
 * back from UPnPController.sortCriteria and starts MediaServersBrowseActivity in the same tab.
 */
package com.calvinix.activities.browse.mediaservers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.adapters.MediaServersAdapter;
import com.calvinix.billing.UnlockHelper;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.common.Triple;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.DeviceForMediaServer;
import com.calvinix.model.ZappoDevice;
import com.calvinix.network.upnp.UPnPController;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.model.meta.Device;

public class MediaServersActivity extends CommonActivity {

	private List<DeviceForMediaServer> devices;			
	private MediaServersAdapter adapter;		
	private ArrayList<Bitmap> bitmapsToRecycle = new ArrayList<Bitmap>();
	private ListView mainList;
	/**
	 * Snapshot of devices taken when the user taps. A refresh may replace devices before the
	 * handler runs, and the returned position must still index the list the user tapped.
	 */
	private List<DeviceForMediaServer> devicesAtClick;
	final MediaServerHandler handler = new MediaServerHandler();
	
	private static final Class<?> clazz = MediaServersActivity.class; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView( R.layout.browse_media_servers );				
		
		UIUtils.showDisconnectedWifiDialogIfNeeded(true, BrowseActivityGroup.instance);				
						
		setTitleText(CommonUtils.getStringFromRes("local_media_servers"));
		showLoading(false, false);	
		
		task = new LoaderTask(); 
		task.execute();		
		
		UnlockHelper.setPackageName(getPackageName());
		UnlockHelper.checkMediaServerUnlock();
	}
	
	LoaderTask task = null;
	/**
	 * Set only from the result of task.cancel. A task that had already finished cancels as false,
	 * so applicationResume does not rerun it.
	 */
	private boolean taskCancelledByPause = false;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(task!=null){
			task.cancel(true);
		}
	}
		
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void applicationPause() {
		// Pausing the app stops loading, and applicationResume restarts it.
		if(task!=null){
			taskCancelledByPause = task.cancel(true);
		}
	}

	@Override
	public void applicationResume() {
		if(taskCancelledByPause){
			taskCancelledByPause = false;
			task = new LoaderTask();
			task.execute();
		}
	}

	private class LoaderTask extends AsyncTask<Void, Void, Void>{
		private List<DeviceForMediaServer> loaded;
		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName("MediaServers | LoaderTask");
			
			// perform in background thread
			HashMap<String, Triple<String, Device, ZappoDevice>> devicesMap = (HashMap<String, Triple<String, Device, ZappoDevice>>) UPnPController.mediaServersList.clone();
			// A new list is built here; onPostExecute makes it the current one and gives it to
			// the adapter.
			loaded = new LinkedList<DeviceForMediaServer>();
			// Iterates a clone of the shared map, and HashMap.clone is shallow. Entries added to
			// or removed from UPnPController.mediaServersList during the loop therefore don't
			// affect it.
			for (String addr : devicesMap.keySet()) {
				Triple<String, Device, ZappoDevice> deviceTriple = devicesMap.get(addr); 
				Device device = deviceTriple.o2;
				
				Pattern pattern = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\:[0-9]{1,5}");
				Matcher matcher = pattern.matcher(device.getIdentity().toString());
				String url = null;
				while (matcher.find()) {
					url = matcher.group();
					break;
				}
				
				Bitmap bitmap;
				if (device.hasIcons()) {
					String iconUrl = "http://" + url + device.getIcons()[0].getUri();
					bitmap = IOUtils.getBitmapFromUrl(iconUrl, UIUtils.icon, bitmapsToRecycle, dip(50), dip(50));
				} else {
					// Devices without icons all share the same default UIUtils.icon bitmap.
					bitmap = UIUtils.icon;
				}
				
				loaded.add(new DeviceForMediaServer(device, addr, bitmap));
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void params) {
			// Update newer data
			devices = loaded;
			// Each load builds a new adapter over the new list instead of updating the previous
			// one.
			adapter = new MediaServersAdapter(MediaServersActivity.this, devices);
			mainList = (ListView) findViewById(R.id.mainList);
			mainList.setAdapter(adapter);			
			setNavigationBar();
			mainList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {				
					if(UnlockHelper.isUnlocked()){
						// The list position travels with the request. The handler reads it back
						// from UPnPController.sortCriteria.second to pick the device from the list
						// shown at the tap.
						devicesAtClick = devices;
						UPnPController.getSortCapabilities(devices.get(position).getDevice(),position,handler);																	
					} else {
						// The unlock flow runs through the parent activity, and its result comes
						// back through onActivityResult.
						UnlockHelper.unlockMediaServers(getParent());
					}
					
				}
				
			});
			dismissLoading();
		}
	}
	
	/**
	 * Refresh first starts a new UPnP search, then hides the button and shows loading. It replaces
	 * the running loader with a fresh one. The button comes back when that loader's onPostExecute
	 * calls setNavigationBar again.
	 */
	private void setNavigationBar() {
		
		setTitleText(CommonUtils.getStringFromRes("local_media_servers"));		
		configureRightButton(CommonUtils.getStringFromRes("Refresh"), new NoFastClick.ViewOnClickListener() {
				
			@Override
			public void doOnClick(View v) {
				UPnPController.upnpService.getControlPoint().search();
				configureRightButton(null, null);
				showLoading(false, false);	
				task.cancel(true);
				task = new LoaderTask();
				task.execute();
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Unlock results started from this screen are handed to UnlockHelper.
		UnlockHelper.handleResult(requestCode, resultCode, data);		
	}
	
	private class MediaServerHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 0:				
				int deviceId = UPnPController.sortCriteria.second;
				String sortCapabilities = UPnPController.sortCriteria.first;
				LoggerWrap.getLogger(clazz).info("Sorting capabilities: " + sortCapabilities);																			
				// Browsing starts at container id "0", the root container in UPnP
				// ContentDirectory. The server's sort capabilities become the sort criteria, and
				// the device name becomes the screen title.
				startActivityInSameTab(MediaServersBrowseActivity.class, 
						MediaServersBrowseActivity.createArgs(devicesAtClick.get(deviceId).getDevice(), "0", sortCapabilities),
						devicesAtClick.get(deviceId).getName());					
				break;									
			} 
		}		
	}
}
