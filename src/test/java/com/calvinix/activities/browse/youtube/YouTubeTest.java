/*
 * One Robolectric test walks the YouTube section of a signed-in Device as a single chain. Each
 * step taps, types or scrolls, then settles for the given milliseconds so loads can finish, and
 * reads the screen dump as text to check rows by their "row N:" labels. Later steps depend on
 * earlier ones, because the open list, the account sign-in, the static CommonUtils.networkType and
 * the Tv log mark all carry over between them.
 */
package com.calvinix.activities.browse.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.calvinix.R;
import com.calvinix.SignedIn;
import com.calvinix.common.Accounts;
import com.calvinix.host.Device;
import com.calvinix.network.Tv;
import com.calvinix.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {

	/** Featured pages on scrolling, the period reaches top rated, a search without results says so, my
	 *  YouTube after the account step (a playlist opens its videos), log out, a video plays in the app's player and on the TV. */
	@Test
	public void listsSearchMyYouTubeAndPlay() {
		Device d = SignedIn.start("tube@example.com");
		String screen = d.tap("YouTube").tap("Featured").settle(1000).screen();
		// The first page has no row 25; scrolling mainList loads more rows, so row 29 comes in.
		assertTrue(screen, screen.contains("row 0: Lego marble run | 00:00:40 | 99000 views |") && !screen.contains("row 25:"));
		screen = d.scroll("mainList").screen();
		assertTrue(screen, screen.contains("row 29: Ann's garden in spring |"));

		screen = d.tap("#leftButton").tap("Top rated").settle(1000).screen();
		assertTrue(screen, screen.contains("Lego castle speed build") && !screen.contains("Lego race car"));
		// Switching to the week period brings in Lego race car, which the default period lacked,
		// while Lego pirate ship stays out.
		screen = d.tap("#periodWeek").settle(1000).screen();
		assertTrue(screen, screen.contains("Lego race car") && !screen.contains("Lego pirate ship"));

		screen = d.tap("#leftButton").tap("Search").type("field", "zzzz").key(KeyEvent.KEYCODE_ENTER).settle(1000).screen();
		assertTrue(screen, screen.contains("No videos found."));

		// offline, my YouTube only says so, and the buttons still answer when the network is back
		CommonUtils.networkType = -1;
		screen = d.tap("#leftButton").tap("My YouTube").screen();
		assertTrue(screen, screen.contains("No network connection"));
		// networkType is a static the app reads, so it is set back to Wi-Fi before OK, and the
		// account step then picks "ann" and confirms.
		CommonUtils.networkType = ConnectivityManager.TYPE_WIFI;
		d.tap("OK").tap("My YouTube").tap("ann").tap("OK").settle(1000);
		screen = d.tap("Playlists").settle(1000).screen();
		assertTrue(screen, screen.contains("row 0: Best of bricks |"));
		screen = d.row("mainList", 0).settle(1000).screen();
		assertTrue(screen, screen.contains("row 0: Lego space station | 00:00:35 |"));

		// Playing on the phone's own model name uses the app's player, not a renderer.
		d.row("mainList", 0).tap("Play on " + android.os.Build.MODEL).settle(2000);
		// The player's VideoView is the first child of videoViewContainer, and its shadow reports
		// the URI it was given.
		VideoView vv = (VideoView) ((ViewGroup) d.top().findViewById(R.id.videoViewContainer)).getChildAt(0);
		assertTrue(shadowOf(vv).getVideoURIString(), String.valueOf(shadowOf(vv).getVideoURIString()).endsWith("videoplayback?id=legoBuild03&itag=18"));
		// The mark is taken before the TV is chosen, so waitForLog only sees TV log lines written
		// after this point.
		long mark = Tv.mark();
		Tv.select(d.back()).tap("Browse").row("mainList", 0).tap("Living room TV");
		assertTrue(Tv.waitForLog(d, mark, "/YouTube__", 15000).contains("/YouTube__"));
		assertEquals("PLAYING", Tv.waitForState(d, "PLAYING", 15000));
		d.tap("Browse").tap("#leftButton").tap("Log out");
		// After logging out, no YouTube auth token is left.
		assertNull(Accounts.Service.YouTube.authToken);
	}
}
