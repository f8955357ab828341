package com.calvinix.activities.browse.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.widget.ImageView;
import android.widget.ListView;

import com.calvinix.R;
import com.calvinix.SignedIn;
import com.calvinix.activities.myzappo.UserHistory;
import com.calvinix.host.Device;
import com.calvinix.network.Tv;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;
import com.calvinix.views.VideoPlayerActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes and writes real images
public class PhoneMediaTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The phone's media folder: a file for each name (a coloured JPEG, a WAV of that many seconds, or the text given). */
	private File put(String name, Object content) throws IOException {
		File f = new File(folder.getRoot(), name);
		f.getParentFile().mkdirs();
		System.setProperty("calvinix.media", folder.getRoot().getPath());
		OutputStream out = new FileOutputStream(f);
		try {
			if (name.endsWith(".jpg")) {
				Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
				b.eraseColor((Integer) content);
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} else if (name.endsWith(".wav")) {
				byte[] silence = new byte[8000 * (Integer) content];
				AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), new AudioFormat(8000, 8, 1, true, false), silence.length),
						AudioFileFormat.Type.WAVE, out);
			} else
				out.write(((String) content).getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return f;
	}

	/** Both volumes hold photos: the memory card's grid pages by 100 with Next; the viewer counts, stays over a pause, runs the slideshow, keeps its interval, and the TV toggle sends the photo to the TV. */
	@Test
	public void photosByPagesViewerSlideshowAndTv() throws IOException {
		for (int i = 0; i < 101; i++)
			put(String.format("DCIM/p%03d.jpg", i), Color.rgb(i, 0, 0));
		put("internal/wallpaper.jpg", Color.BLUE);
		Device d = SignedIn.start("photos@example.com");
		Tv.select(d).tap("Browse").tap("Phone").tap("Photos");
		assertTrue(d.screen(), d.screen().contains("Photos were found in the phone memory and on the memory card"));
		d.tap("Memory card").settle(1500);
		String screen = d.screen();
		assertTrue(screen, screen.contains("\"Photos (page 1 of 2)\"") && screen.contains("... 100 rows"));
		screen = d.tap("Next").screen();
		assertTrue(screen, screen.contains("\"Photos (page 2 of 2)\"") && screen.contains("row 0: ") && !screen.contains("row 1: "));
		d.tap("Next").settle(1500).row("mainGridview", 1);
		// leaving the app and coming back keeps the viewer
		assertTrue(d.screen(), d.home().reopen().screen().contains("#titleText \"2 of 100\""));
		d.tap("#photoSlideToggle").settle(5500);
		assertTrue(d.screen(), d.screen().contains("#titleText \"3 of 100\""));
		d.tap("#photoSlideToggle").tap("#photoSecondsButton");
		assertEquals(10, CommonUtils.getSharedPreferences(d.app()).getInt("SlideInterval", 0));
		long mark = Tv.mark();
		screen = d.tap("#photoTVToggle").screen();
		assertTrue(screen, screen.contains("#photoSecondsButton \"15\"") && screen.contains("== dialog"));
		// the TV has fetched and shown the photo (its stream ends) before the test's folder goes
		String log = Tv.waitForEnd(d.tap("Living room TV"), mark, "%2FDCIM%2Fp", 15000);
		assertTrue(log, log.matches("(?s).*%2FDCIM%2Fp.*End-of-stream.*"));
	}

	/** A video's row shows its title, album, date, duration and thumbnail; it plays in the app's player (history records it) or is handed to an external player. */
	@Test
	public void videosPlayInTheAppOrOutside() throws IOException {
		put("Movies/clip.mp4", "not decoded here");
		put("Movies/.thumbnails/clip.jpg", Color.MAGENTA);
		put("media.properties", "Movies/clip.mp4.duration=65000\nMovies/clip.mp4.album=Holiday\n");
		Device d = SignedIn.start("videos@example.com");
		String screen = d.tap("Phone").tap("Videos").settle(1000).screen();
		assertTrue(screen, screen.contains("row 0: clip.mp4 | Holiday | Created: ") && screen.contains(" | 1:05 |"));
		ListView list = (ListView) d.find("#mainList");
		ImageView thumb = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.image);
		assertNotSame(UIUtils.videoCell, ((BitmapDrawable) thumb.getDrawable()).getBitmap());

		d.row("mainList", 0).tap("Play on " + Build.MODEL);
		assertTrue(d.screen(), d.top() instanceof VideoPlayerActivity);
		assertTrue(UserHistory.history.toString(), UserHistory.history.toString().contains("clip.mp4"));
		d.back().row("mainList", 0).scroll("select_dialog_listview").tap("External player");
		Intent view = d.handedOn.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/mp4", view.getType());
		assertTrue(view.getDataString(), view.getDataString().endsWith("/Movies/clip.mp4"));
	}

	/** Albums, artists (artist, its albums, songs) and playlists open the tapped entry, also after an untagged song; all songs come with album headers and play (history records it). */
	@Test
	public void musicByAlbumArtistPlaylistAndAll() throws IOException {
		put("Music/a.wav", 2);
		put("Music/b.wav", 65);
		put("Music/untagged.wav", 1);
		put("Music/Mix.m3u", "b.wav\na.wav\n");
		put("media.properties", "Music/a.wav.album=Blue Sky\nMusic/a.wav.artist=Ann\nMusic/b.wav.album=Night Roads\nMusic/b.wav.artist=Bob\n");
		Device d = SignedIn.start("music@example.com");
		String screen = d.tap("Phone").tap("Music").tap("Albums").screen();
		assertTrue(screen, screen.contains("row 0: Blue Sky |") && screen.contains("row 1: Night Roads |"));
		screen = d.row("list", 0).screen();
		assertTrue(screen, screen.contains("row 0: Blue Sky | a.wav | Ann | Blue Sky | 0:02 |") && !screen.contains("row 1"));
		screen = d.back().back().tap("Artists").row("list", 1).screen();
		assertTrue(screen, screen.contains("#titleText \"Bob\"") && screen.contains("row 0: Night Roads |"));
		screen = d.row("list", 0).screen();
		assertTrue(screen, screen.contains("row 0: Night Roads | b.wav | Bob | Night Roads | 1:05 |"));
		screen = d.back().back().back().tap("Playlists").row("list", 0).screen();
		assertTrue(screen, screen.contains("#titleText \"Mix\"") && screen.contains("row 0: Night Roads | b.wav") && screen.contains("row 1: Blue Sky | a.wav"));
		screen = d.back().back().tap("All songs").screen();
		assertTrue(screen, screen.contains("row 0: untagged.wav | 0:01 |") && screen.contains("row 1: Blue Sky | a.wav") && screen.contains("row 2: Night Roads | b.wav"));
		d.row("list", 2).tap("Play on " + Build.MODEL);
		assertTrue(d.screen(), d.top() instanceof VideoPlayerActivity);
		assertTrue(UserHistory.history.toString(), UserHistory.history.toString().contains("b.wav"));
	}

	/** Rescan shows loading until the scan has finished; then the lists hold the new files. */
	@Test
	public void rescanFindsNewFiles() throws IOException {
		put("DCIM/a.jpg", Color.RED);
		Device d = SignedIn.start("rescan@example.com");
		assertTrue(d.screen(), d.tap("Phone").tap("Photos").screen().contains("row 0: ") && !d.screen().contains("row 1: "));
		put("DCIM/b.jpg", Color.GREEN);
		String screen = d.back().tap("Rescan").screen();
		assertTrue(screen, !screen.contains("Loading"));
		assertTrue(d.screen(), d.tap("Photos").screen().contains("row 1: "));
	}
}
