package com.calvinix.network.upnp.tasks;

import com.calvinix.network.PlaybackController;
import com.calvinix.network.airplay.AirPlayController;
import com.calvinix.network.upnp.UPnPController;
import com.calvinix.utils.CommonUtils;

public class PollingTask extends MediaRendererTask {

	private boolean xbmcWA;

	public PollingTask() {
		this.setName("PollingTask | Task");
	}

	@Override
	public void run() {

		try {
			if(PlaybackController.isAirPlayDevice()) {
				AirPlayController.getPlayState(5);
			}
			else {
				// When enabled, the media info is also fetched after the transport info
				xbmcWA = CommonUtils.hasWorkaroundEnabled("UseGetMediaInfoMetadata");

				UPnPController.getPositionInfo(5);
			}
		}
		catch (NullPointerException e) {
			// no renderer any more (deselected after this poll was queued): end, or the queue waits for the timeout
			failed();
		}
	}
	
	@Override
	public String toString() {
		return "Polling Task";
	}
	
	public void donePositionInfo() {
		UPnPController.getTransportInfo(5);
	}
	
	public void doneTransportInfo() {
		if(xbmcWA) {
			UPnPController.getMediaInfo(5);
		}
		else {
			finish();
		}
	}
	
	public void doneMediaInfo() {
		finish();
	}
}
