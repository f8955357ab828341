// The Robolectric host's part: stands in for the phone's MediaStore (the "media" content provider and its
// scanner). It indexes a folder of media files, named by the system property calvinix.media: files under its
// subfolder "internal" make the internal volume, the others the external one (hidden folders are skipped).
// Images, videos and audio by extension; .m3u files are playlists. Durations come from the files where Java
// reads them (WAV, AIFF, AU); a video's thumbnail is an image of the same name in a ".thumbnails" folder
// beside it; a file "media.properties" in the folder may give any other column, as "<path>.<column>=<value>"
// (e.g. "music/a.wav.album=Blue", "clip.mp4.duration=65000"). A MEDIA_MOUNTED broadcast indexes the folder
// again and then sends MEDIA_SCANNER_FINISHED.
package com.calvinix.host;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {

	private static final String[] VOLUMES = { "external", "internal" };
	private static final String COLUMNS = "_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT, "
			+ "_size INTEGER, datetaken INTEGER, date_modified INTEGER, description TEXT, duration INTEGER, album TEXT, album_key TEXT, "
			+ "artist TEXT, artist_key TEXT";
	private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final List<String> VIDEOS = Arrays.asList("mp4", "m4v", "3gp", "webm", "mkv", "avi", "mov");
	private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "ogg", "m4a", "aac", "flac", "aif", "aiff", "au", "mid");

	private SQLiteDatabase db;

	/** Registers the provider for the "media" authority and the scanner's answer to MEDIA_MOUNTED. */
	public static void register(Context c) {
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		final MediaStoreProvider p = Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
		IntentFilter rescan = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		rescan.addDataScheme("file");
		c.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				new Thread("MediaScanner") {
					public void run() {
						p.scan();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, intent.getData()));
							}
						});
					}
				}.start();
			}
		}, rescan);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		scan();
		return true;
	}

	/** Indexes the folder anew. */
	synchronized void scan() {
		File root = new File(System.getProperty("calvinix.media", "target/media")).getAbsoluteFile();
		Properties tags = new Properties();
		try {
			InputStream in = new FileInputStream(new File(root, "media.properties"));
			try {
				tags.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// no tags
		}
		for (String v : VOLUMES) {
			for (String t : new String[] { "images", "video", "audio", "thumbnails", "playlists", "members" })
				db.execSQL("DROP TABLE IF EXISTS " + t + "_" + v);
			for (String t : new String[] { "images", "video", "audio" })
				db.execSQL("CREATE TABLE " + t + "_" + v + " (" + COLUMNS + ")");
			// Thumbnail rows hold just video_id and _data, without the kind, width and height
			// columns of the phone's thumbnail table.
			db.execSQL("CREATE TABLE thumbnails_" + v + " (_id INTEGER PRIMARY KEY, video_id INTEGER, _data TEXT)");
			db.execSQL("CREATE TABLE playlists_" + v + " (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
			db.execSQL("CREATE TABLE members_" + v + " (playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		}
		index(root, root, "external", tags);
	}

	private void index(File root, File dir, String volume, Properties tags) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files) {
			String rel = f.getAbsolutePath().substring(root.getAbsolutePath().length() + 1);
			if (f.getName().startsWith("."))
				continue;
			if (f.isDirectory()) {
				index(root, f, dir == root && f.getName().equals("internal") ? "internal" : volume, tags);
				continue;
			}
			String name = f.getName(), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			String table = IMAGES.contains(ext) ? "images" : VIDEOS.contains(ext) ? "video" : AUDIO.contains(ext) ? "audio" : null;
			if (table == null)
				continue;
			ContentValues cv = new ContentValues();
			cv.put("_data", f.getAbsolutePath());
			cv.put("_display_name", name);
			cv.put("title", name.substring(0, name.length() - ext.length() - 1));
			cv.put("mime_type", (table.equals("images") ? "image/" : table.equals("video") ? "video/" : "audio/")
					+ (ext.equals("jpg") ? "jpeg" : ext.equals("mp3") ? "mpeg" : ext.equals("wav") ? "x-wav" : ext));
			cv.put("_size", f.length());
			cv.put("datetaken", f.lastModified());
			cv.put("date_modified", f.lastModified() / 1000);
			try {
				AudioFileFormat a = AudioSystem.getAudioFileFormat(f);
				cv.put("duration", (long) (a.getFrameLength() * 1000L / a.getFormat().getFrameRate()));
			} catch (Exception e) {
				// not a sampled-audio file Java reads
			}
			for (String k : tags.stringPropertyNames())
				if (k.startsWith(rel + ".") && COLUMNS.contains(" " + k.substring(rel.length() + 1) + " "))
					cv.put(k.substring(rel.length() + 1), tags.getProperty(k));
			if (cv.getAsString("album") != null)
				cv.put("album_key", MediaStore.Audio.keyFor(cv.getAsString("album")));
			if (cv.getAsString("artist") != null)
				cv.put("artist_key", MediaStore.Audio.keyFor(cv.getAsString("artist")));
			long id = db.insert(table + "_" + volume, null, cv);
			if (table.equals("video"))
				for (String e : IMAGES) {
					File thumb = new File(dir, ".thumbnails/" + cv.getAsString("title") + "." + e);
					if (thumb.isFile()) {
						ContentValues tv = new ContentValues();
						tv.put("video_id", id);
						tv.put("_data", thumb.getAbsolutePath());
						db.insert("thumbnails_" + volume, null, tv);
					}
				}
		}
		for (File f : files)
			if (f.getName().toLowerCase().endsWith(".m3u"))
				playlist(f, volume);
	}

	/** An M3U playlist: one path a line (relative to its folder, or absolute), "#" lines skipped. */
	private void playlist(File m3u, String volume) {
		ContentValues pv = new ContentValues();
		pv.put("name", m3u.getName().substring(0, m3u.getName().length() - 4));
		pv.put("_data", m3u.getAbsolutePath());
		long id = db.insert("playlists_" + volume, null, pv);
		try {
			BufferedReader r = new BufferedReader(new FileReader(m3u));
			try {
				int order = 0;
				for (String line; (line = r.readLine()) != null;) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#"))
						continue;
					File f = new File(line).isAbsolute() ? new File(line) : new File(m3u.getParentFile(), line);
					db.execSQL("INSERT INTO members_" + volume + " SELECT ?, _id, ? FROM audio_" + volume + " WHERE _data = ?",
							new Object[] { id, order++, f.getAbsolutePath() });
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
			// an unreadable playlist stays empty
		}
	}

	/** content://media/VOLUME/{images/media, video/media, video/thumbnails, audio/media, audio/albums, audio/artists,
	 *  audio/playlists, audio/playlists/ID/members}. */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> p = uri.getPathSegments();
		String volume = p.get(0);
		if (!Arrays.asList(VOLUMES).contains(volume) || p.size() < 3)
			return null;
		String path = p.get(1) + "/" + p.get(2), groupBy = null, table;
		if (path.equals("images/media") || path.equals("video/media") || path.equals("audio/media"))
			table = p.get(1);
		else if (path.equals("video/thumbnails"))
			table = "thumbnails";
		else if (path.equals("audio/albums") || path.equals("audio/artists")) {
			table = "audio";
			// Albums and artists are answered from the audio table grouped by key. Each row
			// therefore carries one track's columns (its _id, title and _data) rather than the
			// album or artist columns of the phone's provider, such as the count of songs.
			groupBy = path.equals("audio/albums") ? "album_key" : "artist_key";
		} else if (path.equals("audio/playlists") && p.size() == 3)
			table = "playlists";
		else if (path.equals("audio/playlists") && p.size() == 5 && p.get(4).equals("members")) {
			table = "members_" + volume + " JOIN audio_" + volume + " ON audio_id = _id";
			selection = "playlist_id = " + Long.parseLong(p.get(3)) + (selection == null ? "" : " AND (" + selection + ")");
			return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		} else
			return null;
		return db.query(table + "_" + volume, projection, selection, selectionArgs, groupBy, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// No URI gets a MIME type here, while the phone's provider names one for its media URIs.
		return null;
	}

	/**
	 * Inserts, and likewise deletes and updates, fail here, while the phone's media provider lets
	 * an app add and change media rows.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the media index is read-only here");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the media index is read-only here");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the media index is read-only here");
	}
}
