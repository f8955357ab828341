/*
 * Builds a Data API request from a list mode or an id, runs it on a LoadTask in the background,
 * turns the JSON items into YouTubeData rows and hands them to a LoaderCallback. Only one load
 * runs at a time: currentTask marks it, a new list cancels and supersedes it, and onPostExecute
 * ignores any task that is no longer current. Paging state (lastQuery, nextPageToken,
 * lastCallback) is written when a pageable load succeeds and read by loadMore. A playlists request
 * that arrives during a load is parked in pendingPlaylistsChannel and started once that load is
 * delivered.
 */
package com.calvinix.model.youtube;

import android.app.Activity;
import android.content.SharedPreferences;

import at.huber.youtubeExtractor.Format;
import at.huber.youtubeExtractor.YtFile;

import com.calvinix.activities.browse.youtube.YouTubeListActivity;
import com.calvinix.common.Accounts;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Loads YouTube lists for one screen through the YouTube Data API v3 (plain GETs answered with
 * JSON). Each list is one page of MAX_RESULTS rows; loadMore fetches the next page of the last list.
 * The "my" lists use the token that Accounts obtained for YouTube, when there is one. Callbacks run
 * on the UI thread.
 */
public class YouTubeModule {
    private static final Class<?> clazz = YouTubeModule.class;

    public static final String API_KEY = "YOUR_YOUTUBE_API_KEY";
    private static final String BASE_URL = "https://www.googleapis.com/youtube/v3/";
    /**
     * Appended in doInBackground, so it never becomes part of lastQuery and each page asks for it
     * again.
     */
    private static final int MAX_RESULTS = 25;

    public enum YouTubeType {
        SUBCRIPTIONS("subscriptions");

        private final String value;

        YouTubeType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * onLoading is called directly by the method that starts a load, then onSuccess or onFailiure
     * from onPostExecute when it ends; a superseded load reports neither. isMore tells whether the
     * rows extend the list already shown.
     */
    public interface LoaderCallback {
        void onLoading(boolean isMore);

        void onSuccess(List<YouTubeData> data, boolean isMore);

        void onFailiure(String msg);
    }

    private final Activity activity;
    private String youtubeId;

    /** The last list asked for, without its page token; loadMore pages through it. */
    private String lastQuery;
    /**
     * Token of the page after the last one delivered; null when the API gave none, which makes
     * loadMore do nothing.
     */
    private String nextPageToken;
    /**
     * Callback of the latest load; loadMore() without an argument and loadSubscriptionPlaylists
     * reuse it.
     */
    private LoaderCallback lastCallback;
    /**
     * The load now running, or null; it is also the busy flag that loadMore and
     * loadSubscriptionPlaylists test.
     */
    private LoadTask currentTask;
    /** Channel whose playlists are loaded once the running load has been delivered. */
    private String pendingPlaylistsChannel;

    public YouTubeModule(Activity activity) {
        this.activity = activity;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }

    /**
     * Forgets the signed-in YouTube account: the token and the remembered account name.
     */
    public void logout() {
        // get reads the token on every request, so requests built after this send no Authorization
        // header.
        Accounts.Service.YouTube.authToken = null;
        SharedPreferences.Editor editor = CommonUtils.getSharedPreferences(activity).edit();
        editor.remove(Accounts.Service.YouTube.accountNameKey);
        // commit writes the removal to storage before returning.
        editor.commit();
    }

