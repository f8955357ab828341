package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;

/**
 * Maps an Atom category element by its scheme and term attributes.
 */
public class Category {

	@Key("@scheme")
	public String scheme;

	@Key("@term")
	public String term;

	/**
	 * The GData kind category, e.g. "tag" gives the term http://schemas.google.com/photos/2007#tag.
	 */
	public static Category newKind(String kind) {
		Category category = new Category();
		category.scheme = "http://schemas.google.com/g/2005#kind";
		category.term = "http://schemas.google.com/photos/2007#" + kind;
		return category;
	}
}
