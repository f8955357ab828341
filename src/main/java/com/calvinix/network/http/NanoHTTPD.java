package com.calvinix.network.http;

/**
 * The NanoHTTPD base of this package, over the served org.nanohttpd 2.3.1 library: its nested types
 * (Response, IHTTPSession, ...) are the ones the plug-in interface uses.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(String hostname, int port) {
	super(hostname, port);
    }
}
