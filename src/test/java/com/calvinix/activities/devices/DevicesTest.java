package com.calvinix.activities.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvinix.NetworkService;
import com.calvinix.SignedIn;
import com.calvinix.host.Device;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.Tv;
import com.calvinix.network.upnp.UPnPController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	public static final String TV_ROW = "TextView \"Living room TV\"";

	/** The test LAN's renderer is listed with the account's rules, found again on Refresh, shows the splash when selected, and is let go on Deselect. */
	@Test
	public void rendererIsFoundRefreshedSelectedAndDeselected() {
		Device d = SignedIn.start("devices@example.com");
		d.tap("Devices");
		assertTrue(Tv.waitFor(d, TV_ROW, 60000).contains(TV_ROW));

		String screen = d.tap("Refresh").screen();
		assertTrue(screen, !screen.contains(TV_ROW));
		screen = Tv.waitFor(d, TV_ROW, 60000);
		assertTrue(screen, screen.contains(TV_ROW) && screen.contains("#rightButton \"Refresh\"") && !screen.contains("progressBarDevices"));

		long mark = Tv.mark();
		screen = d.tap("Living room TV").screen();
		assertTrue(screen, screen.contains("#selectedTextView \"Living room TV\""));
		assertEquals("GMediaRender", UPnPController.getCurrentDeviceAlias());
		// the account's device record says the renderer is fed through the phone's proxy
		String splash = "AVTransportURI: http://" + Device.lanAddress().getHostAddress() + ":" + NetworkService.PROXY_PORT + "/CalviNix__";
		// a picture may end as soon as the TV has read it, so its URI is the proof
		String log = Tv.waitForLog(d, mark, "Set uri to 'http://", 10000);
		assertTrue(log, log.contains(splash) && log.contains("Set uri to 'http://"));

		screen = d.tap("Deselect").screen();
		assertTrue(screen, screen.contains("#selectedTextView \"None selected\"") && screen.contains(TV_ROW));
		assertNull(PlaybackController.isAirPlayDevice());
	}
}
