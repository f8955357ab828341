// Stand-in for the outside web hosts' front ends: one HTTP server on 127.0.0.1:80 and one HTTPS server on
// 127.0.0.1:443 (where the app's JVM resolves the outside host names, stubs/lan/hosts) that hand each request to
// the stand-in added for its Host header. HTTPS uses the keystore that the build makes with keytool, the same
// file that the app's JVM trusts (javax.net.ssl.trustStore, password in javax.net.ssl.trustStorePassword).
package com.calvinix.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebHosts {

	static final Map<String, HttpHandler> hosts = new ConcurrentHashMap<String, HttpHandler>();
	static HttpServer http, https;

	/** Answers requests for host (on both ports) with handler. */
	public static synchronized void add(String host, HttpHandler handler) throws IOException {
		hosts.put(host, handler);
		if (http != null)
			return;
		HttpHandler route = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
				HttpHandler h = hosts.get(host);
				try {
					if (h != null)
						h.handle(ex);
					else
						AppWebService.reply(ex, 404, "text/plain", ("No stand-in for " + host + "\n").getBytes("UTF-8"));
				} catch (IOException e) {
					ex.close(); // the client went away
				}
			}
		};
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		try {
			char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), pass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			((HttpsServer) https).setHttpsConfigurator(new HttpsConfigurator(ssl));
		} catch (Exception e) {
			throw new IOException("No stand-in keystore: " + e, e);
		}
		for (HttpServer s : new HttpServer[] {http, https}) {
			s.createContext("/", route);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
	}

	/** The request's query parameters, decoded (the last of a repeated name). */
	public static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String p : raw.split("&")) {
				String[] kv = p.split("=", 2);
				q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		return q;
	}
}
