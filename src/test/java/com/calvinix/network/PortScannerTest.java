package com.calvinix.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvinix.SignedIn;
import com.calvinix.common.Pair;
import com.calvinix.host.Device;
import com.calvinix.network.upnp.UPnPController;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.jupnp.model.meta.RemoteDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortScannerTest {

	static final String ROW = "TextView \"Bedroom TV\"";

	/** The test LAN's Bedroom TV (stubs/lan/bedroom-tv) answers searches but never announces itself; DeviceHistory keeps its address, and when its searches go unanswered, Refresh's port scan alone lists it again, and it can be selected. */
	@Test
	public void knownRendererIsFoundWithoutSsdp() throws IOException {
		Device d = SignedIn.start("portscan@example.com");
		assertTrue(Tv.waitFor(d.tap("Devices"), ROW, 15000).contains(ROW));
		RemoteDevice tv = (RemoteDevice) UPnPController.renderersList.get("Bedroom TV").o2;
		URL descriptor = tv.getIdentity().getDescriptorURL();
		assertEquals("/dmr.xml", descriptor.getPath());
		boolean known = false;
		for (Pair<String, Integer> p : DeviceHistory.getKnownDevices())
			known |= p.first.equals(descriptor.getHost()) && p.second.intValue() == descriptor.getPort();
		assertTrue(known);

		// with its searches unanswered (stubs/lan/bedroom-tv mute), Refresh lists it through the port scan alone
		File mute = new File("target/lan/bedroom-tv.mute");
		try {
			mute.createNewFile();
			d.settle(3000);
			assertTrue(Tv.waitFor(d.tap("Refresh"), ROW, 15000).contains(ROW));
		} finally {
			mute.delete();
		}
		assertTrue(d.tap("Bedroom TV").screen().contains("#selectedTextView \"Bedroom TV\""));
		assertTrue(Tv.transportState().length() > 0);
	}
}
