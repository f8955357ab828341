package com.calvinix.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import at.huber.youtubeExtractor.YouTubeUriExtractor;
import at.huber.youtubeExtractor.YtFile;
import com.calvinix.CalviNixApplication;
import com.calvinix.NetworkService;
import com.calvinix.activities.MainTabActivity;
import com.calvinix.activities.browse.shoutcast.ShoutcastParser;
import com.calvinix.activities.nowplaying.NowPlayingActivity;
import com.calvinix.common.Triple;
import com.calvinix.model.MediaItem;
import com.calvinix.model.ZappoDevice;
import com.calvinix.model.youtube.YouTubeData;
import com.calvinix.model.youtube.YouTubeModule;
import com.calvinix.network.airplay.AirDevice;
import com.calvinix.network.airplay.AirPlayController;
import com.calvinix.network.proxy.ProxySender;
import com.calvinix.network.upnp.UPnPController;
import com.calvinix.network.upnp.tasks.PlaybackTask;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jupnp.model.meta.Device;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;

/**
 * What is playing and where: the selected renderer (UPnP or AirPlay), the current list, item and
 * position, and the renderer's state as the polls report it. Every change the Now Playing screen
 * shows is posted to its handler. Playback itself runs as tasks of the task manager.
 */
public class PlaybackController {

	private static final Class<?> clazz = PlaybackController.class;

	/** Created and started by MainTabActivity. */
	public static TaskManager taskManager;
	/** Set by the Now Playing screen when it is created. */
	public static NowPlayingActivity.PlayingHandler nowPlayingHandler;
	/** True once the current item has been seen playing. */
	public static boolean played = false;
	/** Set when a proxy URL was handed out, so the next stop clears the proxy connections. */
	public static boolean shouldClearProxyConn = false;

	private static List<MediaItem> currentList = new ArrayList<MediaItem>();
	private static MediaItem currentItem = null;
	/** -1 means nothing was played from the current list. */
	private static int currentPosition = -1;

	/** A renderer counts as stopped until a poll says otherwise. */
	private static TransportState transportState = TransportState.STOPPED;
	private static TransportState previousTransportState = TransportState.STOPPED;
	private static TransportStatus transportStatus = null;
	private static String transportStatusValue = null;
	private static String currentTime = null;
	private static int currentVolume = 0;
	private static boolean currentMute = false;

	/** Numbers the keys of proxied and shortened URLs. */
	private static int keyCounter = 0;
	/** Numbers the images converted for the TV. */
	private static int convertedCounter = 0;
	/** Largest picture size sent to TVs that need a converted image. */
	private static final int MAX_IMAGE_WIDTH = 1920;
	private static final int MAX_IMAGE_HEIGHT = 1080;
	/** How long a YouTube stream address may take to resolve, in seconds. */
	private static final int YOUTUBE_TIMEOUT = 30;

	/* DEVICE SELECTION */

	/**
	 * @return null when no renderer is selected, TRUE for an AirPlay device, FALSE for a UPnP
	 *         renderer
	 */
	public static Boolean isAirPlayDevice() {
		if (AirPlayController.getSelectedDevice() != null) {
			return Boolean.TRUE;
		}
		if (UPnPController.getSelectedDeviceTriple() != null) {
			return Boolean.FALSE;
		}
		return null;
	}

	public static void selectUpnpDevice(Triple<String, Device, ZappoDevice> deviceTriple) {
		LoggerWrap.getLogger(clazz).info("Selecting UPnP device: " + deviceTriple.o1);
		if (AirPlayController.getSelectedDevice() != null || UPnPController.getSelectedDeviceTriple() != deviceTriple) {
			resetRendererState();
		}
		// Closes the AirPlay socket.
		AirPlayController.setSelectedDevice(null);
		UPnPController.setSelectedDeviceTriple(deviceTriple);
	}

