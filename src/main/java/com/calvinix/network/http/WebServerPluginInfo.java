/*
 * Lists a plugin's MIME types, index files per type, and plugin per type.
 */
package com.calvinix.network.http;

public interface WebServerPluginInfo {
	String [] getMimeTypes();
    String [] getIndexFilesForMimeType(String mime);
    WebServerPlugin getWebServerPlugin(String mimeType);
}
