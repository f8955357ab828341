/*
 * Checks MyCalviNix favourites end to end: entries added through UserFavorites are sent to the
 * account, and after the local map is emptied they are read back when the app is reopened. They
 * are then filtered by source and deleted in edit mode. The static item helper builds a 125-second
 * video MediaItem whose URI comes from its title, and PlayHistoryTest reuses it.
 */
package com.calvinix.activities.myzappo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvinix.SignedIn;
import com.calvinix.host.Device;
import com.calvinix.model.MediaItem;
import com.calvinix.model.myzappotv.UserData;
import com.calvinix.network.ws.WebServiceCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	static MediaItem item(MediaItem.AppType at, String title) {
		MediaItem mi = new MediaItem();
		mi.setType(MediaItem.Type.VIDEO);
		mi.setAppType(at);
		mi.setURI("http://example.org/" + title.replace(' ', '_'));
		mi.setTitle(title);
		mi.setDuration(125);
		return mi;
	}

	/** Favourites added as Now Playing and the viewers add them are listed in MyCalviNix, filtered by source, deleted in edit mode. */
	@Test
	public void favoritesAreListedFilteredAndDeleted() {
		Device d = SignedIn.start("favorites@example.com");
		// addToFavorites returns true here because each title is new to the map.
		assertTrue(UserFavorites.addToFavorites("Launch day", new UserData(item(MediaItem.AppType.YOUTUBE, "Launch day"))));
		assertTrue(UserFavorites.addToFavorites("Red bridge", new UserData(item(MediaItem.AppType.FLICKR, "Red bridge"))));
		// leaving and coming back reloads the favourites from the account
		UserFavorites.favorites.clear();
		String screen = d.home().reopen().tap("MyCalviNix").screen();
		assertTrue(screen, screen.contains("Launch day | ") && screen.contains("Red bridge | "));

		screen = d.tap("#favoritesSourceButton").tap("YouTube").screen();
		assertTrue(screen, screen.contains("Launch day") && !screen.contains("Red bridge"));

		screen = d.tap("#favoritesEditToggle").tap("#favDeleteButton").screen();
		assertTrue(screen, screen.contains("toast: Removed from favorites.") && !screen.contains("Launch day"));
		// After the delete, the account's favoriteitems record holds only the other title, and the
		// local map drops it as well.
		assertEquals("[Red bridge]", WebServiceCall.getUserData("favoriteitems").first.keySet().toString());
		assertFalse(UserFavorites.favorites.containsKey("Launch day"));
	}
}
