/*
 * Holds ImageLoadStatus, an inner class with two completion flags that start false.
 */
package com.flickr4java.flickr.util;

public class ImageUtilities {

    class ImageLoadStatus {
        public boolean widthDone = false;
        public boolean heightDone = false;
    }
}
