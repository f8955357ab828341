/*
 * Builds a UPnP search response for a media renderer at a given address and port and feeds it
 * straight into the UPnP service, so discovery does not depend on a multicast reply.
 * prepareFakeDatagram derives the description location from the port, wraps the headers in a
 * message that seems to come from the device, and runs the search-response protocol on the calling
 * thread. getXmlFromUrl fetches a description document over HTTP and hands it to parseXMLforUDN,
 * which cuts out the first UDN element's text.
 */
package com.calvinix.network;

import com.calvinix.network.upnp.UPnPController;
import com.calvinix.utils.CommonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jupnp.model.message.IncomingDatagramMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.protocol.async.ReceivingSearchResponse;

/**
 * The Class TcpBasedDiscovery.
 * Feeds a fake UPnP search response for a media renderer at a known address
 * and port into the UPnP service, without relying on UDP broadcasts.
 */
public class TcpBasedDiscovery {

	/**
	 * Class reference kept for logging.
	 */
	static final Class<?> clazz = TcpBasedDiscovery.class;

	/**
	 * Prepare fake datagram.
	 *
	 * @param ip the ip
	 * @param port the port
	 */
	public static void prepareFakeDatagram(final String ip, final int port) {

		final UpnpHeaders headersFake = new UpnpHeaders();
		String locationFake;

		// Headers copy the fields of an SSDP search reply: cache lifetime, location, server,
		// search target and unique service name.
		headersFake.add("CACHE-CONTROL",
				"max-age=1802");
		headersFake.add("EXT", null);
		// known description locations for common renderer ports
		switch (port) {
		case 7676:
			headersFake.add("LOCATION", "http://" + ip
					+ ":7676/smp_14_");
			locationFake = "http://" + ip + ":7676/smp_14_";
			break;
		case 10184:
			headersFake.add("LOCATION", "http://" + ip
					+ ":10184");
			locationFake = "http://" + ip + ":10184";
			break;
		case 37904:
			headersFake.add("LOCATION", "http://" + ip
					+ ":37904/MediaRenderer1.xml");
			locationFake = "http://" + ip + ":37904/MediaRenderer1.xml";
			break;
		case 49153:
			headersFake.add("LOCATION", "http://" + ip
					+ ":49153/nmrAVTransport.xml");
			locationFake = "http://" + ip + ":49153/nmrAVTransport.xml";
			break;
		case 52235:
			headersFake.add("LOCATION", "http://" + ip
					+ ":52235/dmr/SamsungMRDesc.xml");
			locationFake = "http://" + ip + ":52235/dmr/SamsungMRDesc.xml";
			break;
		case 52323:
			headersFake.add("LOCATION", "http://" + ip
					+ ":52323/dmr.xml");
			locationFake = "http://" + ip + ":52323/dmr.xml";
			break;
		case 52855:
			headersFake.add("LOCATION", "http://" + ip + ":52855");
			locationFake = "http://" + ip + ":52855";
			break;
		case 55000:
			headersFake.add("LOCATION", "http://" + ip
					+ ":55000/dmr/ddd.xml");
			locationFake = "http://" + ip + ":55000/dmr/ddd.xml";
			break;
		case 56634:
			headersFake.add("LOCATION", "http://" + ip
					+ ":56634");
			locationFake = "http://" + ip + ":56634";
			break;
		default:
			headersFake.add("LOCATION", "http://" + ip
					+ ":" + port);
			locationFake = "http://" + ip + ":" + port;
			break;
		}

		headersFake.add("SERVER", "Linux/9.0 UPnP/1.0 PROTOTYPE/1.0");
		// The search target marks the device as a MediaRenderer, the device type the rest of the
		// discovery path matches on.
		headersFake.add("ST", "urn:schemas-upnp-org:device:MediaRenderer:1");

		// The port is appended to a fixed uuid prefix, so each port yields its own USN, and the
		// same port always gives the same one.
		headersFake.add("USN", "uuid:aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaa" + port
				+ "::urn:schemas-upnp-org:device:MediaRenderer:1");

		InetAddress sourceAddress = null;
		InetAddress myAddress = null;
		// If either lookup fails, the trace is printed and no message is built.
		try {
			sourceAddress = InetAddress.getByName(ip);
			myAddress = InetAddress.getByName(CommonUtils.getLocalIpAddress());
		} catch (UnknownHostException e2) {
			e2.printStackTrace();
			return;
		}

		// 1900 is the standard SSDP port, so the message looks like an ordinary reply from the
		// device.
		int sourcePort = 1900;

		// A search reply is an HTTP/1.1 200 OK response, so the status line is set to match.
		final UpnpResponse upnpResponse = new UpnpResponse(200, "OK");
		upnpResponse.setHttpMinorVersion(1);

		final IncomingDatagramMessage responseMessageFake = new IncomingDatagramMessage(
				upnpResponse, sourceAddress, sourcePort, myAddress);

		responseMessageFake.setHeaders(headersFake);

		// Uses the service held by UPnPController; run() processes the message on the calling
		// thread as if it had come in over the network.
		final ReceivingSearchResponse fakeResponse = new ReceivingSearchResponse(
				UPnPController.upnpService.get(), responseMessageFake);
		fakeResponse.run();
	}

	/**
	 * Gets the xml from url.
	 *
	 * @param aUrl the a url
	 * @return the xml from url
	 */
	private static String getXmlFromUrl(String aUrl) {
		String result = null;

		// Timeouts are in milliseconds: 3 s to connect and 10 s between reads.
		int timeoutSocket = 10000;
		int timeoutConnection = 3000;
		String url = aUrl;

		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(url);

			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();

			result = EntityUtils.toString(httpEntity);

		} catch (UnsupportedEncodingException e) {
			
		} catch (ClientProtocolException e) {
			
		} catch (IOException e) {
			
		}

		// Any failed request leaves result null, and null is returned without parsing.
		return result == null ? null : parseXMLforUDN(result);
	}

	/**
	 * Parses the xm lfor udn.
	 *
	 * @param aXmlString the a xml string
	 * @return the string
	 */
	private static String parseXMLforUDN(String aXmlString) {
		String result = null;
		String[] temp = null;

		String delims = "UDN>";
		temp = aXmlString.split(delims);

		if ((temp != null) && (temp.length > 1)) {
			// Splitting on "UDN>" puts the element text first in piece 1, e.g. "<UDN>uuid:x</UDN>"
			// gives "uuid:x</", and dropping the last two characters removes the "</" to leave
			// "uuid:x".
			result = temp[1].substring(0, temp[1].length() - 2);
		}

		return result;
	}
}
