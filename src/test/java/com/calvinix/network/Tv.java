package com.calvinix.network;

import com.calvinix.activities.devices.DevicesTest;
import com.calvinix.host.Device;
import com.calvinix.network.upnp.UPnPController;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDAServiceType;

/** Test helpers: the test LAN's TV (gmediarender) as the tests see it, its log and state, and small media files. */
public class Tv {

	static final File LOG = new File("target/lan/renderer.log");

	/** Where the renderer's log ends now. */
	public static long mark() {
		return LOG.length();
	}

	/** The renderer's log written since mark. */
	public static String logSince(long mark) {
		try {
			RandomAccessFile f = new RandomAccessFile(LOG, "r");
			byte[] b = new byte[(int) Math.max(0, f.length() - mark)];
			f.seek(mark);
			f.readFully(b);
			f.close();
			return new String(b, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the app until the renderer's log since mark holds text, for at most ms; gives that log. */
	public static String waitForLog(Device d, long mark, String text, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!logSince(mark).contains(text) && System.currentTimeMillis() < end)
			d.settle(250);
		return logSince(mark);
	}

	/** Selects the TV on the Devices tab once it is listed, then runs the app until the splash that the TV is sent
	 *  has ended there: a URI set while it still plays is dropped as its stream ends (the renderer's race), and
	 *  its stream may end only when the phone's proxy closes it, as the phone's web server keeps it alive for 5 s. */
	public static Device select(Device d) {
		waitFor(d.tap("Devices"), DevicesTest.TV_ROW, 60000);
		// once a JVM (one test class), before the app selects it here: the TV stopped, as a stream that failed in an
		// earlier class leaves the renderer playing nothing new until a Stop
		if (tv == null)
			for (RemoteDevice r : UPnPController.upnpService.getRegistry().getRemoteDevices())
				if (r.getDetails().getFriendlyName().equals("Living room TV"))
					soap(tv = r, "AVTransport", "Stop", "");
		long mark = mark();
		waitForEnd(d.tap("Living room TV"), mark, "/CalviNix__", 15000);
		return d;
	}

	/** Runs the app until the renderer's log since mark shows the URI holding text and then an end of stream, for at most ms; gives that log. */
	public static String waitForEnd(Device d, long mark, String text, long ms) {
		long end = System.currentTimeMillis() + ms;
		String ended = "(?s).*" + Pattern.quote(text) + ".*End-of-stream.*";
		while (!logSince(mark).matches(ended) && System.currentTimeMillis() < end)
			d.settle(250);
		return logSince(mark);
	}

	/** Runs the app until the screen shows text, for at most ms; gives the screen. */
	public static String waitFor(Device d, String text, long ms) {
		long end = System.currentTimeMillis() + ms;
		String s = d.screen();
		while (!s.contains(text) && System.currentTimeMillis() < end)
			s = d.settle(250).screen();
		return s;
	}

	/** Runs the app until the renderer's state is the given one, for at most ms; gives the last state. */
	public static String waitForState(Device d, String state, long ms) {
		return waitForValue(d, "AVTransport", "GetTransportInfo", "CurrentTransportState", state, ms);
	}

	/** Runs the app until the renderer answers the action with the value, for at most ms; gives the last answer. */
	public static String waitForValue(Device d, String service, String action, String out, String value, long ms) {
		long end = System.currentTimeMillis() + ms;
		String s = soap(service, action, out);
		while (!s.equals(value) && System.currentTimeMillis() < end) {
			d.settle(250);
			s = soap(service, action, out);
		}
		return s;
	}

	/** GetTransportInfo sent from the test to the selected renderer (the app's own choice of device). */
	public static String transportState() {
		return soap("AVTransport", "GetTransportInfo", "CurrentTransportState");
	}

	private static RemoteDevice tv;

	/** Sends a UPnP action with InstanceID 0 to the selected (or last selected) renderer and gives one output value. */
	public static String soap(String service, String action, String out) {
		if (UPnPController.getSelectedDeviceTriple() != null)
			tv = (RemoteDevice) UPnPController.getSelectedDeviceTriple().o2;
		return soap(tv, service, action, out);
	}

	private static String soap(RemoteDevice dev, String service, String action, String out) {
		try {
			RemoteService svc = dev.findService(new UDAServiceType(service));
			String type = svc.getServiceType().toString();
			HttpURLConnection c = (HttpURLConnection) dev.normalizeURI(svc.getControlURI()).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			c.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
			String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
					+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + type
					+ "\"><InstanceID>0</InstanceID>" + (service.equals("RenderingControl") ? "<Channel>Master</Channel>" : "")
					+ "</u:" + action + "></s:Body></s:Envelope>";
			OutputStream os = c.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			Matcher m = Pattern.compile("<" + out + ">([^<]*)<").matcher(new String(readAll(c.getInputStream()), "UTF-8"));
			return m.find() ? m.group(1) : "";
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toByteArray();
	}

	/** A web host on the test LAN's app side that answers every GET with body, one request a connection (the proxy's way). */
	public static HttpServer serve(final byte[] body) throws IOException {
		HttpServer web = HttpServer.create(new InetSocketAddress(Device.lanAddress(), 0), 0);
		web.createContext("/", new HttpHandler() {
			public void handle(HttpExchange e) throws IOException {
				e.getResponseHeaders().add("Connection", "close");
				e.sendResponseHeaders(200, body.length);
				e.getResponseBody().write(body);
				e.close();
			}
		});
		web.start();
		return web;
	}

	/** The address of a file on the web host. */
	public static String url(HttpServer web, String path) {
		return "http://" + Device.lanAddress().getHostAddress() + ":" + web.getAddress().getPort() + path;
	}

	/** A WAV file with a tone of the given length. */
	public static File tone(File dir, String name, int seconds) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), wav(seconds));
		return f;
	}

	/** A WAV with a 440 Hz tone of the given length (8 kHz, 16-bit mono). */
	public static byte[] wav(int seconds) throws IOException {
		int samples = 8000 * seconds;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + samples * 2));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeInt(Integer.reverseBytes(0x00010001));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(16000));
		out.writeInt(Integer.reverseBytes(0x00100002));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples * 2));
		for (int i = 0; i < samples; i++)
			out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000))));
		return bytes.toByteArray();
	}
}
