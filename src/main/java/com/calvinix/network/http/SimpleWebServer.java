package com.calvinix.network.http;

import java.io.ByteArrayInputStream;
import java.io.File;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

/**
 * File server of HttpServer, over the served org.nanohttpd-webserver 2.3.1: a short link from
 * HttpServer.shortenedUrls is answered with a redirect to its target, any other path with the file under root.
 */
public class SimpleWebServer extends fi.iki.elonen.SimpleWebServer {

    public SimpleWebServer(String host, int port, File wwwroot, boolean quiet) {
	super(host, port, wwwroot, quiet);
    }

    @Override
    public Response serve(IHTTPSession session) {
	String target = HttpServer.shortenedUrls.get(session.getUri());
	if (target != null) {
	    Response response = newFixedLengthResponse(Response.Status.FOUND, MIME_HTML, "");
	    response.addHeader("Location", target);
	    return response;
	}
	Response response = super.serve(session);
	// 2.3.1 sends a file's body on HEAD too, which breaks the next request on a kept-alive connection
	if (session.getMethod() == Method.HEAD) {
	    response.setData(new ByteArrayInputStream(new byte[0]));
	}
	return response;
    }
}