    /**
     * Loads the first page of a list. A playlist id wins over a channel id, and both over the mode.
     * SEARCH_PROMPT loads nothing. A load still running is dropped.
     */
    public void loadYoutubeData(YouTubeListActivity.Mode mode, LoaderCallback callback, String query,
            String channelId, String playlistId, boolean isMore) {
        String request;
        boolean needsUserPlaylist = false;
        // Ids are checked before mode, so with a playlist or channel id the mode is ignored. No
        // request built here carries maxResults or the key; doInBackground and get add them.
        if (playlistId != null) {
            request = "playlistItems?part=snippet&playlistId=" + encode(playlistId);
        } else if (channelId != null) {
            // A channel's videos come from a date-ordered search restricted to that channel, so
            // they arrive as searchResult items.
            request = "search?part=snippet&type=video&order=date&channelId=" + encode(channelId);
        } else {
            // mode must not be null on this path; a switch on a null enum throws
            // NullPointerException.
            switch (mode) {
                case FEATURED:
                case MOST_POPULAR:
                    // Asking for contentDetails and statistics lets parseItems fill length and
                    // views at once, so addVideoDetails skips these rows.
                    request = "videos?part=snippet,contentDetails,statistics&chart=mostPopular";
                    break;
                case TOP_RATED:
                    // Here query carries the period, not search text; see publishedAfter.
                    request = "search?part=snippet&type=video&order=rating" + publishedAfter(query);
                    break;
                case MOST_VIEWED:
                    request = "search?part=snippet&type=video&order=viewCount" + publishedAfter(query);
                    break;
                case MOST_RECENT:
                    request = "search?part=snippet&type=video&order=date";
                    break;
                case SEARCH_STRING:
                    request = "search?part=snippet&type=video&q=" + encode(query);
                    break;
                case USER_UPLOADS:
                    // Placeholder request: needsUserPlaylist tells doInBackground to replace it
                    // before anything is fetched.
                    request = "uploads";
                    needsUserPlaylist = true;
                    break;
                case USER_FAVORITES:
                    request = "favorites";
                    needsUserPlaylist = true;
                    break;
                case USER_PLAYLIST:
                    request = "playlists?part=snippet&mine=true";
                    break;
                case USER_SUBSCRIPTIONS:
                    request = "subscriptions?part=snippet&mine=true";
                    break;
                // Any other mode, SEARCH_PROMPT among them, returns before the running load or the
                // paging state is touched.
                default:
                    return;
            }
        }

        if (currentTask != null) {
            // Cancels without interrupting; the identity check in onPostExecute drops that task's
            // result even if it still arrives.
            currentTask.cancel(false);
        }
        // A parked playlists request belonged to the old list, so it is discarded.
        pendingPlaylistsChannel = null;
        lastCallback = callback;
        // Paging state stays empty until the new list succeeds, so after a failed load loadMore
        // has nothing to page.
        lastQuery = null;
        nextPageToken = null;
        callback.onLoading(isMore);
        currentTask = new LoadTask(callback, isMore, true, needsUserPlaylist);
        currentTask.execute(request);
    }

    /**
     * The period of the top-rated and most-viewed lists ("today", "this_week", else all time) as a
     * publishedAfter parameter.
     */
    private static String publishedAfter(String period) {
        // "today" gives 1 day, "this_week" 7, and anything else, null included, gives 0 and so no
        // filter.
        long days = "today".equals(period) ? 1 : "this_week".equals(period) ? 7 : 0;
        if (days == 0) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Example: "today" gives now minus 86400000 ms, formatted in UTC and URL-encoded, so the
        // colons become %3A.
        return "&publishedAfter=" + encode(sdf.format(new Date(System.currentTimeMillis() - days * 86400000L)));
    }

    public void loadMore() {
        // Nothing happens before the first list has loaded, because lastCallback is still null
        // then.
        loadMore(lastCallback);
    }

    /**
     * Appends the next page of the last list. Does nothing while a load runs or when there is no
     * further page.
     */
    public void loadMore(LoaderCallback callback) {
        // currentTask also blocks this while a playlists load started by loadSubscriptionPlaylists
        // is running.
        if (callback == null || currentTask != null || lastQuery == null || nextPageToken == null) {
            return;
        }
        lastCallback = callback;
        callback.onLoading(true);
        // isMore true makes the callback append; pageable true lets the answer move nextPageToken
        // on.
        currentTask = new LoadTask(callback, true, true, false);
        // For uploads and favorites lastQuery already holds the resolved playlistItems query, so
        // needsUserPlaylist stays false here.
        currentTask.execute(lastQuery + "&pageToken=" + encode(nextPageToken));
    }

    /**
     * Adds the playlists of a channel as folder rows after the channel's videos.
     */
    public void loadSubscriptionPlaylists(String channelId) {
        if (currentTask != null) {
            // Replaces any channel parked before; onPostExecute starts it after delivering the
            // running load, whether that load succeeded or failed.
            pendingPlaylistsChannel = channelId;
            return;
        }
        if (lastCallback == null) {
            return;
        }
        // isMore true appends the folders to the rows shown; pageable false keeps lastQuery on the
        // previous list, so loadMore goes on paging that list and only the first page of playlists
        // is fetched.
        currentTask = new LoadTask(lastCallback, true, false, false);
        currentTask.execute("playlists?part=snippet&channelId=" + encode(channelId));
    }

