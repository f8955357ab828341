package com.calvinix.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calvinix.SignedIn;
import com.calvinix.host.Device;
import com.calvinix.web.YouTube;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * J30: a video podcast goes to the Facebook app as its message with a short link; a phone video of 10 MB
	 * playing on the TV is shared by e-mail from Now Playing after the disclaimer, the account choice and its
	 * upload to YouTube, as the new video's youtu.be link.
	 */
	@Test
	public void shareShortLinkAndUploadedVideo() throws IOException {
		new File(folder.getRoot(), "Movies").mkdirs();
		RandomAccessFile big = new RandomAccessFile(new File(folder.getRoot(), "Movies/big.mp4"), "rw");
		big.setLength(10000000L);
		big.close();
		System.setProperty("calvinix.media", folder.getRoot().getPath());
		Device d = SignedIn.start("share@example.com");
		d.tap("Video podcasts").tap("New").tap("#overlay").tap("#shareHandle").tap("Facebook");
		Intent fb = d.handedOn.get(0);
		assertEquals("com.facebook.katana", fb.getPackage());
		String text = fb.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.matches("Watching .+ http://tinyurl\\.com/\\w+ on my TV with CalviNix"));

		d.tap("Devices").tap("Living room TV").settle(2000);
		d.tap("Browse").tap("#leftButton").tap("#leftButton").tap("#leftButton").tap("Phone").tap("Videos").settle(1000);
		d.row("mainList", 0).tap("Living room TV").settle(3000);
		String screen = d.tap("Now Playing").tap("#shareHandle").tap("Email").screen();
		assertTrue(screen, screen.contains("It will be uploaded to your YouTube account first"));
		d.tap("OK").tap("ann").tap("OK").settle(3000);
		String[] uploaded = YouTube.videos.get(YouTube.videos.size() - 1);
		assertEquals("big.mp4", uploaded[2]);
		Intent mail = d.handedOn.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
		text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("http://youtu.be/" + uploaded[0]));
	}
}
