/*
 * Shows the phone-media menu: photos, videos, playlists, albums, artists and all music, each
 * opened in the same tab behind a NoFastClick guard, plus a rescan button. Rescan broadcasts
 * ACTION_MEDIA_MOUNTED for the system root and external storage paths. It shows a loading view
 * until a media-scanner-finished broadcast or a SecurityException posts -2 to LoadingHandler.
 * Music swaps in the audio layout within this activity, and back restores the main layout.
 */
package com.calvinix.activities.browse.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.calvinix.R;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

public class PhoneMediaActivity extends CommonActivity {

	private LoadingHandler handler;
	private IntentFilter filter;
	private BroadcastReceiver receiver;
	/**
	 * True while the audio sub-layout is shown; back uses it to restore the main menu instead of
	 * leaving.
	 */
	private boolean overrideBackBehavior = false;
	private static final Class<?> clazz = PhoneMediaActivity.class;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_phone);
		setTitleText(CommonUtils.getStringFromRes("android_gallery"));

		Toast.makeText(this, 
				CommonUtils.getStringFromRes("PMDontRemove"),
				Toast.LENGTH_LONG).show();

		handler = new LoadingHandler();

		filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addDataScheme("file");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if ( action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED) ) {
					LoggerWrap.getLogger(clazz).info("Finishing scan");
					// -2 makes LoadingHandler dismiss the loading view on the UI thread.
					handler.sendEmptyMessage(-2);
				}
			}
		};
		registerReceiver(receiver, filter);

		this.configureRightButton(CommonUtils.getStringFromRes("RescanMedia"), new NoFastClick.ViewOnClickListener() {
			@Override
			public void doOnClick(View v) {
				// show loading until the scan finishes
				handler.sendEmptyMessage(-1);
				final String[] rootPaths = new String[] {
						"file://" + Environment.getRootDirectory(),
						"file://" + Environment.getExternalStorageDirectory()
				};
				try {
					LoggerWrap.getLogger(clazz).info("Starting mounted rescan");
					// If the system refuses the broadcast, the catch dismisses loading right away
					// instead of waiting for the scanner broadcast.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(rootPaths[0])));						
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(rootPaths[1])));						
				} catch (SecurityException e) {
					LoggerWrap.getLogger(clazz).info("Mounted rescan failed");
					handler.sendEmptyMessage(-2);
				}
			}
		});

		showAds = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException iae) {}		
	}

	@Override
	public void applicationPause() {
	}

	@Override
	public void applicationResume() {
	}

	public void openMusic(View view) {
		if (NoFastClick.preClick()) {
			// Music stays in this activity; only the layout, title and left button change, and
			// back undoes them.
			overrideBackBehavior = true;
			setContentView(R.layout.browse_phone_audio);
			setTitleText(CommonUtils.getStringFromRes("music"));
			configureLeftButton(CommonUtils.getStringFromRes("android_gallery"));
			NoFastClick.postClick();
		}
	}

	public void openPhotos(View view) {
		if (NoFastClick.preClick()) {
			trackPageView("/Android/Photos");
			startActivityInSameTab(PhoneImageThumbnailsActivity.class);
			NoFastClick.postClick();
		}
	}

	public void openVideos(View view) {
		if (NoFastClick.preClick()) {
			trackPageView("/Android/Videos");
			startActivityInSameTab(PhoneVideosActivity.class);
			NoFastClick.postClick();
		}
	}

	public void openPlaylists(View view) {
		if (NoFastClick.preClick()) {
			trackPageView("/Android/Playlists");
			startActivityInSameTab(PhoneMusicAlbumsActivity.class,
					PhoneMusicAlbumsActivity.createArgs(PhoneMusicAlbumsActivity.Mode.PLAYLISTS),
					null
					);
			NoFastClick.postClick();
		}
	}

	public void openAlbums(View view) {
		if (NoFastClick.preClick()) {
			trackPageView("/Android/Albums");
			startActivityInSameTab(PhoneMusicAlbumsActivity.class, 
					PhoneMusicAlbumsActivity.createArgs(PhoneMusicAlbumsActivity.Mode.ALBUMS),
					null
					);
			NoFastClick.postClick();
		}
	}

	public void openArtists(View view) {
		if (NoFastClick.preClick()) {
			trackPageView("/Android/Artists");
			startActivityInSameTab(PhoneMusicAlbumsActivity.class,
					PhoneMusicAlbumsActivity.createArgs(PhoneMusicAlbumsActivity.Mode.ARTISTS),
					null);
			NoFastClick.postClick();
		}
	}

	public void openAll(View view) {
		if (NoFastClick.preClick()) {
			trackPageView("/Android/All");
			startActivityInSameTab(PhoneMusicActivity.class, 
					PhoneMusicActivity.createArgs(null, null, 0),
					null);
			NoFastClick.postClick();
		}
	}

	@Override
	public boolean back() {
		boolean returnValue = true;
		if (!(this.backDisabled)) {
			returnValue = overrideBackBehavior;
			if ( returnValue ) {
				this.setContentView(R.layout.browse_phone);
				this.setTitleText(CommonUtils.getStringFromRes("android_gallery"));
				this.configureLeftButton(CommonUtils.getStringFromRes("Browse"));
				overrideBackBehavior = false;
			}
		}
		return returnValue;
	}

	private class LoadingHandler extends Handler {
		/**
		 * -1 shows the loading view and -2 dismisses it; other codes are ignored.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				showLoading(true);
				break;
			case -2:
				dismissLoading();
				break;
			default:
				break;
			}
		}
	}
}
