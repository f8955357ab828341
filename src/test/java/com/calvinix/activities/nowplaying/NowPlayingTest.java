/*
 * Drives a selected TV from Now Playing. A two-item list is handed to PlaybackController.watch: a
 * 3-second tone from a local web server and a 60-second tone file on the phone. The test then
 * checks every control through the TV's log, its transport state or SOAP queries. The Tv helper is
 * the shared channel: mark() notes a log position, waitForLog and logSince read from it, and
 * waitForState and waitForValue poll until the expected value or the timeout. The static item
 * helper sets URI and base URI to the same address.
 */
package com.calvinix.activities.nowplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import com.calvinix.NetworkService;
import com.calvinix.SignedIn;
import com.calvinix.activities.myzappo.UserFavorites;
import com.calvinix.host.Device;
import com.calvinix.model.MediaItem;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.Tv;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

	static MediaItem item(MediaItem.AppType at, String uri, String title, int seconds) {
		MediaItem mi = new MediaItem();
		mi.setType(MediaItem.Type.AUDIO);
		mi.setAppType(at);
		mi.setURI(uri);
		mi.setBaseURI(uri);
		mi.setTitle(title);
		mi.setDuration(seconds);
		return mi;
	}

	private static void drag(Device d, String bar, int progress) {
		SeekBar sb = (SeekBar) d.find(bar);
		sb.setProgress(progress);
		// setProgress does not fire onStopTrackingTouch, so the listener is called by hand, as
		// when a finger lifts. The settle gives the command time to reach the TV.
		shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
		d.settle(1500);
	}

	/** Now Playing follows the TV and drives it: favourite, auto-play to the next item, pause, play, seek, volume, mute, previous, next, stop (splash) and TV. */
	@Test
	public void controlsActOnTheTv() throws Exception {
		Device d = SignedIn.start("nowplaying@example.com");
		Tv.select(d);
		String ip = Device.lanAddress().getHostAddress();
		// The web server serves a 3-second WAV, so auto-play to the next item comes within the 20
		// s wait below.
		HttpServer web = Tv.serve(Tv.wav(3));
		File local = Tv.tone(d.app().getFilesDir(), "long.wav", 60);
		List<MediaItem> list = new ArrayList<MediaItem>();
		// As a YouTube item, its transport URI carries "/YouTube__", which the log check looks
		// for.
		list.add(item(MediaItem.AppType.YOUTUBE, Tv.url(web, "/short.wav"), "Short tone", 3));
		list.add(item(MediaItem.AppType.DEVICE, local.getAbsolutePath(), "Long tone", 60));

		long mark = Tv.mark();
		// Playback starts at index 0, the short tone.
		PlaybackController.watch(list, 0, true, "NowPlayingTest");
		assertTrue(Tv.waitForLog(d, mark, "/YouTube__", 15000).contains("/YouTube__"));
		assertEquals("PLAYING", Tv.waitForState(d, "PLAYING", 15000));
		d.tap("#favNPButton");
		assertTrue(UserFavorites.favorites.containsKey("Short tone"));

		// at its end the short tone makes way for the long one, served by the phone's HTTP server
		String screen = Tv.waitFor(d, "#currentItemTitle \"Long tone\"", 20000);
		assertEquals("PLAYING", Tv.waitForState(d, "PLAYING", 15000));
		assertTrue(Tv.logSince(mark).contains("AVTransportURI: http://" + ip + ":" + NetworkService.HTTP_PORT + "/"));
		// the polls bring the TV's time, and the title it reports
		screen = Tv.waitFor(d, "#timeText \"00:00:02 / 00:01:00\"", 8000);
		assertTrue(screen, screen.contains("#timeText \"00:00:02") && screen.contains("#currentItemTitle \"Long tone\""));

		d.tap("#pauseButton");
		assertEquals("PAUSED_PLAYBACK", Tv.waitForState(d, "PAUSED_PLAYBACK", 10000));
		d.tap("Play");
		assertEquals("PLAYING", Tv.waitForState(d, "PLAYING", 10000));
		drag(d, "#seekBar", 40);
		// RelTime is compared as text, which orders correctly while the hour digit and field
		// widths are the same: "0:00:41" sorts after "0:00:40".
		assertTrue(Tv.soap("AVTransport", "GetPositionInfo", "RelTime").compareTo("0:00:40") >= 0);
		drag(d, "#volumeBar", 35);
		assertEquals("35", Tv.waitForValue(d, "RenderingControl", "GetVolume", "CurrentVolume", "35", 5000));
		d.tap("#muteButton");
		assertEquals("1", Tv.waitForValue(d, "RenderingControl", "GetMute", "CurrentMute", "1", 5000));
		// Once muted, the mute button's text carries "[x]".
		assertTrue(Tv.waitFor(d, "#muteButton", 3000).contains("[x]"));

		mark = Tv.mark();
		d.tap("Previous");
		assertTrue(Tv.waitFor(d, "#currentItemTitle \"Short tone\"", 10000).contains("Short tone"));
		d.tap("Next");
		assertTrue(Tv.waitFor(d, "#currentItemTitle \"Long tone\"", 10000).contains("Long tone"));
		assertEquals("PLAYING", Tv.waitForState(d, "PLAYING", 10000));

		// A fresh mark, so the splash URI "/CalviNix__" is looked for only in lines logged after
		// Stop.
		mark = Tv.mark();
		d.tap("Stop").settle(3000);
		assertTrue(Tv.logSince(mark).contains("/CalviNix__"));
		d.tap("TV");
		// Polls up to 20 times at 250 ms, about 5 s, for the TV button to let the device go.
		for (int i = 0; i < 20 && PlaybackController.isAirPlayDevice() != null; i++)
			d.settle(250);
		assertNull(PlaybackController.isAirPlayDevice());
		assertEquals("STOPPED", Tv.transportState());
		// Stops the web server with no delay.
		web.stop(0);
	}
}
