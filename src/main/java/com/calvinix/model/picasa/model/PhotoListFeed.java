/*
 * Feed that maps each "entry" element to a PhotoEntry, the same shape as AlbumFeed.
 */
package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

public class PhotoListFeed extends Feed {

	@Key("entry")
	public List<PhotoEntry> photos;
}
