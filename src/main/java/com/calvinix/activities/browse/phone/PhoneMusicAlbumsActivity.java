/*
 * Lists the device's music library as albums, playlists, artists or one artist's albums, and opens
 * the next browse page when a row is tapped. onCreate copies the Args into fields. MusicListTask
 * then queries both the external and the internal media store in the background and reports back
 * through serveTaskProgress with a negative code: -2 asks the user which store to use, -4 means
 * the chosen store is empty, and -1 means nameList is filled. The task and the click handler share
 * albumCursor, which holds the chosen store's rows once a choice is made, and the column indexes
 * read from it. A mount/unmount receiver sends code -3, and onDestroy stops the task, unregisters
 * the receiver and closes both cursors.
 */
package com.calvinix.activities.browse.phone;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Playlists;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.ActivityArgs;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;

public class PhoneMusicAlbumsActivity extends CommonActivity {

    private ListView listView;

    /**
     * Rows from the external and internal stores. Once a source is chosen, albumCursor holds the
     * chosen rows and the other cursor is closed, so later reads go through albumCursor only.
     */
    private Cursor albumCursor, albumCursor2;

    private MusicListTask musicListTask = null;

    private ArrayList<String> nameList;

    /**
     * count is the row count of the chosen cursor. The two indexes point at the name and key
     * columns for the current mode. chosenSource is 0 while undecided, 1 for the external store
     * and 2 for the internal one.
     */
    private int count = 0, albumColumnIndex, albumKeyColumnIndex,
            chosenSource = 0;

    private Mode mode = Mode.ALBUMS;

    /**
     * artist is the name whose albums ARTISTALBUMS lists. The where clause and its values are the
     * song selection kept for falling back to the artist's song list when no albums are found.
     */
    private String artist = null, artistWhereClause = null, artistWhereValues[] = null;

    IntentFilter filter;
    BroadcastReceiver receiver;

    //Special flag to skip this activity
    private boolean skipView = false;

    /**
     * Launch arguments, read once by loadDataFromArgs in onCreate; a source of 0 leaves the choice
     * to the task.
     */
    public static class Args extends ActivityArgs {
        // The mode the library should be browsed
        Mode mode = Mode.ALBUMS;
        String author = null;
        int source = 0;
        String artistWhereClause = null;
        String artistWhereValues[] = null;

    }


    /**
     * The mode the library should be browsed
     */
    public enum Mode {
        /**
         * ARTISTALBUMS lists only albums whose artist equals the name passed as author, and it is
         * the mode an ARTISTS row click opens.
         */
        ALBUMS, PLAYLISTS, ARTISTS, ARTISTALBUMS
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadDataFromArgs();
        showLoading(true);

        //Load the music
        loadMusic();

        filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addDataScheme("file");
        // Mount and unmount events for file storage bypass the task and run the -3 branch
        // directly, which leaves this page for the first browse page.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
                        || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    serveTaskProgress(-3);
                }
            }
        };
        registerReceiver(receiver, filter);

        // Allow showing ad
        showAds = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing continueRunning makes the background task leave its wait loop or row loop and
        // close its cursor instead of publishing results.
        musicListTask.continueRunning = false;
        mode = Mode.ALBUMS;
        artist = null;
        skipView = false;

        reset();
    }

    /**
     * args factory
     *
     * @param modeToUse (Mode)library mode to load
     */
    public static ActivityArgs createArgs(Mode modeToUse) {
        Args data = new Args();
        data.mode = modeToUse;
        return data;
    }//end method

    /**
     * args factory
     *
     * @param modeToUse (Mode)library mode to load
     * @param authorToUse        (String) if libray mode is ArtistAlbums then the artist to load itself
     *                        else the specific author albums
     * @param sourceToUse        (int) the sorce to load
     * @param artistWhereClause  (String)query params
     * @param artistWhereValues  (String[])query params
     */
    public static ActivityArgs createArgs(Mode modeToUse, String authorToUse,
                                          int sourceToUse, String artistWhereClause,
                                          String[] artistWhereValues) {
        Args data = new Args();
        data.mode = modeToUse;
        data.author = authorToUse;
        data.source = sourceToUse;
        data.artistWhereClause = artistWhereClause;
        data.artistWhereValues = artistWhereValues;
        return data;
    }//end method

    @Override
    public void applicationPause() {

    }

    @Override
    public void applicationResume() {

    }

    /**
     * The cast assumes args holds an Args instance. A source given here is used as is; the task
     * makes its own source choice only when author is null.
     */
    private void loadDataFromArgs() {
        Args data = (Args) args;
        mode = data.mode;
        artist = data.author;
        chosenSource = data.source;
        artistWhereClause = data.artistWhereClause;
        artistWhereValues = data.artistWhereValues;
    }

    /**
     * Only the title depends on mode here; the queries run in MusicListTask. nameList is recreated
     * before the task starts because the task appends to it from the background.
     */
    private void loadMusic() {
        switch (mode) {
            case ALBUMS:
                setTitleText(CommonUtils.getStringFromRes("albums"));
                break;
            case PLAYLISTS:
                setTitleText(CommonUtils.getStringFromRes("playlists"));
                break;
            case ARTISTS:
                setTitleText(CommonUtils.getStringFromRes("artists"));
                break;
            case ARTISTALBUMS:
                if (artist != null) {
                    setTitleText(artist);
                } else {
                    setTitleText(CommonUtils.getStringFromRes("albums"));
                }
                break;
        }

        showLoading(true);
        nameList = new ArrayList<String>();
        musicListTask = new MusicListTask();
        musicListTask.execute();
    }

    /**
     * Each step is guarded on its own so one failure does not skip the rest. unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered, and a cursor that is
     * still null makes close throw, which the broad catch absorbs.
     */
    private void reset() {
        musicListTask.continueRunning = false;
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {

        }
        try {
            albumCursor.close();
        } catch (Exception e) {

        }
        try {
            albumCursor2.close();
        } catch (Exception e) {

        }
    }

    /**
     * @param result<br>
     *                  <code>
     *                  -4 No songs<br>
     *                  -3 Memory card mounted or unmounted<br>
     *                  -2 Show the chooser<br>
     *                  -1 Sucess, show music
     *                  </code>
     */
    private void serveTaskProgress(int result) {

        switch (result) {
            case -4:
                dismissLoading();
                // With no albums for an artist, the page opens that artist's full song list using
                // the selection passed in from the ARTISTS click. skipView then makes onResume
                // step back past this empty page.
                if (mode == Mode.ARTISTALBUMS) {
                    //Return to the authors
                    skipView = true;
                    // Call the activity
                    startActivityInSameTab(PhoneMusicActivity.class,
                            PhoneMusicActivity.createArgs(artistWhereClause,
                                    artistWhereValues, chosenSource), artist);

                } else {
                    UIUtils.showDialog(null,
                            CommonUtils.getStringFromRes("PMANoEntries"), true,
                            BrowseActivityGroup.instance, null);
                }

                break;

            // -3 comes from the media receiver, not the task; the browse stack returns to its
            // first page.
            case -3:
                dismissLoading();
                Toast.makeText(getParent(),
                        CommonUtils.getStringFromRes("MMCMountUnmount"),
                        Toast.LENGTH_SHORT).show();
                BrowseActivityGroup.instance.backToFirstPage();
                break;

            case -2:
                dismissLoading();
                // Shown only when both stores have rows and no artist was given. The dialog cannot
                // be cancelled, so the task's wait loop ends only through one of the two buttons
                // or through onDestroy.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        UIUtils.dialogContext);
                builder.setMessage(
                        CommonUtils.getStringFromRes("PMMusicInfo")
                                + CommonUtils
                                .getStringFromRes("PISelectSource"))
                        .setCancelable(false)

                        .setNegativeButton(
                                CommonUtils.getStringFromRes("MemoryCard"),
                                new NoFastClick.DialogInterfaceOnClickListener() {
                                    @Override
                                    public void doOnClick(
                                            DialogInterface dialog, int id) {
                                        // The background task polls chosenSource every 100 ms and
                                        // continues with the external cursor once this is set.
                                        chosenSource = 1;
                                        dialog.cancel();
                                    }
                                })

                        .setPositiveButton(
                                CommonUtils.getStringFromRes("Internal"),
                                new NoFastClick.DialogInterfaceOnClickListener() {
                                    @Override
                                    public void doOnClick(
                                            DialogInterface dialog, int id) {
                                        // 2 makes the task swap in the internal cursor and its
                                        // count.
                                        chosenSource = 2;
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alert = builder.create();
                alert.show();
                break;

            case -1:
                // The task stores null names as they come from the cursor. Removing them shifts
                // list positions away from cursor rows, which the click handler maps back.
                nameList.removeAll(Collections.singleton(null));
                listView = UIUtils.createArrowListView(getParent(), nameList,
                        new NoFastClick.AdapterViewOnItemClickListener() {

                            @Override
                            public void doOnItemClick(
                                    AdapterView<?> parentView, View v,
                                    int position, long id) {
                                // rows with no name are left out of the list: stop on the position-th named row
                                for (int row = 0, named = -1; named < position; row++)
                                    if (albumCursor.moveToPosition(row) && albumCursor.getString(albumColumnIndex) != null)
                                        named++;

                                // By here albumCursor sits on the row of the tapped name. For
                                // example, with cursor names A, null, B and position 1: row 0
                                // makes named 0, row 1 is skipped, and row 2 makes named 1, so the
                                // cursor stops on B.
                                String selection = null;
                                String selectionValues[] = null;

                                switch (mode) {
                                    case ALBUMS:
                                        selection = "album_key=?";
                                        selectionValues = new String[]{albumCursor
                                                .getString(albumKeyColumnIndex)};
                                        break;

                                    // For playlists the selection is the playlist id itself, with
                                    // no selection values.
                                    case PLAYLISTS:
                                        selection = albumCursor
                                                .getString(albumKeyColumnIndex);
                                        break;

                                    case ARTISTS:
                                        selection = "artist_key=?";
                                        selectionValues = new String[]{albumCursor
                                                .getString(albumKeyColumnIndex)};
                                        break;

                                    // Both the album key and this page's artist are matched, so
                                    // only that artist's songs from the album are selected.
                                    case ARTISTALBUMS:
                                        selection = "album_key=? and artist=?";
                                        selectionValues = new String[]{
                                                albumCursor
                                                        .getString(albumKeyColumnIndex),
                                                artist};
                                        break;
                                }

                                // Every mode but ARTISTS opens the song list. An artist row
                                // instead opens another instance of this page in ARTISTALBUMS
                                // mode, carrying the artist_key selection as the fallback for an
                                // artist without albums.
                                if (mode != Mode.ARTISTS) {
                                    // Call the activity
                                    startActivityInSameTab(
                                            PhoneMusicActivity.class,
                                            PhoneMusicActivity.createArgs(
                                                    selection,
                                                    selectionValues,
                                                    chosenSource),
                                            nameList.get(position));
                                } else {
                                    // Call the album activity for a given
                                    // artist
                                    startActivityInSameTab(
                                            PhoneMusicAlbumsActivity.class,
                                            PhoneMusicAlbumsActivity
                                                    .createArgs(
                                                            Mode.ARTISTALBUMS,
                                                            nameList.get(position), chosenSource, selection, selectionValues),
                                            null);
                                }

                            }
                        }, true);

                listView.setFastScrollEnabled(true);
                setContentView(listView);
                dismissLoading();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // skipView is set only by the -4 branch for ARTISTALBUMS. On coming back to this page, it
        // steps back once more after half a second, running the step on the UI thread.
        if (skipView) {
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(500);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                BrowseActivityGroup.back();
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }.start();
        }

    }

    /**
     * Runs the queries off the main thread and talks to the page only through publishProgress
     * codes handled in serveTaskProgress.
     */
    private class MusicListTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Cleared from onDestroy and reset to stop the task early. It is checked in the wait loop,
         * after the source choice, and in the row loop.
         */
        public boolean continueRunning = true;

        @Override
        protected Void doInBackground(Void... params) {

            Thread.currentThread().setName("PhoneMusicAlbum | MusicListTask");

            // Each mode queries the same projection from the external and the internal store.
            // Albums are sorted by key; playlists and artists come back unsorted.
            switch (mode) {
                case ALBUMS:
                    String[] STAR = { Albums.ALBUM, Albums.ALBUM_KEY };
                    albumCursor = getContentResolver().query(
                            Albums.EXTERNAL_CONTENT_URI, STAR, null, null,
                            Albums.ALBUM_KEY);
                    albumCursor2 = getContentResolver().query(
                            Albums.INTERNAL_CONTENT_URI, STAR, null, null,
                            Albums.ALBUM_KEY);
                    break;

                case PLAYLISTS:
                    String[] STAR2 = { Playlists._ID, Playlists.NAME };

                    albumCursor = getContentResolver().query(
                            Playlists.EXTERNAL_CONTENT_URI, STAR2, null, null,
                            null);

                    // Only the internal playlist query is guarded; if it fails, albumCursor2 stays
                    // null and counts as 0 rows.
                    try {
                        albumCursor2 = getContentResolver().query(
                                Playlists.INTERNAL_CONTENT_URI, STAR2, null,
                                null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case ARTISTS:

                    String[] STAR3 = { Artists.ARTIST, Artists.ARTIST_KEY };

                    albumCursor = getContentResolver().query(
                            Artists.EXTERNAL_CONTENT_URI, STAR3, null, null,
                            null);

                    albumCursor2 = getContentResolver().query(
                            Artists.INTERNAL_CONTENT_URI, STAR3, null, null,
                            null);
                    break;

                case ARTISTALBUMS:
                    String[] STAR4 = { Albums.ALBUM, Albums.ALBUM_KEY };

                    // ARTISTALBUMS filters both stores on the artist column being equal to this
                    // page's artist.
                    albumCursor = getContentResolver().query(
                            Albums.EXTERNAL_CONTENT_URI, STAR4,
                            AudioColumns.ARTIST + "=?", new String[]{String.valueOf(artist)},
                            Albums.ALBUM_KEY);

                    albumCursor2 = getContentResolver().query(
                            Albums.INTERNAL_CONTENT_URI, STAR4,
                            AudioColumns.ARTIST + "=?", new String[]{String.valueOf(artist)},
                            Albums.ALBUM_KEY);
                    break;

            }

            // A null cursor counts as empty, so a failed query still lets the source choice below
            // go ahead.
            count = (albumCursor == null ? 0 : albumCursor.getCount());
            int countInternal = (albumCursor2 == null ? 0 : albumCursor2
                    .getCount());

            // Without an artist, the source is decided here. If both stores have rows, the user is
            // asked (-2); if only the internal store has rows, 2 is picked; if the internal store
            // is empty, 1 is picked even when the external one is empty too, which then ends in
            // -4.
            if (artist == null) {
                if (countInternal > 0) {
                    if (count > 0) {
                        publishProgress(-2);
                    } else {
                        chosenSource = 2;
                    }
                } else {
                    chosenSource = 1;
                }
            }

            // Wait until the user picks a source in the chooser dialog
            while (chosenSource == 0 && continueRunning) {
                // Polling at 100 ms keeps this thread waiting for a dialog button; if chosenSource
                // is already set, the loop does not run.
                SystemClock.sleep(100);
            }

            if (chosenSource == 2) {
                if (albumCursor != null) {
                    albumCursor.close();
                }

                // albumCursor now refers to the internal rows, so everything after this point, the
                // click handler included, reads only albumCursor.
                albumCursor = albumCursor2;
                count = countInternal;

            } else {
                if (albumCursor2 != null) {
                    albumCursor2.close();
                }
            }

            // A stop during the wait closes the remaining cursor and publishes nothing.
            if (!continueRunning) {
                if (albumCursor != null) {
                    albumCursor.close();
                }
                return null;
            }

            // count is the chosen store's row count; for example, 0 internal rows after the user
            // picked Internal gives -4.
            if (count == 0) {
                // Dismiss the loading
                // No entries
                publishProgress(-4);
            } else {

                // The indexes are stored in fields because the click handler reads the same
                // columns later.
                switch (mode) {
                    case ALBUMS:
                    case ARTISTALBUMS:
                        albumColumnIndex = albumCursor
                                .getColumnIndexOrThrow(Albums.ALBUM);

                        albumKeyColumnIndex = albumCursor
                                .getColumnIndexOrThrow(Albums.ALBUM_KEY);
                        break;

                    case PLAYLISTS:
                        albumColumnIndex = albumCursor
                                .getColumnIndexOrThrow(Playlists.NAME);

                        albumKeyColumnIndex = albumCursor
                                .getColumnIndexOrThrow(Playlists._ID);
                        break;

                    case ARTISTS:
                        albumColumnIndex = albumCursor
                                .getColumnIndexOrThrow(Artists.ARTIST);

                        albumKeyColumnIndex = albumCursor
                                .getColumnIndexOrThrow(Artists.ARTIST_KEY);
                        break;

                }

                // Names are copied in cursor order, nulls included, so nameList index i matches
                // cursor row i until -1 removes the nulls.
                for (int i = 0; i < count && continueRunning; i++) {
                    albumCursor.moveToPosition(i);
                    nameList.add(albumCursor.getString(albumColumnIndex));
                }

                // Show the songs!
                if (continueRunning) {
                    publishProgress(-1);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first value is used, since each publishProgress call passes a single code.
            serveTaskProgress(values[0]);
        }
    }
}
