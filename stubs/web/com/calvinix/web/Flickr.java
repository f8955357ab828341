// Stand-in for Flickr's web hosts: the REST API at api.flickr.com/services/rest/ (the methods the app calls
// through flickr4java; XML), a plain OAuth 1.0a sign-in at www.flickr.com/services/oauth/ (request token, an
// authorize page that sends the browser straight on to the app's callback with a verifier, access token) and
// the photos at farm1.static.flickr.com (JPEGs made when asked for), answered from the fl* lines of
// stubs/data/social.txt. Every sign-in signs in the catalogue's first user; signatures are not checked.
package com.calvinix.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps request tokens, verifiers and access tokens only in this process's memory, and reports
 * read permission for every token, whereas Flickr reports the permission that was granted.
 */
public class Flickr {

	static final List<String[]> users = new ArrayList<String[]>(), sets = new ArrayList<String[]>(), photos = new ArrayList<String[]>();
	static final Map<String, String> tokens = new ConcurrentHashMap<String, String>(); // request token -> verifier, access token -> nsid
	static final String FARM = "https://farm1.static.flickr.com/1/";

	public static void start() throws IOException {
		for (String line : Files.readAllLines(new File(AppWebService.DATA, "social.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = AppWebService.fields(line);
			if (f != null && f[0].startsWith("fl"))
				(f[0].equals("fluser") ? users : f[0].equals("flset") ? sets : photos).add(f);
		}
		WebHosts.add("api.flickr.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				rest(ex);
			}
		});
		WebHosts.add("www.flickr.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				oauth(ex);
			}
		});
		WebHosts.add("farm1.static.flickr.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Matcher m = Pattern.compile("/1/(\\d+)_f\\d+(_[a-z])?\\.jpg").matcher(ex.getRequestURI().getPath());
				String[] p = m.matches() ? find(photos, m.group(1)) : null;
				if (p == null) {
					AppWebService.reply(ex, 404, "text/plain", "Not found\n".getBytes("UTF-8"));
					return;
				}
				int w = 500;
				if (m.group(2) != null)
					w = "_s".equals(m.group(2)) ? 75 : "_t".equals(m.group(2)) ? 100 : "_m".equals(m.group(2)) ? 240 : 800;
				Media.serve(ex, "image/jpeg", Media.picture(p[3], w, w * 3 / 4));
			}
		});
	}

	/** The request's parameters: the query's, and the oauth_* ones of an OAuth Authorization header. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> q = WebHosts.query(ex);
		Matcher m = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
		while (m.find())
			q.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		return q;
	}

	static void oauth(HttpExchange ex) throws IOException {
		Map<String, String> q = params(ex);
		String path = ex.getRequestURI().getPath(), token = q.get("oauth_token");
		String answer = null;
		if (path.equals("/services/oauth/request_token") && q.containsKey("oauth_callback")) {
			token = "72157" + Math.abs((long) (Math.random() * 1e12));
			tokens.put(token, Long.toHexString(Double.doubleToLongBits(Math.random())));
			tokens.put(token + " callback", q.get("oauth_callback").contains("://") ? q.get("oauth_callback") : "http://" + q.get("oauth_callback") + "/");
			answer = "oauth_callback_confirmed=true&oauth_token=" + token + "&oauth_token_secret=" + token.hashCode();
		} else if (path.equals("/services/oauth/authorize") && token != null && tokens.containsKey(token + " callback")) {
			String callback = tokens.get(token + " callback");
			ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token
					+ "&oauth_verifier=" + tokens.get(token));
			AppWebService.reply(ex, 302, "text/html", "<html><body>Signed in</body></html>".getBytes("UTF-8"));
			return;
		} else if (path.equals("/services/oauth/access_token") && token != null && tokens.containsKey(token + " callback")
				&& tokens.get(token).equals(q.get("oauth_verifier"))) {
			tokens.remove(token + " callback");
			String[] user = users.get(0);
			String access = "72157" + Math.abs((long) (Math.random() * 1e12)) + "-" + Integer.toHexString(token.hashCode());
			tokens.put(access, user[1]);
			answer = "fullname=" + user[3].replace(" ", "%20") + "&oauth_token=" + access + "&oauth_token_secret=" + access.hashCode()
					+ "&user_nsid=" + user[1].replace("@", "%40") + "&username=" + user[2];
		}
		if (answer == null)
			AppWebService.reply(ex, 401, "text/plain", "oauth_problem=token_rejected".getBytes("UTF-8"));
		else
			AppWebService.reply(ex, 200, "text/plain", answer.getBytes("UTF-8"));
	}

	static void rest(HttpExchange ex) throws IOException {
		Map<String, String> q = params(ex);
		String method = String.valueOf(q.get("method")), me = tokens.get(String.valueOf(q.get("oauth_token")));
		Set extras = new Set(q.get("extras"));
		StringBuilder sb = new StringBuilder();
		List<String[]> found = new ArrayList<String[]>();
		if (method.equals("flickr.photos.search")) {
			Set tags = new Set(q.get("tags"));
			String text = q.containsKey("text") ? q.get("text").toLowerCase() : null;
			for (String[] p : photos)
				if ((text == null || (p[3] + " " + p[4] + " " + p[5]).toLowerCase().contains(text))
						&& (tags.isEmpty() || tags.intersects(new Set(p[4]))))
					found.add(p);
			page(sb, "photos", found, q, extras);
		} else if (method.equals("flickr.interestingness.getList")) {
			found.addAll(photos);
			Collections.sort(found, new Comparator<String[]>() {
				public int compare(String[] a, String[] b) {
					return Integer.parseInt(b[6]) - Integer.parseInt(a[6]);
				}
			});
			page(sb, "photos", found, q, extras);
		} else if (method.equals("flickr.tags.getHotList")) {
			final Map<String, Integer> score = new TreeMap<String, Integer>();
			for (String[] p : photos)
				for (String t : p[4].split(","))
					score.put(t.trim(), (score.containsKey(t.trim()) ? score.get(t.trim()) : 0) + Integer.parseInt(p[6]));
			List<String> hot = new ArrayList<String>(score.keySet());
			Collections.sort(hot, new Comparator<String>() {
				public int compare(String a, String b) {
					return score.get(b) - score.get(a);
				}
			});
			hot = hot.subList(0, Math.min(hot.size(), q.containsKey("count") ? Integer.parseInt(q.get("count")) : 20));
			// period is echoed but changes neither the tags nor their scores, whereas on Flickr
			// day and week give different lists.
			sb.append("<hottags period=\"").append(q.containsKey("period") ? q.get("period") : "day").append("\" count=\"").append(hot.size()).append("\">");
			for (String t : hot)
				sb.append("<tag score=\"").append(Math.min(100, score.get(t) / 10)).append("\">").append(t).append("</tag>");
			sb.append("</hottags>");
		} else if (method.equals("flickr.people.getInfo") && find(users, q.get("user_id")) != null) {
			String[] u = find(users, q.get("user_id"));
			// ispro, iconserver and iconfarm are fixed at 0 for every person.
			sb.append("<person id=\"").append(u[1]).append("\" nsid=\"").append(u[1]).append("\" ispro=\"0\" iconserver=\"0\" iconfarm=\"0\">")
					.append("<username>").append(esc(u[2])).append("</username><realname>").append(esc(u[3])).append("</realname>")
					.append("<photos><count>").append(owned(u[1]).size()).append("</count></photos></person>");
		} else if (method.equals("flickr.auth.oauth.checkToken") && tokens.containsKey(String.valueOf(q.get("oauth_token")))) {
			String[] u = find(users, me);
			sb.append("<oauth><token>").append(q.get("oauth_token")).append("</token><perms>read</perms><user nsid=\"").append(u[1])
					.append("\" username=\"").append(esc(u[2])).append("\" fullname=\"").append(esc(u[3])).append("\"/></oauth>");
		} else if (me == null && (method.startsWith("flickr.photosets.") || method.equals("flickr.photos.getNotInSet"))) {
			fail(ex, 99, "Insufficient permissions. Method requires read privileges; none granted.");
			return;
		} else if (method.equals("flickr.photos.getNotInSet")) {
			for (String[] p : owned(me))
				if (p.length < 8 || p[7].length() == 0)
					found.add(p);
			page(sb, "photos", found, q, extras);
		} else if (method.equals("flickr.photosets.getList")) {
			// With no user_id this lists nothing and ignores page and per_page, whereas Flickr
			// falls back to the calling user and pages the list.
			sb.append("<photosets page=\"1\" pages=\"1\" perpage=\"500\" total=\"").append(setsOf(q.get("user_id")).size()).append("\">");
			for (String[] s : setsOf(q.get("user_id")))
				set(sb, s, "").append("</photoset>");
			sb.append("</photosets>");
		} else if (method.startsWith("flickr.photosets.get") && find(sets, q.get("photoset_id")) != null) {
			String[] s = find(sets, q.get("photoset_id"));
			if (method.equals("flickr.photosets.getInfo"))
				set(sb, s, " owner=\"" + s[2] + "\" count_photos=\"" + inSet(s[1]).size() + "\" count_videos=\"0\"").append("</photoset>");
			else if (method.equals("flickr.photosets.getPhotos"))
				page(sb, "photoset id=\"" + s[1] + "\" owner=\"" + s[2] + "\"", inSet(s[1]), q, extras);
		}
		// Unknown methods and unknown ids both get code 1 here, whereas Flickr gives an unknown
		// method an error code of its own.
		if (sb.length() == 0)
			fail(ex, 1, "Not found: " + method);
		else
			AppWebService.reply(ex, 200, "text/xml; charset=utf-8",
					("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\">" + sb + "</rsp>").getBytes("UTF-8"));
	}

	/** A page (page, per_page) of found as element (its name, then its attributes) holding photo elements. */
	static void page(StringBuilder sb, String element, List<String[]> found, Map<String, String> q, Set extras) {
		// per_page is not capped here, whereas Flickr allows at most 500 a page.
		int per = q.containsKey("per_page") ? Integer.parseInt(q.get("per_page")) : 100;
		int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
		int pages = Math.max(1, (found.size() + per - 1) / per);
		sb.append('<').append(element).append(" page=\"").append(page).append("\" pages=\"").append(pages).append("\" perpage=\"").append(per)
				.append("\" per_page=\"").append(per).append("\" total=\"").append(found.size()).append("\">");
		for (String[] p : found.subList(Math.min(found.size(), (page - 1) * per), Math.min(found.size(), page * per))) {
			String[] owner = find(users, p[2]);
			sb.append("<photo id=\"").append(p[1]).append("\" owner=\"").append(p[2]).append("\" secret=\"f").append(p[1])
					.append("\" server=\"1\" farm=\"1\" title=\"").append(esc(p[3])).append("\" ispublic=\"1\" isfriend=\"0\" isfamily=\"0\"")
					.append(" ownername=\"").append(esc(owner[2])).append('"');
			// Only these four url_ extras and description are honoured; Flickr's other extras are
			// ignored.
			for (String size : new String[] {"o", "m", "s", "t"})
				if (extras.contains("url_" + size))
					sb.append(" url_").append(size).append("=\"").append(FARM).append(p[1]).append("_f").append(p[1])
							.append(size.equals("m") ? "" : size.equals("s") ? "_m" : "_" + size).append(".jpg\"");
			sb.append('>');
			if (extras.contains("description"))
				sb.append("<description>").append(esc(p[5])).append("</description>");
			sb.append("</photo>");
		}
		sb.append("</").append(element.split(" ")[0]).append('>');
	}

	static StringBuilder set(StringBuilder sb, String[] s, String more) {
		List<String[]> in = inSet(s[1]);
		// date_create, date_update and the view and comment counts are fixed values for every set.
		return sb.append("<photoset id=\"").append(s[1]).append("\" primary=\"").append(in.isEmpty() ? "0" : in.get(0)[1])
				.append("\" secret=\"f").append(in.isEmpty() ? "0" : in.get(0)[1]).append("\" server=\"1\" farm=\"1\" photos=\"")
				.append(in.size()).append("\" videos=\"0\" count_views=\"0\" count_comments=\"0\" date_create=\"1467000000\"")
				.append(" date_update=\"1467000000\" can_comment=\"0\" needs_interstitial=\"0\" visibility_can_see_set=\"1\"").append(more).append("><title>").append(esc(s[3]))
				.append("</title><description>").append(esc(s[4])).append("</description>");
	}

	static List<String[]> owned(String nsid) {
		List<String[]> l = new ArrayList<String[]>();
		for (String[] p : photos)
			if (p[2].equals(nsid))
				l.add(p);
		return l;
	}

	static List<String[]> inSet(String id) {
		List<String[]> l = new ArrayList<String[]>();
		for (String[] p : photos)
			if (p.length > 7 && p[7].equals(id))
				l.add(p);
		return l;
	}

	static List<String[]> setsOf(String nsid) {
		List<String[]> l = new ArrayList<String[]>();
		for (String[] s : sets)
			if (s[2].equals(nsid))
				l.add(s);
		return l;
	}

	static String[] find(List<String[]> in, String id) {
		for (String[] f : in)
			if (f[1].equals(id))
				return f;
		return null;
	}

	static void fail(HttpExchange ex, int code, String msg) throws IOException {
		AppWebService.reply(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\"><err code=\""
				+ code + "\" msg=\"" + Shoutcast.attr(msg) + "\"/></rsp>").getBytes("UTF-8"));
	}

	static String esc(String s) {
		return Shoutcast.attr(s);
	}

	/** A comma-separated list, lower case. */
	static class Set extends java.util.HashSet<String> {
		Set(String list) {
			if (list != null)
				for (String s : list.split(","))
					if (s.trim().length() > 0)
						add(s.trim().toLowerCase());
		}

		boolean intersects(Set other) {
			return !Collections.disjoint(this, other);
		}
	}
}
