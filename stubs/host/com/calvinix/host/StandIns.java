// The Robolectric host's part: starts the stand-in servers of stubs/web once per JVM, for the runner and the tests.
package com.calvinix.host;

import com.calvinix.web.AppWebService;
import com.calvinix.web.Facebook;
import com.calvinix.web.Flickr;
import com.calvinix.web.Picasa;
import com.calvinix.web.Shortener;
import com.calvinix.web.Shoutcast;
import com.calvinix.web.YouTube;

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
			Facebook.start();
			Flickr.start();
			YouTube.start();
			Picasa.start();
			Shortener.start();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
