package com.calvinix.model.picasa.client;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.calvinix.model.picasa.PicasaModule;

import java.io.IOException;

/**
 * Base class for Picasa background tasks. picasaModule.numAsyncTasks goes up in onPreExecute and
 * down in onPostExecute, and both run on the UI thread.
 */
abstract class CommonAsyncTask extends AsyncTask<Void, Void, Boolean> {

    final PicasaModule picasaModule;

    CommonAsyncTask(PicasaModule picasaModule) {
        this.picasaModule = picasaModule;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        picasaModule.numAsyncTasks++;
    }

    @Override
    protected final Boolean doInBackground(Void... ignored) {
        try {
            doInBackground();
            return true;
        } catch (final UserRecoverableAuthIOException userRecoverableException) {
            // Let the user resolve the authorization problem (request code 1)
            picasaModule.getActivity().startActivityForResult(userRecoverableException.getIntent(), 1);
        } catch (final IOException e) {
            Log.e("CommonAsyncTask", "Background task failed", e);
        }
        return false;
    }

    /**
     * Subclass work, run on the background thread. Throwing IOException marks the task as failed.
     */
    protected abstract void doInBackground() throws IOException;



    /**
     * Overrides {@link AsyncTask}'s method, which is run in the UI thread after the background
     * operations are complete. Calls {@link #onSuccess()} and decrements the count of running tasks.
     *
     * @param result The value returned from {@link #doInBackground(Void...)}.
     */
    @Override
    protected final void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        // onSuccess runs before the counter drops, even when result is false.
        onSuccess();
        // We know we're done with async tasks when the counter reaches zero
        picasaModule.numAsyncTasks--;
        if (picasaModule.numAsyncTasks == 0) {
        }
        if (result) {

        }
    }

    /**
     * To be overridden in implementation; called in onPostExecute() whether or not the background work succeeded.
     */
    public abstract void onSuccess();
}
