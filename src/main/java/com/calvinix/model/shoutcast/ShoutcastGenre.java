/*
 * Holds one SHOUTcast genre: its name, its id, the id of its parent and whether it has sub-genres.
 * Each value is stored exactly as given; hasChildren() returns false until setHasChildren is
 * called.
 */
package com.calvinix.model.shoutcast;

/**
 * A SHOUTcast genre from the genre list; sub-genres carry their parent's id.
 */
public class ShoutcastGenre {
    private String name;
    private String id;
    private String parentId;
    private boolean hasChildren;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public boolean hasChildren() {
        return hasChildren;
    }
}
