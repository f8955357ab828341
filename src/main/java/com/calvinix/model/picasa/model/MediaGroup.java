/*
 * Groups the thumbnail, content, title and description of a photo, each bound to a "media:" key.
 */
package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;

public class MediaGroup {

	@Key("media:thumbnail")
	public Thumbnail thumbnail;

	@Key("media:content")
	public MediaContent content;

	@Key("media:title")
	public String title;

	@Key("media:description")
	public String description;
}
