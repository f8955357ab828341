/*
 * Two tests on the play history kept in UserHistory.history, whose keys are the app type's
 * ordinal, a colon and the item URI. The first test adds items, ages one of them, then checks the
 * History screen's grouping by period, its text filter and deletion in edit mode. It also checks
 * that later additions and deletions update the list after a settle. The second test reaches
 * Settings from the title bar and empties the history through the confirm dialog.
 */
package com.calvinix.activities.myzappo;

import static com.calvinix.activities.myzappo.FavoritesTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.calvinix.SignedIn;
import com.calvinix.host.Device;
import com.calvinix.model.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class PlayHistoryTest {

	/** Played items are grouped by period, filtered by text, marked and deleted in edit mode; items played meanwhile join the list. */
	@Test
	public void historyIsGroupedFilteredAndDeleted() {
		Device d = SignedIn.start("history@example.com");
		MediaItem launch = item(MediaItem.AppType.YOUTUBE, "Launch day"), bridge = item(MediaItem.AppType.FLICKR, "Red bridge");
		UserHistory.addToHistory(launch);
		UserHistory.addToHistory(item(MediaItem.AppType.SHOUTCAST, "Jazz radio"));
		UserHistory.addToHistory(bridge);
		// The settle lets the additions reach the history before an entry is changed.
		d.settle(500);
		// the first one was played ten days ago
		UserHistory.history.get(MediaItem.AppType.YOUTUBE.ordinal() + ":" + launch.getURI()).time -= 10L * 24 * 3600 * 1000;
		String screen = d.tap("MyCalviNix").tap("History").screen();
		// Newest first under each header: Today holds Red bridge and Jazz radio, and Launch day
		// falls under Last week at row 5.
		assertTrue(screen, screen.contains("row 0: Today | (2) |") && screen.contains("row 1: Red bridge - Flickr")
				&& screen.contains("row 4: Last week | (1) |") && screen.contains("row 5: Launch day - YouTube"));

		screen = d.type("historyFilterField", "ja").screen();
		// The filter matches "ja" against titles, so only Jazz radio stays under a Today header
		// whose count drops to 1.
		assertTrue(screen, screen.contains("row 0: Today | (1) |") && screen.contains("row 1: Jazz radio") && !screen.contains("Red bridge"));

		// The filter is cleared first so row numbers match the full list again; rows 2 and 5 are
		// Jazz radio and Launch day.
		d.type("historyFilterField", "").tap("#historyEditToggle");
		d.rowIn("historyListContainer", 2);
		d.rowIn("historyListContainer", 5);
		screen = d.tap("Delete").screen();
		assertTrue(screen, screen.contains("row 1: Red bridge") && !screen.contains("Jazz radio") && !screen.contains("Launch day"));

		// An item played while the screen is open joins the Today group after a settle.
		UserHistory.addToHistory(item(MediaItem.AppType.SHOUTCAST, "Evening news"));
		screen = d.settle(500).screen();
		assertTrue(screen, screen.contains("row 0: Today | (2) |") && screen.contains("Evening news - SHOUTcast"));

		UserHistory.deleteFromHistory(bridge);
		d.settle(500);
		// Only Evening news is left, and its key starts with 2, the SHOUTCAST ordinal.
		assertEquals("[2:http://example.org/Evening_news]", UserHistory.history.keySet().toString());
	}

	/** The settings page, reached by the title bar (the menu's way is in MainTabActivityTest, its feedback log in CrashReportTest), clears the play history. */
	@Test
	public void settingsClearHistory() {
		Device d = SignedIn.start("settings@example.com");
		UserHistory.addToHistory(item(MediaItem.AppType.YOUTUBE, "Launch day"));
		String screen = d.tap("MyCalviNix").tap("#rightButton").screen();
		assertTrue(screen, screen.contains("#titleText \"Settings\"") && screen.contains("Clear history"));
		// The options menu is built and prepared against the Settings activity, as the system
		// would do before showing it.
		Menu m = new RoboMenu(d.top());
		d.top().onCreateOptionsMenu(m);
		d.top().onPrepareOptionsMenu(m);
		// On this page the menu's third item is disabled.
		assertFalse(m.getItem(2).isEnabled());

		d.tap("Clear history").tap("Yes");
		assertTrue(UserHistory.history.isEmpty());
	}
}
