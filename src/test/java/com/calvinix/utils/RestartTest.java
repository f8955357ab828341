package com.calvinix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvinix.SignedIn;
import com.calvinix.activities.MainTabActivity;
import com.calvinix.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the device runner: the phone is in touch mode
public class RestartTest {

	/** The phone reclaims the app in the background; reopened from its saved state, the app restarts itself
	 *  (restartApplication) and comes back signed in, on the stored tab and page. */
	@Test
	public void restartLogsInAgainOnStoredTabAndPage() {
		Device d = SignedIn.start("j5@calvi.org");
		d.menu("settings").home().reclaim();
		try {
			d.reopen();
			fail("the app did not exit");
		} catch (Device.ProcessEnded e) {
		}
		d.relaunch();
		String screen = d.screen();
		assertFalse(screen, screen.contains("Log in"));
		assertTrue(screen, d.top() instanceof MainTabActivity);
		assertEquals(2, MainTabActivity.tabHost.getCurrentTab());
		assertNotNull(screen, d.find("Send feedback log"));
	}
}
