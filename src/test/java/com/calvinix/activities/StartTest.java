package com.calvinix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.calvinix.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The launcher shows the splash with Login and Create account. */
	@Test
	public void splashOffersLoginAndCreateAccount() {
		Device d = new Device().start();
		String screen = d.screen();
		System.out.println(screen);
		assertTrue(screen, d.top() instanceof CalviNixActivity);
		assertNotNull(screen, d.find("Log in"));
		assertNotNull(screen, d.find("Create account"));
	}

	/** Started with a push payload (flag 1), the splash shows its dialog once; Open hands the link on. */
	@Test
	public void payloadWithLinkShowsItsDialog() {
		Bundle payload = new Bundle();
		payload.putString("FLAG", "1");
		payload.putString("TITLE", "News");
		payload.putString("MESSAGE_TITLE", "New channels");
		payload.putString("DESCRIPTION", "Ten new channels this week.");
		payload.putString("LINK", "http://www.vendor-site.example/news");
		Device d = new Device();
		Intent launch = d.app().getPackageManager().getLaunchIntentForPackage(d.app().getPackageName());
		d.start(launch.putExtra("PAYLOAD", payload));
		String screen = d.screen();
		System.out.println(screen);
		assertNotNull(screen, d.find("New channels"));
		assertNotNull(screen, d.find("Ten new channels this week."));
		d.tap("Open");
		assertEquals(d.screen(), "http://www.vendor-site.example/news", d.handedOn.get(0).getDataString());
		assertTrue(d.dialogs().isEmpty());
		assertNotNull(d.find("Log in"));
		// back in the app, the message is not shown again
		d.home().reopen();
		assertTrue(d.screen(), d.dialogs().isEmpty());
	}
}