    /**
     * The streams that play in a VideoView, best first: those with a picture and sound, mp4 before other
     * containers, then the highest resolution.
     */
    public static List<YouTubeData.YoutubeUrl> getBestVideoUrl(List<YtFile> ytFiles) {
        if (ytFiles == null) {
            return null;
        }
        List<YtFile> playable = new ArrayList<YtFile>();
        for (YtFile ytFile : ytFiles) {
            Format format = ytFile.getFormat();
            // Keeps only streams with both picture and sound; video-only and audio-only formats
            // have a height or audio bitrate of 0 or less.
            if (format.getHeight() > 0 && format.getAudioBitrate() > 0) {
                playable.add(ytFile);
            }
        }
        // Example: 360p mp4, 720p mp4 and 480p webm sort as 720p mp4, 360p mp4, 480p webm.
        Collections.sort(playable, new Comparator<YtFile>() {
            @Override
            public int compare(YtFile lhs, YtFile rhs) {
                boolean lhsMp4 = "mp4".equals(lhs.getFormat().getExt());
                boolean rhsMp4 = "mp4".equals(rhs.getFormat().getExt());
                if (lhsMp4 != rhsMp4) {
                    return lhsMp4 ? -1 : 1;
                }
                // Heights are small, so the subtraction cannot overflow; the taller stream comes
                // first.
                return rhs.getFormat().getHeight() - lhs.getFormat().getHeight();
            }
        });
        // Empty rather than null when no stream has both picture and sound.
        List<YouTubeData.YoutubeUrl> result = new ArrayList<YouTubeData.YoutubeUrl>();
        for (YtFile ytFile : playable) {
            YouTubeData.YoutubeUrl youtubeUrl = new YouTubeData.YoutubeUrl();
            youtubeUrl.url = ytFile.getUrl();
            // E.g. a height of 720 and extension mp4 give "720p mp4".
            youtubeUrl.format = ytFile.getFormat().getHeight() + "p " + ytFile.getFormat().getExt();
            result.add(youtubeUrl);
        }
        return result;
    }

    /* Loading */

    private static class Page {
        /**
         * Result of one background load: the rows, the query actually sent (resolved for uploads
         * or favorites, without maxResults), the next page token, or an error text; when error is
         * set the other fields may be unset.
         */
        List<YouTubeData> data;
        String query;
        String nextPageToken;
        String error;
    }

    private class LoadTask extends AsyncTask<String, Void, Page> {
        /**
         * isMore goes back to the callback, pageable decides whether a success rewrites the paging
         * state, and needsUserPlaylist marks the parameter as a relatedPlaylists key instead of a
         * request.
         */
        private final LoaderCallback callback;
        private final boolean isMore;
        private final boolean pageable;
        private final boolean needsUserPlaylist;

        LoadTask(LoaderCallback callback, boolean isMore, boolean pageable, boolean needsUserPlaylist) {
            this.callback = callback;
            this.isMore = isMore;
            this.pageable = pageable;
            this.needsUserPlaylist = needsUserPlaylist;
        }

        @Override
        protected Page doInBackground(String... params) {
            Page page = new Page();
            try {
                String query = params[0];
                if (needsUserPlaylist) {
                    // The signed-in user's uploads and favorites are playlists named in the
                    // channel's relatedPlaylists.
                    JSONObject channels = get("channels?part=contentDetails&mine=true");
                    // When the user has no channel, items is empty and getJSONObject(0) throws, so
                    // the load ends with the error text.
                    JSONObject related = channels.getJSONArray("items").getJSONObject(0)
                            .getJSONObject("contentDetails").getJSONObject("relatedPlaylists");
                    // getString reads the key named by the mode, "uploads" or "favorites".
                    query = "playlistItems?part=snippet&playlistId=" + encode(related.getString(query));
                }
                // The resolved query is kept so paging continues the playlist, not the channel
                // lookup.
                page.query = query;
                JSONObject answer = get(query + "&maxResults=" + MAX_RESULTS);
                // The null fallback keeps a missing token null rather than empty, which is what
                // loadMore tests.
                page.nextPageToken = answer.optString("nextPageToken", null);
                page.data = parseItems(answer.optJSONArray("items"));
                // A second request for lengths and view counts; if it fails, the whole page fails.
                addVideoDetails(page.data);
            } catch (Exception e) {
                // Any exception, from JSON or the network, becomes the same resource message; the
                // detail goes only to the log.
                LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
                page.error = CommonUtils.getStringFromRes("YTDataErr");
            }
            return page;
        }

