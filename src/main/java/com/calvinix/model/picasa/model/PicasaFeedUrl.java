/*
 * Holds one shared feed URL and builds paged request URLs from it.
 */
package com.calvinix.model.picasa.model;

public class PicasaFeedUrl {

    private static String feedUrl;
    private static String starting_indux="?start-index=";

    private static String max_result="&max-results=50";
    public static String getFeedUrl(String indux) {
        // With feedUrl "u" and index "51" this yields "u?start-index=51&max-results=50"; while
        // feedUrl is unset it returns null.
        return feedUrl != null ? feedUrl + starting_indux + indux+max_result : null;
    }

    public static void setFeedUrl(String feedUrl) {
        PicasaFeedUrl.feedUrl = feedUrl;
    }
}
