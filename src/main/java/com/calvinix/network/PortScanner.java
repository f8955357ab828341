package com.calvinix.network;

import com.calvinix.activities.devices.DevicesActivity;
import com.calvinix.common.Pair;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.utils.LoggerWrap;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Looks again for the renderers of DeviceHistory: each known address and port that accepts a
 * TCP connection is handed to TcpBasedDiscovery as if it had answered an SSDP search. When all
 * are tried, the Devices refresh spinner makes way for the Refresh button.
 */
public class PortScanner {

	private static final Class<?> clazz = PortScanner.class;
	/** Connect timeout for each known device, in milliseconds. */
	private static final int CONNECT_TIMEOUT = 1500;

	public static void scanPorts() {
		new ScanTask().execute();
	}

	private static class ScanTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName("PortScanner | ScanTask");
			ArrayList<Pair<String, Integer>> devices = DeviceHistory.getKnownDevices();
			LoggerWrap.getLogger(clazz).info("Scanning " + devices.size() + " known devices");
			for (Pair<String, Integer> device : devices) {
				String ip = device.first;
				int port = device.second.intValue();
				Socket socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
				} catch (Exception e) {
					LoggerWrap.getLogger(clazz).info("Known device not reachable: " + ip + ":" + port);
					continue;
				} finally {
					try {
						socket.close();
					} catch (Exception e) { }
				}
				try {
					LoggerWrap.getLogger(clazz).info("Known device reachable: " + ip + ":" + port);
					TcpBasedDiscovery.prepareFakeDatagram(ip, port);
				} catch (Exception e) {
					LoggerWrap.getLogger(clazz).warn("Discovery of " + ip + ":" + port + " failed: " + e.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (DevicesActivity.instance != null) {
				DevicesActivity.instance.showRefreshHideLoading();
			}
		}
	}
}
