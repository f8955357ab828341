package com.calvinix.model.youtube;

import com.calvinix.utils.CommonUtils;

import java.util.List;

/**
 * One row of a YouTube list: a video, or a folder (a playlist or a subscribed channel) that opens
 * its own list. Filled by YouTubeModule from the data API answers.
 */
public class YouTubeData {

    public enum Type {
        VIDEO, FOLDER
    }

    /**
     * A playable stream of a video and a label for its format, e.g. "720p mp4".
     */
    public static class YoutubeUrl {
        public String url;
        public String format;
    }

    public Type type = Type.VIDEO;

    /** Id of the row's own resource: the video id, or the playlist or channel id of a folder. */
    public String mID;
    public String mTitle;
    /** Thumbnail URL. */
    public String mThumbnail;
    public String mDescription;
    /** Video id; null for folders. */
    public String mVideo;
    public String mPlaylist;
    public String mChannel;
    public long mWatchedCount;
    /** Publication time in milliseconds since the epoch. */
    public long mPublishedDate;
    /** Streams to choose from; null until resolved. */
    public List<YoutubeUrl> playableUrls;

    /** Length of the video in milliseconds; 0 when unknown. */
    long mDurationMS;

    public float getDurationMS() {
        return mDurationMS;
    }

    /**
     * The length as hh:mm:ss.
     */
    public String getParsedDuration() {
        return CommonUtils.getDuration((int) (mDurationMS / 1000));
    }
}
