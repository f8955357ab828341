/*
 * Resumes playback on the current renderer through AirPlayController.rate(false, ...) or
 * UPnPController.play; run only sends the request, and donePlay finishes the task.
 */
package com.calvinix.network.upnp.tasks;

import com.calvinix.network.PlaybackController;
import com.calvinix.network.airplay.AirPlayController;
import com.calvinix.network.upnp.UPnPController;

public class PlayTask extends MediaRendererTask {

	public PlayTask() {
		this.setName("PlayTask | Task");
	}

	@Override
	public void run() {
		try {
			if(PlaybackController.isAirPlayDevice()) {
				AirPlayController.rate(false,5);
			}
			else {
				UPnPController.play(5);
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
		return "Play Task";
	}
	
	public void donePlay() {
		finish();
	}
}
