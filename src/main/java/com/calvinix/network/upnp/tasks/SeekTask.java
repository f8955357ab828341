/*
 * Seeks the current renderer to the time string given at construction; UPnP receives the string
 * unchanged, while AirPlay receives CommonUtils.getSeconds of it, and doneSeek finishes the task.
 */
package com.calvinix.network.upnp.tasks;

import com.calvinix.network.PlaybackController;
import com.calvinix.network.airplay.AirPlayController;
import com.calvinix.network.upnp.UPnPController;
import com.calvinix.utils.CommonUtils;

public class SeekTask extends MediaRendererTask {

	private String time;
	
	public SeekTask(String time) {
		this.time = time;
		this.setName("SeekTask | Task");
	}

	@Override
	public void run() {

		try {
			if(PlaybackController.isAirPlayDevice()) {
				AirPlayController.seek(CommonUtils.getSeconds(time), 5);
			}
			else {
				UPnPController.seek(time);
			}
		}
		catch (NullPointerException e) {
			// A NullPointerException ends the task as finished, not failed.
			finish();
			return;
		}
	}
	
	@Override
	public String toString() {
		return "Seek Task";
	}
	
	public void doneSeek() {
		finish();
	}

}
