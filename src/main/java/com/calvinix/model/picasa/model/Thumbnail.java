/*
 * Thumbnail url, height and width read from attribute keys, with the sizes parsed as ints.
 */
package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;

public class Thumbnail {

	@Key("@url")
	public String url;

	@Key("@height")
	public int height;

	@Key("@width")
	public int width;
}
