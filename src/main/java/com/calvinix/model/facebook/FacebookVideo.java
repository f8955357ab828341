/*
 * Plain holder for one video of the FQL video table: ids, title, description, thumbnail, two times
 * and two stream addresses, each filled by its own setter. Ordering looks at titles only, so two
 * different videos with the same title compare as equal.
 */
package com.calvinix.model.facebook;

/**
 * A video from the FQL video table. Sorted by title.
 */
public class FacebookVideo implements Comparable<FacebookVideo> {
    private String vid;
    private String title;
    private String description;
    private String thumbnailLink;
    private long createdTime;
    private long updatedTime;
    private String src;
    private String srcHq;

    public void setVid(String vid) {
        this.vid = vid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumbnailLink(String thumbnailLink) {
        this.thumbnailLink = thumbnailLink;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setSrcHq(String srcHq) {
        this.srcHq = srcHq;
    }

    @Override
    public int compareTo(FacebookVideo another) {
        // String.valueOf turns a null title into the text "null", so an untitled video sorts as if
        // titled that instead of throwing; case is ignored, so "apple" and "Apple" compare as 0.
        return String.valueOf(title).compareToIgnoreCase(String.valueOf(another.title));
    }
}
