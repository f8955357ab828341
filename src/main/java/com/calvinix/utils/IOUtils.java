package com.calvinix.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.SparseArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.calvinix.CalviNixApplication;
import com.calvinix.common.Pair;
import com.calvinix.model.MediaItem;
import com.calvinix.network.PlaybackController;

/**
 * File and network input/output: the external-storage folders, bitmaps from URLs and files,
 * downloads with progress, HTTP probes and redirects, the stored playlist and the splash images.
 * A "url" here is either an http(s) URL or a plain local file path (e.g. MediaStore DATA).
 */
public class IOUtils {

	private static final Class<?> clazz = IOUtils.class;

	/** External storage root, without a trailing "/". */
	public static String EXTERNAL_STORAGE_DIR;
	/** The app's folder on external storage, ending in "/". */
	public static String EXTERNAL_PATH;
	/** Folder for downloaded files that are shared, ending in "/". */
	public static String EXTERNAL_TEMP;

	private static final String PLAYLIST_FILE_NAME = "playlist.ser";
	private static final String YOUTUBE_UPLOAD_URL = "https://www.googleapis.com/upload/youtube/v3/videos?uploadType=media&part=snippet";
	private static final String SHORTENER_URL = "http://tinyurl.com/api-create.php?url=";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	private static final int MAX_REDIRECTS = 10;

	// local splash file name and the name of the string holding its remote URL
	private static final String[][] SPLASH_IMAGES = {
		{"calvinix.jpg", "IOU_ZTV_Splash"},
		{"zappotvfacebook.jpg", "IOU_ZTV_FB_Splash"},
		{"zappotvflickr.jpg", "IOU_ZTV_Flickr_Splash"},
		{"zappotvpicasa.jpg", "IOU_ZTV_Picasa_Splash"}
	};

	/**
	 * Thrown when a download or upload stops because the user cancelled it.
	 */
	public static class OperationCanceledException extends IOException {
		private static final long serialVersionUID = 1L;

		public OperationCanceledException() {
			super("Operation canceled");
		}
	}

	public static void setUp(Activity activity) {
		EXTERNAL_STORAGE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
		EXTERNAL_PATH = EXTERNAL_STORAGE_DIR + CalviNixApplication.APP_FOLDER;
		EXTERNAL_TEMP = EXTERNAL_PATH + "temp/";
		new File(EXTERNAL_TEMP).mkdirs();
	}

	public static String throwableToString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * The standard output of a native command; an empty stream when it cannot be started.
	 */
	public static InputStream getNativeCommandInputStream(String command) {
		try {
			return Runtime.getRuntime().exec(command).getInputStream();
		} catch (IOException e) {
			LoggerWrap.getLogger(clazz).warn("Cannot run " + command + ": " + e.getMessage());
			return new ByteArrayInputStream(new byte[0]);
		}
	}

	/**
	 * Copies the stream into EXTERNAL_PATH + fileName and closes it.
	 */
	public static void writeToSD(String fileName, InputStream in) {
		File file = new File(EXTERNAL_PATH + fileName);
		file.getParentFile().mkdirs();
		try {
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
		}
	}

	public static Bitmap getBitmapFromUrl(String url) {
		return getBitmapFromUrl(url, null, null, 0, 0);
	}

	public static Bitmap getBitmapFromUrl(String url, int width, int height) {
		return getBitmapFromUrl(url, null, null, width, height);
	}

	public static Bitmap getBitmapFromUrl(String url, Bitmap fallback, int width, int height) {
		return getBitmapFromUrl(url, fallback, null, width, height);
	}

