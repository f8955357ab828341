/*
 * Sets the UPnP renderer's mute flag to the constructor value; run only sends the request, and
 * doneMute marks the task finished.
 */
package com.calvinix.network.upnp.tasks;

import com.calvinix.network.upnp.UPnPController;

public class MuteTask extends MediaRendererTask {

	private boolean mute;
	
	public MuteTask(boolean mute) {
		this.mute = mute;
		this.setName("MuteTask | Task");
	}

	@Override
	public void run() {
		UPnPController.mute(mute, 5);
	}
	
	@Override
	public String toString() {
		return "Mute Task";
	}
	
	public void doneMute() {
		finish();
	}
}
