package com.calvinix.activities.browse.shoutcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.calvinix.R;
import com.calvinix.SignedIn;
import com.calvinix.host.Device;
import com.calvinix.network.Tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastTest {

	/** Top 500, a genre's sub-genres and all its stations, search with and without hits, a searched station played on the TV and on the phone. */
	@Test
	public void stationsByTopGenreAndSearchThenPlay() {
		Device d = SignedIn.start("shoutcast@example.com");
		String screen = d.tap("SHOUTcast").tap("Top 500").screen();
		assertTrue(screen, screen.contains("row 0: Chamber Classics | Classical - 192 kbit/s | String Quartet No. 2, Andante |")
				&& screen.contains("row 6: Bebop Basement"));
		screen = d.back().tap("Genres").tap("Rock").screen();
		assertTrue(screen, screen.contains("\"Classic Rock\"") && screen.contains("\"Indie Rock\"") && !screen.contains("Jazz"));
		screen = d.tap("All").screen();
		assertTrue(screen, screen.contains("\"All Rock stations\"") && screen.contains("row 2: Rock Mix 24") && !screen.contains("row 3"));
		screen = d.back().tap("Indie Rock").screen();
		assertTrue(screen, screen.contains("row 0: Garage Days FM") && !screen.contains("row 1"));

		d.tap("#leftButton").tap("#leftButton").tap("#leftButton").tap("Search").type("field", "jazz").key(KeyEvent.KEYCODE_ENTER);
		// a search with no hits leaves no row behind
		d.type("field", "polka").key(KeyEvent.KEYCODE_ENTER);
		assertTrue(d.screen(), d.screen().contains("Nothing found."));
		screen = d.tap("OK").screen();
		assertTrue(screen, !screen.contains("row 0"));
		screen = d.type("field", "jazz").key(KeyEvent.KEYCODE_ENTER).screen();
		assertTrue(screen, screen.contains("row 0: Late Night Smooth") && !screen.contains("row 1"));

		// the tune-in playlist is resolved to the station's stream
		d.row("mainList", 0).tap("Play on " + Build.MODEL);
		VideoView vv = (VideoView) ((ViewGroup) d.top().findViewById(R.id.videoViewContainer)).getChildAt(0);
		assertEquals("http://yp.shoutcast.com/stream/1003/;whatever.mp3", shadowOf(vv).getVideoPath());

		// a searched station is offered to the TV and played there
		long mark = Tv.mark();
		Tv.select(d.back()).tap("Browse").row("mainList", 0).tap("Living room TV");
		assertTrue(Tv.waitForLog(d, mark, "/SHOUTcast__", 15000).contains("/SHOUTcast__"));
		assertEquals("PLAYING", Tv.waitForState(d, "PLAYING", 15000));
	}
}
