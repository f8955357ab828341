// Stand-in for the Facebook Android SDK 4.x (com.facebook, the aar's Google-Maven dependencies
// are not served): the answer of a Graph request. getJSONObject() is the parsed body, or null when
// the request failed (network error, HTTP error, or an "error" answer).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

	private final GraphRequest request;
	private final JSONObject graphObject;
	private final String rawResponse;
	private final String error;

	GraphResponse(GraphRequest request, JSONObject graphObject, String rawResponse, String error) {
		this.request = request;
		this.graphObject = graphObject;
		this.rawResponse = rawResponse;
		this.error = error;
	}

	public GraphRequest getRequest() {
		return request;
	}

	public JSONObject getJSONObject() {
		return graphObject;
	}

	public String getRawResponse() {
		return rawResponse;
	}

	public String toString() {
		return "{Response: " + (error != null ? "error: " + error : "responseCode: 200, graphObject: " + graphObject) + "}";
	}
}
