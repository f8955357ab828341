package com.calvinix;

import com.calvinix.activities.MainTabActivity;
import com.calvinix.host.Device;

import static org.junit.Assert.assertTrue;

/** Starts the app and creates an account through its own screens, ending on the main tabs. */
public class SignedIn {

	public static final String PASSWORD = "secret1";

	public static Device start(String email) {
		Device d = new Device().start();
		d.tap("Create account");
		d.type("emailField", email).type("passwordField", PASSWORD).type("repeatField", PASSWORD);
		d.tap("Done");
		// the account is made by the web service in the background: a loaded machine answers later
		for (int i = 0; i < 30 && d.find("OK") == null; i++)
			d.settle(500);
		d.tap("OK").settle(2000);
		assertTrue(d.screen(), d.top() instanceof MainTabActivity);
		if (d.find("#button_done") != null)
			d.tap("#button_done");
		return d;
	}
}
