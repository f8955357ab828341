/*
 * Runs a small web server on a thread of its own. run creates a SimpleWebServer bound to the
 * address from CommonUtils.getLocalIpAddress and to NetworkService.HTTP_PORT, then starts it.
 * stopServer stops that same instance. A static map pairs short paths with target URLs.
 */
package com.calvinix.network.http;

import com.google.code.microlog4android.Level;
import com.calvinix.NetworkService;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class HttpServer extends Thread {

    private SimpleWebServer sws;

    private static final Class<?> clazz = HttpServer.class;

    /**
     * Przedzial mapy oznacza: [nazwa-skrocona, url-docelowy]
     */
    public static HashMap<String, String> shortenedUrls = new HashMap<String, String>();

    static {
	// Filled once at class load; keys are request paths beginning with /, values are full target
	// URLs.
	shortenedUrls.put("/short_test", "https://www.google.pl/");
    }

    public HttpServer() {
	setName("HTTP Server | HS");
    }

    @Override
    public void run() {
	try {
	    int port = NetworkService.HTTP_PORT;
	    String localIP = CommonUtils.getLocalIpAddress();
	    LoggerWrap.getLogger(clazz).info("Starting web server on: " + localIP + ":" + port);
	    // The filesystem root is passed as the directory to serve; a failure to construct or start
	    // the server is logged at info level and run ends.
	    sws = new SimpleWebServer(localIP, port, new File("/"), true);
	    sws.start();
	} catch (IOException ioe) {
	    LoggerWrap.getLogger(clazz).info("Couldn't start server: " + ioe.getMessage());
	}
    }

    /**
     * Expects run to have assigned sws already; any exception from stopping, including one from
     * sws still being null, is logged and not rethrown.
     */
    public void stopServer() {
	LoggerWrap.getLogger(clazz).error("Stopping web server");
	try {
	    sws.stop();
	} catch (Exception e) {
	    LoggerWrap.getLogger(clazz).error("Shutdown server problem: " + e.getMessage());
	    CommonUtils.logException(LoggerWrap.getLogger(clazz), e, Level.ERROR);
	}
    }

}
