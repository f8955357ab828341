package com.calvinix.model.videopodcast;

import com.calvinix.utils.LoggerWrap;

/**
 * A video-podcast channel from the web service. The id arrives as text and is kept as a number,
 * since channel ids are passed on as integers; text that is not a number leaves it 0.
 */
public class Channel extends CodecItem {
    private static final Class<?> clazz = Channel.class;

    private int id;
    private String title;

    public void setId(String id) {
        try {
            this.id = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
        }
    }

    public int getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
