/*
 * Holds an album listing in public fields: the owner's name and id plus an Albums page. Each Datum
 * entry in that page carries a picture with its URL, and Paging holds before and after cursors
 * plus a next link.
 */
package com.calvinix.model.facebook;

import java.util.List;

public class FbAlbum {

    public class Cursors {

        public String before;
        public String after;
    }

    public class Paging {

        public Cursors cursors;
        public String next;
    }

    public class Data {

        public boolean is_silhouette;
        public String url;
    }

    public class Picture {

        public Data data;
    }

    public class Datum {

        public String created_time;
        public String name;
        public Picture picture;
        public String id;
    }

    public class Albums {

        public List<Datum> data;
        public Paging paging;
    }

    public String name;
    public String id;
    public Albums albums;
}
