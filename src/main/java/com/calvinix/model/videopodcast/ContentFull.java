/*
 * Pairs one video-podcast Content with a description and an id of its own. The id here is a plain
 * int taken as given, while Content parses its id from text; no value is checked.
 */
package com.calvinix.model.videopodcast;

/**
 * One video with its description, as the details screen gets it.
 */
public class ContentFull {
    private Content content;
    private int id;
    private String description;

    public void setContent(Content content) {
        this.content = content;
    }

    public Content getContent() {
        return content;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