	public static void selectAirPlayDevice(AirDevice device) {
		LoggerWrap.getLogger(clazz).info("Selecting AirPlay device: " + device.getName());
		if (UPnPController.getSelectedDeviceTriple() != null || AirPlayController.getSelectedDevice() != device) {
			resetRendererState();
		}
		UPnPController.setSelectedDeviceTriple(null);
		// The socket of a previously selected AirPlay device is closed first.
		AirPlayController.setSelectedDevice(null);
		AirPlayController.setSelectedDevice(device);
	}

	/**
	 * Forgets the selected renderer. Runs on the task thread as well as on the UI thread, so the Now
	 * Playing screen is only told through its handler.
	 */
	public static void deselectDevice() {
		LoggerWrap.getLogger(clazz).info("Deselecting device");
		UPnPController.setSelectedDeviceTriple(null);
		AirPlayController.setSelectedDevice(null);
		resetRendererState();
		if (nowPlayingHandler != null) {
			nowPlayingHandler.sendClearElements();
		}
	}

	/**
	 * The state reported by the previous renderer does not apply to the next one.
	 */
	private static void resetRendererState() {
		AirPlayController.setAirState(AirPlayController.AirPlayState.STOPPED);
		transportState = TransportState.STOPPED;
		previousTransportState = TransportState.STOPPED;
		transportStatus = null;
		transportStatusValue = null;
		currentTime = null;
		played = false;
	}

	/* PLAYBACK */

	/**
	 * Plays the item at index of list on the selected renderer, and shows the Now Playing tab when
	 * changeTab is set.
	 */
	public static void watch(List<MediaItem> list, int index, boolean changeTab, String callerName) {
		LoggerWrap.getLogger(clazz).info("Watch item " + index + " of " + list.size() + " from " + callerName);
		setCurrentList(new ArrayList<MediaItem>(list));
		taskManager.addTask(new PlaybackTask(index));
		if (changeTab) {
			MainTabActivity.tabHost.setCurrentTab(1);
		}
	}

	/**
	 * Called first by every UPnP stop.
	 */
	public static void setNowPlaying() {
		LoggerWrap.getLogger(clazz).info("Stopping: " + currentItem);
	}

	public static List<MediaItem> getCurrentList() {
		return currentList;
	}

	public static void setCurrentList(List<MediaItem> list) {
		currentList = list;
	}

	public static MediaItem getCurrentItem() {
		return currentItem;
	}

	public static void setCurrentItem(MediaItem item) {
		currentItem = item;
	}

	public static int getCurrentPosition() {
		return currentPosition;
	}

	public static void setCurrentPosition(int position) {
		currentPosition = position;
	}

	/* RENDERER STATE */

	/**
	 * For AirPlay, the state follows the AirPlay polls: playing while the position moves.
	 */
	public static TransportState getTransportState() {
		if (AirPlayController.getSelectedDevice() != null) {
			return AirPlayController.getAirState() == AirPlayController.AirPlayState.PLAYING ? TransportState.PLAYING : TransportState.STOPPED;
		}
		return transportState;
	}

	public static TransportState getPreviousTransportState() {
		return previousTransportState;
	}

	/**
	 * Only a change is posted to Now Playing; the old state becomes the previous one.
	 */
	public static void setTransportState(TransportState state) {
		if (state != null && state != transportState) {
			previousTransportState = transportState;
			transportState = state;
			if (nowPlayingHandler != null) {
				nowPlayingHandler.sendStateUpdate();
			}
		}
	}

	public static TransportStatus getTransportStatus() {
		return transportStatus;
	}

	/**
	 * CUSTOM is one constant whose value changes, so its value is compared too.
	 */
	public static void setTransportStatus(TransportStatus status) {
		if (status == null) {
			return;
		}
		String value = status.getValue();
		if (status != transportStatus || (value != null && !value.equals(transportStatusValue))) {
			transportStatus = status;
			transportStatusValue = value;
			if (nowPlayingHandler != null) {
				nowPlayingHandler.sendStatusUpdate();
			}
		}
	}

	public static String getCurrentTime() {
		return currentTime;
	}

	/**
	 * @param time the position as "HH:MM:SS"
	 */
	public static void setCurrentTime(String time) {
		currentTime = time;
		if (nowPlayingHandler != null) {
			nowPlayingHandler.sendTimeUpdate();
		}
	}

