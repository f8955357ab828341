// Stand-in for the TinyURL link shortener at tinyurl.com: api-create.php?url=<link> answers a short link
// (http://tinyurl.com/<code>, one code per link), and a short link redirects to its link.
package com.calvinix.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Codes are each link's index plus 1000 in base 36 (first link: rs), kept only in memory, unlike
 * TinyURL's lasting links.
 */
public class Shortener {

	static final List<String> links = new ArrayList<String>();

	public static void start() throws IOException {
		WebHosts.add("tinyurl.com", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath(), url = WebHosts.query(ex).get("url");
				int code;
				synchronized (links) {
					if (path.equals("/api-create.php") && url != null && url.startsWith("http")) {
						if (!links.contains(url))
							links.add(url);
						AppWebService.reply(ex, 200, "text/plain", ("http://tinyurl.com/" + Integer.toString(links.indexOf(url) + 1000, 36)).getBytes("UTF-8"));
						return;
					}
					code = path.matches("/[0-9a-z]+") ? Integer.parseInt(path.substring(1), 36) - 1000 : -1;
				}
				if (code < 0 || code >= links.size()) {
					AppWebService.reply(ex, path.equals("/api-create.php") ? 400 : 404, "text/plain", "Error\n".getBytes("UTF-8"));
					return;
				}
				ex.getResponseHeaders().set("Location", links.get(code));
				AppWebService.reply(ex, 301, "text/plain", new byte[0]);
			}
		});
	}
}
