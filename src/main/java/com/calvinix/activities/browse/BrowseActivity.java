/*
 * Shows the Browse menu of the first tab and turns each button press into a page-view track plus a
 * move to the chosen source's screen inside the same tab. Every open handler follows one pattern.
 * NoFastClick.preClick() gates the press, an optional connectivity or data dialog can stop the
 * move, and NoFastClick.postClick() closes the press. The title bar's left button goes back
 * through BrowseActivityGroup.
 */
package com.calvinix.activities.browse;

import android.os.Bundle;
import android.view.View;

import com.calvinix.R;
import com.calvinix.activities.browse.facebook.FacebookActivity;
import com.calvinix.activities.browse.flickr.FlickrActivity;
import com.calvinix.activities.browse.mediaservers.MediaServersActivity;
import com.calvinix.activities.browse.phone.PhoneMediaActivity;
import com.calvinix.activities.browse.picasa.PicasaActivity;
import com.calvinix.activities.browse.samba.SambaActivity;
import com.calvinix.activities.browse.shoutcast.ShoutcastActivity;
import com.calvinix.activities.browse.videopodcasts.VideoPodcastMainActivity;
import com.calvinix.activities.browse.youtube.YouTubeActivity;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

public class BrowseActivity extends CommonActivity {

	static final Class<?> clazz=BrowseActivity.class;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks this screen as tab 0, matching the ID of 0 that BrowseActivityGroup sets for
		// itself.
		tabNumber = 0;
		setContentView(R.layout.browse);
		setNavigationBar();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tracked on every resume, so returning here from a child screen counts as another view of
		// /Browse.
		trackPageView("/Browse");
	}

	@Override
	public void applicationPause() {

	}

	@Override
	public void applicationResume() {
	}

	public void openVideoPodcasts(View v) {
		if (!NoFastClick.preClick())
			return;
		// The podcasts screen opens only when the helper returns false. On true no page view is
		// tracked, yet postClick() still runs so the press is closed.
		if (!UIUtils.showVPDataNotDownloadedDialogIfNeeded(false, null)) {
			trackPageView("/VideoPodcasts");
			startActivityInSameTab(VideoPodcastMainActivity.class);
		}
		NoFastClick.postClick();
	}

	
	public void openFlickr(View v) {
		if (!NoFastClick.preClick())
			return;
		trackPageView("/Flickr");
		startActivityInSameTab(FlickrActivity.class);
		NoFastClick.postClick();
	}

	public void openShoutcast(View v) {
		if (!NoFastClick.preClick())
			return;
		trackPageView("/SHOUTcast");
		startActivityInSameTab(ShoutcastActivity.class);
		NoFastClick.postClick();
	}

	public void openYouTube(View v) {
		if (!NoFastClick.preClick())
			return;
		trackPageView("/YouTube");
		startActivityInSameTab(YouTubeActivity.class);
		NoFastClick.postClick();
	}

	public void openPhone(View v) {
		if (!NoFastClick.preClick())
			return;
		trackPageView("/Android");
		startActivityInSameTab(PhoneMediaActivity.class);
		NoFastClick.postClick();
	}

	public void openPicasa(View v) {
		if (!NoFastClick.preClick())
			return;
		trackPageView("/Picasa");
		startActivityInSameTab(PicasaActivity.class);
		NoFastClick.postClick();
	}

	public void openFacebook(View v) {
		if (!NoFastClick.preClick())
			return;
		// Facebook, the media servers and Samba pass through this check before opening; Flickr,
		// SHOUTcast, YouTube, phone media and Picasa open without it.
		if (!UIUtils.showDisconnectedDialogIfNeeded(false, null)) {
			trackPageView("/Facebook");
			startActivityInSameTab(FacebookActivity.class);
		}
		NoFastClick.postClick();
	}

	public void openLocalMediaServers(View v) {
		if (!NoFastClick.preClick())
			return;
		if (!UIUtils.showDisconnectedDialogIfNeeded(false, null)) {
			trackPageView("/LocalMediaServers");
			startActivityInSameTab(MediaServersActivity.class);
		}
		NoFastClick.postClick();
	}

	public void openSamba(View v) {
		if (!NoFastClick.preClick())
			return;
		if (!UIUtils.showDisconnectedDialogIfNeeded(false, null)) {
			trackPageView("/Samba");
			startActivityInSameTab(SambaActivity.class);
		}
		NoFastClick.postClick();
	}

	private void setNavigationBar() {
		// The title comes from a string resource, and the right button is configured with null
		// text and a null listener.
		setTitleText(CommonUtils.getStringFromRes("Browse"));
		configureLeftButton(null, new NoFastClick.ViewOnClickListener() {
			public void doOnClick(View v) {
				// Pops the tab's screen stack through the static helper, which restarts the app if
				// the group no longer exists.
				BrowseActivityGroup.back();
			}
		});
		configureRightButton(null, null);
	}

}
