/*
 * Checks that a web favourite plays on the TV. The test serves a 30 s WAV tone from a web host on
 * the LAN and stores a MediaItem for it as a favourite. It then opens that favourite from
 * MyCalviNix and watches both the renderer's log and its transport state through the Tv helpers.
 */
package com.calvinix.network.upnp.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvinix.NetworkService;
import com.calvinix.SignedIn;
import com.calvinix.activities.devices.DevicesTest;
import com.calvinix.activities.myzappo.UserFavorites;
import com.calvinix.activities.myzappo.UserHistory;
import com.calvinix.host.Device;
import com.calvinix.model.MediaItem;
import com.calvinix.model.myzappotv.UserData;
import com.calvinix.network.Tv;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTaskTest {

	/** A web favourite played on the TV through the play prompt: the TV fetches the stream through the phone's proxy and plays it, and the item joins the play history. */
	@Test
	public void favoritePlaysOnTheTv() throws Exception {
		Device d = SignedIn.start("play@example.com");
		Tv.waitFor(d.tap("Devices"), DevicesTest.TV_ROW, 60000);
		// The host listens on an ephemeral port of the LAN address, and Tv.url builds the item's
		// address from that port.
		HttpServer web = Tv.serve(Tv.wav(30));
		MediaItem mi = new MediaItem();
		mi.setType(MediaItem.Type.AUDIO);
		mi.setAppType(MediaItem.AppType.VIDEO_PODCAST);
		mi.setURI(Tv.url(web, "/tone.wav"));
		mi.setBaseURI(mi.getURI());
		// a podcast episode names its channel
		mi.setDescription("1");
		mi.setTitle("Tone");
		mi.setDuration(30);
		assertTrue(UserFavorites.addToFavorites("Tone", new UserData(mi)));

		// The mark is taken before the taps, so the log read later holds only this play's lines.
		long mark = Tv.mark();
		d.tap("MyCalviNix").row("favoritesList", 0);
		d.row("list", 0);
		// The TV is sent the phone's proxy address with a /VideoPodcast__ path, not the web host's
		// own URL.
		String uri = "AVTransportURI: http://" + Device.lanAddress().getHostAddress() + ":" + NetworkService.PROXY_PORT + "/VideoPodcast__";
		String log = Tv.waitForLog(d, mark, uri, 15000);
		assertTrue(log, log.contains(uri));
		// The state is polled about every 250 ms for up to 15 s. On failure, the last state read
		// is shown.
		assertEquals("PLAYING", Tv.waitForState(d, "PLAYING", 15000));
		String screen = d.screen();
		assertTrue(screen, screen.contains("#titleText \"Now Playing\"") && screen.contains("#currentItemTitle \"Tone\""));
		// History keys join the app type's ordinal and the item's URI with a colon.
		assertTrue(UserHistory.history.containsKey(MediaItem.AppType.VIDEO_PODCAST.ordinal() + ":" + mi.getURI()));
		web.stop(0);
	}
}
