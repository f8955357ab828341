// Stand-in for youtubeExtractor (at.huber.youtubeExtractor, not served on Maven Central): an
// AsyncTask that takes a YouTube watch URL (or a bare video id), asks
// GET https://www.youtube.com/get_video_info?video_id=ID for the video's streams and hands them,
// keyed by itag, to onUrisAvailable on the main thread (null when the lookup failed).
// The answer is one JSON object a line: {"itag":22,"url":"...","ext":"mp4","height":720,"audioBitrate":192}
// for a stream (ext, height and audioBitrate optional); a line with "title" gives the video's title.
package at.huber.youtubeExtractor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

public abstract class YouTubeUriExtractor extends AsyncTask<String, Void, SparseArray<YtFile>> {

	private static final String TAG = "YouTubeUriExtractor";
	private static final String INFO_URL = "https://www.youtube.com/get_video_info?video_id=";
	private static final Pattern VIDEO_ID = Pattern.compile("(?:[?&]v=|youtu\\.be/|/embed/|/v/)([\\w-]{11})");
	private static final Pattern BARE_ID = Pattern.compile("[\\w-]{11}");

	protected final Context context;
	private String videoId;
	private String videoTitle;

	public YouTubeUriExtractor(Context context) {
		this.context = context;
	}

	@Override
	protected SparseArray<YtFile> doInBackground(String... params) {
		String url = params[0];
		Matcher m = VIDEO_ID.matcher(url);
		if (m.find()) {
			videoId = m.group(1);
		} else if (BARE_ID.matcher(url).matches()) {
			videoId = url;
		} else {
			Log.e(TAG, "Wrong YouTube link format: " + url);
			return null;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(INFO_URL + URLEncoder.encode(videoId, "UTF-8")).openConnection();
			try {
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "Video info request failed: HTTP " + conn.getResponseCode());
					return null;
				}
				SparseArray<YtFile> files = new SparseArray<YtFile>();
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				try {
					String line;
					while ((line = in.readLine()) != null) {
						line = line.trim();
						if (line.length() == 0) {
							continue;
						}
						JSONObject o = new JSONObject(line);
						if (o.has("title")) {
							videoTitle = o.getString("title");
						}
						if (o.has("itag") && o.has("url")) {
							int itag = o.getInt("itag");
							Format format = new Format(itag, o.optString("ext", null), o.optInt("height", -1),
									o.optInt("audioBitrate", -1));
							files.put(itag, new YtFile(format, o.getString("url")));
						}
					}
				} finally {
					in.close();
				}
				return files;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			Log.e(TAG, "Video info request failed", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(SparseArray<YtFile> ytFiles) {
		onUrisAvailable(videoId, videoTitle, ytFiles);
	}

	protected abstract void onUrisAvailable(String videoId, String videoTitle, SparseArray<YtFile> ytFiles);
}
