/*
 * Asks the UPnP renderer for its mute state; run only sends the request, and doneGetMute marks the
 * task finished.
 */
package com.calvinix.network.upnp.tasks;

import com.calvinix.network.upnp.UPnPController;

public class GetMuteTask extends MediaRendererTask {

	public GetMuteTask() {
		this.setName("GetMuteTask | Task");
	}

	@Override
	public void run() {
		UPnPController.getMute(5);
	}
	
	@Override
	public String toString() {
		return "GetMute Task";
	}
	
	public void doneGetMute() {
		finish();
	}
}
