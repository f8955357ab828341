package com.calvinix.network.airplay;

import java.util.HashMap;
import java.util.Map;

/**
 * A reply from an AirPlay receiver: the status line and header lines, and the body, whose
 * "key: value" lines (for example "duration: 120.000000") make the parameter map.
 */
public class AirDeviceResponse {

	private int responseCode;
	private String responseMessage;
	private String header;
	private String content;
	private Map<String, String> contentParameterMap = new HashMap<String, String>();

	/**
	 * A reply that has no text of its own: the photo upload, which only gets here when the receiver
	 * accepted it.
	 */
	public AirDeviceResponse() {
		this.responseCode = 200;
		this.responseMessage = "OK";
		this.header = "";
		this.content = null;
	}

	/**
	 * @param header the status line and the header lines, each ended by "\n"
	 * @param content the body, or null when there was none
	 */
	public AirDeviceResponse(String header, String content) {
		this.header = header;
		this.content = content;

		// "HTTP/1.1 200 OK" gives the code 200 and the message "OK".
		String statusLine = header.split("\n")[0].trim();
		String[] parts = statusLine.split(" ", 3);
		this.responseCode = Integer.parseInt(parts[1].trim());
		this.responseMessage = parts.length > 2 ? parts[2].trim() : "";

		if (content != null) {
			for (String line : content.split("\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					contentParameterMap.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public String getHeader() {
		return header;
	}

	public String getContent() {
		return content;
	}

	public Map<String, String> getContentParameterMap() {
		return contentParameterMap;
	}
}
