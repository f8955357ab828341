/*
 * Starts one playlist item on the renderer through a chain of asynchronous steps: run shows the
 * waiting indicator and sends the first command, and each done method sends the next. The UPnP
 * sequences are Standard (set URI, play), Stop (stop, set URI, play) and Reset (stop, reset, set
 * URI, play); AirPlay either plays at once or stops and then plays. donePlay ends the chain, while
 * a NullPointerException marks the task failed instead.
 */
package com.calvinix.network.upnp.tasks;

import android.os.SystemClock;

import com.calvinix.activities.myzappo.UserHistory;
import com.calvinix.activities.myzappo.VPHistory;
import com.calvinix.model.MediaItem;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.airplay.AirPlayController;
import com.calvinix.network.upnp.UPnPController;
import com.calvinix.sharing.Sharing;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

import java.util.List;

import org.jupnp.support.model.TransportState;

public class PlaybackTask extends MediaRendererTask {

	protected int position;
	protected MediaItem nextItem;
	protected MediaItem currentItem;
	private int size;
	private String sequence;
	boolean xbmcWA;
	private static final Class<?> clazz = PlaybackTask.class;

	/**
	 * Clamps position to the last index, so position 7 in a 3-item list becomes 2, then records
	 * the chosen item for sharing and history before the thread runs.
	 */
	public PlaybackTask(int position) {
		List<MediaItem> currentList = PlaybackController.getCurrentList();
		final int size = currentList.size(); // if position goes beyond size
		this.size = size;
		// revert to last item
		if (position >= size) {
			position = size - 1;
		}
		this.position = position;
		this.nextItem = currentList.get(position);
		this.currentItem = PlaybackController.getCurrentItem();
		Sharing.setMediaItem(nextItem);
		UserHistory.addToHistory(nextItem);
		if (nextItem.getAppType() == MediaItem.AppType.VIDEO_PODCAST) {
			VPHistory.addVPHistoryItem(nextItem);
		}
	}

	/**
	 * Leaves position and both items unset, so a subclass must fill them in before start, or run
	 * fails on nextItem.
	 */
	protected PlaybackTask() {
		this.setName("PlaybackTask | Task");
	}

	@Override
	public void run() {
		PlaybackController.nowPlayingHandler.sendShowWaiting();
		try {
			// A null current item leaves currentType null; the AirPlay branch treats that like
			// audio or video.
			MediaItem.Type currentType = null;
			if (currentItem != null) {
				currentType = currentItem.getType();
			}

			final MediaItem.Type nextType = nextItem.getType();

			// Current content that is neither audio nor video is replaced by playing directly;
			// otherwise playback stops first and doneStop starts the new item.
			if (PlaybackController.isAirPlayDevice()) {
				if (currentType != null && currentType != MediaItem.Type.AUDIO
						&& currentType != MediaItem.Type.VIDEO) {
					AirPlayController.play(position, 5);
				} else {
					AirPlayController.stopPlayback(5);
				}
			} else {
				sequence = CommonUtils.getPlaybackSequence(nextType,
						currentType);
				// A null alias throws NullPointerException here, which the catch turns into a
				// failed task.
				final String deviceAlias = UPnPController
						.getCurrentDeviceAlias();

				// A move between two SHOUTCAST items on these device aliases takes the Reset path,
				// whatever getPlaybackSequence returned.
				if ((deviceAlias.equals("ToshibaTV")
						|| deviceAlias.equals("SharpTV") || deviceAlias
						.equals("WDTV"))
						&& currentItem != null
						&& currentItem.getAppType() == MediaItem.AppType.SHOUTCAST
						&& nextItem.getAppType() == MediaItem.AppType.SHOUTCAST) {
					sequence = "Reset";
				}
	
				if (sequence != null) {
					LoggerWrap.getLogger(clazz).info("Starting " + sequence + " sequence");
					if(sequence.equals("Standard")) {
						UPnPController.setAVTransportURI(position, 5);
					}
					else if(sequence.equals("Stop") || sequence.equals("Reset")) {
						// Stop Bug workaround
						if(PlaybackController.getTransportState() == TransportState.STOPPED && CommonUtils.hasWorkaroundEnabled("DontStopWhenAlreadyStopped")) {
							// With the workaround on and the transport already stopped, the stop
							// command is skipped and doneStop runs directly on this thread.
							LoggerWrap.getLogger(clazz).warn("Don't stopped when already stopped.");
							doneStop();
						}
						else {
							UPnPController.stop(5);
						}
					}
				}
				else {
					LoggerWrap.getLogger(clazz).warn("Unknown sequence, failing!");
					// A null sequence marks the task failed without finishing it.
					this.failed();
				}
			}
		} catch (NullPointerException e) {
			LoggerWrap.getLogger(clazz).error("NPE in playback task run, failing!");
			this.failed();
		}

	}

	@Override
	public String toString() {
		return "Playback Task";
	}

	public void doneStop() {
		try {
			if (PlaybackController.isAirPlayDevice()) {
				AirPlayController.play(position, 5);
			} else {
				delay();
				// Stop goes straight to setting the URI, while Reset first resets the renderer and
				// sets the URI later in doneReset.
				if (sequence.equals("Stop")) {
					UPnPController.setAVTransportURI(position, 5);
				} else if (sequence.equals("Reset")) {
					UPnPController.reset();
				}
			}
		} catch (NullPointerException e) {
			LoggerWrap.getLogger(clazz).error("NPE in playback task done stop, failing!");
			this.failed();
		}
	}

	public void doneSetAVTransport() {
		try {
			if (PlaybackController.isAirPlayDevice()) {
				AirPlayController.rate(false, 5);
			} else {
				delay();
				final MediaItem.Type currentItemTypeNext = this.nextItem
						.getType();
				final String deviceAlias = UPnPController
						.getCurrentDeviceAlias();

				// On WDTV, images are not sent a separate play unless the
				// transport is stopped
				if (deviceAlias.equals("WDTV")
						&& currentItemTypeNext == MediaItem.Type.IMAGE
						&& PlaybackController.getTransportState() != TransportState.STOPPED) {
					donePlay();
				} else {
					UPnPController.play(5);
				}
			}
		} catch (NullPointerException e) {
			LoggerWrap.getLogger(clazz).error("NPE in playback task done setAVTransport, failing!");
			this.failed();
		}
	}

	public void donePlay() {
		PlaybackController.nowPlayingHandler.sendUpdateWaiting(); // hides
		// Waiting
		// Dialog
		this.finish();
	}

	/**
	 * Continues the Reset sequence after the renderer reset: delay, then set the URI, which leads
	 * on to doneSetAVTransport.
	 */
	public void doneReset() {
		delay();
		UPnPController.setAVTransportURI(position, 5);
	}

	/**
	 * Sleeps the calling thread only when the DelayAfterAction workaround is on: 1000 ms normally,
	 * or 3000 ms when the item being replaced is an image.
	 */
	private void delay() {
		if (CommonUtils.hasWorkaroundEnabled("DelayAfterAction")) {
			long time = 1000; 
			// Longer delay when the current item is an image
			if (currentItem != null && currentItem.getType() == MediaItem.Type.IMAGE) {
				time = 3000;	
			} 
			LoggerWrap.getLogger(clazz).info("Delaying " + time + "ms");
			SystemClock.sleep(time);
		}
	}

	private void delay(long delayMillis) {
		LoggerWrap.getLogger(clazz).info("Delaying " + delayMillis + "ms");
		SystemClock.sleep(delayMillis);
	}

}
