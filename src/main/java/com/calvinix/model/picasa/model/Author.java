/*
 * Data holder whose name field is filled from the "name" key.
 */
package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;

public class Author {

	@Key
	public String name;
}
