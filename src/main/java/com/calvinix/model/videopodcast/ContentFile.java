/*
 * Parses one '}'-delimited text record into a media file's properties. The record holds ten fields
 * in order: id, url, a "video/audio/container" name triple, the matching numeric triple, then
 * seconds, size, bitrate, framerate, width and height. The constructor does all the parsing
 * through the setters, and the getters then read the stored fields. If any field is missing or not
 * numeric, the error is logged; fields set before the failure keep their values and later ones
 * stay at null or 0. For example, "7}a.mp4}h264/aac/mp4}1/2/3}60}1000}128}25}640}480" gives id 7,
 * videoCodec "h264", containerInt 3 and height 480.
 */
package com.calvinix.model.videopodcast;

import com.calvinix.utils.LoggerWrap;

public class ContentFile {
    /**
     * Resolves to ContentFile itself through an anonymous subclass's enclosing class; it is used
     * only to pick the logger.
     */
    private static final Class<?> clazz = (new Object() {}).getClass().getEnclosingClass();

    private int id;
    private String url;
    private String mime;
    private String codec;
    private String videoCodec;
    private String audioCodec;
    private String container;
    private int videoCodecInt;
    private int audioCodecInt;
    private int containerInt;
    private int seconds;
    private long size;
    private int bitrate;
    private int framerate;
    private int width;
    private int height;

    public ContentFile(String input) {
        try {
            // The brace is escaped because String.split takes a regex, and any trailing empty
            // fields are dropped, so a record with fewer than ten parts fails on an index.
            String[] parts = input.split("\\}");
            setId(Integer.parseInt(parts[0]));
            setUrl(parts[1]);
            String mime = parts[2];
            setMime(mime);

            // "//" means all three names are empty: "//".split("/") returns an empty array, so
            // items[0] would throw, and placeholder text is stored instead.
            if (!mime.equals("//")) {
                String[] items = mime.split("/");
                setVideoCodec(items[0]);
                setAudioCodec(items[1]);
                setContainer(items[2]);
            } else {
                setVideoCodec("not set");
                setAudioCodec("not set");
                setContainer("not set");
            }

            // Unlike the names, this triple has no empty case, and each part must parse as an int.
            String codec = parts[3];
            String[] items = codec.split("/");
            setVideoCodecInt(Integer.parseInt(items[0]));
            setAudioCodecInt(Integer.parseInt(items[1]));
            setContainerInt(Integer.parseInt(items[2]));
            // The raw codec string is stored only after its three parts parse, so it stays null
            // when any of them is not a number.
            setCodec(codec);
            setSeconds(Integer.parseInt(parts[4]));
            // Size is parsed as a long, so values past the int range are accepted here.
            setSize(Long.parseLong(parts[5]));
            setBitrate(Integer.parseInt(parts[6]));
            setFramerate(Integer.parseInt(parts[7]));
            setWidth(Integer.parseInt(parts[8]));
            setHeight(Integer.parseInt(parts[9]));
        } catch (Exception e) {
            LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getMime() {
        return mime;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public String getCodec() {
        return codec;
    }

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public String getContainer() {
        return container;
    }

    public void setVideoCodecInt(int videoCodecInt) {
        this.videoCodecInt = videoCodecInt;
    }

    public int getVideoCodecInt() {
        return videoCodecInt;
    }

    public void setAudioCodecInt(int audioCodecInt) {
        this.audioCodecInt = audioCodecInt;
    }

    public int getAudioCodecInt() {
        return audioCodecInt;
    }

    public void setContainerInt(int containerInt) {
        this.containerInt = containerInt;
    }

    public int getContainerInt() {
        return containerInt;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setFramerate(int framerate) {
        this.framerate = framerate;
    }

    public int getFramerate() {
        return framerate;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
