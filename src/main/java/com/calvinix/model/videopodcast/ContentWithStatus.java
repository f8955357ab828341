/*
 * Wraps a Content item together with a mutable status flag that starts as the default value and
 * can later be marked new or unplayed.
 */
package com.calvinix.model.videopodcast;

public class ContentWithStatus {

    public static enum ContentStatus {
        STATUS_DEFAULT,
        STATUS_NEW,
        STATUS_UNPLAYED
    }

    private Content content;
    private ContentStatus status;

    public ContentWithStatus(Content content) {
        this.content = content;
        // Every wrapper begins in STATUS_DEFAULT, and only setContentStatus changes it afterward.
        this.status = ContentStatus.STATUS_DEFAULT;
    }

    public Content getContent() {
        return content;
    }

    public ContentStatus getStatus() {
        return status;
    }

    public void setContentStatus(ContentStatus status) {
        this.status = status;
    }
}
