// Stand-in for Picasa Web Albums: its data API at picasaweb.google.com/data/feed/api/ (GData Atom feeds:
// featured, all with q= or tag=, user/USER with kind=album, user/USER/albumid/ID; start-index and
// max-results paging; "default" is the account whose token the Authorization header carries) and the
// photos themselves (/img/ID/sSIZE.jpg, made on request), answered from stubs/data/google.txt.
package com.calvinix.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Picasa {

	static final String HOST = "https://picasaweb.google.com";
	static final List<String[]> albums = new ArrayList<String[]>(), photos = new ArrayList<String[]>();

	public static void start() throws IOException {
		for (String line : Files.readAllLines(new File(AppWebService.DATA, "google.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = AppWebService.fields(line);
			if (f != null && (f[0].equals("album") || f[0].equals("photo")))
				(f[0].equals("album") ? albums : photos).add(Arrays.copyOfRange(f, 1, f.length));
		}
		WebHosts.add("picasaweb.google.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				feed(ex);
			}
		});
	}

	static void feed(HttpExchange ex) throws IOException {
		Map<String, String> q = WebHosts.query(ex);
		String[] path = ex.getRequestURI().getPath().split("/");
		// Photos are served from this host's own /img path, whereas the links in the real
		// service's feeds point at separate image hosts.
		if (path.length == 4 && path[1].equals("img")) {
			for (String[] p : photos)
				if (p[0].equals(path[2])) {
					// Every picture here is made 4:3, with the asked size as its width and three
					// quarters of it as its height. The real service keeps each photo's own shape
					// and only limits its longer side to the asked size.
					int size = Integer.parseInt(path[3].replaceAll("\\D", ""));
					AppWebService.reply(ex, 200, "image/jpeg", Media.picture(p[2], Integer.parseInt(p[5], 16), size, size * 3 / 4));
					return;
				}
		}
		if (path.length < 5 || !path[1].equals("data") || !path[3].equals("api")) {
			AppWebService.reply(ex, 404, "text/plain", "Not found\n".getBytes("UTF-8"));
			return;
		}
		String user = path.length > 5 ? path[5] : null;
		if ("default".equals(user)) {
			String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
			user = null;
			for (String[] u : YouTube.users)
				if (auth.equals("GoogleLogin auth=" + u[1] + "/lh2"))
					user = u[0];
			if (user == null) {
				AppWebService.reply(ex, 403, "text/plain", "Token invalid\n".getBytes("UTF-8"));
				return;
			}
		}
		// Album and photo entries here carry only a title, the ids, links and media parts. They
		// lack the Atom id, updated and author elements that the real service's entries carry.
		List<String> entries = new ArrayList<String>();
		String title;
		String size = q.containsKey("imgmax") ? q.get("imgmax") : "512";
		if (path[4].equals("user") && path.length == 6) {
			title = user;
			for (String[] a : albums)
				if (a[1].equals(user))
					entries.add("<entry><title>" + AppWebService.esc(a[2]) + "</title><gphoto:id>" + a[0] + "</gphoto:id><link rel=\"http://schemas.google.com/g/2005#feed\" "
							+ "type=\"application/atom+xml\" href=\"" + HOST + "/data/feed/api/user/" + user + "/albumid/" + a[0] + "\"/></entry>");
		} else {
			String album = path.length == 8 && path[6].equals("albumid") ? path[7] : null;
			String words = q.containsKey("q") ? q.get("q").toLowerCase() : null, tag = q.get("tag");
			title = album != null ? album : words != null ? words : tag != null ? tag : "Featured";
			for (String[] p : photos)
				if (album != null ? p[1].equals(album) && owner(album).equals(user)
						: path[4].equals("featured") ? p[4].equals("yes")
						: path[4].equals("all") && (words != null && (p[2] + " " + p[3]).toLowerCase().contains(words)
								|| tag != null && Arrays.asList(p[3].split(",")).contains(tag.toLowerCase())))
					entries.add("<entry><title>" + AppWebService.esc(p[2]) + "</title><gphoto:id>" + p[0] + "</gphoto:id><gphoto:albumid>" + p[1]
							+ "</gphoto:albumid><media:group><media:title>" + AppWebService.esc(p[2]) + "</media:title><media:description>"
							+ AppWebService.esc(p[3]) + "</media:description><media:content url=\"" + HOST + "/img/" + p[0] + "/s" + size
							+ ".jpg\" type=\"image/jpeg\" medium=\"image\" width=\"" + size + "\" height=\"" + Integer.parseInt(size) * 3 / 4
							+ "\"/><media:thumbnail url=\"" + HOST + "/img/" + p[0] + "/s144.jpg\" width=\"144\" height=\"108\"/></media:group></entry>");
			if (album != null && !owner(album).equals(user)) {
				AppWebService.reply(ex, 404, "text/plain", "No such album\n".getBytes("UTF-8"));
				return;
			}
		}
		int start = q.containsKey("start-index") ? Integer.parseInt(q.get("start-index")) : 1;
		int max = q.containsKey("max-results") ? Integer.parseInt(q.get("max-results")) : 1000;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" "
				+ "xmlns:openSearch=\"http://a9.com/-/spec/opensearch/1.1/\" xmlns:gphoto=\"http://schemas.google.com/photos/2007\" "
				+ "xmlns:media=\"http://search.yahoo.com/mrss/\"><title>" + AppWebService.esc(title) + "</title><openSearch:totalResults>"
				+ entries.size() + "</openSearch:totalResults><openSearch:startIndex>" + start + "</openSearch:startIndex><openSearch:itemsPerPage>"
				+ max + "</openSearch:itemsPerPage>");
		if (start - 1 + max < entries.size())
			sb.append("<link rel=\"next\" type=\"application/atom+xml\" href=\"").append(AppWebService.esc(HOST + ex.getRequestURI().getRawPath()
					+ "?" + String.valueOf(ex.getRequestURI().getRawQuery()).replaceAll("&?start-index=\\d+", "") + "&start-index=" + (start + max))).append("\"/>");
		for (int i = start - 1; i >= 0 && i < Math.min(start - 1 + max, entries.size()); i++)
			sb.append(entries.get(i));
		AppWebService.reply(ex, 200, "application/atom+xml; charset=UTF-8", sb.append("</feed>").toString().getBytes("UTF-8"));
	}

	static String owner(String album) {
		for (String[] a : albums)
			if (a[0].equals(album))
				return a[1];
		return "";
	}
}
