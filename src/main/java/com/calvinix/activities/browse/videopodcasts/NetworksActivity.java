/*
 * Loads the list of video podcast networks on a background thread, builds an arrow list view of
 * their names, and opens ChannelsActivity in the same tab for a tapped network. NetworkLoader
 * makes the web-service call, builds the view and posts a message code to NetworkHandler. The
 * handler then shows the list or the error dialog, or navigates back, and ignores every message
 * once the activity is destroyed.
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
import com.calvinix.model.videopodcast.Network;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.ws.WebServiceCall;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetworksActivity extends CommonActivity {

    // Message codes handled by NetworkHandler
    private static final int LOAD_NETWORKS_FINISHED = 1;
    private static final int LOAD_NETWORKS_ERROR = 2;
    private static final int BACK = 3;

    /**
     * Failing call status, written by the loader before it sends LOAD_NETWORKS_ERROR.
     */
    private WebServiceCall.CallStatus status;
    final NetworkHandler handler = new NetworkHandler();
    /**
     * Network objects, filtered for the selected AirPlay device when there is one; click positions
     * index this list.
     */
    private List networkList;
    private ListView listView;
    private NetworkLoader networkThread;

    /**
     * Set in onDestroy on the main thread. Messages that arrive afterwards are ignored.
     */
    private boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLoading(false);
        trackEvent("Networks", "Clicked", "");
        networkThread = new NetworkLoader();
        networkThread.setPriority(CommonUtils.THREAD_PRIORITY_BG);
        networkThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before interrupting so messages the loader has already queued are dropped.
        this.destroyed = true;
        cancelNetworkThread();
    }

    @Override
    public void applicationPause() {
        cancelNetworkThread();
    }

    /**
     * The overridden interrupt also clears keepWorking, letting the web-service call stop.
     */
    private void cancelNetworkThread() {
        if (networkThread != null && networkThread.isAlive()) {
            networkThread.interrupt();
        }
    }

    @Override
    public void applicationResume() {
    }

    /**
     * The list view built on the loader thread replaces the loading content here.
     */
    private void updateTableUI() {
        listView.setFastScrollEnabled(true);
        setContentView(listView);
        dismissLoading();
    }


    private class NetworkHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (NetworksActivity.this.destroyed)
                return;
            switch (msg.what) {
                case LOAD_NETWORKS_FINISHED: {
                    updateTableUI();
                    break;
                }
                case LOAD_NETWORKS_ERROR: {
                    UIUtils.showWSErrorDialog(status, true, BrowseActivityGroup.instance);
                    break;
                }
                case BACK: {
                    navigateBack();
                    break;
                }
            }
        }
    }

    private class NetworkLoader extends Thread {
        AtomicBoolean keepWorking = new AtomicBoolean(true);

        public NetworkLoader() {
            setName("Networks | NetworkLoader");
        }

        @Override
        public void interrupt() {
            keepWorking.set(false);
            super.interrupt();
        }

        @Override
        public void run() {
            try {
                Pair<List<Network>, WebServiceCall.CallStatus> response = WebServiceCall.getNetworks(keepWorking);
                WebServiceCall.CallStatus callStatus = response.second;
                if (callStatus == WebServiceCall.CallStatus.OK) {
                    networkList = response.first;
                    // Filtering before the names are built keeps the names and click positions
                    // aligned.
                    if (PlaybackController.isAirPlayDevice() != null) {
                        networkList = CommonUtils.filterForSelectedDevice(networkList);
                    }
                    ArrayList<String> nameList = new ArrayList<>();
                    for (Object item : networkList) {
                        nameList.add(((Network) item).getName());
                    }

                    // The view is created on the loader thread and only attached in updateTableUI.
                    listView = UIUtils.createArrowListView(getParent(), nameList, new NoFastClick.AdapterViewOnItemClickListener() {
                        @Override
                        public void doOnItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Network network = (Network) networkList.get(position);
                            trackEvent("Networks", "NetworkClicked", network.getName());
                            startActivityInSameTab(ChannelsActivity.class, ChannelsActivity.createArgs(network.getId()+"", CommonUtils.getStringFromRes("VPNetwork")), network.getName());
                        }
                    }, true);

                    handler.sendEmptyMessage(LOAD_NETWORKS_FINISHED);
                } else {
                    status = callStatus;
                    handler.sendEmptyMessage(LOAD_NETWORKS_ERROR);
                }
            } catch (Exception e) {
                // Any failure stops the work and navigates back out of the screen.
                keepWorking.set(false);
                interrupted();
                handler.sendEmptyMessage(BACK);
            }

        }
    }
}
