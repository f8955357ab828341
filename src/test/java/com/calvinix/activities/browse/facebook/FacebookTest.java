/*
 * Walks a signed-in device through the Facebook browser by tapping labels and reading the screen
 * dump, checking the rows each list shows. It covers my albums, tagged photos, friends' albums and
 * videos, tagged videos and a video's details. It returns to earlier screens by tapping labels
 * such as "Facebook" rather than pressing Back. The SDK's current access token carries the sign-in
 * from the first tap to Log out.
 */
package com.calvinix.activities.browse.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.calvinix.SignedIn;
import com.calvinix.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/** Sign in, my albums → photos → play prompt, tagged photos, friends' albums and videos (with icons),
	 *  tagged videos, video details → watch, log out. */
	@Test
	public void signedInUserBrowsesPhotosAndVideos() {
		Device d = SignedIn.start("fb@example.com");
		d.tap("Facebook").settle(1500);
		// After the first settle the token belongs to user "100"; every later list depends on this
		// sign-in.
		assertEquals("100", AccessToken.getCurrentAccessToken().getUserId());

		String screen = d.tap("My photos").settle(1000).screen();
		assertTrue(screen, screen.contains("row 0: Holidays |") && screen.contains("row 1: Garden |"));
		screen = d.tap("Holidays").settle(1000).screen();
		// Rows count from 0, so "row 2" present and "row 3" absent means the album holds exactly
		// three photos.
		assertTrue(screen, screen.contains("row 2: ") && !screen.contains("row 3: "));
		screen = d.row("mainGridview", 0).screen();
		// Tapping a grid cell asks for a playback device before anything is shown.
		assertTrue(screen, screen.contains("Choose a device"));
		d.tap("Cancel").tap("My Photos").tap("Facebook");

		screen = d.tap("Tagged photos").settle(1000).screen();
		assertTrue(screen, screen.contains("row 0: ") && !screen.contains("row 1: "));
		screen = d.tap("Facebook").tap("Friends' photos").settle(1500).screen();
		assertTrue(screen, screen.contains("row 0: Bob Lake |") && !screen.contains("row 1: "));
		screen = d.tap("Bob Lake").settle(1000).screen();
		// Bob Lake's albums list "Mountains" without the user's own "Holidays", so a friend's
		// albums are not mixed with the user's.
		assertTrue(screen, screen.contains("row 0: Mountains |") && !screen.contains("Holidays"));

		screen = d.tap("Friends' Photos").tap("Facebook").tap("Friends' videos").settle(1500).screen();
		assertTrue(screen, screen.contains("row 0: Bob Lake |") && screen.contains("row 1: Dan Ford |"));
		screen = d.tap("Dan Ford").settle(1000).screen();
		assertTrue(screen, screen.contains("row 0: Snow day |") && !screen.contains("row 1: "));
		screen = d.tap("Friends' Videos").tap("Facebook").tap("Tagged videos").settle(1000).screen();
		assertTrue(screen, screen.contains("row 0: Ann on the bike |") && !screen.contains("row 1: "));

		screen = d.tap("Facebook").tap("My videos").settle(1000).tap("Birthday cake").screen();
		// The details screen puts the video's date in #dateText in this raw timestamp form.
		assertTrue(screen, screen.contains("#dateText \"2016-06-01T18:00:00+0000\""));
		screen = d.tap("Watch now").screen();
		assertTrue(screen, screen.contains("Choose a device"));
		d.tap("Cancel").tap("Log out");
		// Log out clears the SDK's current token.
		assertNull(AccessToken.getCurrentAccessToken());
	}
}
