package com.calvinix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import com.calvinix.NetworkService;
import com.calvinix.SignedIn;
import com.calvinix.host.AppServices;
import com.calvinix.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the device runner: the phone is in touch mode
public class MainTabActivityTest {

	/** The menu opens the settings page on the MyCalviNix tab; Back twice on a root page exits and stops the network services. */
	@Test
	public void settingsFromMenuThenDoubleBackExits() {
		Device d = SignedIn.start("j6@calvi.org");
		ComponentName service = new ComponentName(d.app(), NetworkService.class);
		assertTrue(AppServices.running().containsKey(service));
		d.menu("settings");
		assertEquals(2, MainTabActivity.tabHost.getCurrentTab());
		assertNotNull(d.screen(), d.find("Send feedback log"));
		d.back().back();
		String screen = d.screen();
		assertTrue(screen, screen.contains("Please click BACK again to exit") && d.top() instanceof MainTabActivity);
		d.back();
		screen = d.screen();
		assertTrue(screen, screen.contains("finished: MainTabActivity"));
		assertFalse(AppServices.running().containsKey(service));
		assertTrue(CalviNixActivity.instance.isFinishing());
	}
}
