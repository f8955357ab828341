package com.calvinix.compatibility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import android.os.Handler;
import android.os.Looper;

/**
 * The platform's AsyncTask contract on the app's own terms: every task runs at once on its own
 * pooled thread (tasks run in parallel, so screens with endless workers do not block others), and
 * results and progress are posted to the main looper.
 * <p>
 * Unlike the platform class, progress published after {@link #cancel(boolean)} is still
 * delivered: several screens cancel their task and then publish the code that sends the user
 * back. onPostExecute is skipped for a cancelled task.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncTask #" + count.getAndIncrement());
			// idle pooled threads must not keep the process alive
			t.setDaemon(true);
			return t;
		}
	});

	private static Handler handler;

	private volatile boolean cancelled = false;
	private volatile boolean finished = false;
	private volatile Thread worker;
	private final Object workerLock = new Object();

	private static synchronized Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	/**
	 * Called on the caller's (UI) thread: onPreExecute runs first, then doInBackground on a pooled
	 * thread; onPostExecute follows on the main looper.
	 */
	public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		EXECUTOR.execute(new Runnable() {
			public void run() {
				worker = Thread.currentThread();
				Result result = null;
				try {
					if (!cancelled) {
						result = doInBackground(params);
					}
				} finally {
					synchronized (workerLock) {
						worker = null;
						// A cancel(true) must not leave the pooled thread interrupted.
						Thread.interrupted();
					}
					postResult(result);
				}
			}
		});
		return this;
	}

	private void postResult(final Result result) {
		getHandler().post(new Runnable() {
			public void run() {
				finished = true;
				if (!cancelled) {
					onPostExecute(result);
				}
			}
		});
	}

	/**
	 * Posts values to onProgressUpdate on the main looper, also after the task was cancelled.
	 */
	protected final void publishProgress(final Progress... values) {
		getHandler().post(new Runnable() {
			public void run() {
				onProgressUpdate(values);
			}
		});
	}

	/**
	 * Marks the task cancelled and, if asked, interrupts its running worker. Returns false when the
	 * task had already finished or was cancelled before.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		if (finished || cancelled) {
			return false;
		}
		cancelled = true;
		synchronized (workerLock) {
			if (mayInterruptIfRunning && worker != null) {
				worker.interrupt();
			}
		}
		return true;
	}

	public final boolean isCancelled() {
		return cancelled;
	}
}
