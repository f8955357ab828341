/*
 * Sends a volume change to the current renderer through AirPlayController or UPnPController,
 * depending on the device kind; run only issues the request.
 */
package com.calvinix.network.upnp.tasks;

import com.calvinix.network.PlaybackController;
import com.calvinix.network.airplay.AirPlayController;
import com.calvinix.network.upnp.UPnPController;

public class ChangeVolumeTask extends MediaRendererTask {

	private long volume;
	
	public ChangeVolumeTask(long volume) {
		this.volume = volume;
		this.setName("ChangeVolumeTask | Task");
	}

	@Override
	public void run() {
		try {
			if(PlaybackController.isAirPlayDevice()) {
				AirPlayController.changeVolume(volume,5);
			}
			else {
				UPnPController.changeVolume(volume,5);
			}
		}
		catch (NullPointerException e) {
			// A NullPointerException ends the task as finished rather than failed, without waiting
			// for doneChangedVolume.
			finish();
			return;
		}
	}
	
	@Override
	public String toString() {
		return "Change Volume Task";
	}
	
	public void doneChangedVolume() {
		finish();
	}
}
