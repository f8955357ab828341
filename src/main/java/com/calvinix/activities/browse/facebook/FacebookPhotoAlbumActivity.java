/*
 * Shows the photo albums returned by the Graph API for the user id in Args, or for the token's
 * user when that id is null, and opens FacebookPhotosActivity for the tapped album. onCreate reads
 * the args and starts an asynchronous request. Its callback parses the reply with Gson into list
 * entries and a ListView, then posts a code to FacebookHandler: -1 shows the list, -2 shows a
 * no-albums dialog, and -3 navigates back. The list is installed only through code -1, which is
 * sent only after lv has been built.
 */
package com.calvinix.activities.browse.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.gson.Gson;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.adapters.ThumbnailedListAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.facebook.FacebookAlbum;
import com.calvinix.model.facebook.FbAlbum;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;
import com.calvinix.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity showing the Facebook photo albums of the user in Args.uid, or of the current user.
 */
public class FacebookPhotoAlbumActivity extends CommonActivity {
	protected static final Class<?> clazz = FacebookPhotoAlbumActivity.class;

	/**
	 * Passed along to FacebookPhotosActivity when an album is opened.
	 */
	private String friendName = null;
	/**
	 * Null means the request stays on the token user; otherwise it becomes the Graph path.
	 */
	private String uid = null;

	private List<FacebookAlbum> albums;

	private ThumbnailedListAdapter listAdapter;
	private ArrayList<Bitmap> bitmapsToRecycle = new ArrayList<Bitmap>();
	private ArrayList<ThumbnailedListAdapter.Entry> entryList;
	/**
	 * Created with the activity. A no-argument Handler binds to the looper of the constructing
	 * thread, so codes posted from the request callback are handled there.
	 */
	final FacebookHandler handler = new FacebookHandler();
	private ListView lv;
	private String[] imageUrls;
	private String TAG = FacebookPhotoAlbumActivity.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The loading indicator is dismissed only in updateTableUI, that is, on the -1 path.
		showLoading(false);
		// Must run before the request is built, since uid decides the graph path below and
		// friendName is used in the click listener.
		loadDataFromArgs();

		configureRightButton(CommonUtils.getStringFromRes("Logout"),
				new NoFastClick.ViewOnClickListener() {

					@Override
					public void doOnClick(View v) {
						facebookManualLogout();
						BrowseActivityGroup.instance.backToFirstPage();
					}
				});
		showAds = true;

		GraphRequest albumRequest = GraphRequest.newMeRequest(AccessToken
				.getCurrentAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object,
											GraphResponse response) {
						try {
							Log.d(TAG, response.getJSONObject().toString());
							Gson gson = Util.getGsonObject();
							final FbAlbum faceBAlbum = gson.fromJson(
									object.toString(), FbAlbum.class);
							// Mirrors the nested albums{...} field requested below. If the reply
							// has no albums, this throws and the catch sends -3.
							final List<FbAlbum.Datum> datums = faceBAlbum.albums.data;
							entryList = new ArrayList<ThumbnailedListAdapter.Entry>(datums.size());
							imageUrls = new String[datums.size()];
							if (datums.size() <= 0)
								handler.sendEmptyMessage(-2);
							else {
								int count = 0;
								for (final FbAlbum.Datum album : datums) {
									String url = album.picture.data.url;
									try {
										imageUrls[count] = url;
									} catch (NullPointerException e) {

									}
									// Entries are added in the same order as datums, so a list
									// position is also an index into datums.
									entryList.add(count, new ThumbnailedListAdapter.Entry(
											UIUtils.photoCell, album.name, url));
									count++;
								}
								listAdapter = new ThumbnailedListAdapter(
										getParent(), entryList);
								lv = UIUtils
										.createListView(
												getParent(),
												new NoFastClick.AdapterViewOnItemClickListener() {
													@Override
													public void doOnItemClick(
															AdapterView<?> parent,
															final View view,
															int position,
															long id) {
														// Relies on list positions matching datums indices,
														// as built above.
														final FbAlbum.Datum album = datums
																.get(position);
														startActivityInSameTab(
																FacebookPhotosActivity.class,
																FacebookPhotosActivity
																		.createArgs(
																				album.id,
																				friendName),
																album.name);
													}
												}, listAdapter);
								handler.sendEmptyMessage(-1);
							}

						} catch (Exception e) {
							e.printStackTrace();
							// Any failure while parsing or building the list sends the user back.
							handler.sendEmptyMessage(-3);
						}
					}
				}
			);
		if (uid != null)
			albumRequest.setGraphPath(uid);
		Bundle parameters = new Bundle();
		// Nested field syntax asks for each album's picture and name, which Gson reads as
		// album.picture.data.url and album.name.
		parameters.putString("fields", "id,name,albums{picture,name}");
		albumRequest.setParameters(parameters);
		// Returns at once, so onCreate ends with only the loading indicator shown until the
		// handler receives a code.
		albumRequest.executeAsync();
		
	}

	public static ActivityArgs createArgs(String uid, String friendName) {
		Args a = new Args();
		a.uid = uid;
		a.friendName = friendName;
		return a;
	}

	private void loadDataFromArgs() {
		// args must be an Args instance, such as one made by createArgs, or this cast throws
		// ClassCastException.
		Args fbArgs = (Args)args;
		uid = fbArgs.uid;
		friendName = fbArgs.friendName;
	}

 	@Override
	protected void onDestroy() {
		super.onDestroy();	
	}
	
	@Override
	protected void onPause() {	
		super.onPause();
	} 
	
	@Override
	public void applicationResume() {
	}
	
	@Override
	public void applicationPause() {
	}

	/**
	 * Replaces the content view with the album list and enables fast scrolling; lv must already
	 * exist.
	 */
	private void updateTableUI() {
		dismissLoading();
		lv.setFastScrollEnabled(true);
		setContentView(lv);

		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}
	
	private class FacebookHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				updateTableUI();
				break;
			case -2:
				UIUtils.showConnectionRelatedDialog(
						CommonUtils.getStringFromRes("back"),
						CommonUtils.getStringFromRes("NoFBPhotoAlbums"), true,
						BrowseActivityGroup.instance);
				break;
			case -3:
				navigateBack();
				break;
			}
		}
	}
	
	/**
	 * Package-private fields, filled by createArgs and read back by loadDataFromArgs.
	 */
	public static class Args extends ActivityArgs {
		String uid;	
		String friendName;
	}
	
}
