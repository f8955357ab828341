/*
 * Keeps a network's id and name as received text, with no parsing, while Channel turns its id into
 * a number.
 */
package com.calvinix.model.videopodcast;

/**
 * A video-podcast network from the web service.
 */
public class Network extends CodecItem {
    private String id;
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
