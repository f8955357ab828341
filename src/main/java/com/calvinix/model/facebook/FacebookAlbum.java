/*
 * Mutable record of one album, filled field by field through its setters; this class has no
 * getters. Its only behaviour is the name order used when albums are sorted.
 */
package com.calvinix.model.facebook;

/**
 * An album from the FQL album table. Sorted by name.
 */
public class FacebookAlbum implements Comparable<FacebookAlbum> {
    /**
     * The fields mirror the album table's columns, and only name is read inside this class.
     */
    private String aid;
    private String coverPid;
    private long owner;
    private String name;
    private long created;
    private long modified;
    private String description;
    private String location;
    private int size;
    private String type;

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setCoverPid(String coverPid) {
        this.coverPid = coverPid;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int compareTo(FacebookAlbum another) {
        // String.valueOf turns a null name into "null", so an unnamed album sorts as if it were
        // named "null", for example between "Mountains" and "Parties". Case is ignored in the
        // comparison.
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(another.name));
    }
}
