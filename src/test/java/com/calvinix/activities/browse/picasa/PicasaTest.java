package com.calvinix.activities.browse.picasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.GridView;

import com.calvinix.SignedIn;
import com.calvinix.activities.myzappo.UserFavorites;
import com.calvinix.host.Device;
import com.calvinix.network.Tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PicasaTest {

	/** Featured photos open in the viewer, whose slideshow moves on, whose photo becomes a favourite
	 *  and whose TV toggle sends it to the TV; a
	 *  search without results says so; a popular tag finds its photo; my albums after the account step open their photos. */
	@Test
	public void featuredSearchTagsAndMyAlbums() {
		Device d = SignedIn.start("pics@example.com");
		Tv.select(d).tap("Browse").tap("Picasa").tap("Featured").settle(1000);
		assertEquals(5, ((GridView) d.find("#mainGridview")).getCount());
		long mark = Tv.mark();
		d.row("mainGridview", 1).settle(1000).tap("#photoTVToggle").tap("Living room TV");
		assertTrue(Tv.waitForLog(d, mark, "/Picasa__", 15000).contains("/Picasa__"));
		// the TV stepped the slideshow's interval to 15 s
		String screen = d.tap("#photoTVToggle").tap("#photoSlideToggle").settle(16000).screen();
		assertTrue(screen, screen.contains("\"3 of 5\""));
		d.tap("Add");
		assertNotNull(UserFavorites.getFavorite("Tulips"));

		screen = d.tap("#leftButton").tap("#leftButton").tap("Search").type("field", "zzzz").key(KeyEvent.KEYCODE_ENTER).settle(1000).screen();
		assertTrue(screen, screen.contains("No photos found."));
		d.tap("#leftButton").tap("#leftButton").tap("Popular tags").tap("sunset").settle(1000);
		assertEquals(1, ((GridView) d.find("#mainGridview")).getCount());

		// the spinner stays under the account chooser until the account is ready
		screen = d.tap("#leftButton").tap("#leftButton").tap("My photos").screen();
		assertTrue(screen, screen.contains("Loading"));
		screen = d.tap("ann").tap("OK").settle(1000).screen();
		assertTrue(screen, screen.contains("TextView \"Home and garden\"\n") && screen.contains("TextView \"Summer trip\""));
		d.tap("Summer trip").settle(1000);
		assertEquals(3, ((GridView) d.find("#mainGridview")).getCount());
	}
}
