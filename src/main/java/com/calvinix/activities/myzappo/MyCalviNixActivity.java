/*
 * Root screen of the MyCalviNix tab, switching between three panels: favorites, play history and
 * favorite video-podcast channels. showList records the choice in shownList, shows only the
 * matching panel and rebuilds that list's data and adapter from the static stores UserFavorites,
 * UserHistory and VPHistory. onResume calls showList again, so returning to the tab reloads the
 * panel last shown. Taps on favorites and history entries open a playback prompt for a one-item
 * list, while channel taps and the video-podcast arrow open further pages inside the tab. While
 * the screen is resumed, a broadcast receiver appends newly played items to the history adapter.
 */
package com.calvinix.activities.myzappo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.calvinix.R;
import com.calvinix.activities.browse.videopodcasts.ContentDetailsActivity;
import com.calvinix.activities.browse.videopodcasts.ContentListActivity;
import com.calvinix.adapters.FavoritesAdapter;
import com.calvinix.adapters.FavoritesHistoryAdapter;
import com.calvinix.adapters.HistoryListAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.common.Pair;
import com.calvinix.common.Triple;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.MediaItem;
import com.calvinix.model.myzappotv.FavoriteModel;
import com.calvinix.model.myzappotv.UserData;
import com.calvinix.model.videopodcast.Content;
import com.calvinix.network.ws.WebServiceCall;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;
import com.calvinix.views.HistoryListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MyCalviNix tab root screen. It shows one of three lists at a time: the user's favorites, the
 * local play history and the favorite video-podcast channels. The shown list is rebuilt each time
 * it is selected and on every resume.
 */
public class MyCalviNixActivity extends CommonActivity {

	/**
	 * Set in onCreate to the last created screen and not cleared in this class.
	 */
	public static MyCalviNixActivity instance = null;
	static final Class<?> clazz = MyCalviNixActivity.class;

	/**
	 * Panel indexes. shownList holds one of them and is kept across pauses, so onResume restores
	 * the same panel.
	 */
	private static final int FAVORITES = 0, HISTORY = 1, CHANNELS = 2;
	private int shownList = FAVORITES;

	private View favoritesPanel;
	private View historyPanel;
	private View channelsPanel;

	/* Favorites */
	private ListView favoritesList;
	/**
	 * Rebuilt on each loadFavorites; the edit toggle's state is copied into each new adapter.
	 */
	private FavoritesAdapter favoritesAdapter;
	/**
	 * Positions in favoritesList index this list, which the item click relies on.
	 */
	private List<UserData> favorites;
	/**
	 * "0" lists every favorite, "1".."6" one app type (see UserFavorites.getFavoritesList).
	 */
	private String favoritesSource = "0";
	private ToggleButton favoritesEditToggle;

	/* History */
	private HistoryListView historyListView;
	/**
	 * Null before the first history load, while loadHistory rebuilds, and after a null snapshot.
	 * Most users check for null first; child clicks can only arrive while an adapter is set on the
	 * view.
	 */
	private HistoryListAdapter historyAdapter;
	/**
	 * The snapshot's order list, shared with the adapter: an entry id is an index into it.
	 */
	private ArrayList<String> historyOrder;
	/**
	 * The typed text outlives each adapter and is reapplied by loadHistory to the new one.
	 */
	private EditText historyFilterField;
	private ToggleButton historyEditToggle;
	/**
	 * Holds the select-all and delete buttons, shown only while history edit mode is on.
	 */
	private View historyEditButtons;
	/**
	 * Built once in onCreate, indexed by AppType ordinal, and handed to every history adapter.
	 */
	private Bitmap[] serviceBitmaps;

	/* Video-podcast channels */
	private ListView channelsList;
	private FavoritesHistoryAdapter channelsAdapter;
	/**
	 * Sorted by title in loadChannels; positions in channelsList index it for channel taps.
	 */
	private List<FavoriteModel> channels;
	private ToggleButton channelsEditToggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Ties this screen to tab number 2, the same number the settings page of this tab uses.
		tabNumber = 2;
		setContentView(R.layout.myzappo);
		// Title and both title-bar buttons are set once here, not on each resume.
		setNavigationBar();

