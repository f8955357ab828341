package com.calvinix.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvinix.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** J1: the launcher shows the splash with Login and Create account. */
	@Test
	public void splashOffersLoginAndCreateAccount() {
		Device d = new Device().start();
		String screen = d.screen();
		System.out.println(screen);
		assertTrue(screen, d.top() instanceof CalviNixActivity);
		assertNotNull(screen, d.find("Log in"));
		assertNotNull(screen, d.find("Create account"));
	}
}