        @Override
        protected void onPostExecute(Page page) {
            // A task that was cancelled or replaced by a newer load is dropped here, so only the
            // latest load reaches a callback and clears currentTask.
            if (currentTask != this) {
                return;
            }
            // Cleared before the callbacks run, so a callback may call loadMore at once.
            currentTask = null;
            if (page.error != null) {
                callback.onFailiure(page.error);
            } else {
                if (pageable) {
                    // A next page keeps the query it was asked with, minus the page token.
                    int token = page.query.indexOf("&pageToken=");
                    // E.g. "search?part=snippet&type=video&order=date&pageToken=X" becomes
                    // "search?part=snippet&type=video&order=date".
                    lastQuery = token >= 0 ? page.query.substring(0, token) : page.query;
                    nextPageToken = page.nextPageToken;
                }
                callback.onSuccess(page.data, isMore);
            }
            // Runs after success and failure alike; since currentTask is now null, the call below
            // starts the parked request.
            if (pendingPlaylistsChannel != null) {
                String channelId = pendingPlaylistsChannel;
                pendingPlaylistsChannel = null;
                loadSubscriptionPlaylists(channelId);
            }
        }
    }

    /**
     * Maps each item by its kind and skips kinds it does not know; the rows keep the order of the
     * items.
     */
    private static List<YouTubeData> parseItems(JSONArray items) throws JSONException {
        List<YouTubeData> result = new ArrayList<YouTubeData>();
        if (items == null) {
            return result;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // optString gives "" when kind is absent, so the equals calls below never see null.
            String kind = item.optString("kind");
            JSONObject snippet = item.optJSONObject("snippet");
            if (snippet == null) {
                // A missing snippet becomes an empty object, so the shared fields just stay null
                // or 0.
                snippet = new JSONObject();
            }
            YouTubeData data = new YouTubeData();
            data.mTitle = snippet.optString("title", null);
            data.mDescription = snippet.optString("description", null);
            data.mThumbnail = thumbnail(snippet.optJSONObject("thumbnails"));
            data.mPublishedDate = parseDate(snippet.optString("publishedAt", null));

            if (kind.equals("youtube#video")) {
                data.mVideo = item.getString("id");
                data.mChannel = snippet.optString("channelId", null);
                // Chart items are full video resources, so length and views are read here
                // directly.
                addDetails(data, item);
            } else if (kind.equals("youtube#searchResult")) {
                JSONObject id = item.getJSONObject("id");
                // Hits without a videoId are left out of the list.
                if (!id.has("videoId")) {
                    continue;
                }
                data.mVideo = id.getString("videoId");
                data.mChannel = snippet.optString("channelId", null);
            } else if (kind.equals("youtube#playlistItem")) {
                JSONObject resourceId = snippet.optJSONObject("resourceId");
                if (resourceId == null || !resourceId.has("videoId")) {
                    continue;
                }
                data.mVideo = resourceId.getString("videoId");
                data.mPlaylist = snippet.optString("playlistId", null);
            } else if (kind.equals("youtube#playlist")) {
                data.type = YouTubeData.Type.FOLDER;
                data.mPlaylist = item.getString("id");
                data.mChannel = snippet.optString("channelId", null);
            } else if (kind.equals("youtube#subscription")) {
                data.type = YouTubeData.Type.FOLDER;
                // Unlike the other kinds this uses getJSONObject, so a subscription without
                // resourceId throws and fails the whole page.
                data.mChannel = snippet.getJSONObject("resourceId").getString("channelId");
            } else {
                continue;
            }
            // A folder's id is its playlist id when it has one, else its channel id, as for
            // subscriptions.
            data.mID = data.type == YouTubeData.Type.FOLDER
                    ? (data.mPlaylist != null ? data.mPlaylist : data.mChannel) : data.mVideo;
            result.add(data);
        }
        return result;
    }

