/*
 * Maps a media content element; the "@" prefix in each key reads that value as an attribute.
 */
package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;

public class MediaContent {

	@Key("@medium")
	public String medium;

	@Key("@type")
	public String type;

	@Key("@height")
	public int height;

	@Key("@width")
	public int width;

	@Key("@url")
	public String url;
}
