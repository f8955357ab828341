/*
 * Tests how Content.getBestFile picks one ContentFile. With no renderer it takes the largest file.
 * With a renderer selected it takes the largest file whose codec triple is on that renderer's
 * list, and it returns null when nothing is left. PlaybackController's selection and
 * AirPlayController's codec list are static and shared between tests, so the @After method clears
 * both.
 */
package com.calvinix.model.videopodcast;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.calvinix.common.Triple;
import com.calvinix.model.ZappoDevice;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.airplay.AirDevice;
import com.calvinix.network.airplay.AirPlayController;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

	// id}url}mime}codec}seconds}size}bitrate}framerate}width}height
	private final ContentFile hdMkv = new ContentFile("1}http://vp/1.mkv}h264/aac/mkv}1/2/3}60}9000}800}25}1280}720");
	private final ContentFile hdMp4 = new ContentFile("2}http://vp/2.mp4}h264/aac/mp4}1/2/1}60}9000}800}25}1280}720");
	private final ContentFile sdMp4 = new ContentFile("3}http://vp/3.mp4}h264/aac/mp4}1/2/1}60}3000}400}25}640}360");
	/**
	 * hdMkv and hdMp4 match in size and differ only in container; sdAvi is the one file with codec
	 * 4/3/5.
	 */
	private final ContentFile sdAvi = new ContentFile("4}http://vp/4.avi}xvid/mp3/avi}4/3/5}60}3000}400}25}640}360");

	@After
	public void deselect() {
		PlaybackController.deselectDevice();
		AirPlayController.setCodecs(new ArrayList<String>());
	}

	@Test
	public void withNoRendererTheLargestFileIsTaken() {
		// on equal size, video codec 1 and then container 1 rank first
		assertSame(hdMp4, content(sdMp4, hdMkv, hdMp4).getBestFile());
	}

	@Test
	public void theLargestFileTheSelectedRendererPlaysIsTaken() throws Exception {
		ZappoDevice tv = new ZappoDevice();
		tv.setCodecs(new ArrayList<String>(Arrays.asList("4/3/5", "1/2/3")));
		PlaybackController.selectUpnpDevice(new Triple<String, Device, ZappoDevice>("tv", renderer(), tv));
		// The renderer plays 4/3/5 and 1/2/3, so hdMp4 drops out and hdMkv (9000) wins over sdAvi
		// (3000).
		assertSame(hdMkv, content(sdAvi, hdMp4, hdMkv).getBestFile());

		AirPlayController.setCodecs(new ArrayList<String>(Arrays.asList("4/3/5")));
		PlaybackController.selectAirPlayDevice(new AirDevice("apple", "Apple TV", InetAddress.getByName("127.0.0.1"), 7000));
		// With the AirPlay device selected, the result is sdAvi, the one file on the AirPlay codec
		// list, even though hdMkv is larger.
		assertSame(sdAvi, content(hdMp4, sdAvi, hdMkv).getBestFile());
	}

	@Test
	public void nullWhenThereIsNoFileOrNonePlays() throws Exception {
		assertNull(new Content().getBestFile());
		ZappoDevice tv = new ZappoDevice();
		tv.setCodecs(new ArrayList<String>(Arrays.asList("9/9/9")));
		PlaybackController.selectUpnpDevice(new Triple<String, Device, ZappoDevice>("tv", renderer(), tv));
		// A codec 9/9/9 matches none of the files, so a non-empty Content gives null too.
		assertNull(content(hdMp4, sdAvi).getBestFile());
	}

	/**
	 * Files are added in argument order, and the tests vary that order so the result shows
	 * ranking, not position.
	 */
	private static Content content(ContentFile... files) {
		Content c = new Content();
		for (ContentFile f : files) {
			c.addFile(f);
		}
		return c;
	}

	private static RemoteDevice renderer() throws Exception {
		// The UDN comes from the bytes of "tv", the max age is 1800 seconds and the description
		// URL is on localhost; no network is used.
		RemoteDeviceIdentity identity = new RemoteDeviceIdentity(new UDN(UUID.nameUUIDFromBytes("tv".getBytes())), 1800,
				new URL("http://127.0.0.1:49152/description.xml"), null, InetAddress.getByName("127.0.0.1"));
		// A MediaRenderer version 1 with no services, enough for selectUpnpDevice to hold a
		// device.
		return new RemoteDevice(identity, new UDADeviceType("MediaRenderer", 1), new DeviceDetails("TV"), (RemoteService[]) null);
	}
}
