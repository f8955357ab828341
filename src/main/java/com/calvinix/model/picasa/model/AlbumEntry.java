package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * One album of a user feed.
 */
public class AlbumEntry extends Entry {

	@Key
	public String title;

	@Key("link")
	public List<Link> links;

	/**
	 * The address of the album's photo feed.
	 */
	public String getFeedLink() {
		return Link.find(links, "http://schemas.google.com/g/2005#feed");
	}
}