	public static int getCurrentVolume() {
		return currentVolume;
	}

	/**
	 * @param volume 0 to 100
	 */
	public static void setCurrentVolume(int volume) {
		currentVolume = volume;
		if (nowPlayingHandler != null) {
			nowPlayingHandler.sendVolumeUpdate();
		}
	}

	public static boolean getCurrentMute() {
		return currentMute;
	}

	public static void setCurrentMute(boolean mute) {
		currentMute = mute;
		if (nowPlayingHandler != null) {
			nowPlayingHandler.sendMuteUpdate();
		}
	}

	/* URLS */

	/**
	 * Gives the address a renderer or player can fetch the item from:
	 * <ul>
	 * <li>a file of the phone (an absolute path) is served by the phone's HTTP server, as
	 * http://ip:HTTP_PORT/ and the URL-encoded path;</li>
	 * <li>a Samba file, or a web address when useProxy is set, goes through the phone's proxy, as
	 * http://ip:PROXY_PORT/ and a key made of the app type, "__" and a number;</li>
	 * <li>any other address is used as it is.</li>
	 * </ul>
	 * A SHOUTcast tune-in playlist is first replaced by its stream, and a YouTube item without an
	 * address gets the address of its best stream.
	 */
	public static String processUrl(MediaItem item, boolean useProxy, boolean isSamba) {
		String uri = item.getURI();

		if (item.getAppType() == MediaItem.AppType.YOUTUBE && (uri == null || uri.length() == 0) && item.getYoutubeId() != null) {
			uri = getYouTubeStreamUrl(item.getYoutubeId());
		}
		if (item.getAppType() == MediaItem.AppType.SHOUTCAST && uri != null && !uri.endsWith(";whatever.mp3")) {
			uri = ShoutcastParser.getStationAddress(uri);
		}
		if (uri == null || uri.length() == 0) {
			return uri;
		}

		String localIp = CommonUtils.getLocalIpAddress();

		if (uri.startsWith("/")) {
			try {
				return "http://" + localIp + ":" + MainTabActivity.HTTP_PORT + "/" + URLEncoder.encode(uri, "UTF-8");
			} catch (Exception e) {
				LoggerWrap.getLogger(clazz).warn("Can't encode path: " + uri);
				return uri;
			}
		}

		boolean isWebUrl = uri.startsWith("http://") || uri.startsWith("https://");
		if (isSamba || (useProxy && isWebUrl)) {
			String prefix = isSamba ? MediaItem.AppType.SAMBA.toString() : String.valueOf(item.getAppType());
			String key = prefix + "__" + nextKeyNumber() + getExtension(uri);
			// The proxy takes the host from the first path segment: "http://host:80/a.mp4" is
			// remembered as "/host:80/a.mp4". Samba files keep their smb:// URL.
			String proxiedUri = isSamba ? uri : uri.substring(uri.indexOf("://") + 2);

			Bundle b = new Bundle();
			b.putString("key", key);
			b.putString("uri", proxiedUri);
			b.putString("orgUri", uri);
			MainTabActivity.sendToServers(NetworkService.MSG_PROXY_REMEMBER_URL, b);
			shouldClearProxyConn = true;
			// The service stores the key on the main thread, and a renderer may ask for the URL at once.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				try {
					for (int i = 0; i < 40 && !ProxySender.rememberedUrls.containsKey(key); i++) {
						Thread.sleep(50);
					}
				} catch (InterruptedException e) {
				}
			}