		favoritesPanel = findViewById(R.id.favoritesPanel);
		historyPanel = findViewById(R.id.historyPanel);
		channelsPanel = findViewById(R.id.channelsPanel);

		favoritesList = (ListView) findViewById(R.id.favoritesList);
		favoritesEditToggle = (ToggleButton) findViewById(R.id.favoritesEditToggle);
		((Button) findViewById(R.id.favoritesSourceButton)).setText(
				CommonUtils.getStringArrFromRes("MCNFavoriteSources")[0]);
		// The NoFastClick listener drops a tap that arrives while another guarded click is still
		// being handled.
		favoritesList.setOnItemClickListener(new NoFastClick.AdapterViewOnItemClickListener() {
			@Override
			public void doOnItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The favorite builds the MediaItem that is offered for playback.
				play(favorites.get(position).generateMediaItem());
			}
		});

		historyFilterField = (EditText) findViewById(R.id.historyFilterField);
		historyEditToggle = (ToggleButton) findViewById(R.id.historyEditToggle);
		historyEditButtons = findViewById(R.id.historyEditButtons);
		// The history list is built in code and added to its container rather than inflated from
		// the layout.
		historyListView = new HistoryListView(this);
		((ViewGroup) findViewById(R.id.historyListContainer)).addView(historyListView);
		historyListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// In edit mode a tap marks the row; otherwise the item is offered for playback.
				if (historyEditToggle.isChecked()) {
					((Checkable) v).toggle();
				} else {
					play(historyAdapter.getChild(groupPosition, childPosition).mediaItem);
				}
				// Returning true consumes the tap in both edit and play mode.
				return true;
			}
		});
		historyFilterField.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			// Text typed before any adapter exists is not lost: loadHistory reads the field and
			// applies it to the new adapter.
			public void afterTextChanged(Editable s) {
				if (historyAdapter != null) {
					historyAdapter.getFilter().filter(s.toString());
				}
			}
		});
		// Decoded once here rather than on every history reload.
		serviceBitmaps = createServiceBitmaps();

		channelsList = (ListView) findViewById(R.id.channelsList);
		channelsEditToggle = (ToggleButton) findViewById(R.id.channelsEditToggle);
		channelsList.setOnItemClickListener(new NoFastClick.AdapterViewOnItemClickListener() {
			@Override
			public void doOnItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The channel's id selects the content list opened inside this tab, and its title
				// is passed along with it.
				FavoriteModel channel = channels.get(position);
				startActivityInSameTab(ContentListActivity.class,
						ContentListActivity.createArgs(channel.getId()), channel.getChanellTitle());
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered here and unregistered in onPause, so history updates arrive
		// only while the screen is visible.
		registerReceiver(historyAddReceiver, UserHistory.historyFilter);
		// Reloads the panel that was shown before the pause, picking up changes made elsewhere.
		showList(shownList);
		trackPageView("/MyCalviNix");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// unregisterReceiver throws when the receiver is not registered; the exception is
		// swallowed so the pause still completes.
		try {
			unregisterReceiver(historyAddReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets the last history adapter release what it holds when the screen goes away.
		if (historyAdapter != null) {
			historyAdapter.cleanUp();
		}
	}

	@Override
	public void applicationPause() {
	}

	@Override
	public void applicationResume() {
	}

	/**
	 * Opens the settings page in this tab. Also called from the main options menu with a null view.
	 */
	public void openSettings(View v) {
		MyCalviNixActivityGroup.replaceView(MyCalviNixSettingsActivity.class, true);
	}

	public void showFavorites(View v) {
		showList(FAVORITES);
	}

	public void showHistory(View v) {
		showList(HISTORY);
	}

	public void showChannels(View v) {
		// The channel list needs the VP data; the helper starts its download when it is missing.
		UIUtils.showVPDataNotDownloadedDialogIfNeeded(false, MyCalviNixActivityGroup.instance);
		showList(CHANNELS);
	}

	/**
	 * Hides the two other panels and reloads only the chosen one; the hidden lists keep their old
	 * adapters until selected again.
	 */
	private void showList(int which) {
		shownList = which;
		favoritesPanel.setVisibility(which == FAVORITES ? View.VISIBLE : View.GONE);
		historyPanel.setVisibility(which == HISTORY ? View.VISIBLE : View.GONE);
		channelsPanel.setVisibility(which == CHANNELS ? View.VISIBLE : View.GONE);
		switch (which) {
		case FAVORITES:
			loadFavorites();
			break;
		case HISTORY:
			loadHistory();
			break;
		case CHANNELS:
			loadChannels();
			break;
		}
	}

	private void play(MediaItem mi) {
		// The prompt takes a list and a start index, so a one-item list with index 0 offers
		// exactly mi.
		ArrayList<MediaItem> itemList = new ArrayList<MediaItem>();
		itemList.add(mi);
		UIUtils.showPlaybackPrompt(this, itemList, 0, true);
	}

	/* Favorites */

	private void loadFavorites() {
		// favoritesSource picks either every favorite or those of one app type.
		favorites = UserFavorites.getFavoritesList(favoritesSource);
		favoritesAdapter = new FavoritesAdapter(this, favorites);
		favoritesAdapter.enableEditMode(favoritesEditToggle.isChecked());
		favoritesList.setAdapter(favoritesAdapter);
	}

	/**
	 * Offers the source filter: entry 0 is every source, entry n the app type numbered n.
	 */
	public void chooseFavoritesSource(View v) {
		final String[] labels = CommonUtils.getStringArrFromRes("MCNFavoriteSources");
		// The dialog is built on the parent activity, because this screen runs embedded in the
		// tab's activity group.
		new AlertDialog.Builder(getParent())
				.setItems(labels, new NoFastClick.DialogInterfaceOnClickListener() {
					@Override
					public void doOnClick(DialogInterface dialog, int which) {
						// The tapped index becomes the source string. For example, entry 3 gives
						// "3", app type 3, and entry 0 gives "0", every source.
						favoritesSource = "" + which;
						((Button) findViewById(R.id.favoritesSourceButton)).setText(labels[which]);
						loadFavorites();
					}
				})
				.show();
	}

	public void favoritesEditAction(View v) {
		// Only the adapter's mode changes; the list itself is not reloaded.
		favoritesAdapter.enableEditMode(favoritesEditToggle.isChecked());
	}

	/* History */

	private Bitmap[] createServiceBitmaps() {
		// One slot per app type plus the SD-card slot at the end; types without a picture stay
		// null.
		Bitmap[] bitmaps = new Bitmap[MediaItem.AppType.values().length + 1];
		Resources res = getResources();
		bitmaps[MediaItem.AppType.VIDEO_PODCAST.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.ic_browse_podcasts);
		bitmaps[MediaItem.AppType.YOUTUBE.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.ic_browse_youtube);
		bitmaps[MediaItem.AppType.SHOUTCAST.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.ic_browse_shoutcast);
		bitmaps[MediaItem.AppType.FACEBOOK.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.ic_browse_facebook);
		bitmaps[MediaItem.AppType.FLICKR.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.ic_browse_flickr);
		bitmaps[MediaItem.AppType.PICASA.ordinal()] = BitmapFactory.decodeResource(res, R.drawable.ic_browse_picasa);
		// NON_MEDIA entries use the shared app icon instead of a drawable resource.
		bitmaps[MediaItem.AppType.NON_MEDIA.ordinal()] = UIUtils.icon;
		return bitmaps;
	}

	private void loadHistory() {
		// The old adapter is released and dropped first, so a null snapshot below leaves no stale
		// adapter for the filter, the receiver or the edit buttons.
		if (historyAdapter != null) {
			historyAdapter.cleanUp();
			historyAdapter = null;
		}
		// Each reload starts outside edit mode, because marks made on the previous adapter do not
		// carry over.
		historyEditToggle.setChecked(false);
		historyEditButtons.setVisibility(View.GONE);

		// Latest first, grouped by the five periods of HLAdPeriodLabels. Null before the history
		// service is initialised.
		Triple<ArrayList<String>, Hashtable<String, UserHistory.HistoryItem>, int[]> snapshot =
				UserHistory.getHistoryDataSnapshot(new int[5], true);
		if (snapshot == null) {
			// A null adapter empties the view instead of leaving the old rows visible.
			historyListView.setAdapter((ExpandableListAdapter) null);
			return;
		}
		// Kept so that historyDeleteAction can map adapter ids back to history keys.
		historyOrder = snapshot.o1;
		historyAdapter = new HistoryListAdapter(this, snapshot.o3, snapshot.o1, snapshot.o2,
				serviceBitmaps, vpArrowListener, historyListView);
		historyListView.setAdapter(historyAdapter);
		// Every period group starts expanded.
		for (int i = 0; i < historyAdapter.getGroupCount(); i++) {
			historyListView.expandGroup(i);
		}
		// The filter text survives the reload. For example, "news" typed earlier is applied again,
		// so the new list matches the field.
		String filterText = historyFilterField.getText().toString();
		if (filterText.length() > 0) {
			historyAdapter.getFilter().filter(filterText);
		}
	}

	public void historyEditAction(View v) {
		// The toggle drives both the adapter's edit mode and the visibility of the edit buttons,
		// even when there is no adapter.
		boolean edit = historyEditToggle.isChecked();
		if (historyAdapter != null) {
			historyAdapter.setEditMode(edit);
		}
		historyEditButtons.setVisibility(edit ? View.VISIBLE : View.GONE);
	}

	public void historySelectAllAction(View v) {
		if (historyAdapter != null) {
			historyAdapter.toggleSearchResults();
		}
	}

	/**
	 * Deletes the marked entries that the current filter shows, from the list and from the stored
	 * history.
	 */
	public void historyDeleteAction(View v) {
		if (historyAdapter != null) {
			// Each id is an index into historyOrder. For example, id 2 deletes the stored entry
			// whose key is historyOrder.get(2).
			List<Integer> ids = historyAdapter.getFilteredCheckedItemPositions();
			for (int id : ids) {
				String key = historyOrder.get(id);
				// A null key is skipped for storage but still passed to removeEntries with the
				// other ids.
				if (key != null) {
					UserHistory.deleteFromHistory(key);
				}
			}
			// Rows are removed after the stored history, using the same id list.
			historyAdapter.removeEntries(ids);
		}
	}

	/**
	 * Items played while this screen is shown are added to the list as they arrive.
	 */
	private final BroadcastReceiver historyAddReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast carries only a key. The item is looked up in the shared UserHistory
			// table, and the event is dropped when there is no adapter, no key, no table or no
			// matching item.
			String key = intent.getStringExtra("key");
			Hashtable<String, UserHistory.HistoryItem> history = UserHistory.history;
			if (historyAdapter != null && key != null && history != null) {
				UserHistory.HistoryItem hi = history.get(key);
				if (hi != null) {
					historyAdapter.addHistoryItem(key, hi);
				}
			}
		}
	};

	/**
	 * The arrow of a video-podcast entry carries the content id as its view id; the episode is
	 * fetched and its details page opened in this tab.
	 */
	private final View.OnClickListener vpArrowListener = new NoFastClick.ViewOnClickListener() {
		@Override
		public void doOnClick(View v) {
			// The clicked view's id is read as the content id.
			final int contentId = v.getId();
			// The loading indicator stays up until onPostExecute dismisses it, whatever the
			// outcome.
			showLoading(true);
			new AsyncTask<Void, Void, Pair<List<Content>, WebServiceCall.CallStatus>>() {
				@Override
				protected Pair<List<Content>, WebServiceCall.CallStatus> doInBackground(Void... params) {
					// The thread is renamed so the fetch can be told apart from other pooled
					// AsyncTask threads.
					Thread.currentThread().setName("MyCalviNix | ContentTask");
					List<Integer> ids = new ArrayList<Integer>();
					ids.add(contentId);
					// A one-id list fetches the single episode that the arrow refers to.
					return WebServiceCall.getVideos(ids, new AtomicBoolean(true));
				}

				@Override
				protected void onPostExecute(Pair<List<Content>, WebServiceCall.CallStatus> result) {
					dismissLoading();
					// Only an OK status with at least one video opens the details. An OK status
					// with an empty list goes to the error dialog with status OK.
					if (result.second == WebServiceCall.CallStatus.OK && !result.first.isEmpty()) {
						startActivityInSameTab(ContentDetailsActivity.class,
								ContentDetailsActivity.createArgs(result.first.get(0)), "Details");
					} else {
						UIUtils.showWSErrorDialog(result.second, false, MyCalviNixActivityGroup.instance);
					}
				}
			}.execute();
		}
	};

	/* Video-podcast channels */

	private void loadChannels() {
		// A fresh list on each load, so the previous adapter's list is never changed under it.
		channels = new ArrayList<FavoriteModel>();
		// vpFavorites is copied under VPHistory's class lock; a null map leaves the channel list
		// empty.
		synchronized (VPHistory.class) {
			if (VPHistory.vpFavorites != null) {
				for (Map.Entry<Integer, VPHistory.VPFavoriteData> e : VPHistory.vpFavorites.entrySet()) {
					VPHistory.VPFavoriteData fd = e.getValue();
					// The map key is the channel id that a channel tap later passes to
					// ContentListActivity.
					channels.add(new FavoriteModel(fd.channelTitle, e.getKey(), fd.newItemsCount, fd.favoriteDate));
				}
			}
		}
		// Titles are compared without regard to case, and a null title counts as empty. For
		// example, null, "abc" and "Bcd" sort in that order.
		Collections.sort(channels, new Comparator<FavoriteModel>() {
			public int compare(FavoriteModel a, FavoriteModel b) {
				String ta = a.getChanellTitle() == null ? "" : a.getChanellTitle();
				String tb = b.getChanellTitle() == null ? "" : b.getChanellTitle();
				return ta.compareToIgnoreCase(tb);
			}
		});
		channelsAdapter = new FavoritesHistoryAdapter(this, channels);
		// The new adapter inherits the current state of the delete toggle.
		channelsAdapter.setShowDelete(channelsEditToggle.isChecked());
		channelsList.setAdapter(channelsAdapter);
	}

	public void channelsEditAction(View v) {
		channelsAdapter.setShowDelete(channelsEditToggle.isChecked());
		// notifyDataSetChanged redraws the existing rows so the delete controls follow the toggle
		// without a reload.
		channelsAdapter.notifyDataSetChanged();
	}

	private void setNavigationBar() {
		// Title of the tab root, read from string resources.
		setTitleText(CommonUtils.getStringFromRes("MyCalviNix"));
		// The left button pops the group's history instead of finishing this activity.
		configureLeftButton(null, new NoFastClick.ViewOnClickListener() {
			public void doOnClick(View v) {
				MyCalviNixActivityGroup.back();
			}
		});
		// The right button reaches settings through the same openSettings method that the options
		// menu calls.
		configureRightButton(CommonUtils.getStringFromRes("MCNSettings"), new NoFastClick.ViewOnClickListener() {
			public void doOnClick(View v) {
				openSettings(v);
			}
		});
	}

}
