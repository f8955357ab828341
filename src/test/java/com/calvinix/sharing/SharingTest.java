package com.calvinix.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.calvinix.SignedIn;
import com.calvinix.activities.browse.shoutcast.ShoutcastParser;
import com.calvinix.activities.browse.mediaservers.MediaServersTest;
import com.calvinix.host.Device;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.Tv;
import com.calvinix.utils.CommonUtils;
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
	 * A video podcast goes to the Facebook app as its message with a short link; a phone video of 10 MB
	 * playing on the TV is shared by e-mail from Now Playing after the disclaimer, the account choice and its
	 * upload to YouTube, as the new video's youtu.be link.
	 */
	@Test
	public void shareShortLinkAndUploadedVideo() throws IOException {
		video("big.mp4", 10000000L);
		Device d = SignedIn.start("share@example.com");
		d.tap("Video podcasts").tap("New").tap("#overlay").tap("#shareHandle").tap("Facebook");
		Intent fb = d.handedOn.get(0);
		assertEquals("com.facebook.katana", fb.getPackage());
		String text = fb.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.matches("Watching .+ http://tinyurl\\.com/\\w+ on my TV with CalviNix"));

		Tv.select(d);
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

	/** The TV selected, then the given photo shown on it from the browser. */
	private static Device onTv(Device d, String... path) {
		Tv.select(d).tap("Browse");
		for (String step : path)
			d.tap(step).settle(1000);
		d.row("mainGridview", 1).settle(1000);
		if (d.find("#photoTVToggle") != null)
			d.tap("#photoTVToggle").tap("Living room TV").settle(2000).tap("#leftButton");
		else
			d.tap("Living room TV").settle(2000);
		return d;
	}

	/** Another's Flickr photo on the TV goes out by e-mail as a TinyURL link that leads to the photo. */
	@Test
	public void shareOthersPhotoAsShortLink() throws IOException, URISyntaxException {
		String text = mail(onTv(SignedIn.start("flickr-share@example.com"), "Flickr", "Interesting")).getStringExtra(Intent.EXTRA_TEXT);
		String link = text.replaceAll("(?s).*(http://tinyurl\\.com/\\w+).*", "$1");
		assertEquals(PlaybackController.getCurrentItem().getBaseURI(), IOUtils.getRedirectionTarget(link));
	}

	/** An own Picasa photo (no creator) is downloaded to the temporary folder as photo.jpg and attached. */
	@Test
	public void shareOwnPhotoDownloadedFirst() {
		File photo = attached(mail(onTv(SignedIn.start("picasa-share@example.com"), "Picasa", "Featured")));
		assertTrue(photo.getName().equals("photo.jpg") && photo.length() > 0);
	}

	/** A Facebook photo is downloaded to the temporary folder under its title and attached to the e-mail. */
	@Test
	public void shareFacebookPhotoDownloadedFirst() {
		File photo = attached(mail(onTv(SignedIn.start("fb-share@example.com"), "Facebook", "My photos", "Holidays")));
		assertTrue(photo.getName().equals(PlaybackController.getCurrentItem().getTitle()) && photo.length() > 0);
	}

	/** A phone video of that many bytes in the phone's media folder. */
	private void video(String name, long length) throws IOException {
		new File(folder.getRoot(), "Movies").mkdirs();
		RandomAccessFile f = new RandomAccessFile(new File(folder.getRoot(), "Movies/" + name), "rw");
		f.setLength(length);
		f.close();
		System.setProperty("calvinix.media", folder.getRoot().getPath());
	}

	/** The e-mail handed on from Now Playing: its text, and the file it attaches (null for none). */
	private static Intent mail(Device d) {
		d.tap("Now Playing").tap("#shareHandle").tap("Email").settle(3000);
		return d.handedOn.get(d.handedOn.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The file of the phone that an e-mail attaches: downloaded to the app's temporary folder first. */
	private static File attached(Intent mail) {
		File f = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(IOUtils.EXTERNAL_TEMP), f.getParentFile());
		return f;
	}

	/** Links: a YouTube video on the TV goes to the tweet page as its youtu.be link; a SHOUTcast station by
	 *  e-mail as the short link of its tune-in playlist. */
	@Test
	public void shareYouTubeAndShoutcastLinks() throws Exception {
		Device d = SignedIn.start("links@example.com");
		Tv.select(d);
		d.tap("Browse").tap("YouTube").tap("Featured").settle(1000).row("mainList", 0).tap("Living room TV").settle(3000);
		d.tap("Now Playing").tap("#shareHandle").tap("Twitter");
		String tweet = d.handedOn.get(0).getData().getQueryParameter("text");
		assertTrue(tweet, tweet.startsWith("Watching Lego marble run http://youtu.be/legoBuild10 on my TV"));
		// the phone has no Google+ app
		assertTrue(d.screen(), d.tap("#shareHandle").tap("Google+").screen().contains("toast: " + CommonUtils.getStringFromRes("ShareGooglePlusErr")));

		d.tap("Browse").tap("#leftButton").tap("#leftButton").tap("SHOUTcast").tap("Top 500");
		d.row("list", 0).tap("Living room TV").settle(3000);
		String text = mail(d).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.matches("(?s)I am listening to the radio station Chamber Classics on my TV: http://tinyurl\\.com/\\w+\n.*"));
		String link = text.replaceAll("(?s).*(http://tinyurl\\.com/\\w+).*", "$1");
		String target = IOUtils.getRedirectionTarget(link);
		assertTrue(target, target.startsWith("http://yp.shoutcast.com/sbin/tunein-station.pls?id=") && target.endsWith("&k=" + ShoutcastParser.API_KEY));
	}

	/** A song of the bought media server playing on the TV is downloaded first and attached to the e-mail. */
	@Test
	public void shareMediaServerSongAsDownload() {
		Device d = SignedIn.start("lms@example.com");
		MediaServersTest.bought();
		Tv.select(d);
		d.tap("Browse").tap("Media servers").tap("Refresh").settle(1000).tap("Home media").tap("Browse Folders").settle(1000);
		// the song lasts 3.5 s: no auto-play to the folder's next item before the share
		d.tap("Morning tune").tap("Living room TV").settle(1000).tap("Now Playing").tap("#autoPlayToggle").settle(2000);
		Intent mail = mail(d);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("I am listening to Morning tune"));
		assertTrue(attached(mail).getName().endsWith(".wav") && attached(mail).length() > 50000);
	}

	/** A small phone video (under 10 MB, outside the phone's storage card) is downloaded first and attached. */
	@Test
	public void shareSmallPhoneVideoAsDownload() throws IOException {
		video("small.mp4", 300000L);
		Device d = SignedIn.start("small@example.com");
		Tv.select(d);
		d.tap("Browse").tap("Phone").tap("Videos").settle(1000).row("mainList", 0).tap("Living room TV").settle(3000);
		Intent mail = mail(d);
		assertEquals(300000L, attached(mail).length());
	}
}
