/*
 * Runs a SHOUTcast keyword search and lists the matching stations; tapping a row offers to play
 * that station. Pressing Enter in the search field calls searchAction, which hides the keyboard
 * and starts a StationLoaderTask unless one is still running. The task fetches stations off the UI
 * thread and builds a parallel miList of playable MediaItems in the same order. It then publishes
 * progress codes that onProgressUpdate turns into a loading indicator, a refreshed list, an
 * empty-result dialog or navigation back after a failure. Row taps depend on the adapter rows and
 * miList sharing that order, so a position picks the right stream.
 */
package com.calvinix.activities.browse.shoutcast;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.adapters.ShoutcastStationListAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.MediaItem;
import com.calvinix.model.shoutcast.ShoutcastStation;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class ShoutcastSearchActivity extends CommonActivity {
    /**
     * Non-null while a search runs; onPostExecute clears it, and that is what lets searchAction
     * start the next search.
     */
    private StationLoaderTask loader;

    private List<ShoutcastStation> stations;

    private ShoutcastStationListAdapter adapter;

    private EditText searchText;

    /**
     * Replaced as a whole by each search task and indexed by list position on row taps, so its
     * order must match the adapter's stations.
     */
    private ArrayList<MediaItem> miList = new ArrayList<MediaItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gen_search);

        // set title
        setTitleText(CommonUtils.getStringFromRes("search_stations"));

        this.stations = new LinkedList<ShoutcastStation>();
        this.adapter = new ShoutcastStationListAdapter(this, this.stations);

        // configure list view
        ListView lv = (ListView) this.findViewById(R.id.mainList);
        lv.setDrawingCacheEnabled(false);
        lv.setFastScrollEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long arg3) {
                // pos is used directly as an index into miList, which holds one item per station
                // in the order the stations were returned.
                UIUtils.showPlaybackPrompt(ShoutcastSearchActivity.this, miList, pos, true);
            }
        });
        lv.setAdapter(this.adapter);

        this.searchText = (EditText) this.findViewById(R.id.search);
        this.searchText.setBackgroundColor(Color.WHITE);
        this.searchText.setTextColor(Color.BLACK);
        this.searchText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter starts a search, so one press does not search
                // twice; returning true consumes the event.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    ShoutcastSearchActivity.this.searchAction(v);
                    return true;
                }
                return false;
            }
        });

        // set title
        setTitleText(CommonUtils.getStringFromRes("search_stations"));

        // show ads
        this.showAds = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void applicationPause() {
        if (this.loader != null && !this.loader.isCancelled()) {
            this.loader.cancel(true);
        }
    }

    public void applicationResume() {
    }

    // handle button events
    public void searchAction(View v) {
        if (NoFastClick.preClick()) {
            // hide keyboard and search
            InputMethodManager imm = (InputMethodManager) this.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.searchText.getWindowToken(),
                    0);

            // perform search
            String searchString = this.searchText.getText().toString();
            // A search entered while another is still loading is dropped, though the title below
            // still changes to the new text; searchAction treats a cancelled loader as finished.
            if (this.loader == null || (this.loader != null && this.loader.isCancelled())) {
                this.loader = new StationLoaderTask(searchString);
                this.loader.execute();
            }

            setTitleText(searchString);

            NoFastClick.postClick();
        }
    }

    private void updateTableUI() {
        // update table view
        this.dismissLoading();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Builds a stream item that points at the tune-in URL for the station id plus the API key,
     * with the same string as URI and base URI; for example, station id 42 gives object id "42".
     */
    private MediaItem createMediaItem(ShoutcastStation s) {
        MediaItem mi = new MediaItem();

        String url = "http://yp.shoutcast.com/sbin/tunein-station.pls?id=" + s.getId()
                + "&k=" + ShoutcastParser.API_KEY;

        mi.setURI(url);
        mi.setBaseURI(url);
        mi.setTitle(s.getName());
        mi.setType(MediaItem.Type.AUDIO);
        mi.setIsStream(true);
        mi.setBitrate(s.getBitrate());
        mi.setObjectId(s.getId() + "");
        mi.setContentType("audio/mpeg");
        mi.setAppType(MediaItem.AppType.SHOUTCAST);

        return mi;
    }

    private class StationLoaderTask extends AsyncTask<Void, Integer, Void> {
        private String string;

        /**
         * Shadows the activity's stations list; the results stay here until code 1 copies them
         * into the adapter model on the UI thread.
         */
        List<ShoutcastStation> stations;

        public StationLoaderTask(String string) {
            this.string = string;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Thread.currentThread().setName("ScSearch | StationLoaderTask");
            try {
                // start loading
                this.publishProgress(2);

                // miList is replaced with an empty list before loading, so the rebuilt list holds
                // only this search's items.
                ShoutcastSearchActivity.this.miList = new ArrayList<MediaItem>();

                long t1 = Calendar.getInstance().getTimeInMillis();

                // Blocks through getListNode's retries; a null result throws on size() below and
                // is handled as a failure by the catch.
                this.stations = ShoutcastParser.getSearchStations(this.string);

                // check if we have something
                if (this.stations.size() <= 0) {
                    this.publishProgress(3);
                } else {

                    long t2 = Calendar.getInstance().getTimeInMillis();
                    // "base load" is the fetch-and-parse time and "full load" is the MediaItem
                    // build time, both in milliseconds.
                    LoggerWrap.getLogger(clazz).info(
                            "base load " + (t2 - t1));

                    // create media item list
                    for (ShoutcastStation s : this.stations) {
                        // create media item
                        MediaItem mi = ShoutcastSearchActivity.this.createMediaItem(s);
                        ShoutcastSearchActivity.this.miList.add(mi);
                    }

                    long t3 = Calendar.getInstance().getTimeInMillis();
                    LoggerWrap.getLogger(clazz).info(
                            "full load " + (t3 - t2));

                    // all done, stop loading
                    this.publishProgress(1);
                }

            } catch (Exception e) {
                // Any failure cancels the task, and code 4 dismisses the loading indicator and
                // leaves the screen.
                this.cancel(true);
                this.publishProgress(4);
                return null;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
                case 1:
                    // Clearing and then adding refills the adapter's model with this search's
                    // stations, in the same order in which miList was built.
                    ShoutcastSearchActivity.this.adapter.getModel().clear();
                    ShoutcastSearchActivity.this.adapter.getModel().addAll(this.stations);
                    ShoutcastSearchActivity.this.updateTableUI();
                    break;
                case 2:
                    ShoutcastSearchActivity.this.showLoading(false, false);
                    break;
                case 3:
                    // miList was replaced by an empty one: the rows go too
                    ShoutcastSearchActivity.this.adapter.getModel().clear();
                    ShoutcastSearchActivity.this.updateTableUI();
                    // show error
                    UIUtils.showConnectionRelatedDialog(
                            CommonUtils.getStringFromRes("back"),
                            CommonUtils.getStringFromRes("ShoutcastNoItems"),
                            false, BrowseActivityGroup.instance);
                    break;
                case 4:
                    ShoutcastSearchActivity.this.dismissLoading();
                    // After a failure the screen is left rather than showing a stale or partial
                    // list.
                    ShoutcastSearchActivity.this.navigateBack();
            }
        }

        protected void onPostExecute(Void result) {
            // Clearing the field marks the search as finished, so the next searchAction starts a
            // new task.
            ShoutcastSearchActivity.this.loader = null;
        }
    }
}
