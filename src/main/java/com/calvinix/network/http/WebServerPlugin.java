/*
 * Plugin contract: set up with parameters, asked whether it handles a URI, then builds that file's
 * response.
 */
package com.calvinix.network.http;

import java.io.File;
import java.util.Map;

public interface WebServerPlugin {

	void initialize(Map<String, String> params);

    boolean canServeUri(String uri, File rootDir);

    NanoHTTPD.Response serveFile(String uri, Map<String, String> headers, NanoHTTPD.IHTTPSession session,
            File file, String mimeType);

}
