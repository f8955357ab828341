/*
 * Entry whose category field starts as a "tag" kind made by Category.newKind.
 */
package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;

public class TagEntry extends Entry {

	@Key
	public Category category = Category.newKind("tag");
}
