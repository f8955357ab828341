package com.calvinix.model.videopodcast;

import com.calvinix.comparators.FileComparator;
import com.calvinix.model.ZappoDevice;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.airplay.AirPlayController;
import com.calvinix.network.upnp.UPnPController;
import com.calvinix.utils.LoggerWrap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * One video-podcast episode from the web service, with its files. Ids arrive as text and are kept
 * as numbers; the date arrives as an xsd:dateTime in UTC (yyyy-MM-dd'T'HH:mm:ss.SSS'Z') and stays
 * null when it is missing or does not parse.
 */
public class Content {
    private static final Class<?> clazz = Content.class;

    private int id;
    private String title;
    private String channel;
    private int channelId;
    private Date date;
    private String image;
    private String channelImage;
    private List<ContentFile> files = new ArrayList<ContentFile>();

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

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannelId(String channelId) {
        try {
            this.channelId = Integer.parseInt(channelId);
        } catch (NumberFormatException e) {
            LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
        }
    }

    public int getChannelId() {
        return channelId;
    }

    public void setDate(String date) {
        // A fresh formatter per call, because a shared SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            this.date = sdf.parse(date);
        } catch (Exception e) {
            this.date = null;
        }
    }

    public Date getDate() {
        return date;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }

    public void setChannelImage(String channelImage) {
        this.channelImage = channelImage;
    }

    public String getChannelImage() {
        return channelImage;
    }

    public void addFile(ContentFile file) {
        files.add(file);
    }

    /**
     * The best file the selected renderer can play: files are ranked by FileComparator (largest
     * first) and the first whose codec is in the renderer's codec list wins. With no renderer
     * selected, the top-ranked file is taken. Null when there is no file or none is playable.
     */
    public ContentFile getBestFile() {
        if (files.isEmpty()) {
            return null;
        }
        List<ContentFile> ranked = new ArrayList<ContentFile>(files);
        Collections.sort(ranked, new FileComparator());

        Boolean airPlay = PlaybackController.isAirPlayDevice();
        if (airPlay == null) {
            return ranked.get(0);
        }
        List<String> codecs;
        if (airPlay) {
            codecs = AirPlayController.getCodecs();
        } else {
            codecs = ((ZappoDevice) UPnPController.getSelectedDeviceTriple().o3).getCodecs();
        }
        if (codecs != null) {
            for (ContentFile file : ranked) {
                if (codecs.contains(file.getCodec())) {
                    return file;
                }
            }
        }
        return null;
    }
}
