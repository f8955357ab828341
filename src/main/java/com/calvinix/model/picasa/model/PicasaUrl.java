/*
 * URL for Picasa data requests whose maxResults and kinds fields become query parameters through
 * their Key annotations; every instance also sets prettyPrint to true.
 */
package com.calvinix.model.picasa.model;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;

public class PicasaUrl extends GenericUrl {

    private static final boolean PRETTY_PRINT = true;

    public static final String ROOT_URL = "https://picasaweb.google.com/data/";

    @Key("max-results")
    public Integer maxResults;

    @Key
    public String kinds;

    public PicasaUrl(String encodedUrl) {
        super(encodedUrl);
        set("prettyPrint", PRETTY_PRINT);
    }

    /**
     * Appends relativePath directly after ROOT_URL, so a leading slash would produce a double
     * slash after "data/".
     */
    public static PicasaUrl relativeToRoot(String relativePath) {
        return new PicasaUrl(ROOT_URL + relativePath);
    }
}
