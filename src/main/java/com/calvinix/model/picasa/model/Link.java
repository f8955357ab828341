package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * Maps an Atom link element by its rel and href attributes.
 */
public class Link {

	@Key("@href")
	public String href;

	@Key("@rel")
	public String rel;

	/**
	 * Returns the href of the first link with the given rel, or null when the list is null or has
	 * no such link.
	 */
	public static String find(List<Link> links, String rel) {
		if (links != null) {
			for (Link link : links) {
				if (rel.equals(link.rel)) {
					return link.href;
				}
			}
		}
		return null;
	}
}
