// The Robolectric host's part: starts the stand-in servers of stubs/web once per JVM, for the runner and the tests.
package com.calvinix.host;

import com.calvinix.web.AppWebService;
import com.calvinix.web.Shoutcast;

import java.io.IOException;

public class StandIns {

	private static boolean started;

	public static synchronized void start() {
		if (started)
			return;
		started = true;
		try {
			AppWebService.start();
			Shoutcast.start();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
