// Stand-in for the network face of a TV whose description sits at a fixed port and path (as the ones in
// TcpBasedDiscovery's table), run by stubs/lan/bedroom-tv in the test LAN's hosts namespace in front of a
// second gmediarender that the app can't reach itself. It answers SSDP searches (never announces) with
// LOCATION http://ADDRESS:PORT/dmr.xml (none while the file MUTE exists, as when multicast is lost), serves the renderer's description there without its URLBase (so that
// the app sends everything else here too), and relays every other connection to the renderer unchanged.
//   java com.calvinix.lan.RendererFront ADDRESS PORT RENDERER_ADDRESS RENDERER_PORT UUID MUTE
package com.calvinix.lan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

public class RendererFront {

	public static void main(final String[] a) throws Exception {
		final String location = "http://" + a[0] + ":" + a[1] + "/dmr.xml";
		final InetSocketAddress renderer = new InetSocketAddress(a[2], Integer.parseInt(a[3]));
		new Thread() {
			public void run() {
				try {
					search(InetAddress.getByName(a[0]), location, a[4], new File(a[5]));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		ServerSocket server = new ServerSocket(Integer.parseInt(a[1]), 50, InetAddress.getByName(a[0]));
		while (true) {
			final Socket s = server.accept();
			new Thread() {
				public void run() {
					try {
						serve(s, renderer);
					} catch (Exception e) {
						// the other side closed the connection
					}
				}
			}.start();
		}
	}

	/** Answers each SSDP search for all devices or renderers with the description's location. */
	static void search(InetAddress address, String location, String uuid, File mute) throws Exception {
		MulticastSocket ssdp = new MulticastSocket(1900);
		ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByInetAddress(address));
		byte[] buffer = new byte[4096];
		while (true) {
			DatagramPacket p = new DatagramPacket(buffer, buffer.length);
			ssdp.receive(p);
			String m = new String(p.getData(), 0, p.getLength(), "UTF-8");
			if (mute.exists() || !m.startsWith("M-SEARCH") || !(m.contains("ssdp:all") || m.contains("device:MediaRenderer:1")))
				continue;
			String type = "urn:schemas-upnp-org:device:MediaRenderer:1";
			byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location
					+ "\r\nSERVER: Linux/1.0 UPnP/1.0 RendererFront/1.0\r\nST: " + type + "\r\nUSN: uuid:" + uuid + "::" + type
					+ "\r\n\r\n").getBytes("UTF-8");
			ssdp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
			System.out.println("answered the search of " + p.getSocketAddress());
		}
	}

	static void serve(Socket s, InetSocketAddress renderer) throws Exception {
		InputStream in = s.getInputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0) {
				// a port scan's probe, for one
				System.out.println("connection closed with no request");
				s.close();
				return;
			}
			head.write(b);
		}
		String request = head.toString("ISO-8859-1").split("\r\n")[0];
		System.out.println(request);
		if (request.startsWith("GET /dmr.xml ")) {
			InputStream d = new URL("http://" + renderer.getHostString() + ":" + renderer.getPort() + "/description.xml").openStream();
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			pump(d, xml);
			byte[] body = xml.toString("UTF-8").replaceAll("<URLBase>[^<]*</URLBase>", "").getBytes("UTF-8");
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			out.write(body);
			s.close();
			return;
		}
		final Socket r = new Socket(renderer.getAddress(), renderer.getPort());
		r.getOutputStream().write(head.toByteArray());
		final InputStream back = r.getInputStream();
		final OutputStream out = s.getOutputStream();
		new Thread() {
			public void run() {
				try {
					pump(back, out);
				} catch (Exception e) { }
				try {
					s.close();
				} catch (Exception e) { }
			}
		}.start();
		try {
			pump(in, r.getOutputStream());
		} finally {
			r.shutdownOutput();
		}
	}

	static void pump(InputStream in, OutputStream out) throws Exception {
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) != -1)
			out.write(b, 0, n);
		out.flush();
	}
}