    /**
     * Lists other than the charts carry no length or view count, so the videos are asked for them
     * in one request.
     */
    private static void addVideoDetails(List<YouTubeData> list) throws IOException, JSONException {
        // The map keeps each id once; a video listed twice goes into the request once, and both
        // rows are filled below.
        Map<String, YouTubeData> missing = new HashMap<String, YouTubeData>();
        StringBuilder ids = new StringBuilder();
        for (YouTubeData data : list) {
            // mDurationMS 0 marks rows not yet filled, so chart rows already read by addDetails
            // are skipped.
            if (data.type == YouTubeData.Type.VIDEO && data.mDurationMS == 0 && !missing.containsKey(data.mVideo)) {
                missing.put(data.mVideo, data);
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(data.mVideo);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        // All ids go in one request as a comma list, the commas encoded as %2C; a page holds at
        // most MAX_RESULTS rows.
        JSONObject answer = get("videos?part=contentDetails,statistics&id=" + encode(ids.toString()));
        JSONArray items = answer.optJSONArray("items");
        if (items == null) {
            // With no items the rows keep length 0 and views 0.
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.optString("id");
            for (YouTubeData data : list) {
                if (id.equals(data.mVideo)) {
                    addDetails(data, item);
                }
            }
        }
    }

    private static void addDetails(YouTubeData data, JSONObject video) {
        // A missing part leaves its field as it was; a missing viewCount gives 0.
        JSONObject contentDetails = video.optJSONObject("contentDetails");
        if (contentDetails != null) {
            data.mDurationMS = parseDurationMS(contentDetails.optString("duration", null));
        }
        JSONObject statistics = video.optJSONObject("statistics");
        if (statistics != null) {
            data.mWatchedCount = statistics.optLong("viewCount", 0);
        }
    }

    private static String thumbnail(JSONObject thumbnails) {
        if (thumbnails == null) {
            return null;
        }
        // Sizes are tried smallest first, so the default thumbnail wins whenever it has a url.
        String[] sizes = {"default", "medium", "high"};
        for (String size : sizes) {
            JSONObject thumbnail = thumbnails.optJSONObject(size);
            if (thumbnail != null && thumbnail.has("url")) {
                return thumbnail.optString("url");
            }
        }
        return null;
    }

    /**
     * RFC 3339 time, with or without fractions of a second; 0 when missing or unreadable.
     */
    private static long parseDate(String date) {
        if (date == null) {
            return 0;
        }
        // Drops fractions of a second, e.g. 10:15:30.123Z becomes 10:15:30Z, so one pattern fits
        // both forms; only a trailing Z is accepted, and an offset such as +01:00 fails to parse
        // and gives 0.
        String text = date.replaceFirst("\\.\\d+", "");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return sdf.parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * ISO 8601 duration, e.g. PT1H2M3S gives 3723000.
     */
    private static long parseDurationMS(String duration) {
        if (duration == null) {
            return 0;
        }
        long seconds = 0;
        long number = 0;
        boolean time = false;
        for (char c : duration.toCharArray()) {
            if (Character.isDigit(c)) {
                // Digits build up the number for the unit letter that follows.
                number = number * 10 + (c - '0');
                continue;
            }
            switch (c) {
                case 'T':
                    time = true;
                    break;
                case 'W':
                    seconds += number * 7 * 86400;
                    break;
                case 'D':
                    seconds += number * 86400;
                    break;
                case 'H':
                    seconds += number * 3600;
                    break;
                case 'M':
                    // M before T means months, which add nothing; after T it means minutes.
                    if (time) {
                        seconds += number * 60;
                    }
                    break;
                case 'S':
                    seconds += number;
                    break;
                default:
                    break;
            }
            // Every non-digit, P and T included, resets the number. Example: PT4M13S gives 4*60 +
            // 13 = 253 seconds, so 253000 ms.
            number = 0;
        }
        return seconds * 1000;
    }

    private static JSONObject get(String request) throws IOException, JSONException {
        // Every request already holds a '?', so the key joins as one more parameter.
        URL url = new URL(BASE_URL + request + "&key=" + API_KEY);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        String token = Accounts.Service.YouTube.authToken;
        if (token != null) {
            // Sent whenever a token exists, also for lists that need no sign-in.
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            int code = connection.getResponseCode();
            // Any answer but 200 becomes an IOException, which doInBackground turns into an error
            // page.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                body.append(buffer, 0, read);
            }
            reader.close();
            return new JSONObject(body.toString());
        } finally {
            // Runs on success and on error alike.
            connection.disconnect();
        }
    }

    private static String encode(String value) {
        try {
            // null becomes an empty parameter; UTF-8 is always supported, so the catch is there
            // only because the exception is checked.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
