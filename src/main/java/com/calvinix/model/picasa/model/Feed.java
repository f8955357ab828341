/*
 * Base feed holding links and openSearch paging counts, with helpers that find links by relation
 * and derive page numbers.
 */
package com.calvinix.model.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

public class Feed {

	@Key("link")
	public List<Link> links;

	@Key("openSearch:startIndex")
	public int entryIndex;

	@Key("openSearch:itemsPerPage")
	public int maxEntriesPerPage;

	@Key("openSearch:totalResults")
	public int numEntries;

	public String getNextLink() {
		return Link.find(links, "next");
	}

	public String getPostLink() {
		return Link.find(links, "http://schemas.google.com/g/2005#post");
	}

	public int numPages() {
		// With 120 results and 50 per page this gives ceil(2.4) = 3 pages.
		return (int) Math.ceil((double) numEntries / (double) maxEntriesPerPage);
	}

	public int currentPage() {
		// An entryIndex of 51 with 50 per page gives ceil(1.02) - 1 = 1, a zero-based page.
		return (int) Math.ceil((double) entryIndex / (double) maxEntriesPerPage) - 1;
	}
}
