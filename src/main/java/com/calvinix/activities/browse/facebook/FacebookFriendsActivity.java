/*
 * Lists the user's Facebook friends who have items of a given type and opens a friend's photo
 * albums or videos on tap. A FriendLoader thread fetches the friends, builds the list entries and
 * the ListView, then fetches each friend's icon. It reports to the UI thread only through
 * FacebookHandler messages. Message -1 shows the list, -2 shows a no-friends dialog, -3 navigates
 * back after any exception, and any index of zero or more refreshes that row's thumbnail.
 * onDestroy sets the loader's kill flag, and applicationPause interrupts it.
 */
package com.calvinix.activities.browse.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.adapters.ThumbnailedListAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.facebook.FacebookFriend;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class FacebookFriendsActivity extends CommonActivity {

	protected static final Class<?> clazz=FacebookFriendsActivity.class;
	
	/**
	 * Carries the item type chosen on the menu. createArgs fills it and loadDataFromArgs casts
	 * args back to it, so args must be an Args instance.
	 */
	public static class Args extends ActivityArgs {
		String type;
	}

	private ArrayList<ThumbnailedListAdapter.Entry> entryList;
	private ListView lv;
	private String[] imageUrls;
	private List<FacebookFriend> friends;
	private ThumbnailedListAdapter listAdapter;
	private ArrayList<Bitmap> bitmapsToRecycle = new ArrayList<Bitmap>();
	private FriendLoader loader;
	/**
	 * Created while the activity is constructed on its own thread, so messages are handled there
	 * even though the loader thread sends them.
	 */
	final FacebookHandler handler=new FacebookHandler();
	private String type;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showLoading(false);
		loadDataFromArgs();
		configureRightButton(
								CommonUtils.getStringFromRes("Logout"),
								new NoFastClick.ViewOnClickListener() {
									public void doOnClick(View v) {
										facebookManualLogout();
										BrowseActivityGroup.instance
												.backToFirstPage();
									}
								});
		showAds=true;
		loader=new FriendLoader();
		loader.setPriority(CommonUtils.THREAD_PRIORITY_BG);
		loader.start();
	}
	
	public static ActivityArgs createArgs(String type){
		Args args=new Args();
		args.type=type;
		return args;
	}
	
	private void loadDataFromArgs(){
		Args facebookArgs=(Args)args;
		this.type=facebookArgs.type;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader checks kill only between steps, so a fetch already running finishes before
		// the thread stops.
		loader.kill=true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void applicationPause() {
		// A pending interrupt makes the loader's next sleep(1) throw, which ends the run with
		// message -3 and so navigates back.
		if (loader != null && loader.isAlive())
			loader.interrupt();

	}

	@Override
	public void applicationResume() {

	}
	
	private void updateTableUI() {
		dismissLoading();
		lv.setFastScrollEnabled(true);
		setContentView(lv);
	}
	
	private void updateImages(int lastFetchedImage) {
		listAdapter.updateView(lastFetchedImage);
	}
	
	private class FacebookHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case -3:
				navigateBack();
				break;
			case -2:
				UIUtils.showConnectionRelatedDialog(
						CommonUtils.getStringFromRes("back"),
						CommonUtils.getStringFromRes("NoFBFriends"),
						true,
						BrowseActivityGroup.instance);
				break;
			case -1:
				updateTableUI();
				break;

			default:
				// Non-negative values are row indexes, for example message 2 after the third
				// friend's icon is stored.
				updateImages(msg.what);
				break;
			}
		}

	}
	
	
	private class FriendLoader extends Thread {
		public volatile boolean kill = false;
		
		public FriendLoader()
		{
			this.setName("FbFriends | FriendLoader");
		}

		public void run() {
			try {
				// A null current token throws here and ends in message -3, like any other failure.
				FacebookParser.accessToken = AccessToken.getCurrentAccessToken().getToken();
				friends = FacebookParser.getFriendsWithItems(type);
				sleep(1);
				if (kill)
					return;
				// With no friends the loader stops after asking for the dialog, and no list is
				// built.
				if (friends.size() <= 0) {
					handler.sendEmptyMessage(-2);
					return;
				}
				
				entryList = new ArrayList<ThumbnailedListAdapter.Entry>(friends.size());
				imageUrls = new String[friends.size()];
				int i = 0;
				// imageUrls and entryList share index i, so the icon fetched later for
				// imageUrls[i] lands in row i.
				for (FacebookFriend friend : friends) {
					imageUrls[i] = friend.getIcon();

					entryList.add(i, new ThumbnailedListAdapter.Entry(UIUtils.photoCell, friend
							.getName(), friend.getIcon()));
					i++;
				}

				sleep(1);
				if (kill)
					return;

				// The adapter and ListView are built on this thread with the parent activity as
				// context, but they are attached to the screen only by updateTableUI on the
				// handler's thread.
				listAdapter = new ThumbnailedListAdapter(getParent(), entryList);
				lv = UIUtils.createListView(getParent(),
						new NoFastClick.AdapterViewOnItemClickListener() {
							public void doOnItemClick(
									AdapterView<?> parent, View view,
									int position, long id) {
								FacebookFriend friend = friends
								.get(position);
								// Only the types "photo" and "video" open a screen, and any other
								// type makes a tap do nothing. The uid is turned into a String for
								// createArgs.
								if (type.equals("photo")) {
									startActivityInSameTab(
											FacebookPhotoAlbumActivity.class,
											FacebookPhotoAlbumActivity
													.createArgs("" + friend.getUid(),
															null),friend.getName());
								}
								else if (type.equals("video")) {
									startActivityInSameTab(
											FacebookVideosActivity.class,
											FacebookVideosActivity.createArgs("" + friend.getUid(),
															null),friend.getName());
								}
							}
						}, listAdapter);

				
				sleep(1);
				if (kill)
					return;
				// The list appears before any icon loads. With three friends the messages are -1,
				// then 0, 1 and 2 as each icon arrives.
				handler.sendEmptyMessage(-1);
				yield();
				for (i = 0; i < imageUrls.length; i++) {
					String url = imageUrls[i];
					if (url == null)
						continue;
					// Icons are fetched at 70 dip square, one at a time in list order, and null
					// URLs are skipped.
					Bitmap pic = IOUtils.getBitmapFromUrl(url, dip(70), dip(70));
					// A null bitmap, or one with a height or width of 1, leaves the row without a
					// picture and sends no message.
					if (pic != null && pic.getHeight() != 1
							&& pic.getWidth() != 1) {
						CommonUtils.synchronizedAdd(bitmapsToRecycle, pic);
						entryList.get(i).pic = pic;
						handler.sendEmptyMessage(i);
						yield();
					}
					sleep(1);
					if (kill)
						break;
				}

			} catch (Exception e) {
				// Clears the thread's interrupted flag before reporting -3.
				interrupted();
				handler.sendEmptyMessage(-3);
				return;
			}
		}
	}
}
