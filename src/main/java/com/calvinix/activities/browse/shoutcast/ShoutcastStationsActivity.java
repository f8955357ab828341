/*
 * Shows a list of Shoutcast stations chosen by a type and value passed in through Args. onCreate
 * reads the args, shows a loading view, sets the title and starts StationLoaderTask. In the
 * background, the task fetches stations from ShoutcastParser for the "top", "genre" or "search"
 * type, turns each one into a playable MediaItem and builds the list view. It then reports a code
 * that serveTaskProgress turns into either the list (or an empty-list message) or a step back. The
 * task fills miList and lv, and the UI and the click handler read them afterwards.
 */
package com.calvinix.activities.browse.shoutcast;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.adapters.ShoutcastStationListAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.MediaItem;
import com.calvinix.model.shoutcast.ShoutcastStation;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ShoutcastStationsActivity extends CommonActivity {

    /**
     * Carries the station query into the activity. createArgs fills it and loadDataFromArgs reads
     * it back, so both fields must be set together.
     */
    public static class Args extends ActivityArgs {
        String value;
        String type;
    }

    /* Model */
    private String value;
    private String type;

    /**
     * Holds the playable items in the same order as the station list, so a tapped row position
     * indexes straight into it.
     */
    private ArrayList<MediaItem> miList = new ArrayList<MediaItem>();

    /**
     * Kept so applicationPause can cancel a load that is still running.
     */
    private StationLoaderTask loader;

    private ListView lv;
    private ShoutcastStationListAdapter listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadDataFromArgs();

        showLoading(false);

        // Started after loadDataFromArgs because the task reads type and value.
        loader = new StationLoaderTask();
        loader.execute();

        setTitle();

        showAds = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public static ActivityArgs createArgs(String value, String typeKey) {
        Args args = new Args();
        args.value = value;
        args.type = typeKey;
        return args;
    }

    private void loadDataFromArgs() {
        // Assumes the activity was started with an Args from createArgs; any other ActivityArgs
        // subtype fails this cast.
        final Args a = (Args)this.args;
        this.value = a.value;
        this.type = a.type;
    }

    @Override
    public void applicationPause() {
        // Cancels only once; a task that is already cancelled, or was never created, is left
        // alone.
        if(this.loader != null && !this.loader.isCancelled()) {
            this.loader.cancel(true);
        }
    }

    @Override
    public void applicationResume() {

    }

    private void setTitle() {
        // The "top" list gets a fixed resource title; every other type shows the value argument
        // itself as the title.
        if (this.type.equals("top"))
            setTitleText(CommonUtils.getStringFromRes("top_500_stations"));
        else
            setTitleText(this.value);
    }

    /**
     * Codes come from the loader: 1 after a load that completed, 2 after any exception. Any other
     * code does nothing.
     */
    private void serveTaskProgress(int result) {
        switch (result) {
            case 1: this.updateTableUI(); break;
            case 2: navigateBack();
        }
    }

    private void updateTableUI() {
        dismissLoading();
        // The loader leaves lv null when no stations came back, so the else branch shows the
        // no-stations message instead of an empty list.
        if(this.lv != null) {
            this.lv.setFastScrollEnabled(true);
            setContentView(this.lv);
        } else {
            setContentView(R.layout.gen_centered_message);
            TextView text = (TextView)this.findViewById(R.id.centeredText);
            text.setText(CommonUtils.getStringFromRes("ShoutcastNoStations"));
        }
    }

    private MediaItem createMediaItem(ShoutcastStation station) {
        MediaItem mi = new MediaItem();

        // For a station with id 42 this yields the tune-in URL ending in id=42&k= followed by
        // ShoutcastParser.API_KEY; the same string serves as both the URI and the base URI.
        String url = "http://yp.shoutcast.com/sbin/tunein-station.pls?"
                + "id=" + station.getId()
                + "&k=" + ShoutcastParser.API_KEY;

        mi.setURI(url);
        mi.setBaseURI(url);
        mi.setTitle(station.getName());
        mi.setType(MediaItem.Type.AUDIO);
        mi.setIsStream(true);

        // The numeric id becomes the object id as a string, so 42 becomes "42".
        mi.setObjectId(""+station.getId());
        mi.setBitrate(station.getBitrate());
        mi.setCreator(station.getName());
        mi.setContentType("audio/mpeg");
        mi.setAppType(MediaItem.AppType.SHOUTCAST);

        return mi;
    }

    private class StationLoaderTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("ScStations | StationLoaderTask");

            try {
                long start = Calendar.getInstance().getTimeInMillis();

                List<ShoutcastStation> stations = null;

                /* Load stations */
                if(ShoutcastStationsActivity.this.type.equals("top"))
                    stations = ShoutcastParser.getTop500Stations();
                else if(ShoutcastStationsActivity.this.type.equals("genre"))
                    stations = ShoutcastParser.getGenreStations(value);
                else if(ShoutcastStationsActivity.this.type.equals("search"))
                    stations = ShoutcastParser.getSearchStations(value);

                long part = Calendar.getInstance().getTimeInMillis();
                LoggerWrap.getLogger(clazz).info("base load " + (part-start));

                /* transform into media items for playback */
                for(ShoutcastStation station : stations) {
                    miList.add(createMediaItem(station));
                }

                long mi = Calendar.getInstance().getTimeInMillis();
                LoggerWrap.getLogger(clazz).info("mi load " + (mi-part));

                // The adapter gets the raw station list while miList holds the converted items.
                // Both keep the same order, and the click handler relies on that.
                listAdapter = new ShoutcastStationListAdapter(getParent(), stations);

                /* Make the list and check empty */
                if(stations.size()>0) {
                    // A tap at position n opens the playback prompt for miList entry n, passing
                    // the whole list along.
                    lv = UIUtils.createListView(
                            ShoutcastStationsActivity.this.getParent(),
                            new NoFastClick.AdapterViewOnItemClickListener() {
                                @Override
                                public void doOnItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    UIUtils.showPlaybackPrompt(ShoutcastStationsActivity.this, miList, position, true);
                                }
                            },
                            listAdapter);

                    lv.setEnabled(true);
                }
                else
                    lv = null;

                long end = Calendar.getInstance().getTimeInMillis();
                LoggerWrap.getLogger(clazz).info("full load " + (end-part));

                /* show the list */
                publishProgress(1);

            } catch (Exception e) {
                // Any failure cancels the task and reports code 2, which makes serveTaskProgress
                // navigate back.
                this.cancel(true);
                publishProgress(2);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            serveTaskProgress(values[0]);
        }
    }
}
