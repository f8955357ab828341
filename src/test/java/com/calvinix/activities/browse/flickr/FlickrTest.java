package com.calvinix.activities.browse.flickr;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.calvinix.SignedIn;
import com.calvinix.host.Device;
import com.calvinix.network.Tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlickrTest {

	/** Search (and one with no results), interesting photos, popular tags → photos, the viewer's slideshow,
	 *  favourite and TV toggle, then my photos after the OAuth sign-in in the WebView (photostream and sets, a set's photos, log out). */
	@Test
	public void browsesSearchesAndSignsInForOwnPhotos() {
		Device d = SignedIn.start("flickr@example.com");
		String screen = d.tap("Flickr").tap("Search").type("#search", "cat").key(KeyEvent.KEYCODE_ENTER).settle(1500).screen();
		assertTrue(screen, screen.contains("#titleText \"cat\"") && screen.contains("row 2: ") && !screen.contains("row 3: "));
		screen = d.tap("#leftButton").type("#search", "zebra").key(KeyEvent.KEYCODE_ENTER).settle(1000).screen();
		assertTrue(screen, screen.contains("No photos found."));
		screen = d.tap("#leftButton").tap("#leftButton").tap("Interesting").settle(1500).screen();
		assertTrue(screen, screen.contains("row 7: ") && !screen.contains("row 8: "));

		long mark = Tv.mark();
		Tv.select(d).tap("Browse").row("mainGridview", 0).settle(1500).tap("#photoTVToggle").tap("Living room TV");
		assertTrue(Tv.waitForLog(d, mark, "/Flickr__", 15000).contains("/Flickr__"));
		screen = d.tap("#photoTVToggle").tap("#leftButton").tap("#leftButton").tap("Popular tags").settle(1000).tap("animals").settle(1500).screen();
		assertTrue(screen, screen.contains("row 4: ") && !screen.contains("row 5: "));
		// leaving the app and coming back keeps the loaded grid, and then the viewer's slideshow
		screen = d.home().reopen().screen();
		assertTrue(screen, screen.contains("row 4: "));
		screen = d.row("mainGridview", 1).settle(1500).screen();
		assertTrue(screen, screen.contains("\"2 of 5\""));
		screen = d.home().reopen().tap("#photoSlideToggle").settle(16000).screen(); // the TV stepped the interval to 15 s
		assertTrue(screen, screen.contains("\"3 of 5\""));
		screen = d.tap("#photoSlideToggle").tap("Add").screen();
		assertTrue(screen, screen.contains("#rightButton \"Remove\""));
		screen = d.tap("Remove").screen();
		assertTrue(screen, screen.contains("#rightButton \"Add\""));

		d.tap("#leftButton").tap("#leftButton").tap("#leftButton");
		screen = d.tap("My photos").tap("Log in").settle(2000).screen();
		assertTrue(screen, screen.contains("row 0: Your photostream | 1 photo |") && screen.contains("row 1: Cats at home | 2 photos |")
				&& screen.contains("row 2: Trip north | 1 photo |"));
		screen = d.tap("Cats at home").settle(1500).screen();
		assertTrue(screen, screen.contains("#titleText \"Cats at home\"") && screen.contains("row 1: ") && !screen.contains("row 2: "));
		d.tap("#leftButton").tap("Log out");
		assertNull(FlickrActivity.restoreAuth());
	}
}
