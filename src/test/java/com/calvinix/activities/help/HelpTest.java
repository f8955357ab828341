package com.calvinix.activities.help;

import static org.junit.Assert.assertTrue;

import com.calvinix.SignedIn;
import com.calvinix.activities.MainTabActivity;
import com.calvinix.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/** Tab 4 shows the help text and the app's version; Back there asks for a second Back to exit. */
	@Test
	public void helpTabShowsTextAndVersion() {
		Device d = SignedIn.start("help@example.com");
		String screen = d.tap("Help").screen();
		assertTrue(screen, screen.contains("#titleText \"Help\"") && screen.contains("#helpText \"CalviNix plays")
				&& screen.contains("#versionText \"Version 0.92"));
		screen = d.back().screen();
		assertTrue(screen, screen.contains("toast: Please click BACK again to exit") && d.top() instanceof MainTabActivity);
	}
}