			String proxyUrl = "http://" + localIp + ":" + MainTabActivity.PROXY_PORT + "/" + key;
			LoggerWrap.getLogger(clazz).info("Proxied " + uri + " as " + proxyUrl);
			return proxyUrl;
		}

		return uri;
	}

	/**
	 * Gives a short address of the phone's HTTP server that leads to url.
	 */
	public static String shortenUrl(String url) {
		String key = "/short_" + nextKeyNumber();
		Bundle b = new Bundle();
		b.putString("key", key);
		b.putString("uri", url);
		MainTabActivity.sendToServers(NetworkService.MSG_HTTP_SHORTEN_URL, b);
		return "http://" + CommonUtils.getLocalIpAddress() + ":" + MainTabActivity.HTTP_PORT + key;
	}

	private static synchronized int nextKeyNumber() {
		return ++keyCounter;
	}

	/**
	 * ".mp4" for "http://host/a/b.mp4?x=1"; empty when the name has no plain extension.
	 */
	private static String getExtension(String uri) {
		String path = uri.split("\\?")[0];
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot >= 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
			return name.substring(dot);
		}
		return "";
	}

	/**
	 * Waits for the YouTube extractor, so it must not run on the main thread, where the extractor
	 * reports.
	 */
	private static String getYouTubeStreamUrl(String youtubeId) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			LoggerWrap.getLogger(clazz).warn("YouTube address not resolved on the main thread");
			return "";
		}
		final String youtubeLink = "http://youtube.com/watch?v=" + youtubeId;
		final String[] result = new String[] { "" };
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					new YouTubeUriExtractor(CalviNixApplication.instance) {
						@Override
						public void onUrisAvailable(String videoId, String videoTitle, SparseArray<YtFile> ytFiles) {
							try {
								List<YouTubeData.YoutubeUrl> playableUrls = YouTubeModule.getBestVideoUrl(IOUtils.asList(ytFiles));
								if (playableUrls != null && playableUrls.size() > 0) {
									result[0] = playableUrls.get(0).url;
								}
							} catch (Exception e) {
								LoggerWrap.getLogger(clazz).warn("No YouTube stream: " + e.getMessage());
							}
							done.countDown();
						}
					}.execute(youtubeLink);
				} catch (Exception e) {
					LoggerWrap.getLogger(clazz).warn("YouTube extractor failed: " + e.getMessage());
					done.countDown();
				}
			}
		});
		try {
			done.await(YOUTUBE_TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		LoggerWrap.getLogger(clazz).info("YouTube " + youtubeId + " stream: " + result[0]);
		return result[0];
	}

	/* IMAGES */

	/**
	 * Gives a copy of an image item that points at a JPEG of at most 1920x1080 on the phone, for
	 * TVs that show no other pictures. On any failure the item is returned as it is.
	 */
	public static MediaItem convertImage(MediaItem item) {
		try {
			String uri = item.getURI();
			byte[] data;
			if (uri.startsWith("/")) {
				data = readAll(new FileInputStream(uri));
			} else if (uri.startsWith("http://") || uri.startsWith("https://")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
				conn.setConnectTimeout(3000);
				conn.setReadTimeout(10000);
				data = readAll(conn.getInputStream());
			} else {
				return item;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			while (options.outWidth / (sample * 2) >= MAX_IMAGE_WIDTH || options.outHeight / (sample * 2) >= MAX_IMAGE_HEIGHT) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (bitmap == null) {
				LoggerWrap.getLogger(clazz).warn("Image not decoded: " + uri);
				return item;
			}
			float scale = Math.min((float) MAX_IMAGE_WIDTH / bitmap.getWidth(), (float) MAX_IMAGE_HEIGHT / bitmap.getHeight());
			if (scale < 1) {
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
				bitmap.recycle();
				bitmap = scaled;
			}

			int number;
			synchronized (PlaybackController.class) {
				number = ++convertedCounter;
			}
			File dir = CalviNixApplication.instance.getCacheDir();
			// The file before last may still be read by the TV; older ones are gone.
			new File(dir, "tv_image_" + (number - 2) + ".jpg").delete();
			File file = new File(dir, "tv_image_" + number + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			bitmap.recycle();

			MediaItem converted = (MediaItem) item.clone();
			converted.setURI(file.getAbsolutePath());
			converted.setContentType("image/jpeg");
			converted.setSize(file.length());
			// The renderer must be told the new address and type.
			converted.setMetadata(null);
			converted.setProtocolInfo(null);
			LoggerWrap.getLogger(clazz).info("Image converted: " + uri + " -> " + file.getAbsolutePath());
			return converted;
		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).warn("Image not converted: " + e.getMessage());
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
			return item;
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
