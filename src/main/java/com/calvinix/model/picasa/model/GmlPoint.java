package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;

/**
 * Maps gml:Point. gml:pos holds latitude and longitude separated by a space.
 */
public class GmlPoint {

	@Key("gml:pos")
	public String pos;
}
