package com.calvinix.network;

import com.calvinix.network.upnp.tasks.MediaRendererTask;
import com.calvinix.network.upnp.tasks.PollingTask;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

import java.util.Calendar;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The Class TaskManager.
 * Adds task to queue for execution.
 */
public class TaskManager extends Thread {

	// logging
	private static final Class<?> clazz = TaskManager.class;

	/** The task queue. */
	private ConcurrentLinkedQueue<MediaRendererTask> taskQueue = new ConcurrentLinkedQueue<MediaRendererTask>();

	/** The current task. */
	private MediaRendererTask currentTask = null;

	/** The should run. */
	private boolean shouldRun = true;

	/** The Constant SLEEP_TIME. */
	private final int SLEEP_TIME = 500;

	/** The task start. */
	private long taskStart = 0L;

	/** The occupied. */
	private boolean occupied = false;

	/** The is paused. */
	private boolean isPaused = false;

	/**
	 * Instantiates a new task manager.
	 */
	public TaskManager() {
		this.setName("TaskManager | Thread");
	}

	/**
	 * Adds the task.
	 *
	 * @param newTask the new task
	 */
	public void addTask(MediaRendererTask newTask) {
		// Tasks are queued only when networkType is 1 and isAirPlayDevice() is non-null. In every
		// other case the task is dropped without a log line.
		if (CommonUtils.networkType.intValue() == 1) {
			if (PlaybackController.isAirPlayDevice() != null) {
				taskQueue.add(newTask);
				// A PollingTask is queued on every idle cycle, so it is kept out of the log.
				if (!(newTask instanceof PollingTask)) {
					LoggerWrap.getLogger(clazz).info(
							"Adding task: " + newTask.toString());
					LoggerWrap.getLogger(clazz).info(
							"Task count: " + taskQueue.size());
				}
			}
		}
	}

	/**
	 * Gets the current task.
	 *
	 * @return the current task
	 */
	public MediaRendererTask getCurrentTask() {
		return currentTask;
	}

	/**
	 * Finish current task.
	 *
	 * @param why the why
	 */
	public void finishCurrentTask(String why) {
		MediaRendererTask task = currentTask;
		if (task != null && !(task instanceof PollingTask)) {
			LoggerWrap.getLogger(clazz).info(
					"Finishing: " + task.toString() + ", reason: "
							+ ((task.didFail()) ? "failed" : why));
		}

		currentTask = null;
		occupied = false;
	}

	/**
	 * Start new task.
	 */
	public void startNewTask() {
		// Call this only while the queue is non-empty, as run() does. poll() on an empty queue
		// returns null.
		MediaRendererTask task = taskQueue.poll();
		if (task == null) {
			return;
		}
		currentTask = task;
		taskStart = Calendar.getInstance().getTimeInMillis();
		occupied = true;
		task.start();

	}

	/**
	 * Clear.
	 */
	public void clear() {
		taskQueue.clear();

		// The queue is emptied first, so the loop cannot start a queued task once occupied turns
		// false.
		finishCurrentTask("clear");
	}

	/**
	 * Run.
	 */
	public void run() {
		LoggerWrap.getLogger(clazz).info("Starting task manager");
		while (shouldRun) {
			if (occupied) {
				long now = Calendar.getInstance().getTimeInMillis();
				MediaRendererTask task = currentTask;

				// Finish is checked before failure and timeout. A task that is done but past its
				// timeout still ends as "ended".
				if (task == null) {
					occupied = false;
				} else if (task.didFinish()) {
					finishCurrentTask("ended");
				} else if (task.didFail()) {
					finishCurrentTask("failed");

				} else if (now - taskStart > task.getTimeout()) {
					// Checks run every 500 ms, so a timeout is noticed up to about 500 ms late.
					// For example, with a 5000 ms timeout the task is dropped between 5000 and
					// 5500 ms.
					finishCurrentTask("timeout");
				}

			} else if (!taskQueue.isEmpty()) {
				startNewTask();
			} else if (!isPaused) {
				// The poll only starts on the next pass, at least SLEEP_TIME later.
				addTask(new PollingTask());
			}

			try {
				sleep(SLEEP_TIME);
			} catch (Exception e) {
			}
		}

		LoggerWrap.getLogger(clazz).warn("Task Manager stopped working...");
	}

	/**
	 * Sets the checks if is paused.
	 *
	 * @param pause the new checks if is paused
	 */
	public void setIsPaused(boolean pause){
		isPaused = pause;
	}
}
