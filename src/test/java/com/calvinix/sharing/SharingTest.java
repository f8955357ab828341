package com.calvinix.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calvinix.SignedIn;
import com.calvinix.activities.devices.DevicesTest;
import com.calvinix.host.Device;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.Tv;
import com.calvinix.utils.IOUtils;
import com.calvinix.web.YouTube;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;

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

	/** The TV selected, then the given photo shown on it from the browser, and Now Playing's share drawer open. */
	private static Device onTv(Device d, String... path) {
		Tv.waitFor(d.tap("Devices"), DevicesTest.TV_ROW, 15000);
		d.tap("Living room TV").settle(2000).tap("Browse");
		for (String step : path)
			d.tap(step).settle(1000);
		d.row("mainGridview", 1).settle(1000);
		if (d.find("#photoTVToggle") != null)
			d.tap("#photoTVToggle").tap("Living room TV").settle(2000).tap("#leftButton");
		else
			d.tap("Living room TV").settle(2000);
		return d.tap("Now Playing").tap("#shareHandle");
	}

	/** J30: another's Flickr photo on the TV goes out by e-mail as a TinyURL link that leads to the photo. */
	@Test
	public void shareOthersPhotoAsShortLink() throws IOException, URISyntaxException {
		Device d = onTv(SignedIn.start("flickr-share@example.com"), "Flickr", "Interesting").tap("Email");
		String text = ((Intent) d.handedOn.get(0).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		String link = text.replaceAll("(?s).*(http://tinyurl\\.com/\\w+).*", "$1");
		assertEquals(PlaybackController.getCurrentItem().getBaseURI(), IOUtils.getRedirectionTarget(link));
	}

	/** J30: an own Picasa photo (no creator) is downloaded to the temporary folder and goes to Google+ attached. */
	@Test
	public void shareOwnPhotoDownloadedFirst() {
		Device d = onTv(SignedIn.start("picasa-share@example.com"), "Picasa", "Featured").tap("Google+").settle(2000);
		File photo = new File(IOUtils.EXTERNAL_TEMP, "photo.jpg");
		assertTrue(photo.length() > 0);
		assertEquals("file://" + photo.getPath(), d.handedOn.get(0).getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	/** J30: a Facebook photo is downloaded to the temporary folder under its title and attached to the e-mail. */
	@Test
	public void shareFacebookPhotoDownloadedFirst() {
		Device d = onTv(SignedIn.start("fb-share@example.com"), "Facebook", "My photos", "Holidays").tap("Email").settle(2000);
		Intent mail = d.handedOn.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		File photo = new File(IOUtils.EXTERNAL_TEMP, PlaybackController.getCurrentItem().getTitle());
		assertTrue(photo.length() > 0);
		assertEquals("file://" + photo.getPath(), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}
}
