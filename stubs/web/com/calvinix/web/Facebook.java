// Stand-in for Facebook's web hosts: the Graph API at graph.facebook.com (a user's or album's node with its
// albums and photos, a user's uploaded and tagged videos, each node's /picture, a video's /source; JSON) and
// the legacy FQL endpoint at api.facebook.com/method/fql.query (the friend queries the app sends), answered
// from the fb* lines of stubs/data/social.txt. Every token stands for the catalogue's first user.
package com.calvinix.web;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the fb lines once into nodes, keyed by id in file order, so the first entry is the user
 * behind me and every token; afterwards graph and fql only read this map. Any non-empty
 * access_token is accepted, whereas Graph API checks it and rejects an invalid one with an
 * OAuthException.
 */
public class Facebook {

	static final String GRAPH = "https://graph.facebook.com/";
	static final Map<String, String[]> nodes = new LinkedHashMap<String, String[]>(); // id -> {kind, id, ...fields}

	public static void start() throws IOException {
		for (String line : Files.readAllLines(new File(AppWebService.DATA, "social.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = AppWebService.fields(line);
			if (f != null && f[0].startsWith("fb"))
				nodes.put(f[1], f);
		}
		WebHosts.add("graph.facebook.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				graph(ex);
			}
		});
		WebHosts.add("api.facebook.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				fql(ex);
			}
		});
	}

	static void graph(HttpExchange ex) throws IOException {
		Map<String, String> q = WebHosts.query(ex);
		String[] path = ex.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+", "").replaceAll("^/|/$", "").split("/");
		String[] node = nodes.get(path[0]);
		// /picture sends the JPEG itself and needs no token, whereas Graph API by default answers
		// with a redirect to the image.
		if (path.length == 2 && node != null && path[1].equals("picture")) {
			boolean small = node[0].equals("fbuser") || "thumbnail".equals(q.get("type"));
			Media.serve(ex, "image/jpeg", Media.picture(node[2], small ? 50 : 320, small ? 50 : 240));
			return;
		}
		if (path.length == 2 && node != null && path[1].equals("source")) {
			Media.serve(ex, "video/avi", Media.avi(node[3], 5));
			return;
		}
		String me = nodes.keySet().iterator().next();
		if (q.get("access_token") == null || q.get("access_token").length() == 0) {
			error(ex, 400, "An active access token must be used to query information about the current user.", 2500);
			return;
		}
		if (path[0].equals("me"))
			node = nodes.get(me);
		if (node == null || path.length > 3) {
			error(ex, 404, "Unknown path components: " + ex.getRequestURI().getPath(), 2500);
			return;
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		if (path.length > 1 && path[1].equals("videos") && node[0].equals("fbuser")) {
			// uploaded: the user's own; tagged (the default type): those the user is tagged in
			boolean uploaded = path.length == 3 && path[2].equals("uploaded") || "uploaded".equals(q.get("type"));
			List<Object> data = new ArrayList<Object>();
			for (String[] v : nodes.values())
				if (v[0].equals("fbvideo") && (uploaded ? v[2].equals(node[1]) : list(v[6]).contains(node[1])))
					data.add(video(v));
			answer.put("data", data);
			// paging is always empty and data holds every match, whereas Graph API splits long
			// lists into pages with cursors.
			answer.put("paging", new LinkedHashMap<String, Object>());
		} else if (path.length > 1) {
			error(ex, 400, "Tried accessing nonexisting field (" + path[1] + ")", 100);
			return;
		} else {
			answer.put("id", node[1]);
			if (!node[0].equals("fbphoto"))
				answer.put("name", node[2]);
			// fields only decides whether albums and photos are added: id and name are sent
			// whatever it asks for, and nested {...} options are dropped, whereas Graph API
			// returns just the fields requested.
			Set<String> fields = new LinkedHashSet<String>(list(String.valueOf(q.get("fields")).replaceAll("\\{[^}]*\\}", "")));
			if (fields.contains("albums") && node[0].equals("fbuser")) {
				List<Object> data = new ArrayList<Object>();
				for (String[] a : nodes.values())
					if (a[0].equals("fbalbum") && a[2].equals(node[1]))
						data.add(album(a));
				answer.put("albums", edge(data));
			}
			if (fields.contains("photos") && !node[0].equals("fbphoto")) {
				// an album's photos, or the photos that the user is tagged in
				List<Object> data = new ArrayList<Object>();
				for (String[] p : nodes.values())
					if (p[0].equals("fbphoto") && (node[0].equals("fbalbum") ? p[2].equals(node[1]) : list(p[5]).contains(node[1])))
						data.add(photo(p));
				answer.put("photos", edge(data));
			}
		}
		AppWebService.reply(ex, 200, "application/json; charset=UTF-8", new Gson().toJson(answer).getBytes("UTF-8"));
	}

	static Map<String, Object> edge(List<Object> data) {
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		e.put("data", data);
		e.put("paging", new LinkedHashMap<String, Object>());
		return e;
	}

	static Map<String, Object> album(String[] a) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", a[1]);
		m.put("name", a[3]);
		m.put("created_time", a[4]);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("url", GRAPH + a[1] + "/picture");
		data.put("is_silhouette", false);
		m.put("picture", Collections.singletonMap("data", data));
		return m;
	}

	static Map<String, Object> photo(String[] p) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", p[1]);
		m.put("name", p[3]);
		m.put("created_time", p[4]);
		m.put("picture", GRAPH + p[1] + "/picture?type=thumbnail");
		m.put("source", GRAPH + p[1] + "/picture");
		m.put("link", "https://www.facebook.com/photo.php?fbid=" + p[1]);
		m.put("from", from(nodes.get(nodes.get(p[2])[2])));
		return m;
	}

	static Map<String, Object> video(String[] v) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", v[1]);
		m.put("name", v[3]);
		m.put("description", v[4]);
		m.put("created_time", v[5]);
		m.put("picture", GRAPH + v[1] + "/picture?type=thumbnail");
		m.put("source", GRAPH + v[1] + "/source");
		m.put("from", from(nodes.get(v[2])));
		return m;
	}

	static Map<String, Object> from(String[] user) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", user[1]);
		m.put("name", user[2]);
		return m;
	}

	static List<String> list(String s) {
		List<String> l = new ArrayList<String>();
		for (String p : s.split(","))
			if (p.trim().length() > 0)
				l.add(p.trim());
		return l;
	}

	static void error(HttpExchange ex, int status, String message, int code) throws IOException {
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		e.put("message", message);
		e.put("type", "OAuthException");
		e.put("code", code);
		AppWebService.reply(ex, status, "application/json; charset=UTF-8",
				new Gson().toJson(Collections.singletonMap("error", e)).getBytes("UTF-8"));
	}

	/**
	 * Any FQL query other than these two exact shapes gets a parser error here, whereas FQL parsed
	 * general SELECT statements.
	 */
	static final Pattern OWNERS = Pattern.compile("SELECT owner FROM (album|video) WHERE owner IN \\(SELECT uid2 FROM friend WHERE uid1 = me\\(\\)\\)( AND size > 0)?");
	static final Pattern USERS = Pattern.compile("SELECT uid, name, pic_square FROM user WHERE uid IN \\(([^)]*)\\)( ORDER BY name)?");

	/** The FQL queries that the app sends: friends who own albums (with photos) or videos, and users by uid. */
	static void fql(HttpExchange ex) throws IOException {
		Map<String, String> q = WebHosts.query(ex);
		String query = String.valueOf(q.get("query")).trim();
		Matcher owners = OWNERS.matcher(query), users = USERS.matcher(query);
		List<Object> rows = new ArrayList<Object>();
		String[] me = nodes.values().iterator().next();
		String fail = null;
		if (!ex.getRequestURI().getPath().equals("/method/fql.query"))
			fail = "Unknown method";
		else if (q.get("access_token") == null || q.get("access_token").length() == 0)
			fail = "Requires valid signature";
		else if (owners.matches()) {
			for (String[] n : nodes.values())
				if (n[0].equals("fb" + owners.group(1)) && list(me[3]).contains(n[2]) && (owners.group(2) == null || size(n[1]) > 0))
					rows.add(Collections.singletonMap("owner", Long.parseLong(n[2])));
		} else if (users.matches()) {
			List<String[]> found = new ArrayList<String[]>();
			for (String uid : list(users.group(1).replace("\"", "")))
				if (nodes.containsKey(uid) && nodes.get(uid)[0].equals("fbuser"))
					found.add(nodes.get(uid));
			if (users.group(2) != null)
				Collections.sort(found, new Comparator<String[]>() {
					public int compare(String[] a, String[] b) {
						return a[2].compareTo(b[2]);
					}
				});
			for (String[] u : found) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("uid", Long.parseLong(u[1]));
				m.put("name", u[2]);
				m.put("pic_square", GRAPH + u[1] + "/picture");
				rows.add(m);
			}
		} else
			fail = "Parser error: unsupported query";
		Object answer = rows;
		if (fail != null)
			answer = new LinkedHashMap<String, Object>(Collections.singletonMap("error_msg", (Object) fail));
		AppWebService.reply(ex, 200, "application/json; charset=UTF-8", new Gson().toJson(answer).getBytes("UTF-8"));
	}

	static int size(String album) {
		int n = 0;
		for (String[] p : nodes.values())
			if (p[0].equals("fbphoto") && p[2].equals(album))
				n++;
		return n;
	}
}
