// Stand-in for the app's own web service (SOAP 1.1, Axis2 style, namespace http://services.zappo) at
// webservices.service.example:8042: /axis2/services/{UserDirectory,ContentDirectory,DeviceDirectory,Maintenance}/.
// Accounts, tokens, user data, channel favourites, watch history, device records and media-server unlocks are
// kept in memory; the video-podcast catalogue, the device rules and the renderer plist come from stubs/data.
// Also takes the log upload (POST /log2.php, deflated) into uploadedLogs and answers GET /splash/... and
// /images/... with a plain JPEG made in memory, and GET /vp/NAME, an episode's file of the catalogue, with a
// short video made in memory (Media.avi).
package com.calvinix.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AppWebService {

	public static final int PORT = 8042;
	static final File DATA = new File("stubs/data");
	static final int PAGE = 25;
	static final String NS = "http://services.zappo";
	static final String[] USER_DATA_FIELDS = {"uri", "appType", "mediaType", "objectId", "title", "duration", "date", "size",
			"creator", "restricted", "bitrate", "contentType", "isStream", "description", "channel", "codec", "iconUri", "extras"};

	/** Each log upload received: the request's query, a new line, then the inflated body. */
	public static final List<String> uploadedLogs = Collections.synchronizedList(new ArrayList<String>());

	static class User {
		int id;
		String email, sha1, newsletter;
		boolean unlocked;
		Map<Integer, Long> favorites = new LinkedHashMap<Integer, Long>(); // channel id -> seconds when added
		Map<Integer, Long> history = new LinkedHashMap<Integer, Long>(); // content id -> seconds when watched
		List<Map<String, String>> userData = new ArrayList<Map<String, String>>();
	}

	static final Map<String, User> users = new HashMap<String, User>(); // by lower-case email
	static final Map<String, User> tokens = new HashMap<String, User>();
	static final Set<String> salts = new HashSet<String>();
	static final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>(); // by name/version
	static int lastId;

	// catalogue (stubs/data/podcasts.txt)
	static final Map<String, String[]> categories = new LinkedHashMap<String, String[]>(); // id -> {id, parentId, name}
	static final Map<String, String[]> networks = new LinkedHashMap<String, String[]>(); // id -> {id, name}
	static final Map<Integer, String[]> channels = new LinkedHashMap<Integer, String[]>(); // id -> {id, networkId, categoryIds, title, image}
	static final Map<Integer, String[]> contents = new LinkedHashMap<Integer, String[]>(); // id -> {id, channelId, date, title, image, description}
	static final Map<Integer, List<String>> files = new HashMap<Integer, List<String>>(); // content id -> file strings
	static final List<String[]> deviceRules = new ArrayList<String[]>(); // {name regex, proxy, useRenderingControl, codecs, containers}

	static byte[] jpeg;
	static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		for (String line : Files.readAllLines(new File(DATA, "podcasts.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = fields(line);
			if (f == null)
				continue;
			String[] rest = new String[f.length - 1];
			System.arraycopy(f, 1, rest, 0, rest.length);
			if (f[0].equals("category"))
				categories.put(rest[0], rest);
			else if (f[0].equals("network"))
				networks.put(rest[0], rest);
			else if (f[0].equals("channel"))
				channels.put(Integer.valueOf(rest[0]), rest);
			else if (f[0].equals("content"))
				contents.put(Integer.valueOf(rest[0]), rest);
			else if (f[0].equals("file")) {
				Integer id = Integer.valueOf(rest[0]);
				if (!files.containsKey(id))
					files.put(id, new ArrayList<String>());
				files.get(id).add(rest[1]);
			}
		}
		for (String line : Files.readAllLines(new File(DATA, "devices.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = fields(line);
			if (f != null)
				deviceRules.add(f);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
		server.createContext("/axis2/services/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				soap(ex);
			}
		});
		server.createContext("/log2.php", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				InputStream in = new InflaterInputStream(ex.getRequestBody());
				uploadedLogs.add(ex.getRequestURI().getRawQuery() + "\n" + new String(readAll(in), "UTF-8"));
				reply(ex, 200, "text/plain", "OK\n".getBytes("UTF-8"));
			}
		});
		HttpHandler image = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				reply(ex, 200, "image/jpeg", jpeg());
			}
		};
		server.createContext("/splash/", image);
		server.createContext("/images/", image);
		server.createContext("/vp/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String name = new File(ex.getRequestURI().getPath()).getName();
				for (List<String> fs : files.values())
					for (String f : fs)
						if (f.split("\\}")[1].endsWith("/vp/" + name)) {
							Media.serve(ex, "video/x-msvideo", episode(name));
							return;
						}
				reply(ex, 404, "text/plain", "Not found\n".getBytes("UTF-8"));
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** A data line split on '|' and trimmed; null for blank lines and # comments. */
	static String[] fields(String line) {
		if (line.trim().length() == 0 || line.trim().startsWith("#"))
			return null;
		String[] f = line.split("\\|", -1);
		for (int i = 0; i < f.length; i++)
			f[i] = f[i].trim();
		return f;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bos.write(buf, 0, n);
		in.close();
		return bos.toByteArray();
	}

	static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// no kept-alive connections: the client would send on one the server has since closed
		ex.getResponseHeaders().set("Connection", "close");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", "" + body.length);
			ex.sendResponseHeaders(status, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	static final Map<String, byte[]> episodes = new HashMap<String, byte[]>();

	/** An episode's file, made on first use. */
	static synchronized byte[] episode(String name) throws IOException {
		if (!episodes.containsKey(name))
			episodes.put(name, Media.avi(name, 10));
		return episodes.get(name);
	}

	static synchronized byte[] jpeg() throws IOException {
		if (jpeg == null) {
			BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0x20, 0x40, 0x80));
			g.fillRect(0, 0, 640, 360);
			g.dispose();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", bos);
			jpeg = bos.toByteArray();
		}
		return jpeg;
	}

	// ---- SOAP ----

	static void soap(HttpExchange ex) throws IOException {
		String dir = ex.getRequestURI().getPath().replaceAll("^/axis2/services/([^/]*).*$", "$1");
		String method = null;
		Map<String, List<String>> req = new LinkedHashMap<String, List<String>>();
		StringBuilder out = new StringBuilder();
		int status = 200;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// the whole request is read first: a socket closed with unread bytes is reset, and the client loses the answer
			byte[] request = readAll(ex.getRequestBody());
			Element body = child(dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(request)).getDocumentElement(), "Body");
			Element call = child(body, null);
			method = call.getLocalName();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element e = (Element) n;
				if (!req.containsKey(e.getLocalName()))
					req.put(e.getLocalName(), new ArrayList<String>());
				boolean nil = "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
				req.get(e.getLocalName()).add(nil ? null : e.getTextContent());
			}
			if (dir.equals("Maintenance") && method.equals("timeout"))
				timeout(req, out);
			else
				synchronized (AppWebService.class) {
					call(dir, method, req, out);
				}
		} catch (Exception e) {
			status = 500;
			out.setLength(0);
			out.append("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>").append(esc(String.valueOf(e.getMessage())))
					.append("</faultstring></soapenv:Fault>");
			method = null;
		}
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
		sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"")
				.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ax=\"http://services.zappo/xsd\"><soapenv:Body>");
		if (method != null)
			sb.append("<ns:").append(method).append("Response xmlns:ns=\"").append(NS).append("\">").append(out)
					.append("</ns:").append(method).append("Response>");
		else
			sb.append(out);
		sb.append("</soapenv:Body></soapenv:Envelope>");
		reply(ex, status, "text/xml; charset=UTF-8", sb.toString().getBytes("UTF-8"));
	}

	static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String one(Map<String, List<String>> req, String name) {
		List<String> l = req.get(name);
		return l == null ? null : l.get(0);
	}

	static List<String> all(Map<String, List<String>> req, String name) {
		List<String> l = req.get(name);
		return l == null ? new ArrayList<String>() : l;
	}

	/** A text item of the response. */
	static void ret(StringBuilder out, Object value) {
		if (value == null)
			out.append("<ns:return xsi:nil=\"true\"/>");
		else
			out.append("<ns:return>").append(esc(value.toString())).append("</ns:return>");
	}

	/** A complex item of the response from name/value pairs (a name may repeat). */
	static void obj(StringBuilder out, Object... nv) {
		out.append("<ns:return>");
		for (int i = 0; i < nv.length; i += 2) {
			if (nv[i + 1] == null)
				out.append("<ax:").append(nv[i]).append(" xsi:nil=\"true\"/>");
			else
				out.append("<ax:").append(nv[i]).append('>').append(esc(nv[i + 1].toString())).append("</ax:").append(nv[i]).append('>');
		}
		out.append("</ns:return>");
	}

	static User user(String token) throws IOException {
		User u = tokens.get(token);
		if (u == null)
			throw new IOException("Unknown token");
		return u;
	}

	static String sha1(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("ISO-8859-1")))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	static String random() {
		byte[] b = new byte[16];
		new SecureRandom().nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	static String plist() throws IOException {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(DATA, "renderers.plist").toPath()));
	}

	static void timeout(Map<String, List<String>> req, StringBuilder out) throws InterruptedException {
		int s = Integer.parseInt(one(req, "s"));
		Thread.sleep(s * 1000L);
		ret(out, s);
	}

	static void call(String dir, String m, Map<String, List<String>> req, StringBuilder out) throws Exception {
		if (dir.equals("UserDirectory")) {
			if (m.equals("getSalt")) {
				String salt = random();
				salts.add(salt);
				ret(out, salt);
			} else if (m.equals("checkAvailability")) {
				ret(out, users.containsKey(one(req, "email").toLowerCase()) ? "1" : "0");
			} else if (m.equals("createAccount2")) {
				String email = one(req, "email");
				String token = "0";
				if (!users.containsKey(email.toLowerCase())) {
					User u = new User();
					u.id = ++lastId;
					u.email = email;
					u.sha1 = one(req, "password");
					u.newsletter = one(req, "newsletter");
					users.put(email.toLowerCase(), u);
					token = random();
					tokens.put(token, u);
				}
				ret(out, token);
				ret(out, plist());
			} else if (m.equals("loginUser3")) {
				User u = users.get(one(req, "e").toLowerCase());
				String token = "0";
				if (u != null)
					for (String salt : salts)
						if (sha1(u.sha1 + salt).equals(one(req, "p"))) {
							salts.remove(salt);
							token = random();
							tokens.put(token, u);
							break;
						}
				ret(out, token);
				ret(out, plist());
			} else if (m.equals("getPlist")) {
				ret(out, plist());
			} else if (m.equals("getYTTokens")) {
				// no YouTube tokens are held
			} else if (m.equals("addUserData")) {
				User u = user(one(req, "id"));
				Map<String, String> d = new LinkedHashMap<String, String>();
				d.put("id", "" + ++lastId);
				d.put("listType", one(req, "type"));
				d.put("userId", "" + u.id);
				for (String f : USER_DATA_FIELDS)
					d.put(f, one(req, f));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				d.put("addedTime", sdf.format(new Date()));
				u.userData.add(d);
				ret(out, d.get("id"));
			} else if (m.equals("getUserData")) {
				for (Map<String, String> d : user(one(req, "id")).userData)
					if (d.get("listType").equals(one(req, "type"))) {
						List<Object> nv = new ArrayList<Object>();
						for (Map.Entry<String, String> e : d.entrySet()) {
							nv.add(e.getKey());
							nv.add(e.getValue());
						}
						obj(out, nv.toArray());
					}
			} else if (m.equals("removeUserData")) {
				String r = "1";
				for (Iterator<Map<String, String>> it = user(one(req, "id")).userData.iterator(); it.hasNext();)
					if (it.next().get("id").equals(one(req, "itemId"))) {
						it.remove();
						r = "0";
					}
				ret(out, r);
			} else if (m.equals("getList")) {
				User u = user(one(req, "id"));
				if (one(req, "s").equals("favorites")) {
					for (Map.Entry<Integer, Long> e : u.favorites.entrySet()) {
						int newCount = 0;
						for (String[] c : contents.values())
							if (Integer.parseInt(c[1]) == e.getKey() && !u.history.containsKey(Integer.valueOf(c[0]))
									&& date(c[2]).getTime() / 1000 > e.getValue())
								newCount++;
						String[] ch = channels.get(e.getKey());
						obj(out, "one", e.getKey() + ";" + newCount + ";" + e.getValue(), "two", ch == null ? "" : ch[3]);
					}
				} else if (one(req, "s").equals("history")) {
					for (Map.Entry<Integer, Long> e : u.history.entrySet())
						obj(out, "one", e.getKey(), "two", e.getValue());
				}
			} else if (m.equals("addFavorites") || m.equals("addHistoryItems")) {
				User u = user(one(req, "id"));
				for (String item : all(req, "items")) {
					String[] f = item.split(";");
					(m.equals("addFavorites") ? u.favorites : u.history).put(Integer.valueOf(f[0]), Long.valueOf(f[1]));
				}
				ret(out, "0");
			} else if (m.equals("removeFavorites")) {
				User u = user(one(req, "id"));
				for (String item : all(req, "items"))
					u.favorites.remove(Integer.valueOf(item));
				ret(out, "0");
			} else if (m.equals("hasMediaServersUnlocked")) {
				ret(out, user(one(req, "token")).unlocked ? "1" : "0");
			} else if (m.equals("unlockMediaServers")) {
				User u = user(one(req, "token"));
				boolean ok;
				try {
					PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(one(req, "publicKey"))));
					Signature sig = Signature.getInstance("SHA1withRSA");
					sig.initVerify(key);
					sig.update(one(req, "signedData").getBytes("UTF-8"));
					ok = sig.verify(Base64.getMimeDecoder().decode(one(req, "signature")));
				} catch (Exception e) {
					ok = false;
				}
				if (ok)
					u.unlocked = true;
				ret(out, ok ? "1" : "0");
			} else
				throw new IOException("No such method: " + m);
		} else if (dir.equals("DeviceDirectory")) {
			if (m.equals("addDevice4")) {
				Map<String, String> d = new LinkedHashMap<String, String>();
				for (String f : new String[] {"name", "version", "type", "mfc", "url", "desc", "caps", "token", "friendlyName"})
					d.put(f, one(req, f));
				d.put("srvcs", all(req, "srvcs").toString());
				devices.put(one(req, "name") + "/" + one(req, "version"), d);
				device(one(req, "name"), out);
			} else if (m.equals("getDevice")) {
				device(one(req, "name"), out);
			} else
				throw new IOException("No such method: " + m);
		} else if (dir.equals("ContentDirectory")) {
			if (m.equals("getList") || m.equals("getRandom")) {
				List<Integer> ids = byDate(contents.keySet(), false);
				if (m.equals("getRandom")) {
					Collections.shuffle(ids);
					ids = ids.subList(0, Math.min(10, ids.size()));
				}
				for (Integer id : ids)
					ret(out, id);
			} else if (m.equals("searchContentGlobal")) {
				String s = one(req, "string"); // none (an order chosen before any search) finds nothing
				List<Integer> inTitle = new ArrayList<Integer>();
				List<Integer> inDesc = new ArrayList<Integer>();
				for (String[] c : s == null ? new ArrayList<String[]>() : contents.values()) {
					s = s.toLowerCase();
					if ("true".equals(one(req, "title")) && c[3].toLowerCase().contains(s))
						inTitle.add(Integer.valueOf(c[0]));
					else if ("true".equals(one(req, "desc")) && c[5].toLowerCase().contains(s))
						inDesc.add(Integer.valueOf(c[0]));
				}
				List<Integer> ids = new ArrayList<Integer>(inTitle);
				ids.addAll(inDesc);
				if (one(req, "order").equals("up") || one(req, "order").equals("down"))
					ids = byDate(ids, one(req, "order").equals("up"));
				page(ids, Integer.parseInt(one(req, "range")), out);
			} else if (m.equals("getChannelVideos")) {
				List<Integer> ids = new ArrayList<Integer>();
				for (String[] c : contents.values())
					if (c[1].equals(one(req, "id")))
						ids.add(Integer.valueOf(c[0]));
				page(byDate(ids, false), Integer.parseInt(one(req, "range")), out);
			} else if (m.equals("getCategoryChannels") || m.equals("getNetworkChannels2")) {
				// a category's channels include those of its sub-categories ("All subcategories")
				List<String[]> inCategory = categoryChannels(one(req, "id"));
				for (String[] ch : channels.values())
					if (m.equals("getCategoryChannels") ? inCategory.contains(ch) : ch[1].equals(one(req, "id")))
						obj(out, "id", ch[0], "title", ch[3], "codecs", codecs(Collections.singleton(ch)));
			} else if (m.equals("getCategories") || m.equals("getSubcategories")) {
				String parent = m.equals("getCategories") ? "0" : one(req, "id");
				for (String[] cat : categories.values())
					if (cat[1].equals(parent)) {
						boolean children = false;
						for (String[] sub : categories.values())
							children |= sub[1].equals(cat[0]);
						obj(out, "id", cat[0], "name", cat[2], "codecs", codecs(categoryChannels(cat[0])), "hasChildren", children);
					}
			} else if (m.equals("getNetworks2")) {
				for (String[] n : networks.values()) {
					List<String[]> chs = new ArrayList<String[]>();
					for (String[] ch : channels.values())
						if (ch[1].equals(n[0]))
							chs.add(ch);
					obj(out, "id", n[0], "name", n[1], "codecs", codecs(chs));
				}
			} else if (m.equals("getVideo")) {
				content(contents.get(Integer.valueOf(one(req, "id"))), true, out);
			} else if (m.equals("getVideos")) {
				for (String id : all(req, "ids"))
					if (contents.containsKey(Integer.valueOf(id)))
						content(contents.get(Integer.valueOf(id)), false, out);
			} else if (m.equals("extractBestURL")) {
				ret(out, one(req, "videoPage"));
			} else
				throw new IOException("No such method: " + m);
		} else
			throw new IOException("No such service: " + dir);
	}

	/** The rules of the first line of devices.txt whose name pattern matches, as one/two pairs. */
	static void device(String name, StringBuilder out) {
		for (String[] r : deviceRules)
			if (name != null && name.matches(r[0])) {
				obj(out, "one", "proxy", "two", r[1]);
				obj(out, "one", "useRenderingControl", "two", r[2]);
				for (String codec : r[3].split(","))
					obj(out, "one", codec, "two", "codec");
				obj(out, "one", "containers", "two", r[4]);
				return;
			}
	}

	/** Total count first, then the ids of page number range. */
	static void page(List<Integer> ids, int range, StringBuilder out) {
		ret(out, ids.size());
		for (int i = range * PAGE; i < ids.size() && i < (range + 1) * PAGE; i++)
			ret(out, ids.get(i));
	}

	static void content(String[] c, boolean full, StringBuilder out) {
		String[] ch = channels.get(Integer.valueOf(c[1]));
		List<Object> nv = new ArrayList<Object>(Arrays.<Object>asList("id", c[0], "title", c[3], "channel", ch[3],
				"channelId", c[1], "date", c[2], "image", c[4].length() > 0 ? c[4] : null, "channelImage", ch[4]));
		List<String> fs = files.get(Integer.valueOf(c[0]));
		if (fs != null)
			for (String f : fs) {
				nv.add("files");
				nv.add(f);
			}
		if (full) {
			nv.add("description");
			nv.add(c[5]);
		}
		obj(out, nv.toArray());
	}

	static Date date(String s) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.parse(s);
	}

	static List<Integer> byDate(Collection<Integer> ids, final boolean oldestFirst) {
		List<Integer> l = new ArrayList<Integer>(ids);
		Collections.sort(l, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				int r = contents.get(a)[2].compareTo(contents.get(b)[2]);
				return oldestFirst ? r : -r;
			}
		});
		return l;
	}

	/** Channels of a category and of its subcategories. */
	static List<String[]> categoryChannels(String categoryId) {
		List<String[]> l = new ArrayList<String[]>();
		for (String[] ch : channels.values())
			if (Arrays.asList(ch[2].split(",")).contains(categoryId))
				l.add(ch);
		for (String[] sub : categories.values())
			if (sub[1].equals(categoryId))
				l.addAll(categoryChannels(sub[0]));
		return l;
	}

	/** The codec strings of all files of the channels' contents, comma-separated. */
	static String codecs(Collection<String[]> chs) {
		Set<String> codecs = new LinkedHashSet<String>();
		for (String[] ch : chs)
			for (String[] c : contents.values())
				if (c[1].equals(ch[0]) && files.containsKey(Integer.valueOf(c[0])))
					for (String f : files.get(Integer.valueOf(c[0])))
						codecs.add(f.split("\\}")[3]);
		StringBuilder sb = new StringBuilder();
		for (String s : codecs)
			sb.append(sb.length() > 0 ? "," : "").append(s);
		return sb.toString();
	}
}
