package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;

/**
 * One album of a user feed.
 */
public class AlbumEntry extends Entry {

	@Key
	public String title;
}
