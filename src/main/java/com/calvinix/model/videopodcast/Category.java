package com.calvinix.model.videopodcast;

/**
 * A video-podcast category from the web service. hasChildren arrives as text; only "true" marks a
 * category with sub-categories.
 */
public class Category extends CodecItem {
    private String id;
    private String name;
    private boolean hasChildren;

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

    public void setHasChildren(String hasChildren) {
        this.hasChildren = "true".equalsIgnoreCase(hasChildren);
    }

    public boolean getHasChildren() {
        return hasChildren;
    }
}
