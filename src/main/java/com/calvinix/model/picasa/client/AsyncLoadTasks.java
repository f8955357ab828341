/*
 * Runs a background album load for the current Picasa state and hands the result to the module.
 * run stores the user id and state in static fields, then builds a task whose final fields copy
 * them at construction, so each task keeps that call's values. doInBackground clears the shared
 * feed URL and fetches albums, and onSuccess forwards the list.
 */
package com.calvinix.model.picasa.client;

import com.calvinix.model.picasa.PicasaModule;
import com.calvinix.model.picasa.model.AlbumEntry;
import com.calvinix.model.picasa.model.PicasaFeedUrl;

import java.io.IOException;
import java.util.List;

public class AsyncLoadTasks extends CommonAsyncTask {

    private List<AlbumEntry> mediaFolders;
    private static String userId;
    private static PicasaModule.PicasaStates picasaStates;
    /**
     * Field initializers run inside the constructor, after run has already set the static fields.
     */
    private final String taskUserId = userId;
    private final PicasaModule.PicasaStates taskStates = picasaStates;

    /**
     * Called by {@link #run(PicasaModule, PicasaModule.PicasaStates, String)} to load the album list.
     *
     * @param picasaModule PicasaModule object for this activity
     */
    AsyncLoadTasks(PicasaModule picasaModule) {
        super(picasaModule);
    }

    @Override
    protected void doInBackground() throws IOException {
        String userId = taskUserId;
        PicasaModule.PicasaStates picasaStates = taskStates;
        if (picasaStates != null) {
            // INITIAL only resets the feed URL, leaving mediaFolders null.
            if (picasaStates == PicasaModule.PicasaStates.INITIAL) {
                PicasaFeedUrl.setFeedUrl(null);

            } else if (picasaStates == PicasaModule.PicasaStates.MY_CONTACTS) {
                PicasaFeedUrl.setFeedUrl(null);
                // Without a user id nothing is fetched and mediaFolders stays null.
                if (userId != null) {
                    mediaFolders = picasaModule.showAlbums(userId);
                }

            } else if (picasaStates == PicasaModule.PicasaStates.MY_PHOTOS) {
                PicasaFeedUrl.setFeedUrl(null);
                mediaFolders = picasaModule.showAlbums("default");
            }
        }

    }

    public List<AlbumEntry> getMediaFolders() {
        return mediaFolders;
    }

    @Override
    public void onSuccess() {
        // CommonAsyncTask calls this even when the background work failed, so the list passed on
        // may be null.
        picasaModule.onTaskComplete(getMediaFolders());

    }

    public static void run(PicasaModule picasaModule, PicasaModule.PicasaStates ps, String userId) {
        AsyncLoadTasks.userId = userId;
        AsyncLoadTasks.picasaStates = ps;
        new AsyncLoadTasks(picasaModule).execute();

    }


}
