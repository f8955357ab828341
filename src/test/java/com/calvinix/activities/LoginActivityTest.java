package com.calvinix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvinix.SignedIn;
import com.calvinix.host.Device;
import com.calvinix.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	static final String EMAIL = "login@example.com";

	private static String text(Device d, String id) {
		return ((TextView) d.find("#" + id)).getText().toString();
	}

	/** From the main tabs back to the splash (promo closed, Finish), then Log in. */
	private static Device toLogin(Device d) {
		if (d.find("#button_done") != null)
			d.tap("#button_done");
		d.menu("finishEntry").back().tap("Log in");
		assertTrue(d.screen(), d.top() instanceof LoginActivity);
		return d;
	}

	/** An account made through the app signs in from the splash; messages for a wrong password and empty fields; remember me off and on. */
	@Test
	public void signInFromTheSplash() {
		Device d = toLogin(SignedIn.start(EMAIL));

		d.type("passwordField", "wrong99").tap("Sign in");
		assertNotNull(d.screen(), d.find(CommonUtils.getStringFromRes("ZTVRecognizeErr")));
		d.tap("OK");
		assertEquals("", text(d, "passwordField"));

		// remember me off: signed in, nothing kept for next time
		d.type("passwordField", SignedIn.PASSWORD).tap("#rememberMeToggle").tap("Sign in").settle(2000);
		assertTrue(d.screen(), d.top() instanceof MainTabActivity);
		toLogin(d);
		assertEquals("", text(d, "emailField"));
		d.tap("Sign in");
		assertNotNull(d.screen(), d.find(CommonUtils.getStringFromRes("ZTVEnterEmailPassword")));
		d.tap("OK");

		// remember me on (the default)
		d.type("emailField", EMAIL).type("passwordField", SignedIn.PASSWORD).tap("Sign in").settle(2000);
		String screen = d.screen();
		System.out.println(screen);
		assertTrue(screen, d.top() instanceof MainTabActivity);
		// token and plist kept for a restart
		SharedPreferences restart = d.app().getSharedPreferences("CalviNix-autorestart", 0);
		assertTrue(CommonUtils.token.length() > 1);
		assertEquals(CommonUtils.token, restart.getString("token", null));
		assertTrue(CommonUtils.decodeBase64(restart.getString("plist", "")).contains("RendererWorkarounds"));
		SharedPreferences sp = d.app().getSharedPreferences("CalviNix-", 0);
		assertEquals(EMAIL, sp.getString("zappoEmail", null));
		assertEquals(SignedIn.PASSWORD, sp.getString("zappoPassword", null));
		toLogin(d);
		assertEquals(EMAIL, text(d, "emailField"));
		assertEquals(SignedIn.PASSWORD, text(d, "passwordField"));
	}

	/** Forgot password opens the recovery page in a WebView; Back closes it. */
	@Test
	public void forgotPasswordShowsTheRecoveryPage() {
		Device d = new Device().start().tap("Log in").tap("Forgot password");
		assertTrue(d.screen(), d.top() instanceof RecoverPasswordActivity);
		WebView page = (WebView) d.find("#recoveryView");
		assertEquals("https://www.vendor-site.example/recover.php", shadowOf(page).getLastLoadedUrl());
		d.tap("Back");
		assertTrue(d.screen(), d.top() instanceof LoginActivity);
	}
}
