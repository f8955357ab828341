/*
 * Pauses playback on the current renderer through AirPlayController.rate(true, ...) or
 * UPnPController.pause; run only sends the request, and donePause finishes the task.
 */
package com.calvinix.network.upnp.tasks;

import com.calvinix.network.PlaybackController;
import com.calvinix.network.airplay.AirPlayController;
import com.calvinix.network.upnp.UPnPController;

public class PauseTask extends MediaRendererTask {

	public PauseTask() {
		this.setName("PauseTask | Task");
	}

	@Override
	public void run() {
		try {
			if(PlaybackController.isAirPlayDevice()) {
				AirPlayController.rate(true,5);
			}
			else {
				UPnPController.pause(5);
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
		return "Pause Task";
	}
	
	public void donePause() {
		finish();
	}
}
