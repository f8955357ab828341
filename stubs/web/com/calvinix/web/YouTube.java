// Stand-in for YouTube: the Data API v3 at www.googleapis.com/youtube/v3/ (videos, search, playlistItems,
// playlists, subscriptions, channels; JSON pages of maxResults with pageToken paging; "mine" lists for the
// account whose token the Authorization header carries; uploads at /upload/youtube/v3/videos), the video-info lookup that the youtubeExtractor
// stand-in asks at www.youtube.com/get_video_info, the streams (/videoplayback, short MJPEG/PCM AVIs made on
// request) and the thumbnails at i.ytimg.com, answered from stubs/data/google.txt.
package com.calvinix.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class YouTube {

	public static final List<String[]> users = new ArrayList<String[]>(), videos = new ArrayList<String[]>(),
			playlists = new ArrayList<String[]>(), favorites = new ArrayList<String[]>();

	public static void start() throws IOException {
		for (String line : Files.readAllLines(new File(AppWebService.DATA, "google.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = AppWebService.fields(line);
			List<String[]> to = f == null ? null : f[0].equals("user") ? users : f[0].equals("video") ? videos
					: f[0].equals("playlist") ? playlists : f[0].equals("favorite") ? favorites : null;
			if (to != null)
				to.add(Arrays.copyOfRange(f, 1, f.length));
		}
		WebHosts.add("www.googleapis.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				api(ex);
			}
		});
		HttpHandler site = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				String[] v = video(path.startsWith("/vi/") ? path.split("/")[2] : WebHosts.query(ex).get(path.equals("/videoplayback") ? "id" : "video_id"));
				// The video info comes as lines of JSON here, whereas the site's own
				// get_video_info answered with URL-encoded form fields.
				if (v == null)
					AppWebService.reply(ex, 404, "text/plain", "No such video\n".getBytes("UTF-8"));
				else if (path.equals("/get_video_info"))
					AppWebService.reply(ex, 200, "text/plain; charset=UTF-8", ("{\"title\":" + q(v[2]) + "}\n{\"itag\":18,\"url\":"
							+ q("http://www.youtube.com/videoplayback?id=" + v[0] + "&itag=18") + ",\"ext\":\"avi\",\"height\":96,\"audioBitrate\":96}\n{\"itag\":136,\"url\":"
							+ q("http://www.youtube.com/videoplayback?id=" + v[0] + "&itag=136") + ",\"ext\":\"mp4\",\"height\":720}\n").getBytes("UTF-8"));
				else if (path.equals("/videoplayback"))
					Media.serve(ex, "video/x-msvideo", Media.avi(v[2], Integer.parseInt(v[3])));
				else if (path.startsWith("/vi/"))
					AppWebService.reply(ex, 200, "image/jpeg", Media.picture(v[2], v[0].hashCode() & 0xffffff, 120, 90));
				else
					AppWebService.reply(ex, 404, "text/plain", "Not found\n".getBytes("UTF-8"));
			}
		};
		for (String host : new String[] {"www.youtube.com", "youtube.com", "i.ytimg.com"})
			WebHosts.add(host, site);
	}

	/** An upload (the body is the video): a new video of the token's channel, titled by the Slug header; answers its id. */
	static synchronized void upload(HttpExchange ex, String me) throws IOException {
		long size = 0;
		byte[] b = new byte[65536];
		for (int n; (n = ex.getRequestBody().read(b)) >= 0;)
			size += n;
		if (me == null || !"POST".equals(ex.getRequestMethod()) || size == 0) {
			AppWebService.reply(ex, me == null ? 401 : 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"Bad upload\"}}".getBytes("UTF-8"));
			return;
		}
		String id = String.format("up%09d", videos.size());
		// The title comes from a Slug header and the whole body is taken as the video. The real
		// Data API v3 upload takes the video resource's metadata in a multipart or resumable
		// request and answers with the full resource, not only kind and id.
		String title = URLDecoder.decode(String.valueOf(ex.getRequestHeaders().getFirst("Slug")), "UTF-8");
		videos.add(new String[] {id, me, title, "10", "0", "0", "0", "upload"});
		AppWebService.reply(ex, 200, "application/json; charset=UTF-8", ("{\"kind\":\"youtube#video\",\"id\":" + q(id) + "}").getBytes("UTF-8"));
	}

	static String[] video(String id) {
		for (String[] v : videos)
			if (v[0].equals(id))
				return v;
		return null;
	}

	static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String date(String ageDays) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(System.currentTimeMillis() - Long.parseLong(ageDays) * 86400000L - 3600000L));
	}

	static String snippet(String title, String channel, String age, String id, String extra) {
		return "\"snippet\":{\"title\":" + q(title) + ",\"description\":" + q(title + " (" + channel + ")") + ",\"channelId\":" + q(channel)
				+ ",\"publishedAt\":" + q(date(age)) + ",\"thumbnails\":{\"default\":{\"url\":" + q("https://i.ytimg.com/vi/" + id + "/default.jpg")
				+ "}}" + extra + "}";
	}

	static String videoJson(String[] v) {
		return "{\"kind\":\"youtube#video\",\"id\":" + q(v[0]) + "," + snippet(v[2], v[1], v[6], v[0], "")
				+ ",\"contentDetails\":{\"duration\":\"PT" + v[3] + "S\"},\"statistics\":{\"viewCount\":\"" + v[4] + "\",\"likeCount\":\"" + v[5] + "\"}}";
	}

	/** The channel of the account whose token is in the request ("Bearer <account name>/<token type>"), or null. */
	static String mine(HttpExchange ex) {
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		for (String[] u : users)
			if (auth.startsWith("Bearer " + u[1] + "/"))
				return u[0];
		return null;
	}

	static List<String[]> ofList(String ids) {
		List<String[]> l = new ArrayList<String[]>();
		for (String id : ids.split(","))
			if (video(id.trim()) != null)
				l.add(video(id.trim()));
		return l;
	}

	static void api(HttpExchange ex) throws IOException {
		final Map<String, String> p = WebHosts.query(ex);
		String what = ex.getRequestURI().getPath().replaceFirst("^/youtube/v3/", "");
		String me = mine(ex);
		if (what.equals("/upload/youtube/v3/videos")) {
			upload(ex, me);
			return;
		}
		if ("true".equals(p.get("mine")) && me == null) {
			AppWebService.reply(ex, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}".getBytes("UTF-8"));
			return;
		}
		String channel = "true".equals(p.get("mine")) ? me : p.get("channelId");
		List<String> items = new ArrayList<String>();
		// With no id or chart given, videos here lists every video, where the real API answers
		// such a request with an error. Search here finds only videos, while the real API's search
		// also returns channels and playlists unless type is set.
		if (what.equals("videos") || what.equals("search")) {
			List<String[]> found = new ArrayList<String[]>();
			String words = p.containsKey("q") ? p.get("q").toLowerCase() : null;
			long after = 0;
			if (p.containsKey("publishedAfter"))
				try {
					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
					f.setTimeZone(TimeZone.getTimeZone("UTC"));
					after = f.parse(p.get("publishedAfter")).getTime();
				} catch (Exception e) {
					AppWebService.reply(ex, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"Bad publishedAfter\"}}".getBytes("UTF-8"));
					return;
				}
			List<String> ids = p.containsKey("id") ? Arrays.asList(p.get("id").split(",")) : null;
			for (String[] v : videos)
				if ((ids == null || ids.contains(v[0])) && (channel == null || v[1].equals(channel))
						&& (words == null || (v[2] + " " + v[7]).toLowerCase().contains(words))
						&& System.currentTimeMillis() - Long.parseLong(v[6]) * 86400000L - 3600000L >= after)
					found.add(v);
			// An absent or unknown order leaves the videos in file order, while the real API's
			// search orders by relevance by default.
			final String order = p.containsKey("chart") ? "rating" : String.valueOf(p.get("order"));
			Collections.sort(found, new Comparator<String[]>() {
				public int compare(String[] a, String[] b) {
					if (order.equals("date"))
						return Long.compare(Long.parseLong(a[6]), Long.parseLong(b[6]));
					int k = order.equals("rating") ? 5 : order.equals("viewCount") ? 4 : -1;
					return k < 0 ? 0 : Long.compare(Long.parseLong(b[k]), Long.parseLong(a[k]));
				}
			});
			for (String[] v : found)
				items.add(what.equals("videos") ? videoJson(v) : "{\"kind\":\"youtube#searchResult\",\"id\":{\"kind\":\"youtube#video\",\"videoId\":"
						+ q(v[0]) + "}," + snippet(v[2], v[1], v[6], v[0], "") + "}");
		} else if (what.equals("playlistItems")) {
			String id = String.valueOf(p.get("playlistId"));
			List<String[]> list = new ArrayList<String[]>();
			if (id.startsWith("UU")) {
				for (String[] v : videos)
					if (v[1].equals(id.substring(2)))
						list.add(v);
			} else
				for (String[] l : id.startsWith("FL") ? favorites : playlists)
					if (l[0].equals(id.substring(id.startsWith("FL") ? 2 : 0)))
						list = ofList(l[l.length - 1]);
			for (String[] v : list)
				items.add("{\"kind\":\"youtube#playlistItem\",\"id\":" + q(id + v[0]) + "," + snippet(v[2], v[1], v[6], v[0],
						",\"playlistId\":" + q(id) + ",\"resourceId\":{\"kind\":\"youtube#video\",\"videoId\":" + q(v[0]) + "}") + "}");
		} else if (what.equals("playlists")) {
			for (String[] l : playlists)
				if (l[1].equals(channel))
					items.add("{\"kind\":\"youtube#playlist\",\"id\":" + q(l[0]) + "," + snippet(l[2], l[1], "1", l[3].split(",")[0], "") + "}");
		} else if (what.equals("subscriptions")) {
			for (String[] u : users)
				if (u[0].equals(channel))
					for (String s : u[3].split(","))
						for (String[] c : users)
							if (c[0].equals(s.trim()))
								items.add("{\"kind\":\"youtube#subscription\",\"id\":" + q(u[0] + c[0]) + "," + snippet(c[2], c[0], "1", c[0],
										",\"resourceId\":{\"kind\":\"youtube#channel\",\"channelId\":" + q(c[0]) + "}") + "}");
		} else if (what.equals("channels")) {
			// Only mine and channelId pick the channel here. The real API's channels list is
			// filtered by id, which this stub ignores.
			if (channel != null)
				items.add("{\"kind\":\"youtube#channel\",\"id\":" + q(channel) + ",\"contentDetails\":{\"relatedPlaylists\":{\"uploads\":"
						+ q("UU" + channel) + ",\"favorites\":" + q("FL" + channel) + "}}}");
		} else {
			AppWebService.reply(ex, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not found\"}}".getBytes("UTF-8"));
			return;
		}
		// Any maxResults is taken as given, while the real API accepts only 0 to 50.
		int max = p.containsKey("maxResults") ? Integer.parseInt(p.get("maxResults")) : p.containsKey("id") ? 50 : 5;
		int from = p.containsKey("pageToken") ? Integer.parseInt(p.get("pageToken").substring(1)) : 0;
		StringBuilder sb = new StringBuilder("{\"kind\":\"youtube#" + what + "ListResponse\",\"pageInfo\":{\"totalResults\":" + items.size()
				+ ",\"resultsPerPage\":" + max + "},");
		if (from + max < items.size())
			sb.append("\"nextPageToken\":\"P").append(from + max).append("\",");
		sb.append("\"items\":[");
		for (int i = from; i < Math.min(from + max, items.size()); i++)
			sb.append(i > from ? "," : "").append(items.get(i));
		AppWebService.reply(ex, 200, "application/json; charset=UTF-8", sb.append("]}").toString().getBytes("UTF-8"));
	}
}
