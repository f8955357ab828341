package com.calvinix.network.airplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvinix.SignedIn;
import com.calvinix.host.Device;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.upnp.tasks.SplashTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The test LAN's AirPlay receivers (stubs/lan/airplay): "Kitchen AirPlay" is open, "Den AirPlay" asks for a password. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo viewer decodes the picture
public class AirPlayTest {

	/** The receiver found over mDNS is listed, selecting it shows the splash picture on it, Deselect lists it again, another pick is selected. */
	@Test
	public void receiverIsFoundSelectedAndDeselected() throws Exception {
		Device d = devices("find");
		d.tap("Kitchen AirPlay").settle(2000);
		assertTrue(d.screen(), d.screen().contains("#selectedTextView \"Kitchen AirPlay\""));
		assertArrayEquals(read(SplashTask.SplashType.DEFAULT.getUrl(false)), get("/photo"));

		String screen = d.tap("Deselect").screen();
		assertTrue(screen, screen.contains("#selectedTextView \"None selected\"") && screen.contains("TextView \"Kitchen AirPlay\""));
		assertNull(PlaybackController.isAirPlayDevice());
		screen = d.tap("Kitchen AirPlay").tap("Den AirPlay").screen();
		assertTrue(screen, screen.contains("#selectedTextView \"Den AirPlay\"") && screen.contains("TextView \"Kitchen AirPlay\""));
		assertEquals("Den AirPlay", AirPlayController.getSelectedDevice().getName());
	}

	/** A song and a picture of the phone go to the receiver, which fetches the song from the phone and shows the picture. */
	@Test
	public void pictureAndSongArePlayed() throws Exception {
		File media = media("play", 5);
		File jpg = new File(media, "DCIM/photo.jpg");
		jpg.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		Device d = devices("play");
		String screen = d.tap("Browse").tap("Phone").tap("Music").tap("All songs").tap("play1.wav").tap("Kitchen AirPlay").settle(1500).screen();
		assertTrue(screen, screen.contains("#currentItemTitle \"play1.wav\""));
		String state = new String(get("/scrub"));
		assertTrue(state, state.startsWith("duration: 5.0") && !state.contains("position: 0.0"));

		d.tap("Browse").tap("#leftButton").tap("#leftButton").tap("Photos").settle(1000).row("mainGridview", 0).tap("#photoTVToggle").tap("Kitchen AirPlay").settle(1000);
		assertArrayEquals(Files.readAllBytes(jpg.toPath()), get("/photo"));
	}

	/** Pause, resume, seek and stop reach the receiver, Now Playing follows its position, and auto-play moves to the next song at the end. */
	@Test
	public void nowPlayingControlsAndAutoPlay() throws Exception {
		media("controls", 4, 3);
		Device d = devices("controls");
		d.tap("Browse").tap("Phone").tap("Music").tap("All songs").tap("controls1.wav").tap("Kitchen AirPlay").settle(1000);
		d.tap("#pauseButton");
		String paused = position();
		d.settle(1000);
		assertEquals(paused, position());
		d.tap("Play").slide("seekBar", 3);
		assertTrue(position(), Double.parseDouble(position()) >= 3);
		for (int i = 0; i < 20 && !d.screen().contains("/ 00:00:03\""); i++)
			d.settle(500);
		String screen = d.screen();
		assertTrue(screen, screen.contains("#currentItemTitle \"controls2.wav\"") && screen.contains("/ 00:00:03\""));

		d.tap("Stop").settle(1500);
		assertArrayEquals(read(SplashTask.SplashType.DEFAULT.getUrl(false)), get("/photo"));
	}

	/** Signs in and opens Devices once the receivers are listed, none selected (the app's statics outlive a test). */
	static Device devices(String who) {
		Device d = SignedIn.start(who + "@airplay.test");
		d.tap("Devices");
		if (PlaybackController.isAirPlayDevice() != null)
			d.tap("Deselect");
		for (int i = 0; i < 20 && (d.find("Kitchen AirPlay") == null || d.find("Den AirPlay") == null); i++)
			d.settle(500);
		return d;
	}

	/** The phone's media (the host's MediaStore folder): silent songs NAME1.wav, NAME2.wav ... of these lengths in seconds. */
	private static File media(String name, int... seconds) throws Exception {
		File media = Files.createTempDirectory("media").toFile();
		System.setProperty("calvinix.media", media.getPath());
		new File(media, "Music").mkdirs();
		for (int i = 0; i < seconds.length; i++) {
			byte[] silence = new byte[8000 * seconds[i]];
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), new AudioFormat(8000, 8, 1, false, false), silence.length),
					AudioFileFormat.Type.WAVE, new File(media, "Music/" + name + (i + 1) + ".wav"));
		}
		return media;
	}

	/** The receiver's position, from its GET /scrub. */
	private static String position() throws Exception {
		return new String(get("/scrub")).replaceAll("(?s).*position: ([0-9.]+).*", "$1");
	}

	/** What the open receiver keeps, over its HTTP. */
	private static byte[] get(String path) throws Exception {
		for (AirDevice a : AirPlayController.getDeviceList())
			if (a.getName().equals("Kitchen AirPlay"))
				return read("http://" + a.getInetAddress().getHostAddress() + ":" + a.getPort() + path);
		return null;
	}

	private static byte[] read(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toByteArray();
	}
}