	/**
	 * Loads the image at url (http(s) or local path), subsampled to about width x height (0, 0
	 * keeps the full size). Returns fallback when it cannot be loaded. A newly made bitmap, never
	 * the fallback, is added to toRecycle when that list is given.
	 */
	public static Bitmap getBitmapFromUrl(String url, Bitmap fallback, List<Bitmap> toRecycle, int width, int height) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (isLocal(url)) {
				String path = localPath(url);
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				options.inSampleSize = sampleSize(options, width, height);
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(path, options);
			} else {
				InputStream in = getStreamFromUrl(url, false).first;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					copy(in, bytes);
				} finally {
					in.close();
				}
				byte[] data = bytes.toByteArray();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				options.inSampleSize = sampleSize(options, width, height);
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).warn("Cannot load bitmap " + url + ": " + e.getMessage());
		}
		if (bitmap == null) {
			return fallback;
		}
		if (toRecycle != null) {
			synchronized (toRecycle) {
				toRecycle.add(bitmap);
			}
		}
		return bitmap;
	}

	// the largest power of two that keeps the decoded image at least width x height
	private static int sampleSize(BitmapFactory.Options options, int width, int height) {
		int sample = 1;
		if (width > 0 && height > 0) {
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		return sample;
	}

	/**
	 * With size true, the length of the resource (Content-Length or file length); with size
	 * false, the HTTP status code. -1 when it cannot be found out.
	 */
	public static int getFileInfo(String url, boolean size) {
		try {
			if (isLocal(url)) {
				File file = new File(localPath(url));
				if (size) {
					return (int) file.length();
				}
				return file.exists() ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND;
			}
			HttpURLConnection conn = openConnection(url);
			conn.setRequestMethod("HEAD");
			try {
				return size ? conn.getContentLength() : conn.getResponseCode();
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).warn("Cannot get file info of " + url + ": " + e.getMessage());
			return -1;
		}
	}

	/**
	 * Follows the HTTP redirects of url and returns the final URL. Local paths come back
	 * unchanged.
	 */
	public static String getRedirectionTarget(String url) throws IOException, URISyntaxException {
		if (isLocal(url)) {
			return url;
		}
		for (int i = 0; i < MAX_REDIRECTS; i++) {
			HttpURLConnection conn = openConnection(url);
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("HEAD");
			try {
				int code = conn.getResponseCode();
				String location = conn.getHeaderField("Location");
				if (code < 300 || code >= 400 || location == null) {
					break;
				}
				url = new URL(new URL(url), location).toString();
			} finally {
				conn.disconnect();
			}
		}
		return url;
	}

	/**
	 * Saves url into localPath and returns localPath. Progress goes to h (setMax with the size,
	 * then setProgress with the bytes so far); when run turns false the download stops with
	 * OperationCanceledException. With useExisting an existing file at localPath is taken as is;
	 * without keepPartial a download that fails or is cancelled leaves no file behind.
	 */
	public static String download(String url, String localPath, boolean useExisting, boolean keepPartial,
			ProgressHandler h, AtomicBoolean run) throws IOException, URISyntaxException {
		File file = new File(localPath);
		if (useExisting && file.exists()) {
			return localPath;
		}
		file.getParentFile().mkdirs();
		Pair<InputStream, Integer> source = getStreamFromUrl(url, false);
		if (h != null) {
			h.setMax(source.second);
		}
		InputStream in = source.first;
		OutputStream out = null;
		boolean complete = false;
		try {
			out = new FileOutputStream(file);
			byte[] buffer = new byte[32 * 1024];
			int total = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (run != null && !run.get()) {
					throw new OperationCanceledException();
				}
				out.write(buffer, 0, n);
				total += n;
				if (h != null) {
					h.setProgress(total);
				}
			}
			complete = true;
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
			if (!complete && !keepPartial) {
				file.delete();
			}
		}
		return localPath;
	}

	/**
	 * Opens url (http(s) or local path). second is the size in bytes, -1 when the server does not
	 * say. With markable the stream supports mark/reset.
	 */
	public static Pair<InputStream, Integer> getStreamFromUrl(String url, boolean markable)
			throws IOException, URISyntaxException {
		InputStream in;
		int size;
		if (isLocal(url)) {
			File file = new File(localPath(url));
			in = new FileInputStream(file);
			size = (int) file.length();
		} else {
			HttpURLConnection conn = openConnection(url);
			in = conn.getInputStream();
			size = conn.getContentLength();
		}
		if (markable) {
			in = new BufferedInputStream(in);
		}
		return new Pair<InputStream, Integer>(in, size);
	}

	/**
	 * Posts a video to YouTube's upload endpoint as the account whose OAuth token is given, and
	 * returns the new video's id.
	 */
	public static String uploadToYouTube(InputStream in, String title, String token) throws IOException {
		HttpURLConnection conn = openConnection(YOUTUBE_UPLOAD_URL);
		try {
			conn.setDoOutput(true);
			conn.setChunkedStreamingMode(64 * 1024);
			conn.setRequestProperty("Authorization", "Bearer " + token);
			conn.setRequestProperty("Content-Type", "video/*");
			conn.setRequestProperty("Slug", URLEncoder.encode(title, "UTF-8"));
			OutputStream out = conn.getOutputStream();
			byte[] buffer = new byte[64 * 1024];
			for (int n; (n = in.read(buffer)) >= 0;)
				out.write(buffer, 0, n);
			out.close();
			Scanner reply = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			return new JSONObject(reply.hasNext() ? reply.next() : "").getString("id");
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * A short link for url from the TinyURL service; url itself when that fails.
	 */
	public static String shortenUrl(String url) {
		try {
			HttpURLConnection conn = openConnection(SHORTENER_URL + URLEncoder.encode(url, "UTF-8"));
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String shortUrl = reader.readLine();
				reader.close();
				if (shortUrl != null && shortUrl.startsWith("http")) {
					return shortUrl.trim();
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			LoggerWrap.getLogger(clazz).warn("Cannot shorten " + url + ": " + e.getMessage());
		}
		return url;
	}

	/**
	 * A raw file stream has no HTTP header, but the proxy takes the first read as one: this puts
	 * an empty header (the blank line "\r\n\r\n") in front, so no file bytes are taken for it.
	 */
	public static InputStream fileStreamMissingBytes(InputStream in) {
		return new SequenceInputStream(new ByteArrayInputStream("\r\n\r\n".getBytes()), in);
	}

	public static <T> List<T> asList(SparseArray<T> sparseArray) {
		List<T> list = new ArrayList<T>();
		if (sparseArray != null) {
			for (int i = 0; i < sparseArray.size(); i++) {
				list.add(sparseArray.valueAt(i));
			}
		}
		return list;
	}

	/**
	 * Downloads the splash pictures into EXTERNAL_PATH once, so that they can be served to the TV
	 * from the phone.
	 */
	public static void getSplashImages() {
		for (String[] splash : SPLASH_IMAGES) {
			try {
				download(CommonUtils.getStringFromRes(splash[1]), EXTERNAL_PATH + splash[0], true, false, null, null);
			} catch (Exception e) {
				LoggerWrap.getLogger(clazz).warn("Splash image " + splash[0] + " not downloaded: " + e.getMessage());
			}
		}
	}

	/**
	 * Saves the current playlist and position to the app's files folder.
	 */
	public static void storePlaylist() {
		List<MediaItem> list = PlaybackController.getCurrentList();
		File file = new File(CalviNixApplication.APP_HOME_DIR + PLAYLIST_FILE_NAME);
		if (list == null) {
			file.delete();
			return;
		}
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(new ArrayList<MediaItem>(list));
				out.writeInt(PlaybackController.getCurrentPosition());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
		}
	}

	/**
	 * Puts the saved playlist back when there is no current one (e.g. after the process was
	 * restarted).
	 */
	@SuppressWarnings("unchecked")
	public static void restorePlaylist() {
		List<MediaItem> current = PlaybackController.getCurrentList();
		File file = new File(CalviNixApplication.APP_HOME_DIR + PLAYLIST_FILE_NAME);
		if ((current != null && !current.isEmpty()) || !file.exists()) {
			return;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				ArrayList<MediaItem> list = (ArrayList<MediaItem>) in.readObject();
				int position = in.readInt();
				PlaybackController.setCurrentList(list);
				if (position >= 0 && position < list.size()) {
					PlaybackController.setCurrentPosition(position);
					PlaybackController.setCurrentItem(list.get(position));
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
		}
	}

	private static boolean isLocal(String url) {
		return !url.startsWith("http://") && !url.startsWith("https://");
	}

	private static String localPath(String url) {
		return url.startsWith("file://") ? url.substring("file://".length()) : url;
	}

	private static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
