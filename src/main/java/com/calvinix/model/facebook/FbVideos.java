/*
 * Holds a video listing in public fields: a list of Datum entries and a Paging object with
 * previous and next links rather than cursors. Each Datum carries its poster, tags as a list of
 * Datum2 entries, and a list of Format variants, each with its own size, picture and embed_html.
 */
package com.calvinix.model.facebook;

import java.util.List;

public class FbVideos {

    public class Datum2 {

        public String created_time;
        public String name;
        public String id;
    }

    public class Tags {

        public List<Datum2> data;
    }

    public class From {

        public String name;
        public String id;
    }

    public class Format {

        public int height;
        public String picture;
        public String embed_html;
        public String filter;
        public int width;
    }

    public class Datum {

        public String picture;
        public From from;
        public String icon;
        public String description;
        public String source;
        public Tags tags;
        public List<Format> format;
        public String embed_html;
        public String created_time;
        public String name;
        public String id;
        public String updated_time;
    }

    public class Paging {

        public String previous;
        public String next;
    }

    public List<Datum> data;
    public Paging paging;
}
