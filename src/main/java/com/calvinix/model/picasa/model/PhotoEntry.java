/*
 * Photo entry mapped from feed keys, plus albumId and thumbnailUrl, which have no Key annotation
 * and so are set only by code.
 */
package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;
import com.calvinix.model.picasa.core.PicasaClientUtils;

public class PhotoEntry extends Entry {

	@Key("gphoto:id")
	public String photoId;

	public String albumId;

	@Key("media:group")
	public MediaGroup mediaGroup;

	public String thumbnailUrl;

	@Key("georss:where")
	public GeorssWhere georssWhere;

	/**
	 * Prefers a non-empty thumbnailUrl, falls back to the media group's thumbnail, and returns
	 * null when neither exists.
	 */
	public String getUrl() {
		if (!PicasaClientUtils.isEmpty(thumbnailUrl)) {
			return thumbnailUrl;
		} else if (mediaGroup != null && mediaGroup.thumbnail != null) {
			return mediaGroup.thumbnail.url;
		}
		return null;
	}
}
