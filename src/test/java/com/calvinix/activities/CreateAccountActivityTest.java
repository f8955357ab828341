package com.calvinix.activities;

import static org.junit.Assert.assertTrue;

import com.calvinix.host.Device;
import com.calvinix.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {

	private static Device done(Device d, String email, String password, String repeat) {
		d.type("emailField", email).type("passwordField", password).type("repeatField", repeat);
		return d.tap("Done").settle(1000);
	}

	private static void shows(Device d, String name) {
		String screen = d.screen();
		assertTrue(screen, d.dialogs().size() == 1 && screen.contains(CommonUtils.getStringFromRes(name)));
		d.tap("OK");
	}

	/** The checks in order, then the account is created and the tabs open; the address is then taken. */
	@Test
	public void createAccountFromTheSplash() {
		Device d = new Device().start().tap("Create account");
		assertTrue(d.screen(), d.top() instanceof CreateAccountActivity);

		done(d, "create@example", "abc", "abc");
		shows(d, "CAEmailFormat");
		done(d, "create@example.com", "abc", "abc");
		shows(d, "CAPasswordShort");
		done(d, "create@example.com", "secret1", "secret2");
		shows(d, "CAPasswordMatchErr");

		// a top-level domain of more than four letters and a hyphen in the password are taken
		done(d, "create@example.studio", "se-cret1", "se-cret1");
		shows(d, "CAAccountCreated");
		d.settle(2000);
		assertTrue(d.screen(), d.top() instanceof MainTabActivity);

		// back on the form, the same address is no longer available
		d.tap("#button_done").menu("finishEntry");
		assertTrue(d.screen(), d.top() instanceof CreateAccountActivity);
		done(d, "create@example.studio", "secret1", "secret1");
		shows(d, "CAEmailInDatabase");
	}
}
