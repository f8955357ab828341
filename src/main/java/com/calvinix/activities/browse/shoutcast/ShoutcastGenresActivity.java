/*
 * Shows one level of the SHOUTcast genre tree as a table of tappable rows. Tapping a genre with
 * children starts another instance of this screen, and tapping a leaf genre opens the stations
 * screen. onCreate reads parentId and name from the Args built by createArgs, shows a loading
 * state and starts GenreTask; a null parentId means the primary list, otherwise the children of
 * that genre. The task fetches the genres and builds the whole TableLayout on its background
 * thread. It then reports code 1 so handleMessage attaches the table, or code 3 after any
 * exception so the screen navigates back.
 */
package com.calvinix.activities.browse.shoutcast;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.calvinix.R;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.ActivityArgs;
import com.calvinix.model.shoutcast.ShoutcastGenre;
import com.calvinix.utils.CommonUtils;

import java.util.List;

public class ShoutcastGenresActivity extends CommonActivity {
    // input params
    private String parentId = null;

    private String name = null;

    // loading content
    private List<ShoutcastGenre> genres;

    private GenreTask loader;

    /**
     * Null until GenreTask has built it; it is added to the scroll view only when code 1 arrives.
     */
    private TableLayout table;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.gen_scrollview1);

        // load input params
        this.loadDataFromArgs();

        this.showLoading(false, false);

        // Only child levels get an "all" button, and it lists stations by this level's genre name
        // rather than by parentId.
        if (this.parentId != null) {
            this.configureRightButton(CommonUtils.getStringFromRes("all"),
                    new NoFastClick.ViewOnClickListener() {
                        public void doOnClick(View v) {
                            ShoutcastGenresActivity.this.startActivityInSameTab(
                                    ShoutcastStationsActivity.class,
                                    ShoutcastStationsActivity.createArgs(
                                            ShoutcastGenresActivity.this.name,
                                            CommonUtils.getStringFromRes("ShoutcastGenre")),
                                    CommonUtils.getStringFromRes("ShoutcastAll_") + ShoutcastGenresActivity.this.name + CommonUtils.getStringFromRes("ShoutcastStations"));
                        }
                    });
        }

        // The task is kept in a field so applicationPause can cancel it.
        this.loader = new GenreTask();
        this.loader.execute();

        this.setTitle();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public static class Args extends ActivityArgs {
        String parentId;

        String name;
    }

    /**
     * Passing two nulls, as the entry screen does, yields the primary genre list; a row with
     * children passes its own id and name, so the next screen lists its subgenres.
     */
    public static ActivityArgs createArgs(String parentId, String name) {
        Args args = new Args();
        args.parentId = parentId;
        args.name = name;

        return args;
    }

    // read input params
    private void loadDataFromArgs() {
        // The cast assumes the activity was started with an Args from createArgs; any other
        // ActivityArgs subclass throws ClassCastException here.
        Args args = (Args) this.args;
        this.parentId = args.parentId;
        this.name = args.name;
    }

    public void applicationPause() {
        // Stops the genre load when the app goes to the background; applicationResume does
        // nothing, so the load is not restarted.
        if (this.loader != null && !this.loader.isCancelled()) {
            this.loader.cancel(true);
        }
    }

    public void applicationResume() {
    }

    private void setTitle() {
        if (this.parentId == null) {
            this.setTitleText(CommonUtils.getStringFromRes("genres"));
        } else {
            this.setTitleText();
        }
    }

    // **********************************************************************************
    // handle message

    private void handleMessage(int code) {
        // Codes arrive from GenreTask: 1 once the table is fully built, 3 after a failure while
        // fetching or building.
        switch (code) {
            case 1:
                this.updateTableUI();
                break;
            case 2:
                this.addRightButton();
                break;
            case 3:
                this.navigateBack();
                break;
        }
    }

    private void updateTableUI() {
        this.dismissLoading();
        // The table becomes the scroll view's child only here, after the loading indicator has
        // been dismissed.
        ScrollView sv = (ScrollView) this.findViewById(R.id.mainScrollView);
        sv.addView(this.table);
    }

    private void addRightButton() {
    }

    private class GenreTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            Thread.currentThread().setName("SCGenres | GenreTask");
            try {

                // start genre retrieval
                if (ShoutcastGenresActivity.this.parentId == null) {
                    // A null from the parser, when no genre list was found after its retries,
                    // makes the for-each below throw; the catch then sends code 3 and the screen
                    // navigates back.
                    ShoutcastGenresActivity.this.genres = ShoutcastParser.getPrimaryGenres();
                } else {
                    ShoutcastGenresActivity.this.genres = ShoutcastParser.getSecondaryGenres(
                            ShoutcastGenresActivity.this.parentId);
                }

                ShoutcastGenresActivity.this.table = new TableLayout(
                        ShoutcastGenresActivity.this.getParent());
                ShoutcastGenresActivity.this.table.setLayoutParams(new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.FILL_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
                // Column 0 stretches to take up the width left over in each row.
                ShoutcastGenresActivity.this.table.setColumnStretchable(0, true);

                // Each genre adds two children, its row and a separator, so 5 genres give 10 table
                // children; an empty list gives an empty table.
                for (final ShoutcastGenre genre : ShoutcastGenresActivity.this.genres) {
                    ShoutcastGenresActivity.this.table.addView(ShoutcastGenresActivity.this.createSimpleRow(
                            genre.getName(),
                            new NoFastClick.ViewOnClickListener() {
                                public void doOnClick(View v) {
                                    // Leaf genres open the stations screen by genre name; genres
                                    // with children open a new genre screen keyed by the genre's
                                    // id, so the tree is walked one level per screen.
                                    if (!genre.hasChildren()) {
                                        ShoutcastGenresActivity.this.startActivityInSameTab(
                                                ShoutcastStationsActivity.class,
                                                ShoutcastStationsActivity.createArgs(
                                                        genre.getName(),
                                                        CommonUtils.getStringFromRes("ShoutcastGenre")),
                                                genre.getName());
                                    } else {
                                        ShoutcastGenresActivity.this.startActivityInSameTab(
                                                ShoutcastGenresActivity.class,
                                                ShoutcastGenresActivity.createArgs(genre.getId(), genre.getName()),
                                                genre.getName());
                                    }
                                }
                            }), new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.FILL_PARENT,
                            dip(50)));
                    ShoutcastGenresActivity.this.table.addView(ShoutcastGenresActivity.this.separator());
                }

                // hide loading
                this.publishProgress(1);
            } catch (Exception e) {
                // Any failure, including a parse error or a missing attribute, cancels the task,
                // and code 3 sends the user back.
                this.cancel(true);
                this.publishProgress(3);
                return null;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only values[0] is read, because every publishProgress call in this task passes a
            // single code.
            ShoutcastGenresActivity.this.handleMessage(values[0]);
        }
    }
}
