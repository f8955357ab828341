/*
 * Holds the location of an entry, read from its "gml:Point" key.
 */
package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;

public class GeorssWhere {

	@Key("gml:Point")
	public GmlPoint point;
}
