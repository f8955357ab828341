/*
 * Backs an expandable list of viewing-history entries grouped into five time periods, with text
 * search, checkbox selection in edit mode and background thumbnail loading. Entries are addressed
 * by their position in historyOrder. Deletions leave null there instead of shifting, so positions
 * stay valid as child ids, view ids, indexes into the checked list and keys of the bitmap cache.
 * The filter rebuilds displayableHistory, a list of those positions in display order, plus
 * per-period counts and start offsets into it, and all group and child lookups go through these.
 * Four AsyncTask workers take positions from a shared deque and post bitmaps back to the UI
 * thread, which caches them and redraws the matching visible row. Scrolling to rest, expanding,
 * collapsing and each filter result reset the queue to the rows on screen, the last three after a
 * one-second debounce.
 */
package com.calvinix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.code.microlog4android.Level;
import com.calvinix.R;
import com.calvinix.activities.myzappo.UserHistory;
import com.calvinix.common.Pair;
import com.calvinix.common.Triple;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.compatibility.LinkedBlockingDeque;
import com.calvinix.compatibility.SDK8Wrapper;
import com.calvinix.model.MediaItem;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;
import com.calvinix.views.HistoryListView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryListAdapter extends BaseExpandableListAdapter implements Filterable {
  /**
   * Number of download workers, all started in the constructor and all blocking on the same deque.
   */
  private static final int DOWNLOADING_TASKS = 4;
  private static final String[] periodLabels = CommonUtils.getStringArrFromRes("HLAdPeriodLabels");
  /**
   * One past the highest AppType ordinal, used as the index of an extra service bitmap for device
   * files on external storage, so serviceBitmaps needs AppType.values().length + 1 entries.
   */
  private static final int SDCARD = MediaItem.AppType.values().length;
 
  private final Context c;
  private boolean isInEditMode = false;
  /**
   * Start positions in historyOrder of periods 0 to 4 among the entries present at construction;
   * period 0 covers positions below element 1, and period 4 runs up to initialSize.
   */
  private int[] timePeriodIndexes;
  private int[] timePeriodCounts;
  /**
   * Same roles for the current filter result, but as offsets into displayableHistory rather than
   * positions in historyOrder.
   */
  private int[] displayableTimePeriodIndexes;
  private int[] displayableTimePeriodCounts;
  /**
   * Size of history at construction; positions at or above it belong to entries appended by
   * addHistoryItem, which are shown in period 0, newest first.
   */
  private int initialSize;
  /**
   * Held while the three displayable fields are replaced together and while entries are removed.
   */
  private final Object dataLock = new Object();
  /**
   * History keys by position; this adapter only appends to it or sets slots to null, so a null
   * marks a removed or moved entry.
   */
  private ArrayList<String> historyOrder;
  private ArrayList<Integer> displayableHistory;
  private Hashtable<String, UserHistory.HistoryItem> history;
  /**
   * Positions that are queued or being fetched, used to skip duplicate requests; every access here
   * synchronizes on itemsToDownload.
   */
  private HashSet<Integer> downloading;
  private ThumbnailDownloadTask[] thumbnailDownloadTask = new ThumbnailDownloadTask[DOWNLOADING_TASKS];

  private volatile LinkedBlockingDeque<Integer> itemsToDownload;
  /**
   * Thumbnail cache by position; soft references let the garbage collector reclaim bitmaps, after
   * which the placeholder is shown.
   */
  private HashMap<Integer, SoftReference<Bitmap>> bitmaps;
  private Bitmap[] serviceBitmaps;
  private View.OnClickListener arrowListener;
  /**
   * One flag per historyOrder position, null slots included, kept the same length by
   * addHistoryItem.
   */
  private ArrayList<Boolean> checked;
  private ArrayFilter mFilter;
  private HashMap<Integer, String> searchableTitles;
  private Timer refreshTimer = null;
  private TimerTask refreshTask = null;
  private HistoryListView hLV;

  /**
   * Registers listeners on the list for scroll, expand and collapse, sizes the per-position
   * structures, starts the download workers and builds an unfiltered display from the given period
   * indexes.
   */
  public HistoryListAdapter(final Context c, final int[] timePeriodIndexes, final ArrayList<String> historyOrder, final Hashtable<String, UserHistory.HistoryItem> history, final Bitmap[] serviceBitmaps, final View.OnClickListener arrowListener, final HistoryListView hLV) {
    this.initialSize = history.size();
    this.c = c;
    this.timePeriodIndexes = timePeriodIndexes;
    this.historyOrder = historyOrder;
    this.history = history;
    this.serviceBitmaps = serviceBitmaps;
    this.arrowListener = arrowListener;
    this.hLV = hLV;
    hLV.setOnScrollListener(new HistoryScrollListener());
    hLV.setOnGroupExpandListener(new HistoryExpandListener());
    hLV.setOnGroupCollapseListener(new HistoryCollapseListener());

    this.checked = new ArrayList<Boolean>(initialSize + 10);

    // Every existing position starts unchecked, including null slots, so checked.get(position) is
    // valid for all of them.
    for (int i = 0; i < initialSize; i++) this.checked.add(false);

    itemsToDownload = new LinkedBlockingDeque<Integer>();
    bitmaps = new HashMap<Integer, SoftReference<Bitmap>>(initialSize + 10);

    downloading = new HashSet<Integer>();

    for (int i = 0; i < DOWNLOADING_TASKS; i++) {
      thumbnailDownloadTask[i] = new ThumbnailDownloadTask();
      // Each worker immediately blocks in takeFirst until a position is queued.
      thumbnailDownloadTask[i].execute();
    }

    // Five slots, one per period; timePeriodIndexes must have at least five entries as well.
    timePeriodCounts = new int[5];

    recalculatePeriodCounts();

    searchableTitles = new HashMap<Integer, String>(initialSize + 10);

    synchronized (dataLock) {
      // Starts with every non-null position visible, appended entries first.
      displayableHistory = createUnrestrictedDisplayableHistoryOrderArray(displayableHistory);
      displayableTimePeriodIndexes = timePeriodIndexes.clone();
      displayableTimePeriodCounts = timePeriodCounts.clone();
    }
  }

  /**
   * Maps the group and child through the current filter result to a historyOrder position, then to
   * its item through the key.
   */
  @Override
  public UserHistory.HistoryItem getChild(int groupPosition, int childPosition) {
    return (UserHistory.HistoryItem)getHistoryItemById(getTrueId(groupPosition, childPosition));
  }

  /**
   * The child id is the historyOrder position, which does not change because removals leave null
   * slots; this is what lets hasStableIds return true.
   */
  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return getTrueId(groupPosition, childPosition);
  }

  /**
   * Rows are recycled; setData skips rebinding when the view already shows the same position,
   * while checkbox visibility and state are applied on every call.
   */
  @Override
  public EntryView getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    View v;
    if (convertView == null) {
      v = new EntryView(c);
    } else {
      v = (EntryView)convertView;
    }
    ((EntryView)v).setData(getTrueId(groupPosition, childPosition));
    ((EntryView)v).setStateDependentAppearance();
    return (EntryView)v;
  }

  /**
   * Counts come from the filter result, so a group with no matches reports zero children.
   */
  @Override
  public int getChildrenCount(int groupPosition) {
    return displayableTimePeriodCounts[groupPosition];
  }

  @Override
  public String getGroup(int groupPosition) {
    return periodLabels[groupPosition];
  }

  /**
   * Group count follows the label array, whose positions also index the five-slot count and offset
   * arrays.
   */
  @Override
  public int getGroupCount() {
    return periodLabels.length;
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public GroupView getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    View v;
    if (convertView == null) {
      v = new GroupView(c);
    } else {
      v = (GroupView)convertView;
    }
    ((GroupView)v).setData(groupPosition);
    return (GroupView)v;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }
  
  @Override
  public Filter getFilter() {
    if (mFilter == null) {
      mFilter = new ArrayFilter();
    }
    return mFilter;
  }

  /**
   * Reruns the last search after the history changes; Filter.filter does the matching
   * asynchronously.
   */
  public void refilterResults() {
    ((ArrayFilter)getFilter()).filter();
  }
  
  /**
   * Matching runs on the Filter worker thread and the result is swapped in on the UI thread in
   * publishResults.
   */
  private class ArrayFilter extends Filter {
    private CharSequence currentSearchText = "";
    
    public void filter() {
      filter(currentSearchText);
    }

    @Override
    protected FilterResults performFiltering(CharSequence searchText) {
      // Stored so filter() can replay it after the history changes.
      currentSearchText = searchText;

      FilterResults results = new FilterResults();
      Triple<ArrayList<Integer>, int[], int[]> result = filterEntriesByString(searchText);
      results.values = result;
      // count is the number of matching entries, which publishResults uses to choose between a
      // change and an invalidation notice.
      results.count = result.o1.size();

      return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // t holds the new display list, its per-period counts and its per-period start offsets.
      Triple<ArrayList<Integer>, int[], int[]> t = (Triple<ArrayList<Integer>, int[], int[]>)results.values;
      if (t != null) {
        synchronized (dataLock) {
          displayableHistory = t.o1;
          displayableTimePeriodCounts = t.o2;
          displayableTimePeriodIndexes = t.o3;
        }

        // With no matches, listeners are told the data is invalid rather than merely changed.
        if (results.count > 0) {
          notifyDataSetChanged();
        } else {
          notifyDataSetInvalidated();
        }

        // The displayed rows changed, so the thumbnail queue is rebuilt for the new visible rows
        // after the debounce delay.
        refreshThumbnailDownloadQueue(true);
      }
    }

    /**
     * Walks the unfiltered display order and keeps each position whose title contains the search
     * text, ignoring case, while tracking where each period starts in the result. Matches arrive
     * in period order, so writing c1 + 1 into every later period's start leaves each start equal
     * to the number of matches before it. Example: initialSize 6, indexes {0,2,3,5,6}, all
     * matching: positions 0 and 1 go to period 0, 2 to period 1, 3 and 4 to period 2, 5 to period
     * 3, giving counts {2,1,2,1,0} and starts {0,2,3,5,6}.
     */
    private Triple<ArrayList<Integer>, int[], int[]> filterEntriesByString(CharSequence searchText) {
      String searchString;
      int size = historyOrder.size();
      int tempTimePeriodCounts[] = new int[5];
      int tempTimePeriodIndexes[] = new int[5];
      ArrayList<Integer> tempDisplayableHistory;
      String title;
      int c1;

      // An empty search string is contained in every title, so it keeps every entry with a title.
      searchString = searchText.toString().toLowerCase();
      tempDisplayableHistory = new ArrayList<Integer>(size);
      c1 = 0;
      for (int j : createUnrestrictedDisplayableHistoryOrderArray(null)) {
        if (historyOrder.get(j) != null) {
          title = getSearchableTitle(j).toLowerCase();
          if (title.contains(searchString)) {
            tempDisplayableHistory.add(j);
            // each match moves the start of all later periods one past itself
            if (j < initialSize && j >= timePeriodIndexes[1]) {
              if (j < timePeriodIndexes[2]) {
                tempTimePeriodIndexes[4] = tempTimePeriodIndexes[3] = tempTimePeriodIndexes[2] = c1 + 1;
                tempTimePeriodCounts[1]++;
              } else if (j < timePeriodIndexes[3]) {
                tempTimePeriodIndexes[4] = tempTimePeriodIndexes[3] = c1 + 1;
                tempTimePeriodCounts[2]++;
              } else if (j < timePeriodIndexes[4]) {
                tempTimePeriodIndexes[4] = c1 + 1;
                tempTimePeriodCounts[3]++;
              } else {
                // Positions at or after element 4 of the indexes belong to the last period, whose
                // start needs no update.
                tempTimePeriodCounts[4]++;
              }
            } else {
              // Appended entries, at or above initialSize, and positions below element 1 of the
              // indexes fall in period 0, so every later period starts after this match.
              tempTimePeriodIndexes[4] = tempTimePeriodIndexes[3] = tempTimePeriodIndexes[2] = tempTimePeriodIndexes[1] = c1 + 1;
              tempTimePeriodCounts[0]++;
            }

            c1++;
          }
        }
      }

      return new Triple<ArrayList<Integer>, int[], int[]>(tempDisplayableHistory, tempTimePeriodCounts, tempTimePeriodIndexes);
    }
  }
  
  /**
   * Offset of the child in displayableHistory: the group's start plus the child index, e.g. start
   * 3 and child 1 give offset 4.
   */
  private int getDisplayableIndex(int groupPosition, int childPosition) {
    return displayableTimePeriodIndexes[groupPosition] + childPosition;
  }

  private int getTrueId(int groupPosition, int childPosition) {
    return displayableHistory.get(getDisplayableIndex(groupPosition, childPosition));
  }

  public List<String> getFilteredItemOrderList() {
    List<String> list = new ArrayList<String>(displayableHistory.size());
    for (Integer i : displayableHistory) list.add(historyOrder.get(i));
    return list;
  }
  
  /**
   * Builds the display order with no search applied: entries appended after construction first,
   * newest first, then the original entries in stored order, skipping null slots. Example:
   * initialSize 3 and historyOrder [a, null, c, d, e] give [4, 3, 0, 2]. A non-null argument is
   * cleared and reused instead of allocating a new list.
   */
  private ArrayList<Integer> createUnrestrictedDisplayableHistoryOrderArray(ArrayList<Integer> convertList) {
    ArrayList<Integer> tempHistory;
    if (convertList == null) {
      tempHistory = new ArrayList<Integer>();
    } else {
      tempHistory = convertList;
      tempHistory.clear();
    }
    int size = historyOrder.size();
    for (int i = size - 1; i >= initialSize; i--) {
      if (historyOrder.get(i) != null) {
        tempHistory.add(i);
      }
    }
    for (int i = 0; i < initialSize; i++) {
      if (historyOrder.get(i) != null) {
        tempHistory.add(i);
      }
    }

    return tempHistory;
  }
  
  public void setEditMode(final boolean whether) {
    if (isInEditMode != whether) toggleEditMode();
  }

  /**
   * Switching mode in either direction clears every selection, and the refresh makes rows show or
   * hide their checkboxes.
   */
  public void toggleEditMode() {
    isInEditMode = !isInEditMode;
    resetSelections();
    notifyDataSetChanged();
  }

  /**
   * Synchronized because it runs both on the filter worker thread and on the UI thread while
   * binding rows, sharing one title cache. Titles of FACEBOOK, DEVICE and FLICKR items also carry
   * the media type. If the lookup throws NullPointerException, for example for a removed position,
   * it is logged, nothing is cached and null is returned.
   */
  private synchronized String getSearchableTitle(int id) {
    String s = searchableTitles.get(id);
    if (s == null) {
      try {
        MediaItem mi = getHistoryItemById(id).mediaItem;
        MediaItem.AppType at = mi.getAppType();
        s = mi.getTitle();
        s = at == MediaItem.AppType.FACEBOOK || at == MediaItem.AppType.DEVICE || at == MediaItem.AppType.FLICKR ? mi.getTitleOrUntitled() + " - " + at.name + " " + mi.getType() : mi.getTitleOrUntitled() + " - " + at.name;
        searchableTitles.put(id, s);
      } catch (NullPointerException e) {
        CommonUtils.logException(LoggerWrap.getLogger(HistoryListAdapter.class), e, Level.ERROR);
      }
    }
    return s;
  }

  /**
   * Two lookups, position to key and key to item; a removed position has a null key, for which
   * Hashtable.get throws NullPointerException, which several callers here catch.
   */
  private UserHistory.HistoryItem getHistoryItemById(final int id) {
    return history.get(historyOrder.get(id));
  }

  /**
   * Counts only non-null positions, so flags left on null slots are ignored.
   */
  public int getCheckedItemCount() {
    int count = 0;
    for (int i = checked.size() - 1; i >= 0; i--) if (historyOrder.get(i) != null && checked.get(i)) count++;
    return count;
  }

  public List<Integer> getCheckedItemPositions() {
    ArrayList<Integer> result = new ArrayList<Integer>();
    for (int i = 0; i < checked.size(); i++) if (historyOrder.get(i) != null && checked.get(i)) result.add(i);
    return result;
  }
 
  /**
   * Checked positions among the filtered entries, collected from the end of the display order
   * backwards.
   */
  public List<Integer> getFilteredCheckedItemPositions(){
    ArrayList<Integer> result = new ArrayList<Integer>();
    int x;
    for (int i = displayableHistory.size() - 1; i >= 0; i--) if (checked.get(x = displayableHistory.get(i))) result.add(x);
    return result;
  }

  /**
   * Flips every flag, including those of null slots and of entries hidden by the filter.
   */
  public void invertSelection() {
    for (int i = checked.size() - 1; i >= 0; i--) checked.set(i, !checked.get(i));
    notifyDataSetChanged();
  }

  /**
   * If any non-null entry is unchecked, checks all; otherwise unchecks all. Null slots are skipped
   * in the test but set along with the rest.
   */
  public void toggleAll() {
    if (checked.size() >= 1) {
      boolean value = false;
      for (int i = 0, size = checked.size(); i < size; i++) if (historyOrder.get(i) != null && !checked.get(i)) {
        value = true;
        break;
      }
      for (int i = checked.size() - 1; i >= 0; i--) checked.set(i, value);
      notifyDataSetChanged();
    }
  }

  /**
   * Flips only the entries the current filter shows.
   */
  public void invertSearchResults() {
    int size = displayableHistory.size();
    if (size > 0) {
      int x;
      for (int i = size - 1; i >= 0; i--) checked.set(x = displayableHistory.get(i), !checked.get(x));
      notifyDataSetChanged();
    }
  }

  /**
   * Same rule as toggleAll, limited to the filtered entries: any unchecked one makes all of them
   * checked, else all become unchecked.
   */
  public void toggleSearchResults() {
    if (checked.size() >= 1 && displayableHistory.size() >= 1) {
      boolean value = false;
      int x;
      for (int i = displayableHistory.size() - 1; i >= 0; i--) if (!checked.get(x = displayableHistory.get(i))) {
        value = true;
        break;
      }
      for (int i = displayableHistory.size() - 1; i >= 0; i--) checked.set(displayableHistory.get(i), value);
      notifyDataSetChanged();
    }
  }

  private void resetSelections() {
    for (int i = checked.size() - 1; i >= 0; i--) checked.set(i, false);
  }

  /**
   * Removed positions become null instead of being deleted, so other positions, ids and flags keep
   * their meaning; then period counts are recomputed, selections cleared and the current search
   * reapplied. A repeated id only sets its already null slot to null again.
   */
  public void removeEntries(final List<Integer> ids) {
    synchronized (dataLock) {
      for (int id : ids) {
        String key = historyOrder.get(id);
        if (key != null) history.remove(key);
        historyOrder.set(id, null);
      }
      recalculatePeriodCounts();
      resetSelections();
      refilterResults();
    }
  }

  /**
   * First derives each period's span from consecutive start indexes, with period 4 ending at
   * initialSize, then replaces each span length by the number of non-null keys in it. Example:
   * indexes {0,2,3,5,6}, initialSize 6 and position 3 removed give spans {2,1,2,1,0} and counts
   * {2,1,1,1,0}. Appended entries beyond initialSize are not counted here.
   */
  private void recalculatePeriodCounts() {
    int size = historyOrder.size();

    timePeriodCounts[4] = initialSize - timePeriodIndexes[4];
    timePeriodCounts[3] = timePeriodIndexes[4] - timePeriodIndexes[3];
    timePeriodCounts[2] = timePeriodIndexes[3] - timePeriodIndexes[2];
    timePeriodCounts[1] = timePeriodIndexes[2] - timePeriodIndexes[1];
    timePeriodCounts[0] = timePeriodIndexes[1];

    int x;
    for (int i = timePeriodCounts.length - 1; i >= 0; i--) {
      x = timePeriodCounts[i];
      timePeriodCounts[i] = 0;
      for (int j = 0; j < x; j++) {
        if (historyOrder.get(j + timePeriodIndexes[i]) != null) timePeriodCounts[i]++;
      }
    }
  }

  /**
   * Long-running worker that loops until cancelled, taking positions from the shared deque and
   * fetching a thumbnail for each; results go through publishProgress so the cache and views are
   * touched on the UI thread.
   */
  private class ThumbnailDownloadTask extends AsyncTask<Void, Pair<Integer, Bitmap>, Void> {
    @Override
    protected void onPreExecute() {}

    @Override
    protected Void doInBackground(Void... unused) {
      int id;
      Bitmap bitmap;
      MediaItem mi;
      Thread.currentThread().setName("MistoryListAdapter | ThumbDownloadTask");

      try {
        while (!isCancelled()) {
          // Blocks while the deque is empty; an interrupt from cancel(true) throws here and ends
          // the loop.
          id = itemsToDownload.takeFirst();
          // Thread.sleep throws InterruptedException once the thread is interrupted, so
          // cancellation is noticed between the slow steps.
          Thread.sleep(1);

          try {
            // The entry may have been removed after it was queued; the resulting
            // NullPointerException makes the worker move on.
            mi = history.get(historyOrder.get(id)).mediaItem;
          } catch (NullPointerException e) {
            continue;
          }

          // Requests the item's icon with 80 by 71 dip as the size arguments.
          bitmap = IOUtils.getBitmapFromUrl(mi.getIconURI(), null, null, UIUtils.dip(80), UIUtils.dip(71));
          Thread.sleep(1);

          // Device items without an icon fall back to the image file itself or a video thumbnail,
          // and finally to the item's default bitmap.
          if (bitmap == null && mi.getAppType() == MediaItem.AppType.DEVICE) {
            switch (mi.getType()){
              case IMAGE:
                bitmap = IOUtils.getBitmapFromUrl(mi.getURI(), null, null, UIUtils.dip(80), UIUtils.dip(71));
                break;
              case VIDEO:
                try {
                  // Any Throwable here, including from the availability check, leaves bitmap null
                  // so the default bitmap is used.
                  SDK8Wrapper.checkAvailable();
                  bitmap = SDK8Wrapper.createVideoThumbnail(mi.getURI(), Thumbnails.MICRO_KIND);
                } catch (Throwable e) {}
                break;
            }

            if (bitmap == null) {
              bitmap = mi.getDefaultBitmap();
            }
          }
          Thread.sleep(1);
          // With no bitmap, the position is released from the pending set so a later refresh can
          // queue it again.
          if (bitmap != null) publishProgress(new Pair<Integer, Bitmap>(id, bitmap));
          else synchronized (itemsToDownload) {
            downloading.remove(id);
          }
        }
      } catch (InterruptedException e) {}

      return null;
    }

    /**
     * Runs on the UI thread: caches the bitmap softly, marks the position done and redraws any
     * visible row showing it.
     */
    protected void onProgressUpdate(Pair<Integer, Bitmap>... progress) {
      int id = progress[0].first;
      Bitmap bitmap = progress[0].second;

      synchronized (itemsToDownload) {
        bitmaps.put(id, new SoftReference<Bitmap>(bitmap));
        downloading.remove(id);
      }

      refreshThumb(id);
    }

    @Override
    protected void onPostExecute(Void v) {}
  }

  /**
   * Pushes onto the front of the deque so the most recently requested position is fetched first;
   * the pending set stops a position being queued twice.
   */
  private void startThumbnailDownload(int id) {
    synchronized (itemsToDownload) {
      if (!downloading.contains(id)) {
        downloading.add(id);
        itemsToDownload.push(id);
      }
    }
  }

  /**
   * Returns null both when nothing is cached and when the soft reference has been cleared.
   */
  private Bitmap getThumbnail(int id) {
    SoftReference<Bitmap> srb = bitmaps.get(id);
    Bitmap ret = srb == null ? null : srb.get();
    if (ret == null) return null;
    else return ret;
  }

  /**
   * Falls back to the item's default bitmap; a missing or cleared cache entry is not requeued
   * here.
   */
  private Bitmap getThumbnailOrPlaceholder(int id) {
    Bitmap ret;
    if ((ret = getThumbnail(id)) == null) return getHistoryItemById(id).mediaItem.getDefaultBitmap();
    else return ret;
  }

  /**
   * Empties the queue from the back until removeLast throws NoSuchElementException, releasing each
   * position from the pending set; positions a worker has already taken stay pending until it
   * finishes.
   */
  private void cancelQueuedThumbnailDownloads() {
    synchronized (itemsToDownload) {
      try {
        while (true) downloading.remove(itemsToDownload.removeLast());
      } catch (NoSuchElementException e) {}
    }
  }

  /**
   * Each row view's id is its historyOrder position; walking children bottom up and pushing to the
   * front leaves the topmost visible row at the head of the queue.
   */
  private void downloadVisibleThumbnails() {
    View v;
    for (int i = hLV.getChildCount() - 1; i >= 0; i--) {
      v = hLV.getChildAt(i);
      if (v instanceof EntryView) startThumbnailDownload(v.getId());
    }
  }

  /**
   * When delayed, debounces: the pending timer task is cancelled and a new one runs the immediate
   * branch after 1000 ms, so a burst of events causes one refresh. The immediate branch drops
   * queued requests and requeues only the rows on screen.
   */
  public void refreshThumbnailDownloadQueue(boolean delayed) {
    if (delayed) {
      if (refreshTimer == null) {
        // Created on the first delayed request; refreshTask is assigned right after, so it is
        // non-null in the else branch.
        refreshTimer = new Timer();
      } else {
        refreshTask.cancel();
      }
      refreshTask = new TimerTask() {
        @Override
        public void run() {
          refreshThumbnailDownloadQueue(false);
        }
      };
      try {
        refreshTimer.schedule(refreshTask, 1000);
      } catch (IllegalStateException e) {}
    } else {
      cancelQueuedThumbnailDownloads();
      downloadVisibleThumbnails();
    }
  }

  /**
   * Only rows showing that position are updated; other positions take the bitmap from the cache
   * when next bound.
   */
  private void refreshThumb(int id) {
    View v;
    for (int i = hLV.getChildCount() - 1; i >= 0; i--) {
      v = hLV.getChildAt(i);
      if (v instanceof EntryView && v.getId() == id) ((EntryView)v).refreshThumbnail();
    }
  }

  private class HistoryScrollListener implements AbsListView.OnScrollListener {
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    public void onScrollStateChanged(AbsListView view, int scrollState) {
      // Queues the visible rows right away only when scrolling stops, so rows passed during a
      // fling are not queued.
      if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) refreshThumbnailDownloadQueue(false);
    }
  }

  private class HistoryExpandListener implements ExpandableListView.OnGroupExpandListener {
    /**
     * Expanding changes which rows are visible, so the queue is rebuilt after the debounce delay.
     */
    public void onGroupExpand(int groupPosition) {
      refreshThumbnailDownloadQueue(true);
    }
  }

  private class HistoryCollapseListener implements ExpandableListView.OnGroupCollapseListener {
    public void onGroupCollapse(int groupPosition) {
      refreshThumbnailDownloadQueue(true);
    }
  }

  /**
   * Header row for one period, showing its label and the number of filtered entries in it.
   */
  private class GroupView extends LinearLayout {
    private String emptyStr = CommonUtils.getStringFromRes("HLAdEmpty");

    private TextView titleText;
    private TextView countText;

    public GroupView(Context c) {
      super(c);
      LayoutInflater.from(c).inflate(R.layout.myzappo_history_listgroupitem, this, true);

      titleText = (TextView)findViewById(R.id.historyPeriodLabel);
      countText = (TextView)findViewById(R.id.historyCount);
    }

    public void setData(final int id) {
      // The id starts as View.NO_ID, so the first bind always sets the label.
      if (getId() != id) { // onlyIfChanged
        setId(id);
        titleText.setText(periodLabels[id]);
      }

      // Periods with entries show the count in parentheses, e.g. (12); empty ones show the empty
      // label in grey.
      if (displayableTimePeriodCounts[id] > 0) {
        countText.setText("(" + String.valueOf(displayableTimePeriodCounts[id]) + ")");
        countText.setTextColor(0xff606080);
        titleText.setTextColor(0xff000000);
      } else {
        countText.setText(emptyStr);
        countText.setTextColor(0xff9090b0);
        titleText.setTextColor(0xffcccccc);
      }
    }
  }

  /**
   * Row for one history entry; its view id is the entry's historyOrder position, which the
   * checkbox listener, thumbnail refresh and download queue all rely on.
   */
  private class EntryView extends RelativeLayout implements Checkable {
    private CheckBox checkbox;
    private ImageView thumbnail;
    private ImageView thumbOverlay;
    private TextView arrow;
    private View arrowOverlay;
    private TextView titleText;
    private TextView duration;
    private TextView add1;
    private TextView add2;

    public EntryView(Context c) {
      super(c);
      LayoutInflater.from(c).inflate(R.layout.myzappo_history_listitem, this, true);

      checkbox = (CheckBox)findViewById(R.id.check);
      thumbnail = (ImageView)findViewById(R.id.thumbnail);
      thumbOverlay = (ImageView)findViewById(R.id.thumbnailOverlay);
      arrow = (TextView)findViewById(R.id.vpArrow);
      arrowOverlay = findViewById(R.id.vpArrowOverlay);
      titleText = (TextView)findViewById(R.id.title);
      duration = (TextView)findViewById(R.id.duration);
      add1 = (TextView)findViewById(R.id.add1);
      add2 = (TextView)findViewById(R.id.add2);

      // All rows share the caller's arrow listener; setData stores a podcast row's object id as
      // the overlay's id.
      arrowOverlay.setOnClickListener(arrowListener);
      checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Writes into the shared flag list at this row's position; setStateDependentAppearance
          // sets the box from that list on every bind.
          checked.set(getId(), isChecked);
        }
      });
    }

    /**
     * Rebinds text and icons only when the position changes. A NullPointerException, as for a
     * removed position, turns the row into a deleted placeholder.
     */
    public void setData(int id) {
      try {
        int oldId = getId();

        if (oldId != id) { // onlyIfChanged except the special case of refreshing the thumbnail
          setId(id);

          MediaItem mi = getHistoryItemById(id).mediaItem;
          MediaItem.AppType appType = mi.getAppType();
          int appTypeOrd = appType.ordinal();
          MediaItem.Type type = mi.getType();
          boolean isDevice = appType == MediaItem.AppType.DEVICE;

          if (appType == MediaItem.AppType.SHOUTCAST) {
            thumbnail.setImageBitmap(serviceBitmaps[appTypeOrd]);
            thumbOverlay.setImageBitmap(null);
          } else {
            thumbnail.setImageBitmap(null);
            // Device files under the external storage directory get the extra SD card icon at
            // index SDCARD; other items get their service icon by AppType ordinal.
            thumbOverlay.setImageBitmap(serviceBitmaps[isDevice && mi.getURI().startsWith(IOUtils.EXTERNAL_STORAGE_DIR) ? SDCARD : appTypeOrd]);
          }

          titleText.setText(getSearchableTitle(id));

          // -1 marks streams, -2 an unknown length and 0 no duration; other values are seconds
          // shown as minutes and zero-padded seconds, e.g. 125 gives 2:05.
          int tempInt = mi.getIsStream() ? -1 : mi.getDuration();
          if (tempInt != 0) {
            duration.setText(tempInt == -1 ? CommonUtils.getStringFromRes("HLAdStream") :
              tempInt == -2 ?  CommonUtils.getStringFromRes("HLAdUnknownDuration") :
              (tempInt/60) + ":" + String.format("%02d", tempInt % 60));
          } else duration.setText(null);
          
          // The first extra line depends on the service; exceptions from the getters are swallowed
          // and leave it blank.
          String tempText = null;
          try {
            switch (appType){
              case FACEBOOK:
                tempText = type == MediaItem.Type.VIDEO ? mi.getDescription() : CommonUtils.getStringFromRes("HLAdCreated") + mi.getDate();
                break;
              case YOUTUBE:
              case PICASA:
                tempText = mi.getCreator();
                break;
              case VIDEO_PODCAST:
                tempText = mi.getChannel();
                break;
              case SHOUTCAST:
                tempText = mi.getBitrate() + CommonUtils.getStringFromRes("HLAdKbit");
                break;
              default: if (isDevice) tempText = mi.getDescription();
            }
          } catch(Exception e) {}
          // An empty or missing value becomes a single space rather than null.
          if (tempText == null || tempText.length() < 1) tempText = " ";
          add1.setText(tempText);
          
          // Second extra line: podcast date; for device items and Facebook videos the creator of
          // audio or else the creation date; for YouTube and Picasa the first ten characters of
          // the date. Any exception leaves it null.
          tempText = null;
          try {
            if (appType == MediaItem.AppType.VIDEO_PODCAST) try {
              tempText = mi.getDate();
            } catch (NullPointerException npe) {}
              else if ((appType == MediaItem.AppType.FACEBOOK && mi.getType() == MediaItem.Type.VIDEO) || isDevice){
              if (type == MediaItem.Type.AUDIO) tempText = mi.getCreator();
              else {
                String tmpstr = mi.getDate();
                if (tmpstr != null && tmpstr.length() >= 1) tempText = CommonUtils.getStringFromRes("HLAdCreated") + tmpstr;
                else tempText = " ";
              }
            } else if (appType == MediaItem.AppType.YOUTUBE || appType == MediaItem.AppType.PICASA) tempText = CommonUtils.getStringFromRes("HLAdPublished") + mi.getDate().substring(0,10);
          } catch (Exception e) {}
          add2.setText(tempText);
          
          if (appType == MediaItem.AppType.VIDEO_PODCAST) {
            arrow.setVisibility(View.VISIBLE);
            arrowOverlay.setVisibility(View.VISIBLE);
            try {
              // The overlay's id becomes the podcast's numeric object id; a non-numeric id is
              // logged and the previous id is kept.
              arrowOverlay.setId(Integer.parseInt(mi.getObjectId()));
            } catch (Exception e) {
              LoggerWrap.getLogger(HistoryListAdapter.class).error("ID = " + getId());
              e.printStackTrace();
            }
          } else {
            arrow.setVisibility(View.GONE);
            arrowOverlay.setVisibility(View.GONE);
          }
        }

        // Runs even when the position is unchanged, so a row already bound here still picks up a
        // newly cached bitmap.
        refreshThumbnail();
      } catch (NullPointerException e) {
        // Reached for removed positions, whose key is null; all fields are cleared and the title
        // shows the deleted label.
        thumbnail.setImageBitmap(null);
        thumbOverlay.setImageBitmap(null);
        arrow.setVisibility(View.GONE);
        arrowOverlay.setVisibility(View.GONE);
        titleText.setText(CommonUtils.getStringFromRes("HLAdDeleted"));
        duration.setText(null);
        add1.setText(null);
        add2.setText(null);
      }
    }

    /**
     * Applied on every bind, since edit mode and flags change without the row's position changing.
     */
    public void setStateDependentAppearance() {
      checkbox.setVisibility(isInEditMode ? View.VISIBLE : View.GONE);
      checkbox.setChecked(checked.get(getId()));
    }

    public void refreshThumbnail() {
      thumbnail.setImageBitmap(getThumbnailOrPlaceholder(getId()));
    }

    public boolean isChecked() {
      return checkbox.isChecked();
    }

    /**
     * Calls from outside are ignored; check state comes from the checked list through the
     * checkbox.
     */
    public void setChecked(boolean value) {}

    public void toggle() {
      checkbox.toggle();
    }
  }
  
  /**
   * Stores the item and appends its key as the newest position, so it shows first in period 0; an
   * earlier slot holding the same key is set to null, moving the entry rather than duplicating it.
   * A flag is appended to keep checked aligned, and the current search is reapplied.
   */
  public void addHistoryItem(String key, UserHistory.HistoryItem hi) {
    // Drops any pending debounced refresh; publishResults schedules a new one when the refiltered
    // result arrives.
    if (refreshTask != null) refreshTask.cancel();
    Log.v("addHistoryItem", "key=" + key + "; hi=" + hi);
    history.put(key, hi);
    int oldIndex = historyOrder.indexOf(key);
    if (oldIndex != -1) {
      historyOrder.set(oldIndex, null);
    }
    historyOrder.add(key);
    checked.add(false);
    
    refilterResults();
  }

  /**
   * Cancels the workers with interruption, which ends their blocking waits, and stops the debounce
   * timer so later delayed requests are rejected by schedule.
   */
  public void cleanUp() {
    for (int i = 0; i < DOWNLOADING_TASKS; i++) thumbnailDownloadTask[i].cancel(true);
    for (SoftReference<Bitmap> srb : bitmaps.values()) {
      Bitmap bitmap = srb.get();
    }

    if (refreshTask != null) refreshTask.cancel();
    if (refreshTimer != null) refreshTimer.cancel();
  }
}
