/*
 * Serves as the entry screen for browsing SHOUTcast: it shows the browse_sc layout and offers
 * three click handlers, each of which opens a further screen in the same tab. Every handler is
 * wrapped in a NoFastClick preClick/postClick pair, so repeated taps start at most one navigation.
 * The genre and top-list handlers also stop when UIUtils reports a disconnected state, while the
 * search handler does not check connectivity.
 */
package com.calvinix.activities.browse.shoutcast;

import android.os.Bundle;
import android.view.View;

import com.calvinix.R;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

public class ShoutcastActivity extends CommonActivity {
    public static final String API_KEY = "YOUR_SHOUTCAST_API_KEY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.browse_sc);
        this.setTitleText(CommonUtils.getStringFromRes("shoutcast"));
    }

    public void applicationPause() {
    }

    public void applicationResume() {
    }

    public void openSearch(View v) {
        if (NoFastClick.preClick()) {
            this.trackPageView("/SHOUTcast/Search");
            this.startActivityInSameTab(ShoutcastSearchActivity.class);
            NoFastClick.postClick();
        }
    }

    public void openGenres(View v) {
        if (NoFastClick.preClick()) {
            // postClick below runs whether or not the disconnected dialog stopped the navigation,
            // so the tap guard is released either way.
            if (!UIUtils.showDisconnectedDialogIfNeeded(false, null)) {
                this.trackPageView("/SHOUTcast/Genres");
                this.startActivityInSameTab(ShoutcastGenresActivity.class,
                        ShoutcastGenresActivity.createArgs(null, null),
                        CommonUtils.getStringFromRes("genres"));
            }
            NoFastClick.postClick();
        }
    }

    public void openTop500(View v) {
        if (NoFastClick.preClick()) {
            if (!UIUtils.showDisconnectedDialogIfNeeded(false, null)) {
                this.trackPageView("/SHOUTcast/Top500Stations");
                // A null first argument with "top" as the second sets this listing apart from the
                // per-genre ones, which pass a genre name and the ShoutcastGenre resource string.
                this.startActivityInSameTab(ShoutcastStationsActivity.class,
                        ShoutcastStationsActivity.createArgs(null, "top"),
                        CommonUtils.getStringFromRes("top_500_stations"));
            }

            NoFastClick.postClick();
        }
    }
}
