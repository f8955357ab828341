/*
 * Holds one media entry, its source service and its technical attributes, and turns it into a UPnP
 * DIDL-Lite item description for the renderer currently selected in UPnPController. Text setters
 * store empty strings as null, so later null checks cover both cases. Setting metadata parses
 * incoming DIDL text for a title and an item class, which fills title and type. generateMetadata
 * reads those fields plus duration, size, contentType, protocolInfo and URI, and shapes each
 * attribute by the current device alias and friendly name. generateMetadata also writes a derived
 * contentType back into the item, so its first call can change what getContentType returns later.
 */
package com.calvinix.model;

import android.graphics.Bitmap;

import com.calvinix.network.PlaybackController;
import com.calvinix.network.upnp.UPnPController;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class MediaItem implements Cloneable, Serializable {
    private static final Class<?> clazz = MediaItem.class;

    /**
     * Broad media kind; its label is used for lookup in get and also inside the generated item id
     * and upnp:class.
     */
    public enum Type {
        VIDEO("Video"),
        AUDIO("Audio"),
        IMAGE("Image"),
        UNKNOWN("unknown");

        public final String name;

        private Type(String name) {
            this.name = name;
        }

        /**
         * Matches the exact, case-sensitive label, and str must be non-null because equals is
         * called on it; any other label yields UNKNOWN, so "video" in lowercase gives UNKNOWN.
         */
        public static Type get(String str) {
            for (Type t : Type.values()) {
                if (str.equals(t.name)) return t;
            }
            return UNKNOWN;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Source service of an item: name is the label written into upnp:author, local marks on-device
     * content, and no is a short code read by getByNo, null for entries without one.
     */
    public enum AppType {
        VIDEO_PODCAST("VideoPodcast", false, "1"),
        YOUTUBE        ("YouTube", false, "5"),
        SHOUTCAST      ("SHOUTcast", false, "3"),
        FACEBOOK       ("Facebook", false, "2"),
        FLICKR         ("Flickr", false, "4"),
        PICASA         ("Picasa", false, "6"),
        MEDIA_SERVER("MediaServers", false, null),
        DEVICE("Local", true, null),
        SAMBA("Samba", false, null),
        NON_MEDIA("CalviNix", false, null),
        ;

        public final String name;
        public final boolean local;
        public final String no;
        private AppType(String displayName, boolean local, String no) {
            this.name = displayName;
            this.local = local;
            this.no = no;
        }

        public String toString() {
            return name;
        }

        public String getNo() {
            return no;
        }

        /**
         * Returns the entry whose non-null code equals no; entries without a code can never match,
         * so an unknown or null code falls back to NON_MEDIA, e.g. "1" gives VIDEO_PODCAST and "7"
         * gives NON_MEDIA.
         */
        public static AppType getByNo(String no) {
            for (AppType t : AppType.values()) {
                if (t.no != null && t.no.equals(no)) return t;
            }
            return NON_MEDIA;
        }
    }

    private String id;
    private String objectId;
    private String URI;
    private AppType appType;
    private String baseURI;
    private String youtubeId;
    private String metadata;
    private String title;
    private String description;
    private String channel;
    private int duration = 0;
    private String date;
    private long size;
    private String creator;
    private String contentType;
    private String protocolInfo;
    private String restricted;
    private int bitrate;
    private String codec;
    private Type type;
    private String mediaType;
    private boolean isStream;
    private String iconURI;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void setURI(String valueURI) {
        URI = valueURI;
    }

    public String getURI() {
        return URI;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setBaseURI(String valueURI) {
        baseURI = valueURI;
    }

    /**
     * ordinal must be 0 to 9, one of the ten declared entries, or ArrayIndexOutOfBoundsException
     * is thrown; reordering the enum changes which entry a stored ordinal restores.
     */
    public void setAppType(int ordinal) {
        appType = AppType.values()[ordinal];
    }

    public void setAppType(AppType appType) {
        this.appType = appType;
    }

    public AppType getAppType() {
        return appType;
    }

    public void setMediaType(String value) {
        // Empty strings become null, the same rule the other text setters follow, so callers need
        // to test only for null.
        mediaType = (value == null || value.length() < 1) ? null : value;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setObjectId(String value) {
        objectId = (value == null || value.length() < 1) ? null : value;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setTitle(String title) {
        this.title = (title == null || title.length() < 1) ? null : title;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleOrUntitled() {
        return (title == null || title.length() < 1) ? "Untitled" : title;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setDate(String date) {
        this.date = (date == null || date.length() < 1) ? null : date;
    }

    public String getDate() {
        return date;
    }

    /**
     * Text that is not a number, including null, which makes Long.parseLong throw
     * NumberFormatException, leaves size at 0; generateMetadata treats 0 as unknown and asks
     * IOUtils instead.
     */
    public void setSize(String size) {
        try {
            this.size = Long.parseLong(size);
        } catch (NumberFormatException ex) {
            this.size = 0;
        }
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public void setCreator(String creator) {
        this.creator = (creator == null || creator.length() < 1) ? null : creator;
    }

    public String getCreator() {
        return creator;
    }

    public void setRestricted(String restricted) {
        this.restricted = (restricted == null || restricted.length() < 1) ? null : restricted;
    }

    public String getRestricted() {
        return restricted;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setContentType(String contentType) {
        // Every occurrence of "mkv" is rewritten, e.g. "video/mkv" is stored as
        // "video/x-matroska".
        this.contentType = (contentType == null || contentType.length() < 1) ? null : contentType.replace("mkv", "x-matroska");
    }

    public String getContentType() {
        return contentType;
    }

    public void setIsStream(boolean value) {
        isStream = value;
    }

    public boolean getIsStream() {
        return isStream;
    }

    public void setDescription(String description) {
        this.description = (description == null || description.length() < 1) ? null : description;
    }

    public String getDescription() {
        return description;
    }

    public void setChannel(String value) {
        this.channel = (value == null || value.length() < 1) ? null : value;
    }

    public String getChannel() {
        return channel;
    }

    public void setCodec(String codec) {
        this.codec = (codec == null || codec.length() < 1) ? null : codec;
    }

    public String getCodec() {
        return codec;
    }

    public void setIconURI(String value) {
        iconURI = value;
    }

    public String getIconURI() {
        return iconURI;
    }

    /**
     * When value is non-null, parsing can overwrite title and type, so calling this after setTitle
     * or setType may replace their values.
     */
    public void setMetadata(String value) {
        this.metadata = value;
        if (value != null) parseMetadata(value);
    }

    public String getMetadata() {
        return metadata;
    }

    public String getProtocolInfo() {
        return this.protocolInfo;
    }

    public void setProtocolInfo(String value) {
        this.protocolInfo = value;
    }

    /**
     * Needs a non-null current device alias. For every alias except one, title is first reset to a
     * placeholder, so metadata without dc:title leaves that placeholder; under that alias the
     * previous title is kept unless a dc:title is found.
     */
    private void parseMetadata(String metadata) {
        if (!UPnPController.getCurrentDeviceAlias().equals("PhilipsTV")) {
            this.title = "No title";
        }
        // Both patterns are greedy and compiled without DOTALL, so a match stays within one line,
        // and a line with two such elements yields everything from the first opening tag to the
        // last closing tag.
        String titleRegex = "(<dc:title>)(.+)(</dc:title>)";
        String typeRegex = "(<upnp:class>)(.+)(</upnp:class>)";
        Pattern pattern = Pattern.compile(titleRegex);
        Matcher matcher = pattern.matcher(metadata);
        if (matcher.find()) {
            title = matcher.group(2);
        }
        pattern = Pattern.compile(typeRegex);
        matcher = pattern.matcher(metadata);
        // The three checks run in order without else, so a class containing several keywords ends
        // with the last match: video over image over audio. A class with none of the keywords
        // leaves type unchanged, and a missing class turns only a null type into UNKNOWN.
        if (matcher.find()) {
            String upnpClass = matcher.group(2);
            if (upnpClass.contains("audioItem")) {
                type = Type.AUDIO;
            }
            if (upnpClass.contains("imageItem")) {
                type = Type.IMAGE;
            }
            if (upnpClass.contains("videoItem")) {
                type = Type.VIDEO;
            }
        } else if (type == null) {
            type = Type.UNKNOWN;
        }
    }

    /**
     * Builds a single DIDL-Lite item as text. type and appType must be set because their names are
     * read directly, and the current device alias must be non-null; the res element gathers
     * duration, size, protocolInfo and the URL, each shaped for the renderer identified by that
     * alias.
     */
    public String generateMetadata() {
        String currentDeviceAlias = UPnPController.getCurrentDeviceAlias();
        String friendlyName = UPnPController.getCurrentFriendlyName();
        StringBuilder sb = new StringBuilder("");
        sb.append(
              "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">\n");
        // The id embeds the type label, e.g. calvinix.mediatype.Video for VIDEO.
        sb.append("\t<item id=\"calvinix.mediatype."+type.name+"\" parentID=\"calvinix.splash\" restricted=\"0\">\n");
        LoggerWrap.getLogger(clazz).info("title: "+title+";");
        sb.append("\t\t<dc:title>");
        // A null title is written as Unknown; any other title is XML-escaped so characters such as
        // & or < cannot break the document.
        sb.append(title==null?"Unknown":StringEscapeUtils.escapeXml(title));
        sb.append("</dc:title>\n");

        if (creator != null) {
            StringEscapeUtils.escapeXml(creator);
        }

        sb.append("\t\t<upnp:author role=\"ServiceType\">");
        sb.append(StringEscapeUtils.escapeXml(appType.name));
        sb.append("</upnp:author>\n");
        sb.append("\t\t<upnp:genre>Unknown</upnp:genre>\n");
        sb.append("\t\t<res ");
        // Duration is written only for video and audio, as the CommonUtils.getDuration text
        // followed by a two-digit fraction for one alias with four of the sources and a
        // three-digit fraction otherwise.
        if (type == Type.VIDEO || type == Type.AUDIO) {
            sb.append("duration=\"");
            sb.append(CommonUtils.getDuration(duration));
            if (currentDeviceAlias.equals("WDTV") && (appType == AppType.FACEBOOK || appType == AppType.MEDIA_SERVER || appType == AppType.SHOUTCAST || appType == AppType.SAMBA)) {
                sb.append(".00\" ");
            } else {
                sb.append(".000\" ");
            }
        }
        // Size is left out for one alias, and for two specific alias-source or
        // friendly-name-source pairings. Otherwise a stored non-zero size wins, then a positive
        // size from IOUtils for the URI, then the fixed figure for audio only, so video or images
        // with no known size get no size attribute.
        if (!currentDeviceAlias.equals("SamsungTV") && !(appType == AppType.SHOUTCAST && currentDeviceAlias.equals("ToshibaTV")) && !(appType == AppType.SAMBA && "VIERA E6 Series".equals(friendlyName))) {
            if (size != 0) {
                sb.append("size=\"");
                sb.append(size);
                sb.append("\" ");
            } else {
                int fileSize = IOUtils.getFileInfo(URI, true);
                if (fileSize > 0) {
                    sb.append("size=\"");
                    sb.append(fileSize);
                    sb.append("\" ");
                } else {
                    // fixed fallback size for audio of unknown length
                    if (type == Type.AUDIO) {
                        sb.append("size=\"64286530\" ");
                    }
                }

            }
        }
        // The resolved MIME type is saved into the field, so later calls skip the lookup; when
        // CommonUtils finds none, video falls back to video/mpeg and everything else to a bare *.
        if (contentType == null || contentType.length() == 0) {
            contentType = CommonUtils.getMimeType(URI, false);
            if (contentType == null) {
                contentType = (type == Type.VIDEO) ? "video/mpeg" : "*";
            }
        }
        // Device-specific renames go into a local copy and leave the stored contentType untouched;
        // e.g. video/x-m4v is sent as video/mp4 for every device.
        String _contentType = contentType;
        if ("audio/m4v".equals(_contentType) || "audio/mp4a-latm".equals(_contentType)) _contentType = "audio/mp4";
        if ("video/m4v".equals(_contentType) || "video/x-m4v".equals(_contentType)) _contentType = "video/mp4";

        if ("video/quicktime".equals(_contentType) && currentDeviceAlias.equals("SharpTV")) _contentType = "video/mp4";
        if ("video/x-msvideo".equals(_contentType) && (currentDeviceAlias.equals("ToshibaTV") || currentDeviceAlias.equals("SharpTV")))
            _contentType = "video/avi";
        if ("video/mp3".equals(_contentType) && (currentDeviceAlias.equals("PanasonicTV") || currentDeviceAlias.equals("WDTV"))) _contentType = "audio/mpeg";

        // The fourth protocolInfo field comes from CommonUtils.getContentFeatures, except for one
        // alias, and for another alias with video/avi, which both get a bare *; e.g. video/mp4 for
        // an unlisted alias becomes video/mp4: followed by its feature string.
        if (!currentDeviceAlias.equals("WDTV") && !(currentDeviceAlias.equals("SonyTV") && _contentType.equals("video/avi"))) {
            _contentType += ":" + CommonUtils.getContentFeatures(_contentType);
        } else {
            _contentType += ":*";
        }
        sb.append("protocolInfo=\"");
        // A stored protocolInfo is reused only for media-server items and never for one alias;
        // otherwise the value is composed as http-get:*: plus the adjusted type, e.g.
        // http-get:*:video/mp4:*.
        if (!currentDeviceAlias.equals("SharpTV") && (appType == AppType.MEDIA_SERVER && protocolInfo != null)) {
            sb.append(protocolInfo);
        } else {
            sb.append("http-get:*:" + _contentType);
        }
        // The trailing semicolon is left off for two aliases.
        if (!currentDeviceAlias.equals("PanasonicTV") && !currentDeviceAlias.equals("ToshibaTV")) sb.append(";");
        sb.append("\">");
        String _url;
        // The URL is XML-escaped for two aliases, shortened through PlaybackController for
        // another, and written unchanged for the rest.
        if (currentDeviceAlias.equals("LGDLNATV") || currentDeviceAlias.equals("PanasonicTV")) {
            _url = StringEscapeUtils.escapeXml(URI);
        } else if (currentDeviceAlias.equals("Xbox360")) {
            _url = PlaybackController.shortenUrl(URI);
        } else {
            _url = URI;
        }
        sb.append(_url);
        sb.append("</res>\n");

        sb.append("\t\t<upnp:class>");
        // Built from the lowercased type label, e.g. AUDIO gives object.item.audioItem, the
        // keyword parseMetadata looks for when the text is read back; UNKNOWN gives
        // object.item.unknownItem.
        String _type = "object.item." + type.name.toLowerCase() + "Item";
        sb.append(_type);
        if (currentDeviceAlias.equals("PanasonicTV") && appType == AppType.SHOUTCAST) sb.append(".musicTrack");
        sb.append("</upnp:class>\n");
        sb.append("\t</item>\n");
        sb.append("</DIDL-Lite>");

        return sb.toString();
    }

    /**
     * Maps type to a shared image held in UIUtils; UNKNOWN returns null, and a null type throws
     * because a switch on an enum dereferences it.
     */
    public Bitmap getDefaultBitmap() {
        Bitmap bitmap = null;
        switch (type) {
            case VIDEO: {
                bitmap = UIUtils.videoCell;
                break;
            }
            case AUDIO:
                bitmap = UIUtils.audioCell;
                break;
            case IMAGE:
                bitmap = UIUtils.photoCell;
                break;
        }
        return bitmap;
    }

    public String toString() {
        return "title: " + title + ", url: " + URI + ", mt: " + type + ", ct: " + contentType;
    }

    /**
     * Shallow copy through Object.clone: the copy shares the same String and enum references,
     * which cannot change in place, so the two items stay independent when their setters are
     * called.
     */
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {}
        return o;
    }
}
