/*
 * Lists video podcast categories, either the top level (value "top") or the children of one
 * category id. onCreate shows a loading view and starts a CategoriesLoader thread. That thread
 * calls WebServiceCall and filters the result for the selected device when
 * PlaybackController.isAirPlayDevice returns non-null. It then builds an arrow list view whose
 * rows open either a deeper CategoriesActivity or a ChannelsActivity. The thread reports back
 * through CategoryHandler with code 1 (show the list), 2 (web service error dialog using the saved
 * status) or 3 (exception, go back). onDestroy and applicationPause stop the loader by clearing
 * its keepWorking flag and interrupting it.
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
import com.calvinix.model.videopodcast.Category;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.ws.WebServiceCall;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CategoriesActivity extends CommonActivity {

    public static class Args extends ActivityArgs {
        String value;
    }

    private String value;

    /**
     * A raw List, so it can hold either the web service result or the filtered copy; its entries
     * are read as Category, and row positions index into it.
     */
    private List categoryList;

    private ListView listView;

    private CategoriesLoader categoriesThread;

    /**
     * Written by the loader before it sends code 2, so the handler can show the matching error.
     */
    private WebServiceCall.CallStatus status;

    /**
     * Created along with the activity, so messages sent from the loader thread are handled on the
     * main thread, where the view changes in updateTableUI must happen.
     */
    final CategoryHandler handler = new CategoryHandler();

    /**
     * Set in onDestroy on the main thread. Messages that arrive afterwards are ignored.
     */
    private boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showLoading(false);

        loadDataFromArgs();

        trackEvent("Categories", "Clicked", "");

        categoriesThread = new CategoriesLoader();
        categoriesThread.setPriority(CommonUtils.THREAD_PRIORITY_BG);
        categoriesThread.start();
    }

    public static ActivityArgs createArgs(String value) {
        Args args = new Args();
        args.value = value;
        return args;
    }

    private void loadDataFromArgs() {
        final Args a = (Args)this.args;
        this.value = a.value;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the loader and marks the activity so messages that still arrive are ignored.
        this.destroyed = true;
        this.cancelCategoriesThread();
        super.onDestroy();
    }

    @Override
    public void applicationPause() {
        this.cancelCategoriesThread();
    }

    @Override
    public void applicationResume() {

    }

    private void cancelCategoriesThread() {
        // Stops only a live loader. The overridden interrupt also clears keepWorking, which the
        // web service calls receive.
        if(this.categoriesThread != null && this.categoriesThread.isAlive())
            this.categoriesThread.interrupt();
    }

    /**
     * Must run only after the loader has set listView, which message code 1 guarantees.
     */
    private void updateTableUI() {
        this.listView.setFastScrollEnabled(true);
        this.setContentView(listView);
        this.dismissLoading();
    }

    private class CategoriesLoader extends Thread {

        /**
         * Passed to the web service call so that it can see when the result is no longer wanted;
         * interrupt sets it to false.
         */
        AtomicBoolean keepWorking = new AtomicBoolean(true);

        public CategoriesLoader() {
            this.setName("Categories | CategoriesLoader");
        }

        @Override
        public void interrupt() {
            this.keepWorking.set(false);
            super.interrupt();
        }

        @Override
        public void run() {
            try {
                // Only the exact string "top" loads the root categories; any other value is sent
                // as a parent category id.
                boolean isTop = CategoriesActivity.this.value.equals("top");

                /* Load Categories */
                Pair<List<Category>, WebServiceCall.CallStatus> response;
                if(isTop)
                    response = WebServiceCall.getCategories(keepWorking);
                else
                    response = WebServiceCall.getSubCategories(CategoriesActivity.this.value, keepWorking);

                if(response.second == WebServiceCall.CallStatus.OK) {
                    CategoriesActivity.this.categoryList = response.first;
                    if(PlaybackController.isAirPlayDevice() != null)
                       CategoriesActivity.this.categoryList = CommonUtils.filterForSelectedDevice(CategoriesActivity.this.categoryList);


                    final ArrayList<String> nameList = new ArrayList<String>();
                    // Below the top level, an extra "all" row is placed first, which shifts every
                    // category row down by one.
                    final boolean showAllSubcategories = !isTop;

                    if (showAllSubcategories)
                        nameList.add(CommonUtils.getStringFromRes("VPAllSubcategories"));

                    for (Object o: CategoriesActivity.this.categoryList)
                        nameList.add(((Category) o).getName());

                    /* Set up the ListView */
                    CategoriesActivity.this.listView = UIUtils.createArrowListView(
                            CategoriesActivity.this.getParent(),
                            nameList,
                            new NoFastClick.AdapterViewOnItemClickListener() {
                                @Override
                                public void doOnItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // With the extra row, tapping row 0 opens all channels of this
                                    // category, and tapping row 3 opens categoryList entry 2.
                                    // ChannelsActivity uses the category-channel call only when
                                    // the type passed to it equals "category".
                                    if (showAllSubcategories) {
                                        if (position == 0) {
                                            /* All selected */
                                            CategoriesActivity.this.startActivityInSameTab(
                                                    ChannelsActivity.class,
                                                    ChannelsActivity.createArgs(CategoriesActivity.this.value, CommonUtils.getStringFromRes("VPCategory")),
                                                    nameList.get(position) + CommonUtils.getStringFromRes("VPChannels"));
                                            return;
                                        }
                                        /* Position is off 1 */
                                        position--;
                                    }
                                    Category category = (Category)CategoriesActivity.this.categoryList.get(position);

                                    // A category with children opens another CategoriesActivity
                                    // for its id, so the tree can go as deep as the data does; a
                                    // leaf opens its channels.
                                    if (category.getHasChildren()) {
                                        CategoriesActivity.this.trackEvent("Categories", "CategoryClicked", category.getName());
                                        CategoriesActivity.this.startActivityInSameTab(
                                                CategoriesActivity.class,
                                                CategoriesActivity.createArgs("" + category.getId()),
                                                category.getName());
                                    }
                                    else {
                                        // The tracked label tells a leaf at the root level apart
                                        // from a leaf further down.
                                        String what = "CategoryClicked";
                                        if (!isTop)
                                            what = "SubcategoryClicked";

                                        CategoriesActivity.this.trackEvent("Categories", what, category.getName());
                                        CategoriesActivity.this.startActivityInSameTab(
                                                ChannelsActivity.class,
                                                ChannelsActivity.createArgs("" + category.getId(), CommonUtils.getStringFromRes("VPCategory")),
                                                category.getName());
                                    }
                                }
                            },
                            true);

                    /* show the listview */
                    CategoriesActivity.this.handler.sendEmptyMessage(1);
                }
                else {
                    // The status is stored before the message is sent, so the handler reads the
                    // failing status.
                    CategoriesActivity.this.status = response.second;
                    CategoriesActivity.this.handler.sendEmptyMessage(2);
                }
            }
            catch (Exception e) {
                this.interrupted();
                // Any exception sends code 3, which navigates back unless the activity has already
                // been destroyed.
                CategoriesActivity.this.handler.sendEmptyMessage(3);
            }
        }
    }

    private class CategoryHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Drops late messages, so a loader that finishes after onDestroy does not touch this
            // activity's views.
            if (CategoriesActivity.this.destroyed)
                return;
            switch (msg.what) {
                case 1: CategoriesActivity.this.updateTableUI();  break;
                case 2: UIUtils.showWSErrorDialog(CategoriesActivity.this.status, true, BrowseActivityGroup.instance); break;
                case 3: CategoriesActivity.this.navigateBack();
            }
        }
    }
}
