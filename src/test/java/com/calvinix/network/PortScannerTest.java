package com.calvinix.network;

import static org.junit.Assert.assertTrue;

import com.calvinix.SignedIn;
import com.calvinix.activities.devices.DevicesTest;
import com.calvinix.common.Pair;
import com.calvinix.host.Device;
import com.calvinix.network.upnp.UPnPController;

import java.net.URL;

import org.jupnp.model.meta.RemoteDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortScannerTest {

	/** J33: the renderer's address is kept in DeviceHistory, and once the registry has forgotten it, the port scan alone (no SSDP search) lists it again. */
	@Test
	public void knownRendererIsFoundWithoutSsdp() {
		Device d = SignedIn.start("portscan@example.com");
		Tv.waitFor(d.tap("Devices"), DevicesTest.TV_ROW, 15000);
		URL descriptor = ((RemoteDevice) UPnPController.renderersList.values().iterator().next().o2).getIdentity().getDescriptorURL();
		boolean known = false;
		for (Pair<String, Integer> p : DeviceHistory.getKnownDevices())
			known |= p.first.equals(descriptor.getHost()) && p.second.intValue() == descriptor.getPort();
		assertTrue(DeviceHistory.getKnownDevices().toString(), known);

		// the TV's own SSDP announcements may bring it back meanwhile: forget it until the list has let it go
		String screen = "";
		for (int i = 0; i < 3 && !screen.endsWith("no row"); i++) {
			UPnPController.upnpService.getRegistry().removeAllRemoteDevices();
			screen = d.settle(6000).screen();
			screen += screen.contains(DevicesTest.TV_ROW) ? "" : "no row";
		}
		assertTrue(screen, screen.endsWith("no row"));
		PortScanner.scanPorts();
		screen = Tv.waitFor(d, DevicesTest.TV_ROW, 15000);
		assertTrue(screen, screen.contains(DevicesTest.TV_ROW));
	}
}
