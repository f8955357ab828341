/*
 * Stops playback on the current renderer and, when built with deselect true, deselects the device
 * once doneStop reports the stop.
 */
package com.calvinix.network.upnp.tasks;

import com.calvinix.network.PlaybackController;
import com.calvinix.network.airplay.AirPlayController;
import com.calvinix.network.upnp.UPnPController;

public class StopTask extends MediaRendererTask {
	
	boolean deselect = false;

	public StopTask(boolean deselect) {
		this.setName("StopTask | Task");
		this.deselect = deselect;
	}

	@Override
	public void run() {
		try {
			if(PlaybackController.isAirPlayDevice()) {
				AirPlayController.stopPlayback(5);
			}
			else {
				UPnPController.stop(5);
			}
		}
		catch (NullPointerException e) {
			// Finishing here skips doneStop, so no deselection happens on this path.
			finish();
			return;
		}
	}
	
	@Override
	public String toString() {
		return "Stop Task";
	}
	
	public void doneStop() {
		finish(); 
		
		// deselect device if requested
		if(deselect) {
			PlaybackController.deselectDevice();
		}
	}
}
