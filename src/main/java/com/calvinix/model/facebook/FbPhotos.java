/*
 * Holds a photo listing in public fields: created_time, id and a Photos page of Datum entries.
 * Each Datum carries its poster (From), a list of Image sizes, its own size and links, and a Likes
 * page of Datum2 entries. Paging2 and Paging have the same shape but are separate types, one for
 * the photo page and one for the likes page.
 */
package com.calvinix.model.facebook;

import java.util.List;

public class FbPhotos {

    public class Cursors2 {

        public String before;
        public String after;
    }

    public class Paging2 {

        public Cursors2 cursors;
    }

    public class Datum2 {

        public String name;
        public String id;
    }

    public class Cursors {

        public String before;
        public String after;
    }

    public class Paging {

        public Cursors cursors;
    }

    public class Likes {

        public List<Datum2> data;
        public Paging paging;
    }

    public class From {

        public String name;
        public String id;
    }

    public class Image {

        public int height;
        public String source;
        public int width;
    }

    public class Datum {

        public String picture;
        public String link;
        public From from;
        public String created_time;
        public String name;
        public String icon;
        public List<Image> images;
        public Likes likes;
        public String source;
        /**
         * These height and width values belong to the photo itself, apart from the per-image sizes
         * in images.
         */
        public int height;
        public int width;
        public String id;
        public String updated_time;
    }

    public class Photos {

        public List<Datum> data;
        public Paging2 paging;
    }

    public String created_time;
    public String id;
    public Photos photos;
}
