/*
 * Thumbnail attributes kept as strings, unlike Thumbnail, which reads height and width as ints.
 */
package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;

public class MediaThumbnail {

	@Key("@url")
	public String url;

	@Key("@height")
	public String height;

	@Key("@width")
	public String width;
}
