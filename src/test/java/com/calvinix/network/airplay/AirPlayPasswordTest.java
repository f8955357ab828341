package com.calvinix.network.airplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvinix.host.Device;
import com.calvinix.network.PlaybackController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Apart from AirPlayTest, in a JVM of its own: the app asks once until a password is given. "Den AirPlay" asks for 1234. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayPasswordTest {

	/** The first 401 asks for the password; after a wrong one it asks again, after the right one the requests pass. */
	@Test
	public void passwordIsAskedOnUnauthorized() {
		Device d = AirPlayTest.devices("password");
		d.tap("Den AirPlay").settle(2000);
		assertTrue(d.screen(), d.screen().contains("Type the AirPlay password of the device"));
		// when a poll meets the first 401 before the splash does, the splash's "Waiting for the device…" opens over
		// the password dialog, and goes after its 10 s
		for (long end = System.currentTimeMillis() + 15000; d.find("OK") == null && System.currentTimeMillis() < end; )
			d.settle(250);
		d.type("field", "999").tap("OK").settle(2000);
		assertTrue(d.screen(), d.screen().contains("Type the AirPlay password of the device"));
		assertNull(PlaybackController.getCurrentTime());
		d.type("field", "1234").tap("OK").settle(2000);
		assertNotNull(PlaybackController.getCurrentTime());
		assertFalse(d.screen(), d.screen().contains("Type the AirPlay password"));
	}
}
