/*
 * Shows a splash image on the renderer by building a one-item image playlist and reusing the
 * PlaybackTask chain to play it. SplashType picks the image URL, and the constructor replaces the
 * controller's current list with that item at position 0, using the protected parent constructor
 * so no sharing or history entries are made.
 */
package com.calvinix.network.upnp.tasks;

import com.calvinix.activities.MainTabActivity;
import com.calvinix.model.MediaItem;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.upnp.UPnPController;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;

import java.io.File;
import java.util.ArrayList;

public class SplashTask extends PlaybackTask {
	
	private String url;

	private static final Class<?> clazz = SplashTask.class;
	
	public enum SplashType { // kinds of splash image to show
		DEFAULT("calvinix.jpg", CommonUtils.getStringFromRes("IOU_ZTV_Splash"),CommonUtils.getStringFromRes("IOU_ZTV_Splash_sony")),
		FACEBOOK("zappotvfacebook.jpg", CommonUtils.getStringFromRes("IOU_ZTV_FB_Splash"),CommonUtils.getStringFromRes("IOU_ZTV_FB_Splash_sony")),
		FLICKR("zappotvflickr.jpg", CommonUtils.getStringFromRes("IOU_ZTV_Flickr_Splash"),CommonUtils.getStringFromRes("IOU_ZTV_Flickr_Splash_sony")),
		PICASA("zappotvpicasa.jpg", CommonUtils.getStringFromRes("IOU_ZTV_Picasa_Splash"),CommonUtils.getStringFromRes("IOU_ZTV_Picasa_Splash_sony")),
		RESET("","",""),
		REMOTE(CommonUtils.getStringFromRes("IOU_ZTV_Splash"),"",CommonUtils.getStringFromRes("IOU_ZTV_Splash_sony"));
		
		/**
		 * Holds the first constructor argument: the local file name for the four image constants,
		 * and the URL returned directly for RESET and REMOTE.
		 */
		private String url;
		private String sonyUrl;
		private String remoteUrl;
		
		SplashType(String iconName, String url, String sonyUrl) { 
			this.url = iconName;
			this.remoteUrl = url;
			this.sonyUrl = sonyUrl;
		}
		public String getUrl(boolean useSonyUrl) {
			String url;
			if (useSonyUrl) {
				url = sonyUrl;
			} else if (this != RESET && this != REMOTE) {
				url = remoteUrl;
				try {
					// prefer a local copy of the image when it exists
					final String filePath = IOUtils.EXTERNAL_PATH + this.url;
					final File fi = new File(filePath);
					if (fi.canRead()) {
						LoggerWrap.getLogger(clazz).info("Used local stop url");
						url = "http://" + CommonUtils.getLocalIpAddress() + ":" + MainTabActivity.HTTP_PORT + filePath;
					} else {
						LoggerWrap.getLogger(clazz).info("Used remote stop url");
					}
				} catch (Exception e) {
				}
			} else {
				url = this.url;
			}
			
			return url;
		}
	}
	
	public SplashTask(SplashType stopType) {
		this.setName("SplashTask | Task");
		MediaItem item = new MediaItem();

		item.setTitle(CommonUtils.getStringFromRes("app_name"));
		// Determine if sony stop url should be used
		url = stopType.getUrl(UPnPController.getCurrentDeviceAlias().equals("SonyTV") && (stopType != SplashType.DEFAULT || !CommonUtils.getStringFromRes("BrandedAlias").equals("SonyTV")));
		// The alternate URL applies only on the matching device alias, and for DEFAULT only when
		// the BrandedAlias resource names a different alias.
		item.setURI(url);
		item.setType(MediaItem.Type.IMAGE);
		item.setAppType(MediaItem.AppType.NON_MEDIA);
		item.setCreator(CommonUtils.getStringFromRes("app_name"));

		ArrayList<MediaItem> list = new ArrayList<MediaItem>();
		list.add(item);
		PlaybackController.setCurrentList(list);
		this.currentItem = PlaybackController.getCurrentItem();
		this.nextItem = item;
		this.position = 0;
	}
	
	public String getUrl() {
		return url;
	}
}
