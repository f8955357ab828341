/*
 * Lists the signed-in user's Picasa albums as a scrollable table of titles, and each title opens
 * that album's thumbnails. onCreate calls loadMyPhotos, which either shows the table it has
 * already built or starts MyPhotosTask. The task fetches and sorts the albums off the UI thread,
 * stores them in the shared albums field and reports one message code through publishProgress.
 * serveTaskProgress turns each code, whether it comes from the task or from MyHandler, into the
 * screen to show, and it always dismisses the loading indicator first. The logout button clears
 * the stored Picasa account and asks BrowseActivityGroup to go almost back to its first page.
 */
package com.calvinix.activities.browse.picasa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.common.Accounts;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.picasa.PicasaModule;
import com.calvinix.model.picasa.core.PicasaListener;
import com.calvinix.model.picasa.model.AlbumEntry;
import com.calvinix.utils.FolderSort;
import com.google.api.client.http.HttpResponseException;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PicasaMyPhotosActivity extends CommonActivity {
	private TableLayout mainTableLayout = null; 
	
	private boolean firstTry;
	private ArrayList<Bitmap> bitmapsToRecycle = null;
	private MyPhotosTask myPhotoTask;
	private MyHandler handler;
	private List<AlbumEntry> albums;
	
	/**
	 * Codes -2, -6, -7 and -8 have the same values that PicasaActivity passes to
	 * Accounts.prepareAccount.
	 */
	private static final int msg_noPhotosFound = -4;
	private static final int msg_connectionFail = -3;
	private static final int msg_resumeMyPhotos = -2;
	private static final int msg_operationCanceled = -6;
	private static final int msg_tableReady = -5;
	private static final int msg_AuthFail = -7;
	private static final int msg_picasaConnectionFail = -8;
	private static final int msg_getProfileError = -9;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bitmapsToRecycle = new ArrayList<Bitmap>();
		
		handler = new MyHandler();
		
		firstTry = true;
		
		setTitleText(CommonUtils.getStringFromRes("my_photos"));
		
		loadMyPhotos();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void applicationPause() { }
	
	@Override
	public void applicationResume() { }
	
	private void loadMyPhotos() {
		configureRightButton(CommonUtils.getStringFromRes("PicasaLogOut"), new NoFastClick.ViewOnClickListener() {
			@Override
			public void doOnClick(View v) {
				logoutAction(v);
			}});
		showLoading(false);
		// Once the table exists, it is shown again without a new fetch, for example when
		// msg_resumeMyPhotos calls this method again.
		if (mainTableLayout != null)
			serveTaskProgress(msg_tableReady); 
		else {
			myPhotoTask = new MyPhotosTask();
			myPhotoTask.execute();
		}
	}
	
	/** Adds the row of the next album: its title, which opens its photos. */
	private void addRow(TableLayout t) {
		// The table's child count is the index of the next album, so calling this once per album
		// adds rows for albums 0, 1, 2 and so on in order. albums must already be set.
		AlbumEntry album = albums.get(t.getChildCount());
		TextView row = new TextView(this);
		row.setText(album.title);
		row.setPadding(UIUtils.dip(10), UIUtils.dip(15), UIUtils.dip(10), UIUtils.dip(15));
		row.setOnClickListener(new AlbumOnClickListener(album.getFeedLink()));
		t.addView(row);
	}
	
	public void logoutAction(View v) {
		Accounts.Service.Picasa.authToken = null;
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.remove(Accounts.Service.Picasa.accountNameKey);
		// commit() writes the removal synchronously, so it is saved before the browse group
		// navigates back.
		editor.commit();
		
		BrowseActivityGroup.instance.almostBackToFirstPage();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Accounts.onActivityResult(this, requestCode, resultCode, Accounts.Service.Picasa);
	}
	
	private class MyPhotosTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				List<AlbumEntry> found = new PicasaModule(PicasaMyPhotosActivity.this, new PicasaListener()).showAlbums("default");
				// A null result is treated like an empty list, so both cases end in
				// msg_noPhotosFound. FolderSort receives a copy rather than the list from
				// showAlbums. albums is written here on the background thread and read on the UI
				// thread after publishProgress.
				albums = FolderSort.getSortedList(found == null ? new ArrayList<AlbumEntry>() : new ArrayList<AlbumEntry>(found));
				publishProgress(albums.isEmpty() ? msg_noPhotosFound : msg_tableReady);
			} catch (HttpResponseException e) {
				publishProgress(msg_AuthFail);
			} catch (IOException e) {
				publishProgress(msg_connectionFail);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			serveTaskProgress(progress[0]);
		}
	}
	
	private void serveTaskProgress(int progress) {
		dismissLoading();
		
		switch (progress) {
		case msg_resumeMyPhotos:
			loadMyPhotos();
			break;
		case msg_noPhotosFound:
			setContentView(R.layout.gen_centered_message);
			((TextView)findViewById(R.id.centeredText)).setText(R.string.no_photos_found);
			break;
		case msg_getProfileError:
			setContentView(R.layout.gen_centered_message);
			((TextView)findViewById(R.id.centeredText)).setText(CommonUtils.getStringFromRes("PicasaAcquireProfileErr"));
			break;
		case msg_connectionFail:
			// Unlike the other cases, this one sets the centered-message layout without any text
			// and leaves the message to the dialog.
			UIUtils.showConnectionRelatedDialog(null, CommonUtils.getStringFromRes("PicasaAcquireConnErr"), false, null);
			setContentView(R.layout.gen_centered_message);
			break;
		case msg_AuthFail:
			setContentView(R.layout.gen_centered_message);
			((TextView)findViewById(R.id.centeredText)).setText(CommonUtils.getStringFromRes("PicasaAuthFail"));
			break;
		case msg_picasaConnectionFail:
			UIUtils.showConnectionRelatedDialog(CommonUtils.getStringFromRes("PicasaConnFail"), null, true, BrowseActivityGroup.instance);
			setContentView(R.layout.gen_centered_message);
			break;
		case msg_operationCanceled:
			setContentView(R.layout.gen_centered_message);
			((TextView)findViewById(R.id.centeredText)).setText(CommonUtils.getStringFromRes("PicasaOperationCanceled"));
			break;
		case msg_tableReady:
			if (mainTableLayout == null) {
				mainTableLayout = new TableLayout(this);
				// Rows are built only when the table is first created; later tableReady codes
				// reuse the same views.
				while (mainTableLayout.getChildCount() < albums.size())
					addRow(mainTableLayout);
			} else
				((ViewGroup) mainTableLayout.getParent()).removeView(mainTableLayout);
			setContentView(R.layout.gen_scrollview1);
			((ScrollView)findViewById(R.id.mainScrollView)).addView(mainTableLayout);
			break;
		}
	}
	
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			serveTaskProgress(msg.what);
		}
	}
	
	class AlbumOnClickListener extends NoFastClick.ViewOnClickListener {
		private String albumPath;
		AlbumOnClickListener(String path) {
			super();
			albumPath = path;
		}
		
		@Override
		public void doOnClick(View v) {
			// albumPath is the album's feed link, captured when its row was built.
			startActivityInSameTab(
					PicasaThumbnailsActivity.class,
					PicasaThumbnailsActivity.createArgs(PicasaThumbnailsActivity.Mode.ALBUM, albumPath),
					null);
		}
	}
}
