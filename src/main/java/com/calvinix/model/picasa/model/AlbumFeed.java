/*
 * Feed that maps each "entry" element to a PhotoEntry through its Key annotation.
 */
package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

public class AlbumFeed extends Feed {

	@Key("entry")
	public List<PhotoEntry> photos;
}
