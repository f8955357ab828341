package com.calvinix.network.airplay;

import java.net.InetAddress;

/**
 * An AirPlay receiver found over mDNS. The id is the key of the controller's device map, so the
 * same receiver is stored once.
 */
public class AirDevice {

	private String id;
	private String name;
	private InetAddress inetAddress;
	private int port;

	public AirDevice(String id, String name, InetAddress inetAddress, int port) {
		this.id = id;
		this.name = name;
		this.inetAddress = inetAddress;
		this.port = port;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	public int getPort() {
		return port;
	}

	public String toString() {
		return name + " (" + inetAddress.getHostAddress() + ":" + port + ")";
	}
}
