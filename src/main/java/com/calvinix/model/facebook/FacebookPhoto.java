/*
 * Plain holder for one photo of the FQL photo table: ids of the album and the photo, three image
 * addresses, a caption and a creation time. Each field is filled on its own by its setter and
 * stays null or 0 until then.
 */
package com.calvinix.model.facebook;

/**
 * A photo from the FQL photo table.
 */
public class FacebookPhoto {
    private String aid;
    private String pid;
    private String src;
    private String srcSmall;
    private String srcBig;
    private String caption;
    private long created;

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setSrcSmall(String srcSmall) {
        this.srcSmall = srcSmall;
    }

    public void setSrcBig(String srcBig) {
        this.srcBig = srcBig;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCreated(long created) {
        this.created = created;
    }
}
