package com.calvinix.reports;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvinix.SignedIn;
import com.calvinix.host.Device;
import com.calvinix.web.AppWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the device runner: the phone is in touch mode
public class CrashReportTest {

	static final String PROMPT = "CalviNix stopped unexpectedly last time. Do you want to send us the log?";

	/** The feedback log from the settings page is uploaded; a crash in a thread or on the main thread restarts the app,
	 *  whose prompt uploads the crash log. */
	@Test
	public void feedbackThenCrashReportAreUploaded() {
		Device d = SignedIn.start("j7@calvi.org");
		d.menu("settings").tap("Send feedback log").type("field", "tabs flicker").tap("Send log").settle(2000);
		String log = AppWebService.uploadedLogs.get(AppWebService.uploadedLogs.size() - 1);
		assertTrue(log, log.contains("j7@calvi.org%20[FEEDBACK]") && log.endsWith("\ntabs flicker"));
		d.menu("Crash in thread").settle(2500);
		assertTrue(d.ended());
		d.relaunch();
		assertNotNull(d.screen(), d.find(PROMPT));
		d.tap("OK").settle(2000);
		log = AppWebService.uploadedLogs.get(AppWebService.uploadedLogs.size() - 1);
		assertTrue(log, log.contains("[CRASH]") && log.contains("Cause:") && log.contains("ArithmeticException"));
		d.tap("OK").tap("Log in").type("emailField", "j7@calvi.org").type("passwordField", SignedIn.PASSWORD).tap("Sign in");
		d.menu("Crash now");
		assertTrue(d.ended());
		assertNotNull(d.relaunch().screen(), d.find(PROMPT));
	}
}
