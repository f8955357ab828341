// Stand-in for SHOUTcast: its directory API at api.shoutcast.com (legacy/Top500, genre/primary,
// genre/secondary, legacy/genresearch, legacy/stationsearch; XML) and yp.shoutcast.com (the tune-in
// playlist sbin/tunein-station.pls, and the stations' streams at /stream/ID), answered from the genres and
// stations of stubs/data/shoutcast.txt. A station streams an endless tone (Media.stream).
package com.calvinix.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Shoutcast {

	static final List<String[]> genres = new ArrayList<String[]>(); // {id, parentId, name}
	static final List<String[]> stations = new ArrayList<String[]>(); // {id, name, genre, br, lc, ct, hz}

	public static void start() throws IOException {
		for (String line : Files.readAllLines(new File(AppWebService.DATA, "shoutcast.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = AppWebService.fields(line);
			if (f != null)
				(f[0].equals("genre") ? genres : stations).add(java.util.Arrays.copyOfRange(f, 1, f.length));
		}
		WebHosts.add("api.shoutcast.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				api(ex);
			}
		});
		WebHosts.add("yp.shoutcast.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				String[] s = station(path.startsWith("/stream/") ? path.split("/")[2] : WebHosts.query(ex).get("id"));
				if (s == null)
					AppWebService.reply(ex, 404, "text/plain", "No such station\n".getBytes("UTF-8"));
				else if (path.startsWith("/stream/"))
					Media.stream(ex, s[1], Integer.parseInt(s[6]));
				else if (path.equals("/sbin/tunein-station.pls"))
					AppWebService.reply(ex, 200, "audio/x-scpls", ("[playlist]\nnumberofentries=1\nFile1=http://yp.shoutcast.com/stream/"
							+ s[0] + "\nTitle1=" + s[1] + "\nLength1=-1\nVersion=2\n").getBytes("UTF-8"));
				else
					AppWebService.reply(ex, 404, "text/plain", "Not found\n".getBytes("UTF-8"));
			}
		});
	}

	static String[] station(String id) {
		for (String[] s : stations)
			if (s[0].equals(id))
				return s;
		return null;
	}

	static void api(HttpExchange ex) throws IOException {
		// No developer key is asked for or checked here, while the real directory API requires a k
		// parameter on its calls.
		Map<String, String> q = WebHosts.query(ex);
		String path = ex.getRequestURI().getPath();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if (path.startsWith("/genre/")) {
			String parent = path.equals("/genre/primary") ? "0" : q.get("parentid");
			sb.append("<response><statusCode>200</statusCode><statusText>Ok</statusText><data><genrelist>");
			for (String[] g : genres)
				if (g[1].equals(parent))
					sb.append("<genre name=\"").append(attr(g[2])).append("\" id=\"").append(g[0]).append("\" parentid=\"")
							.append(g[1]).append("\" haschildren=\"").append(!children(g[2]).isEmpty()).append("\"/>");
			sb.append("</genrelist></data></response>");
		} else if (path.startsWith("/legacy/")) {
			List<String[]> found = new ArrayList<String[]>();
			for (String[] s : stations) {
				String text = (s[1] + " " + s[2] + " " + s[5]).toLowerCase();
				if (path.equals("/legacy/Top500") || path.equals("/legacy/stationsearch") && text.contains(q.get("search").toLowerCase())
						|| path.equals("/legacy/genresearch") && (s[2].equalsIgnoreCase(q.get("genre")) || children(q.get("genre")).contains(s[2])))
					found.add(s);
			}
			Collections.sort(found, new Comparator<String[]>() {
				public int compare(String[] a, String[] b) {
					return Integer.parseInt(b[4]) - Integer.parseInt(a[4]);
				}
			});
			int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit").split(",")[0]) : 500;
			// The station list names only the .pls tune-in base. The real directory also gives m3u
			// and xspf bases.
			sb.append("<stationlist><tunein base=\"/sbin/tunein-station.pls\"/>");
			for (String[] s : found.subList(0, Math.min(limit, found.size())))
				sb.append("<station name=\"").append(attr(s[1])).append("\" mt=\"audio/mpeg\" id=\"").append(s[0])
						.append("\" br=\"").append(s[3]).append("\" genre=\"").append(attr(s[2])).append("\" ct=\"")
						.append(attr(s[5])).append("\" lc=\"").append(s[4]).append("\"/>");
			sb.append("</stationlist>");
		} else {
			AppWebService.reply(ex, 404, "text/plain", "Not found\n".getBytes("UTF-8"));
			return;
		}
		AppWebService.reply(ex, 200, "text/xml; charset=UTF-8", sb.toString().getBytes("UTF-8"));
	}

	static String attr(String s) {
		return AppWebService.esc(s).replace("\"", "&quot;");
	}

	/** The names of the sub-genres of the genre named name. */
	static List<String> children(String name) {
		List<String> l = new ArrayList<String>();
		for (String[] p : genres)
			if (p[2].equalsIgnoreCase(name))
				for (String[] g : genres)
					if (g[1].equals(p[0]))
						l.add(g[2]);
		return l;
	}
}
