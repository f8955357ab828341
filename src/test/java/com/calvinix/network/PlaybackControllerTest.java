/*
 * Tests how PlaybackController.processUrl turns an item's URI into a URL a renderer can fetch. A
 * file on the phone maps to NetworkService's HTTP port, proxied web items and Samba items map to
 * its proxy port, and other addresses come back as they were. joinNetworkService has to run first
 * wherever ports are checked, because the ports exist only once the signed-in app has started the
 * service. fetch retries refused connections while the server threads come up, and
 * ProxySender.rememberedUrls maps a proxy key back to its source URL.
 */
package com.calvinix.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvinix.NetworkService;
import com.calvinix.SignedIn;
import com.calvinix.activities.MainTabActivity;
import com.calvinix.host.Device;
import com.calvinix.model.MediaItem;
import com.calvinix.network.proxy.ProxySender;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {

	/**
	 * Plain ASCII, so the bytes match the text character for character and substring offsets equal
	 * byte offsets.
	 */
	private static final byte[] DATA = "some media bytes".getBytes();
	/**
	 * Set only by joinNetworkService; otherAddressesAreUsedAsTheyAre never reads it.
	 */
	private String ip;

	/** Signs in, so that MainTabActivity starts NetworkService and learns its ports. */
	private void joinNetworkService(String who) {
		SignedIn.start(who + "@calvinix.test");
		ip = Device.lanAddress().getHostAddress();
		// A positive port shows the service has started; the two equalities show MainTabActivity
		// holds the same ports.
		assertTrue(NetworkService.HTTP_PORT > 0);
		assertEquals(NetworkService.HTTP_PORT, MainTabActivity.HTTP_PORT);
		assertEquals(NetworkService.PROXY_PORT, MainTabActivity.PROXY_PORT);
	}

	@Test
	public void phoneFileIsServedByThePhonesHttpServer() throws Exception {
		joinNetworkService("file");
		File file = File.createTempFile("clip", ".mp4");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(DATA);
		out.close();
		String url = PlaybackController.processUrl(item(MediaItem.AppType.DEVICE, file.getAbsolutePath()), false, false);
		assertTrue(url, url.startsWith("http://" + ip + ":" + NetworkService.HTTP_PORT + "/"));
		assertArrayEquals(DATA, fetch(url));
		// a renderer that seeks asks for a range
		HttpURLConnection c = open(url, "Range", "bytes=5-");
		// DATA is 16 bytes, so "bytes=5-" asks for bytes 5 to 15: a 206 partial response carrying
		// "media bytes".
		assertEquals(206, c.getResponseCode());
		assertEquals(new String(DATA).substring(5), new String(Tv.readAll(c.getInputStream())));
	}

	@Test
	public void sambaAndProxiedWebItemsGoThroughTheProxy() throws Exception {
		joinNetworkService("proxy");
		HttpServer origin = Tv.serve(DATA);
		try {
			String web = Tv.url(origin, "/v/clip.mp4");
			String url = PlaybackController.processUrl(item(MediaItem.AppType.VIDEO_PODCAST, web), true, false);
			assertTrue(url, url.startsWith("http://" + ip + ":" + NetworkService.PROXY_PORT + "/"));
			// Runs work posted to the main thread before the proxy URL is requested.
			shadowOf(Looper.getMainLooper()).idle();
			assertArrayEquals(DATA, fetch(url));
			// a DLNA renderer asks for the content features and gets the streaming headers
			HttpURLConnection c = open(url, "getcontentFeatures.dlna.org", "1");
			assertTrue(c.getHeaderFields().toString(), c.getHeaderField("contentFeatures.dlna.org").contains("DLNA.ORG_OP="));
			assertEquals("Streaming", c.getHeaderField("transferMode.dlna.org"));
			assertArrayEquals(DATA, Tv.readAll(c.getInputStream()));
		} finally {
			origin.stop(0);
		}

		String smb = "smb://fileserver/share/film.avi";
		// The third argument is true for the Samba item; the URL it gets is checked against the
		// proxy port, not HTTP_PORT.
		String url = PlaybackController.processUrl(item(MediaItem.AppType.SAMBA, smb), false, true);
		String prefix = "http://" + ip + ":" + NetworkService.PROXY_PORT + "/";
		assertTrue(url, url.startsWith(prefix));
		shadowOf(Looper.getMainLooper()).idle();
		// The key is the path after the prefix, and it starts with the app type name and two
		// underscores.
		String key = url.substring(prefix.length());
		assertTrue(key, key.startsWith(MediaItem.AppType.SAMBA.toString() + "__"));
		// The proxy keeps the original smb address under that key, which is how a later request
		// can be resolved.
		assertEquals(smb, ProxySender.rememberedUrls.get(key).url);
	}

	@Test
	public void otherAddressesAreUsedAsTheyAre() {
		String web = "http://example.com/v/clip.mp4";
		assertEquals(web, PlaybackController.processUrl(item(MediaItem.AppType.VIDEO_PODCAST, web), false, false));
		String rtsp = "rtsp://example.com/live";
		// An rtsp address comes back unchanged even with the second argument true.
		assertEquals(rtsp, PlaybackController.processUrl(item(MediaItem.AppType.VIDEO_PODCAST, rtsp), true, false));
	}

	private static MediaItem item(MediaItem.AppType type, String uri) {
		MediaItem mi = new MediaItem();
		mi.setAppType(type);
		mi.setURI(uri);
		return mi;
	}

	private static HttpURLConnection open(String url, String header, String value) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty(header, value);
		c.setReadTimeout(5000);
		return c;
	}

	/** GET, retried while the server thread is still starting. */
	private static byte[] fetch(String url) throws Exception {
		IOException last = null;
		// Up to 50 tries with a 100 ms pause, plus a 2 s connect timeout each. Only
		// ConnectException is retried; any other IOException ends the fetch at once.
		for (int i = 0; i < 50; i++) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setConnectTimeout(2000);
				c.setReadTimeout(5000);
				InputStream in = c.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				return bytes.toByteArray();
			} catch (java.net.ConnectException e) {
				last = e;
				Thread.sleep(100);
			}
		}
		// Reached only after 50 refused connections, so last holds the final ConnectException.
		throw last;
	}
}
