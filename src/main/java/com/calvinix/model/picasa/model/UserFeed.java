/*
 * Feed that maps each "entry" element to an AlbumEntry, one per album.
 */
package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

public class UserFeed extends Feed {

	@Key("entry")
	public List<AlbumEntry> albums;
}
