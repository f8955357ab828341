package com.calvinix.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.os.Bundle;

import com.google.gson.Gson;

/**
 * Small helpers for the Facebook screens: the Gson instance their models are parsed with, and a
 * plain HTTP call with URL-encoded parameters.
 */
public class Util {

	private static Gson gson;

	/**
	 * The models carry the JSON names, so a default Gson fits.
	 */
	public static synchronized Gson getGsonObject() {
		if (gson == null) {
			gson = new Gson();
		}
		return gson;
	}

	/**
	 * Calls url with the params URL-encoded: appended as the query for GET, sent as a form body
	 * otherwise. Returns the response body, or the error body when the server answers with an
	 * error status.
	 */
	public static String openUrl(String url, String method, Bundle params) throws IOException {
		String query = encodeUrl(params);
		if ("GET".equals(method) && query.length() > 0) {
			url = url + "?" + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			if (!"GET".equals(method)) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				try {
					os.write(query.getBytes("UTF-8"));
					os.flush();
				} finally {
					os.close();
				}
			}
			InputStream is;
			try {
				is = conn.getInputStream();
			} catch (IOException e) {
				is = conn.getErrorStream();
				if (is == null) {
					throw e;
				}
			}
			return read(is);
		} finally {
			conn.disconnect();
		}
	}

	private static String encodeUrl(Bundle params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(value.toString(), "UTF-8"));
		}
		return sb.toString();
	}

	private static String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"), 1000);
		try {
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				sb.append(line);
			}
		} finally {
			r.close();
		}
		return sb.toString();
	}
}
