package com.calvinix.network.airplay;

import com.calvinix.utils.LoggerWrap;

import java.net.InetAddress;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Follows the "_airplay._tcp.local." services: a new one is resolved, a resolved one becomes an
 * AirDevice of the controller, and a removed one leaves its list. The service name is the device
 * id, since a removal event carries the name.
 */
public class AirPlayJmDNSServiceListener implements ServiceListener {

	private static final Class<?> clazz = AirPlayJmDNSServiceListener.class;
	/** How long the resolution of a newly seen service may take, in milliseconds. */
	private static final long RESOLVE_TIMEOUT = 3000;

	@Override
	public void serviceAdded(ServiceEvent event) {
		LoggerWrap.getLogger(clazz).info("AirPlay service added: " + event.getName());
		event.getDNS().requestServiceInfo(event.getType(), event.getName(), RESOLVE_TIMEOUT);
	}

	@Override
	public void serviceRemoved(ServiceEvent event) {
		LoggerWrap.getLogger(clazz).info("AirPlay service removed: " + event.getName());
		AirPlayController.removeDevice(event.getName());
	}

	@Override
	public void serviceResolved(ServiceEvent event) {
		ServiceInfo info = event.getInfo();
		InetAddress address = null;
		if (info.getInet4Addresses().length > 0) {
			address = info.getInet4Addresses()[0];
		} else if (info.getInetAddresses().length > 0) {
			address = info.getInetAddresses()[0];
		}
		if (address == null) {
			LoggerWrap.getLogger(clazz).warn("AirPlay service without address: " + event.getName());
			return;
		}
		LoggerWrap.getLogger(clazz).info("AirPlay service resolved: " + event.getName() + " at " + address.getHostAddress() + ":" + info.getPort());
		AirPlayController.addDevice(new AirDevice(event.getName(), info.getName(), address, info.getPort()));
	}
}
