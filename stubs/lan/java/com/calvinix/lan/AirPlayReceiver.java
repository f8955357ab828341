// Stand-in for an AirPlay receiver (a TV box that can't be had here), run by stubs/lan/airplay as its own
// process in the test LAN's hosts namespace: it advertises _airplay._tcp through jmdns on the LAN link and
// answers HTTP on its port (7000) with real state for what the app sends: POST /play (Content-Location,
// Start-Position; it fetches the URL), /rate?value=, /scrub?position=, /stop, GET /scrub (duration and a
// position that advances while playing), PUT /photo (keeps the picture until the next play or stop; GET
// /photo gives it back). Started with a password, it asks for HTTP Digest authentication (401 with realm and
// nonce). Lines may end in LF or CRLF, and one connection may carry many requests. Each request that it
// refuses and each change of state is logged to stdout.
//   java com.calvinix.lan.AirPlayReceiver NAME PORT [PASSWORD]
package com.calvinix.lan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class AirPlayReceiver {

	private static final String REALM = "AirPlay";
	private static String password;
	private static final String nonce = Long.toHexString(Double.doubleToLongBits(Math.random()));

	// what is playing: the position is base + rate * seconds since baseTime, up to the duration
	private static String url;
	private static double duration, base, rate;
	private static long baseTime;
	private static byte[] photo;

	public static void main(String[] args) throws Exception {
		String name = args[0];
		int port = Integer.parseInt(args[1]);
		password = args.length > 2 ? args[2] : null;
		ServerSocket server = new ServerSocket(port);
		InetAddress lan = lanAddress();
		JmDNS jmdns = JmDNS.create(lan, name);
		Map<String, String> txt = new HashMap<String, String>();
		txt.put("deviceid", String.format("58:55:CA:00:%02X:%02X", port / 256, port % 256));
		txt.put("features", "0x7");
		txt.put("model", "CalviNixLAN,1");
		if (password != null)
			txt.put("pw", "1");
		jmdns.registerService(ServiceInfo.create("_airplay._tcp.local.", name, port, 0, 0, txt));
		log("\"" + name + "\" at " + lan.getHostAddress() + ":" + port + (password != null ? ", with a password" : ""));
		while (true) {
			final Socket s = server.accept();
			new Thread() {
				public void run() {
					try {
						serve(s);
					} catch (IOException e) {
						log("connection ended: " + e.getMessage());
					} finally {
						try {
							s.close();
						} catch (IOException e) {
						}
					}
				}
			}.start();
		}
	}

	private static InetAddress lanAddress() throws IOException {
		// the LAN link (stubs/lan/netns), not the link to the Bedroom TV's namespace
		for (InetAddress a : Collections.list(NetworkInterface.getByName("veth-lan").getInetAddresses()))
			if (a instanceof Inet4Address)
				return a;
		throw new IOException("no LAN address");
	}

	private static void serve(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		while (true) {
			String line = readLine(in);
			// a blank line left over from the previous request is skipped
			while (line != null && line.length() == 0)
				line = readLine(in);
			if (line == null)
				return;
			String[] request = line.split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			while ((line = readLine(in)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
			}
			int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
			byte[] body = new byte[length];
			for (int n = 0, r; n < length; n += r)
				if ((r = in.read(body, n, length - n)) < 0)
					throw new IOException("body cut short");
			String head;
			byte[] content = new byte[0];
			if (password != null && !authorized(request[0], request[1], headers.get("authorization"))) {
				log(request[0] + " " + request[1] + " -> 401");
				head = "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n";
			} else {
				content = handle(request[0], request[1], body);
				head = content == null ? "HTTP/1.1 404 Not Found\r\n" : "HTTP/1.1 200 OK\r\n";
				if (content == null)
					content = new byte[0];
			}
			out.write((head + "Content-Length: " + content.length + "\r\n\r\n").getBytes("UTF-8"));
			out.write(content);
			out.flush();
		}
	}

	/** A line ended by LF or CRLF, without its end; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				return line.size() > 0 ? line.toString("UTF-8") : null;
			line.write(c);
		}
		String l = line.toString("UTF-8");
		return l.endsWith("\r") ? l.substring(0, l.length() - 1) : l;
	}

	/** HTTP Digest without qop: response = MD5(MD5(user:realm:password):nonce:MD5(method:uri)), for the uri requested. */
	private static boolean authorized(String method, String target, String authorization) {
		if (authorization == null || !authorization.startsWith("Digest "))
			return false;
		Map<String, String> p = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
		while (m.find())
			p.put(m.group(1), m.group(2));
		String ha1 = md5(p.get("username") + ":" + REALM + ":" + password);
		String ha2 = md5(method + ":" + p.get("uri"));
		return nonce.equals(p.get("nonce")) && target.equals(p.get("uri")) && md5(ha1 + ":" + nonce + ":" + ha2).equals(p.get("response"));
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Does what the request asks, and gives the body of the answer; null for an unknown request. */
	private static synchronized byte[] handle(String method, String target, byte[] body) throws IOException {
		byte[] none = new byte[0];
		String path = target.split("\\?")[0];
		String query = target.indexOf('?') >= 0 ? target.substring(target.indexOf('?') + 1) : "";
		if (method.equals("POST") && path.equals("/play")) {
			Map<String, String> params = new HashMap<String, String>();
			for (String l : new String(body, "UTF-8").split("\r?\n"))
				if (l.indexOf(':') > 0)
					params.put(l.substring(0, l.indexOf(':')).trim(), l.substring(l.indexOf(':') + 1).trim());
			url = params.get("Content-Location");
			photo = null;
			duration = load(url);
			String start = params.get("Start-Position");
			base = start == null ? 0 : Double.parseDouble(start.replace(',', '.')) * duration;
			setRate(1);
			log("play " + url + String.format(Locale.US, ", %.3f s, from %.3f s", duration, base));
			return none;
		} else if (method.equals("POST") && path.equals("/rate")) {
			setRate(Double.parseDouble(query.replace("value=", "")));
			log("rate " + rate + " at " + String.format(Locale.US, "%.3f", position()));
			return none;
		} else if (method.equals("POST") && path.equals("/scrub")) {
			base = Math.min(duration, Double.parseDouble(query.replace("position=", "")));
			baseTime = System.currentTimeMillis();
			log("scrub to " + base);
			return none;
		} else if (method.equals("GET") && path.equals("/scrub")) {
			return String.format(Locale.US, "duration: %f\nposition: %f\n", duration, position()).getBytes("UTF-8");
		} else if (method.equals("POST") && path.equals("/stop")) {
			log("stop" + (url != null ? " " + url : ""));
			url = null;
			photo = null;
			duration = base = rate = 0;
			return none;
		} else if (method.equals("PUT") && path.equals("/photo")) {
			photo = body;
			java.awt.image.BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(body));
			log("photo, " + body.length + " bytes" + (image != null ? ", " + image.getWidth() + "x" + image.getHeight() : ", not an image"));
			return none;
		} else if (method.equals("GET") && path.equals("/photo")) {
			return photo == null ? none : photo;
		}
		log(method + " " + target + ": unknown");
		return null;
	}

	private static double position() {
		return Math.min(duration, base + rate * (System.currentTimeMillis() - baseTime) / 1000.0);
	}

	private static void setRate(double r) {
		base = position();
		baseTime = System.currentTimeMillis();
		rate = r;
	}

	/** Fetches the media and gives its length in seconds where Java reads it (WAV, AIFF, AU), else 0. */
	private static double load(String address) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
			c.setConnectTimeout(3000);
			c.setReadTimeout(10000);
			InputStream in = c.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				bytes.write(buffer, 0, n);
			in.close();
			log("fetched " + bytes.size() + " bytes, " + c.getContentType());
			try {
				AudioFileFormat f = AudioSystem.getAudioFileFormat(new java.io.ByteArrayInputStream(bytes.toByteArray()));
				return f.getFrameLength() / (double) f.getFormat().getFrameRate();
			} catch (Exception e) {
				log("length unknown: " + e.getMessage());
				return 0;
			}
		} catch (IOException e) {
			log("can't fetch " + address + ": " + e);
			return 0;
		}
	}

	private static void log(String s) {
		System.out.println(String.format(Locale.US, "%tT.%<tL ", System.currentTimeMillis()) + s);
	}
}
