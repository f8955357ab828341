/*
 * Lists video podcast channels for one category or network id, chosen by the type argument.
 * onCreate shows a loading view and starts a ChannelLoader thread. That thread calls
 * WebServiceCall, filters the result for the selected device when
 * PlaybackController.isAirPlayDevice returns non-null, and builds an arrow list view. Its rows
 * open a ContentListActivity for one channel or, through an optional first row, for all listed
 * channels. ChannelHandler receives code 1 (show the list), 2 (error dialog using the saved
 * status) or 3 (exception, go back), and ignores them once onDestroy has run. onDestroy and
 * applicationPause stop the loader by clearing keepWorking and interrupting it.
 */
package com.calvinix.activities.browse.videopodcasts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.common.Pair;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.videopodcast.Channel;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.ws.WebServiceCall;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChannelsActivity extends CommonActivity {

    public static class Args extends ActivityArgs {
        String value;
        String type;
    }

    private String value;
    private String type;

    /**
     * A raw List holding Channel entries, either as returned or after device filtering; row
     * positions index into it.
     */
    private List channelList;

    private ListView listView;

    private ChannelLoader channelThread;

    /**
     * Written by the loader just before it sends code 2, so the handler can show the matching
     * error.
     */
    private WebServiceCall.CallStatus status;

    /**
     * Created along with the activity, so messages from the loader thread are handled on the main
     * thread, where the list view is installed.
     */
    final ChannelHandler handler = new ChannelHandler();

    /** Set on the main thread in onDestroy; messages arriving afterwards are ignored. */
    private boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showLoading(false);

        loadDataFromArgs();

        channelThread = new ChannelLoader();
        channelThread.setPriority(CommonUtils.THREAD_PRIORITY_BG);
        channelThread.start();
    }

    /**
     * type picks the web service call in ChannelLoader: "category" loads a category's channels,
     * and any other value loads a network's channels.
     */
    public static ActivityArgs createArgs(String categoryValue, String type) {
        Args args = new Args();
        args.value = categoryValue;
        args.type = type;
        return args;
    }

    private void loadDataFromArgs() {
        final Args a = (Args)this.args;
        this.value = a.value;
        this.type = a.type;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.destroyed = true;
        this.cancelChannelThread();
        super.onDestroy();
    }

    @Override
    public void applicationPause() {
        this.cancelChannelThread();
    }

    @Override
    public void applicationResume() {

    }

    private void cancelChannelThread() {
        // Stops only a live loader; the overridden interrupt also clears keepWorking for the web
        // service call.
        if(this.channelThread != null && this.channelThread.isAlive())
            this.channelThread.interrupt();
    }

    private void updateTableUI() {
        this.listView.setFastScrollEnabled(true);
        this.setContentView(listView);
        this.dismissLoading();
    }

    private class ChannelLoader extends Thread {

        /**
         * Handed to the web service call; interrupt sets it to false when the activity stops
         * waiting for the result.
         */
        AtomicBoolean keepWorking = new AtomicBoolean(true);

        public ChannelLoader() {
            this.setName("Channels | ChannelLoader");
        }

        @Override
        public void interrupt() {
            this.keepWorking.set(false);
            super.interrupt();
        }

        @Override
        public void run() {
            try {
                /* Load Channels */
                Pair<List<Channel>, WebServiceCall.CallStatus> response;
                if (ChannelsActivity.this.type.equals("category"))
                    response = WebServiceCall.getCategoryChannels(ChannelsActivity.this.value, keepWorking);
                else
                    response = WebServiceCall.getNetworkChannels(ChannelsActivity.this.value, keepWorking);

                if (response.second == WebServiceCall.CallStatus.OK) {
                    ChannelsActivity.this.channelList = response.first;
                    if(PlaybackController.isAirPlayDevice() != null)
                        ChannelsActivity.this.channelList = CommonUtils.filterForSelectedDevice(ChannelsActivity.this.channelList);

                    // Ids are collected after filtering, so the all-channels row covers exactly
                    // the channels shown.
                    final List<Integer> channelIds = this.getIds(ChannelsActivity.this.channelList);

                    final ArrayList<String> nameList = new ArrayList<String>();
                    // The all row appears only for category lists of 2 to 20 channels. With 1 or
                    // 21 channels there is no extra row; with 5 channels the first row reads " All
                    // 5 channels".
                    final boolean showAllChannels = ChannelsActivity.this.type.equals("category")
                            && ChannelsActivity.this.channelList.size() > 1
                            && ChannelsActivity.this.channelList.size() <= 20;

                    if (showAllChannels)
                        nameList.add(" All " + ChannelsActivity.this.channelList.size() + " channels");

                    for (Object o: ChannelsActivity.this.channelList)
                        nameList.add(((Channel) o).getTitle());

                    ChannelsActivity.this.listView = UIUtils.createArrowListView(
                            ChannelsActivity.this.getParent(),
                            nameList,
                            new NoFastClick.AdapterViewOnItemClickListener() {
                                @Override
                                public void doOnItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // With the all row present, row 0 opens content for every id
                                    // in channelIds, and row n maps to channelList entry n-1, so
                                    // row 3 opens entry 2.
                                    if (showAllChannels) {
                                        if (position == 0) {
                                            /* All selected */
                                            ChannelsActivity.this.trackEvent("Category", "Clicked", "All Channels");
                                            ChannelsActivity.this.startActivityInSameTab(
                                                    ContentListActivity.class, ContentListActivity.createArgs(channelIds),
                                                    CommonUtils.getStringFromRes("VPAll"));
                                            return;
                                        }
                                        /* Position is off 1 */
                                        position--;
                                    }
                                    Channel channel = (Channel) ChannelsActivity.this.channelList.get(position);
                                    // A single channel is still passed as a one-element id list,
                                    // the same shape the all row uses.
                                    List<Integer> channelIds = new ArrayList<Integer>();
                                    channelIds.add(channel.getId());
                                    ChannelsActivity.this.trackEvent("Channel", "Clicked", channel.getTitle());
                                    ChannelsActivity.this.startActivityInSameTab(
                                            ContentListActivity.class, ContentListActivity.createArgs(channelIds),
                                            channel.getTitle());
                                }
                            },
                            true);

                    /* show the listview */
                    ChannelsActivity.this.handler.sendEmptyMessage(1);
                } else {
                    // The status is stored before the message is sent, so the handler's error
                    // dialog reads it.
                    ChannelsActivity.this.status = response.second;
                    ChannelsActivity.this.handler.sendEmptyMessage(2);
                }
            } catch (Exception e) {
                this.interrupted();
                // Any exception sends code 3, which navigates back unless the activity has already
                // been destroyed.
                ChannelsActivity.this.handler.sendEmptyMessage(3);
            }
        }

        /**
         * Collects channel ids in list order; an empty list yields an empty result.
         */
        private List<Integer> getIds(List channelList) {
            List<Integer> ids = new ArrayList<Integer>();
            for(Object o : channelList) {
                Channel channel = (Channel)o;
                ids.add(channel.getId());
            }
            return ids;
        }

    }

    private class ChannelHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Drops late messages, so a loader that finishes after onDestroy does not touch this
            // activity's views.
            if (ChannelsActivity.this.destroyed)
                return;
            switch (msg.what) {
                case 1: ChannelsActivity.this.updateTableUI(); break;
                case 2: UIUtils.showWSErrorDialog(ChannelsActivity.this.status, true, BrowseActivityGroup.instance); break;
                case 3: ChannelsActivity.this.navigateBack();
            }
        }
    }
}
