/*
 * Checks the app's own AsyncTask, from com.calvinix.compatibility, as the screens use it. In the
 * first test, progress published after cancel still reaches onProgressUpdate, and onPostExecute is
 * skipped. In the second, a task can start while another still runs. Latches carry signals from
 * the background threads to the test thread, and the main looper is idled by hand so that posted
 * callbacks run.
 */
package com.calvinix.compatibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {

	/** As the SHOUTcast and video-podcast screens do on a failure: cancel, then publish the "go back" code. */
	@Test
	public void progressPublishedAfterCancelIsDeliveredAndPostExecuteIsSkipped() throws Exception {
		final List<String> calls = new ArrayList<String>();
		// This latch only shows that doInBackground got past publishProgress; the UI callbacks are
		// still queued.
		final CountDownLatch done = new CountDownLatch(1);
		new AsyncTask<Void, Integer, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				cancel(true);
				publishProgress(3);
				done.countDown();
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				calls.add("progress " + values[0]);
			}

			@Override
			protected void onPostExecute(Void result) {
				calls.add("post");
			}
		}.execute();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// the result is posted right after doInBackground returns
		Thread.sleep(300);
		// Runs the callbacks posted to the main thread. Only the progress call lands, so
		// onPostExecute was left out for the cancelled task.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("progress 3"), calls);
	}

	@Test
	public void aSecondTaskRunsWhileTheFirstBlocks() throws Exception {
		final CountDownLatch secondRan = new CountDownLatch(1);
		final CountDownLatch firstSawSecond = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The first task waits up to 5 s for the second. With tasks run one after
					// another, the wait would run out, firstSawSecond would never count down, and
					// the assertion would fail after 10 s.
					if (secondRan.await(5, TimeUnit.SECONDS)) {
						firstSawSecond.countDown();
					}
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				secondRan.countDown();
				return null;
			}
		}.execute();
		assertTrue(firstSawSecond.await(10, TimeUnit.SECONDS));
	}
}
