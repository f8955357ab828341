/*
 * Walks a signed-in device through the video podcast browser, reading the screen dump after each
 * tap. It pages through new episodes, opens details from a row's picture, toggles watched and
 * plays an episode on the phone. It then browses categories to a channel, makes it a favourite and
 * checks the badge. It finishes with networks and with searches in three orders and with no hits.
 * Later steps rely on earlier ones, because the watched flag and the favourite persist into the
 * following screens.
 */
package com.calvinix.activities.browse.videopodcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import com.calvinix.R;
import com.calvinix.SignedIn;
import com.calvinix.activities.myzappo.VPHistory;
import com.calvinix.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPodcastsTest {

	/**
	 * New episodes by pages, details and the watched toggle, play on the phone, categories → sub-categories →
	 * channels → episodes and a favourite channel whose older episode is watched (no badge), networks, search in
	 * the three orders and with no hits.
	 */
	@Test
	public void browseDetailsPlayAndSearch() {
		Device d = SignedIn.start("podcasts@example.com");
		String screen = d.tap("Video podcasts").tap("New").screen();
		// Rows read duration, status, title and channel. Row 25 is the "More" footer after 25
		// episodes, rows 0 to 24.
		assertTrue(screen, screen.contains("row 0: 00:10:20 | Unplayed | One-pan pasta | Ten Minute Suppers |") && screen.contains("row 25: More"));
		// a row's picture opens its details
		ListView lv = (ListView) d.find("#mainList");
		// getView builds a fresh row view, and performClick on its overlay fires that view's own
		// listener rather than the list's item click.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.overlay).performClick();
		screen = d.settle(1000).screen();
		assertTrue(screen, screen.contains("row 1: Pasta, tomatoes and basil cooked together in one pan.")
				&& screen.contains("row 2: 88.69MB | 1280x720 | 1.14Mb/s | mp4 | h264 | aac |"));
		screen = d.tap("#viewedButton").tap("#leftButton").screen();
		// Once marked viewed, the episode's row loses the "Unplayed" status when the list is shown
		// again.
		assertTrue(screen, screen.contains("row 0: 00:10:20 | One-pan pasta |"));
		// the footer's own click loads the next page
		lv = (ListView) d.find("#mainList");
		lv.getAdapter().getView(25, null, lv).performClick();
		screen = d.settle(1000).screen();
		// Row 36 lies past the first page's 25 episodes, so the next page is appended below the
		// first rather than replacing it.
		assertTrue(screen, screen.contains("row 36: 00:01:00 | Unplayed | Daily Minute 1 | Daily Minute |"));

		d.row("mainList", 1).tap("Play on " + Build.MODEL);
		VideoView vv = (VideoView) ((ViewGroup) d.top().findViewById(R.id.videoViewContainer)).getChildAt(0);
		// The phone player gets the episode's mp4 URL as its path.
		assertEquals("http://webservices.service.example:8042/vp/103-360.mp4", shadowOf(vv).getVideoPath());

		screen = d.back().tap("#leftButton").tap("Categories").tap("Science").tap("All subcategories").screen();
		assertTrue(screen, screen.contains("row 0: All 2 channels |\n") && screen.contains("row 1: Orbit Weekly |\n")
				&& screen.contains("row 2: Field Notes |\n"));
		screen = d.row("list", 1).tap("Add").screen();
		// Add marks the opened channel as a favourite, which VPHistory then reports.
		assertTrue(screen, screen.contains("row 2: 00:25:00 | Unplayed | Orbit Weekly 41: a new lunar lander |") && VPHistory.isFavorite(2));
		// an episode dated before the favourite was set was not new: the badge stays at zero
		screen = d.row("mainList", 2).scroll("select_dialog_listview").tap("External player").screen();
		// The regex looks for a numeric TextView right after the "MyCalviNix" label; its absence
		// means no badge count is shown.
		assertTrue(screen, !screen.matches("(?s).*\"MyCalviNix\"\n *TextView \"-?\\d+\".*"));
		screen = d.tap("#leftButton").tap("#leftButton").tap("#leftButton").tap("#leftButton").tap("Networks").tap("Kitchen Table Network").screen();
		assertTrue(screen, screen.contains("row 0: Ten Minute Suppers |\n") && !screen.contains("row 1"));

		d.tap("#leftButton").tap("#leftButton").tap("Search").type("field", "orbit").key(KeyEvent.KEYCODE_ENTER);
		assertTrue(d.screen(), d.screen().contains("row 0: 00:25:00 | Orbit Weekly 41"));
		// The first search showed episode 41 at row 0; #vpNewest reorders the same hits so that
		// episode 43 comes first.
		assertTrue(d.screen(), d.tap("#vpNewest").screen().contains("row 0: 00:25:20 | Unplayed | Orbit Weekly 43"));
		assertTrue(d.screen(), d.tap("#vpOldest").screen().contains("row 0: 00:25:00 | Orbit Weekly 41"));
		screen = d.type("field", "polka").key(KeyEvent.KEYCODE_ENTER).screen();
		// The field shows the new query and no Orbit rows remain, so a search without hits clears
		// the earlier results.
		assertTrue(screen, screen.contains("\"polka\"") && !screen.contains("Orbit"));
	}
}
