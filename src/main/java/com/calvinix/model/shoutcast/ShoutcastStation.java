/*
 * Plain data holder for one station's listing details, filled through setters and read back
 * through getters with no checks or derived values; the int fields stay 0 until set.
 */
package com.calvinix.model.shoutcast;

public class ShoutcastStation {
    private String name;
    private String mediaType;
    private String genre;
    private String currentTrack;
    /**
     * The numeric fields accept any int as given, so a negative or zero value is stored unchanged.
     */
    private int id;
    private int bitrate;
    /**
     * Number of listeners as last set; nothing here updates it, so it is only as current as the
     * last call to its setter.
     */
    private int listenerCount;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getGenre() {
        return genre;
    }

    public void setCurrentTrack(String currentTrack) {
        this.currentTrack = currentTrack;
    }

    public String getCurrentTrack() {
        return currentTrack;
    }

    public void setListenerCount(int listenerCount) {
        this.listenerCount = listenerCount;
    }

    public int getListenerCount() {
        return listenerCount;
    }
}
