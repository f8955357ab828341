/*
 * Static helper hub shared across the app; setUp(Activity) must run first, because it stores the
 * activity in c, prepares UIUtils and IOUtils, caches network and storage state, and fills in the
 * log paths and version data that later methods read. Renderer-specific behaviour comes from a
 * configuration plist that readPlist decodes into properties; the workaround, timeout, capability
 * and playback-sequence lookups key it by the selected device's model name first and its alias
 * second. MIME handling maps file extensions through mimeTypeMap and MIME types to DLNA
 * content-feature strings through dlnaContentFeatures. Restart support writes plist, token, tab,
 * renderer and per-tab activity stacks to the "CalviNix-autorestart" preferences, reads them back
 * on the next launch and ends the process in between. Log upload runs on its own thread and posts
 * a deflate-compressed report built from device details, crash data and the log files.
 */
package com.calvinix.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;
import android.widget.TabHost;

import com.facebook.AccessToken;
import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.appender.LogCatAppender;
import com.google.code.microlog4android.format.PatternFormatter;
import com.google.code.microlog4android.repository.DefaultLoggerRepository;
import com.calvinix.NetworkService;
import com.calvinix.CalviNixApplication;
import com.calvinix.activities.MainTabActivity;
import com.calvinix.activities.CalviNixActivity;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.activities.browse.videopodcasts.ContentListActivity;
import com.calvinix.activities.myzappo.MyCalviNixActivityGroup;
import com.calvinix.activities.myzappo.UserHistory;
import com.calvinix.activities.myzappo.VPHistory;
import com.calvinix.common.ChronicledActivityGroup;
import com.calvinix.common.Triple;
import com.calvinix.model.MediaItem;
import com.calvinix.model.ZappoDevice;
import com.calvinix.model.videopodcast.CodecItem;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.airplay.AirPlayController;
import com.calvinix.network.upnp.UPnPController;
import com.calvinix.network.upnp.tasks.SplashTask;
import com.calvinix.network.ws.WebServiceCall;
import com.calvinix.reports.LoggingUtils;
import com.calvinix.sharing.Sharing;
import xmlwise.Plist;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.conn.util.InetAddressUtils;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.TransportState;

public class CommonUtils {

    /**
     * Class handed to LoggerWrap.getLogger so every log line from these static methods carries the
     * same logger name.
     */
    private static final Class<?>         clazz                     = CommonUtils.class;

    public static final String            APP_PREFS_NAME            = "CalviNix";

    public static final boolean           IS_DEBUG_APP              = false;
    public static final boolean           IS_BRANDED_APP            = false;
    public static final boolean           IS_AMAZON_APP             = false;

    /**
     * Public mutable state below is shared by every caller of this class; nothing here guards it
     * apart from the explicit synchronized blocks further down.
     */
    public static File                    externalStoragePath;

    public static String                  salt;

    /**
     * Session token; storeStuffForRestartIntent only writes restart data when both this and the
     * stored plist are non-null, and restoreStuffForRestartIntent reloads it from preferences.
     */
    public static String                  token;

    public static final SimpleDateFormat  dateFormat                = new SimpleDateFormat(
                                                                            "MMM dd,yyyy hh:mm a");
    public static final SimpleDateFormat  logDateFormat             = new SimpleDateFormat(
                                                                            "yyyy-MM-dd kk:mm:ss");
    /**
     * These initializers run when the class is first loaded and call getStringFromRes, so
     * CalviNixApplication.appResources and packageName must already be set at that moment or
     * loading the class fails.
     */
    public static final String            GOOGLE_ANALYTICS1         = getStringFromRes("analytics_code1");
    public static final String            GOOGLE_ANALYTICS2         = getStringFromRes("analytics_code2");
    public static final String            GOOGLE_ANALYTICS3         = getStringFromRes("analytics_code3");
    public static final String            GOOGLE_ANALYTICS4         = getStringFromRes("analytics_code4");

    /**
     * Milliseconds since the epoch, filled in by setUp; -1 means unknown, and the log report only
     * prints these when they are positive.
     */
    public static long                    dateInstalled             = -1;
    public static long                    dateUpdated               = -1;

    /**
     * Version string passed to WebServiceCall.getPlist when readPlist has to request the
     * configuration again.
     */
    public static final String            PLIST_VERSION             = "142/a";

    public static int                     THREAD_PRIORITY_BG        = Process.THREAD_PRIORITY_BACKGROUND;
    /**
     * Android thread priorities count down toward more urgent, so subtracting 2 from the
     * background level gives a priority slightly above plain background work.
     */
    public static int                     THREAD_PRIORITY_ABG       = Process.THREAD_PRIORITY_BACKGROUND - 2;

    /**
     * Raw base64 plist text kept exactly as received, so a restart can hand it straight back to
     * the next launch without refetching.
     */
    private static String                 plistStoredForQuickRestartIntent = null;
    /**
     * Two lists of activity class names: index 0 is the Browse tab stack and index 1 the
     * MyCalviNix tab stack, matching the order storeStuffForRestartIntent writes and
     * restorePreviousActivities replays.
     */
    public static List<String>[]          currentActivities         = null;
    /**
     * Stacks read back from preferences after an auto-login restart; restorePreviousActivities
     * consumes them and resets this to null so the replay happens once.
     */
    public static List<String>[]          previousActivities        = null;

    /**
     * Selects the per-user preferences file and file-name prefix; while null, those names contain
     * the text "null".
     */
    public static String                  userEmail;

    public static final String            SERVER                    = "CalviNix Server/0.92v9";
    public static final String            USER_AGENT                = "CalviNix";

    /**
     * -1000 is the "not yet queried" sentinel used by getConnectedNetworkType, -1 means no active
     * network, and other values are ConnectivityManager type constants.
     */
    public static Integer                 networkType               = -1000;

    public static boolean                 isMounted                 = false;

    /**
     * Activity context stored by setUp; several network helpers prefer it and fall back to
     * serviceContext when it is null.
     */
    public static Context                 c                         = null;
    public static Context                 serviceContext            = null;

    public static boolean                 showAds                   = true;

    /**
     * Cached result of getWifiInterface, looked up once by getLocalIpAddress and reused
     * afterwards.
     */
    public static NetworkInterface        wifiInterface;

    /**
     * These four paths are built in setUp from IOUtils.EXTERNAL_PATH and the app folder, so they
     * stay null until setUp has run.
     */
    public static String                  LOG_PATH_ABSOLUTE;
    public static String                  LOG_PATH_RELATIVE;
    public static String                  LOG_PATH_ABSOLUTE_SERV;
    public static String                  LOG_PATH_RELATIVE_SERV;
    public static String                  revision;

    /* Facebook */

    private static String                 PREFS_NAME                = "facebook_preferences";
    /**
     * Keys inside the "facebook_preferences" file that saveAccessToken writes and
     * getSavedAccessToken reads back.
     */
    private static String                 MYTOKEN_KEY               = "token";
    private static String                 APPLICATIONID_KEY         = "applicationid";
    private static String                 USERID_KEY                = "userid";
    private static String                 EXPIRES_KEY               = "expires";

    /**
     * Parsed configuration plist; null until readPlist succeeds, and every renderer lookup that
     * touches it catches the resulting exception and falls back to its default.
     */
    private static Map<String, Object>    properties;

    /**
     * File extension to MIME type, keyed in lower case; getContainerFromMimeType searches the same
     * table in reverse, so several extensions sharing one type (jpg/jpeg, mp4/m4v, mpg/mpeg) all
     * compete for that reverse lookup.
     */
    private static Hashtable<String, String> mimeTypeMap = new Hashtable<String, String>();
    static {
        // Image types; extensions must be lower case because getContainerForFileAtPath lowercases
        // the path before extracting them.
        mimeTypeMap.put("jpg",  "image/jpeg");
        mimeTypeMap.put("jpeg", "image/jpeg");
        mimeTypeMap.put("png",  "image/png");
        mimeTypeMap.put("tiff", "image/tiff");
        mimeTypeMap.put("jp2",  "image/jpeg2000");
        mimeTypeMap.put("bmp",  "image/bmp");
        mimeTypeMap.put("gif",  "image/gif");

        mimeTypeMap.put("mp3",  "audio/mpeg");
        mimeTypeMap.put("m4a",  "audio/mp4");
        mimeTypeMap.put("wma",  "audio/x-ms-wma");
        mimeTypeMap.put("ogg",  "audio/ogg");
        mimeTypeMap.put("flac", "audio/flac");
        mimeTypeMap.put("wav",  "audio/x-wav");

        // "3gp" maps to video/3gpp here, but getMimeType(String, boolean) rewrites that result to
        // video/mp4 before returning it.
        mimeTypeMap.put("mp4",  "video/mp4");
        mimeTypeMap.put("m4v",  "video/mp4");
        mimeTypeMap.put("mov",  "video/quicktime");
        mimeTypeMap.put("avi",  "video/x-msvideo");
        mimeTypeMap.put("wmv",  "video/x-ms-wmv");
        mimeTypeMap.put("mpg",  "video/mpeg");
        mimeTypeMap.put("mpeg", "video/mpeg");
        mimeTypeMap.put("asf",  "video/x-ms-asf");
        mimeTypeMap.put("flv",  "video/flv");
        mimeTypeMap.put("mkv",  "video/x-matroska");
        mimeTypeMap.put("3gp",  "video/3gpp");
    }

    /**
     * Keys are a MIME type or a MIME type plus a renderer suffix such as "_samsung";
     * getContentFeatures tries the suffixed key first and then the plain one.
     */
    private static Hashtable<String, String>            dlnaContentFeatures;

    /**
     * Whitelist of activity class names that restorePreviousActivities is allowed to recreate by
     * reflection after a restart.
     */
    private static final List<String>                   restorableActivities;

    static {
        /* pairs of MIME type (optionally with a renderer suffix) and DLNA content features */
        dlnaContentFeatures = new Hashtable<String, String>();
        // StringTokenizer's default delimiters are spaces, tabs and line breaks, so the runs of
        // whitespace collapse and the text becomes an alternating sequence of key and value
        // tokens; feature values must therefore never contain whitespace.
        StringTokenizer st = new StringTokenizer("image/gif         \t  \tDLNA.ORG_PN=GIF_LRG "
                + "image/jpeg         \t    \tDLNA.ORG_PN=JPEG_LRG "
                + "image/jpeg_sharp   \t   \tDLNA.ORG_PN=JPEG_LRG;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=00f00000000000000000000000000000 "
                + "image/jp2          \t    \tDLNA.ORG_PN=JPEG_LRG "
                + "image/png          \t  \tDLNA.ORG_PN=PNG_LRG "
                + "image/bmp          \t\tDLNA.ORG_PN=BMP_LRG "
                + "image/tiff         \t\tDLNA.ORG_PN=TIFF_LRG "
                + "audio/mpeg         \t       \t\tDLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "audio/mpeg_sharp   \t\tDLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000 "
                + "audio/mp4          \t    \tDLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "audio/mp4_toshiba  \t    \tDLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "audio/mp4_sharp    \t    \tDLNA.ORG_PN=AAC_ISO;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000 "
                + "audio/x-ms-wma     \t\tDLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "audio/x-wav        \t\tDLNA.ORG_PN=WAV;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/avi          \t\tDLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/avi_lg\t\t\t\tDLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/avi_philips\t\t\tDLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000 "
                + "video/avi_sharp       \t\tDLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/mp4          \t\tDLNA.ORG_PN=MPEG4_P2_SP_AAC;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/mp4_samsung  \t\tDLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/mp4_sharp\t \t\tDLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/mp4_lg\t\t\t\tDLNA.ORG_PN=MPEG4_P2_SP_AAC;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/mp4_toshiba\t\t\tDLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/mp4_sony\t\t\t\tDLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/mp4_panasonic   \t\tDLNA.ORG_PN=MPEG4_P2_SP_AAC;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/mpeg         \t\tDLNA.ORG_PN=MPEG_PS_PAL;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/quicktime    \t\tDLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/x-ms-wmv     \t\tDLNA.ORG_PN=WMVHIGH_BASE;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/x-msvideo    \t\tDLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/x-msvideo_lg    \t\tDLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/x-msvideo_philips\tDLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000 "
                + "video/x-msvideo_sharp      DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 "
                + "video/x-matroska   \t\tDLNA.ORG_OP=01;DLNA.ORG_CI=0 "
                + "video/x-ms-asf     \t\tDLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000"
                );


                // Each pass consumes two tokens, e.g. "image/gif" then "DLNA.ORG_PN=GIF_LRG"; the
                // text must hold an even number of tokens or the final nextToken throws while the
                // class loads.
                while (st.hasMoreTokens()) {
                    dlnaContentFeatures.put(st.nextToken(), st.nextToken());
                }

                // Copied into an ArrayList so contains() can be called on it; only names listed
                // here are replayed, and replay stops at the first name that is not.
                restorableActivities = new ArrayList<String>(Arrays.asList(new String[] {
                        "com.calvinix.activities.browse.BrowseActivity",
                        "com.calvinix.activities.browse.flickr.FlickrActivity",
                        "com.calvinix.activities.browse.flickr.FlickrSearchActivity",
                        "com.calvinix.activities.browse.flickr.FlickrPopularTagsActivity",
                        "com.calvinix.activities.browse.phone.PhoneMediaActivity",
                        "com.calvinix.activities.browse.phone.PhoneMusicActivity",
                        "com.calvinix.activities.browse.picasa.PicasaActivity",
                        "com.calvinix.activities.browse.picasa.PicasaSearchActivity",
                        "com.calvinix.activities.browse.picasa.PicasaPopularTagsActivity",
                        "com.calvinix.activities.browse.shoutcast.ShoutcastActivity",
                        "com.calvinix.activities.browse.shoutcast.ShoutcastSearchActivity",
                        "com.calvinix.activities.browse.videopodcasts.VideoPodcastMainActivity",
                        "com.calvinix.activities.browse.youtube.YouTubeActivity",
                        "com.calvinix.activities.myzappo.MyCalviNixActivity",
                        "com.calvinix.activities.myzappo.MyCalviNixSettingsActivity"
                        }));
    }

    /**
     * Must run with a live activity before most other helpers: it fills c, UIUtils and IOUtils
     * state, the network and mount flags, the log paths, the revision and the install and update
     * times.
     */
    public static void setUp(Activity activity) {
        // Registers one instance of each helper class in the application's statics map under its
        // simple class name.
        CalviNixApplication.instance.statics.put(CommonUtils.class.getSimpleName(), new CommonUtils());
        CalviNixApplication.instance.statics.put(UIUtils.class.getSimpleName(), new UIUtils());
        CalviNixApplication.instance.statics.put(IOUtils.class.getSimpleName(), new IOUtils());
        CalviNixApplication.instance.statics.put(UserHistory.class.getSimpleName(), new UserHistory());
        CalviNixApplication.instance.statics.put(VPHistory.class.getSimpleName(), new VPHistory());
        CalviNixApplication.instance.statics.put(Sharing.class.getSimpleName(), new Sharing());

        c = activity;
        // UIUtils and IOUtils are set up before the log paths are built, because those paths read
        // IOUtils.EXTERNAL_PATH.
        UIUtils.setUp(activity);
        IOUtils.setUp(activity);
        // On the first call this queries ConnectivityManager; afterwards it returns the value
        // already stored in networkType.
        networkType = getConnectedNetworkType(activity);
        isMounted = isSDPresent();

        LOG_PATH_ABSOLUTE = IOUtils.EXTERNAL_PATH + CalviNixApplication.LOG_FILE_NAME;
        LOG_PATH_RELATIVE = CalviNixApplication.APP_FOLDER + CalviNixApplication.LOG_FILE_NAME;
        LOG_PATH_ABSOLUTE_SERV = IOUtils.EXTERNAL_PATH + CalviNixApplication.LOG_FILE_NAME_SERV;
        LOG_PATH_RELATIVE_SERV = CalviNixApplication.APP_FOLDER + CalviNixApplication.LOG_FILE_NAME_SERV;

        // Created only once, so stacks recorded before a second setUp call, or created by
        // restoreStuffForRestartIntent, are kept.
        if (currentActivities == null) {
            currentActivities = (List<String>[]) new ArrayList[] {
                    new ArrayList<String>(),
                    new ArrayList<String>()
                    };
        }

        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            revision = pi.versionName;
            // From API 9 the install and update times are read from PackageInfo fields by
            // reflection; on older releases only the update time is estimated from the APK file's
            // modification time.
            if (Build.VERSION.SDK_INT >= 9) {
                try {
                    Field f = pi.getClass().getDeclaredField("lastUpdateTime");
                    f.setAccessible(true);
                    dateUpdated = f.getLong(pi);
                    f = pi.getClass().getDeclaredField("firstInstallTime");
                    f.setAccessible(true);
                    dateInstalled = f.getLong(pi);
                } catch (Exception e) {
                } // should not happen at all
            } else {
                try {
                    ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
                    final File f = new File(ai.sourceDir);
                    dateUpdated = f.lastModified();
                    // File.lastModified returns 0 when the time cannot be read, and that is turned
                    // into the -1 "unknown" marker so the log report skips it.
                    if (dateUpdated < 1) {
                        dateUpdated = -1;
                    }
                } catch (Exception e) {
                } // should not happen at all
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only a missing package lands here; the install and update times then keep their
            // previous values.
            revision = "[unknown]";
        }

    }

    public static void setServiceContext(Context context) {
        CommonUtils.serviceContext = context;
    }

    /**
     * A null list is ignored; each non-null bitmap is recycled and the list is emptied while its
     * lock is held.
     */
    public static void recycle(List<Bitmap> bitmapsToRecycle) {
        if (bitmapsToRecycle != null) {
            // Locks on the list itself, the same monitor synchronizedAdd uses, so a bitmap cannot
            // be added while the list is being recycled and cleared.
            synchronized (bitmapsToRecycle) {
                for (Bitmap bitmap : bitmapsToRecycle) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
                bitmapsToRecycle.clear();
            }
        }
    }

    /**
     * Callers that later pass the list to recycle should add through here so both sides share the
     * list's lock.
     */
    public static void synchronizedAdd(List<Bitmap> bitmapsToRecycle, Bitmap bitmap) {
        synchronized (bitmapsToRecycle) {
            bitmapsToRecycle.add(bitmap);
        }
    }

    /**
     * Java-serializes the object and turns the bytes into a string; deserializeFromString reverses
     * it when given the same useBase64 flag.
     */
    public static String serializeToString(Serializable object, boolean useBase64) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        oos.close();
        // ISO-8859-1 maps every byte 0..255 to exactly one char and back, so the serialized bytes
        // survive the round trip as a string unchanged.
        String s = new String(baos.toByteArray(), "ISO-8859-1");
        if (useBase64) {
            // encodeBase64 and decodeBase64 use the platform default charset on both sides, so
            // data written this way is read back correctly on a device with the same default
            // charset.
            s = encodeBase64(s);
        }
        return s;
    }

    public static Object deserializeFromString(String s, boolean useBase64) throws IOException, ClassNotFoundException {
        if (useBase64) {
            s = decodeBase64(s);
        }
        // Rebuilds the original bytes with ISO-8859-1, mirroring serializeToString; the caller
        // must cast the returned object to the expected type.
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(s.getBytes("ISO-8859-1")));
        Object o = ois.readObject();
        return o;
    }

    public static String getUserFileName(String fileName) {
        return "CalviNix-" + userEmail + "-" + fileName;
    }

    /**
     * Preferences file private to the user currently held in userEmail.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return getSharedPreferences(context, userEmail);
    }

    private static SharedPreferences getSharedPreferences(Context context, String userEmail) {
        return context.getSharedPreferences("CalviNix-" + userEmail, Context.MODE_PRIVATE);
    }

    /**
     * Credentials go to the file for the empty user name, "CalviNix-", so loadUser can find them
     * before any email is known.
     */
    public static void saveUser(String email, String password, Activity activity) {
        userEmail = email;
        SharedPreferences sp = getSharedPreferences(activity, "");
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString("zappoEmail", email);
        spEditor.putString("zappoPassword", password);
        spEditor.commit();
    }

    /**
     * Returns {email, password}, either of which may be null, and also sets userEmail so later
     * per-user preference and file lookups use this account.
     */
    public static String[] loadUser(Activity activity) {
        SharedPreferences sp = getSharedPreferences(activity, "");
        String[] user = new String[2];
        user[0] = sp.getString("zappoEmail", null);
        userEmail = user[0];
        user[1] = sp.getString("zappoPassword", null);
        return user;
    }

    /**
     * Keeps only the items that share at least one codec with the selected renderer; items whose
     * own codec list is null, or all items when the renderer list is null, are dropped.
     */
    public static List<CodecItem> filterForSelectedDevice(List<CodecItem> baseList) {
        List<CodecItem> newList = new ArrayList<CodecItem>();
        List<String> codecs = new ArrayList<String>();
        // The renderer's codec list comes from AirPlayController or from the ZappoDevice stored as
        // o3 of the selected UPnP device triple, depending on
        // PlaybackController.isAirPlayDevice().
        if (PlaybackController.isAirPlayDevice()) {
            codecs = AirPlayController.getCodecs();
        } else {
            codecs = ((ZappoDevice) UPnPController.getSelectedDeviceTriple().o3).getCodecs();
        }
        for (CodecItem item : baseList) {
            List<String> itemCodecs = item.getCodecs();
            if (itemCodecs != null && codecs != null) {
                // retainAll leaves in itemCodecs only the codecs the renderer also supports, so a
                // non-empty result means the item is playable there.
                itemCodecs.retainAll(codecs); // intersection of codec lists
                if (itemCodecs.size() > 0) {
                    newList.add(item);
                }
            }
        }
        return newList;
    }

    /**
     * Expects "h:m:s" with an optional fraction on the seconds; e.g. "1:00:03.000" gives 1*3600 +
     * 0*60 + 3 = 3603, and the fraction is truncated, never rounded.
     */
    public static int getSeconds(String duration) {
        int total = 0;
        try {
            String[] split = duration.split(":");
            int hours = Integer.parseInt(split[0]);
            int minutes = Integer.parseInt(split[1]);
            // seconds may carry a fractional part, e.g. "1:00:03.000"
            float f = Float.parseFloat(split[2]);
            int seconds = Float.valueOf(f).intValue();
            total = hours * 3600 + minutes * 60 + seconds;
        } catch (NumberFormatException e) {
            // A non-numeric field is logged and 0 is returned instead of throwing.
            LoggerWrap.getLogger(CommonUtils.clazz).warn("^! Strange format: " + duration);
        } catch (NullPointerException npe) {
            LoggerWrap.getLogger(CommonUtils.clazz).warn("^! NPE");
        }
        return total;
    }

    /**
     * Inverse of getSeconds: 3725 splits into 1 hour, 2 minutes and 5 seconds and becomes
     * "01:02:05"; hour counts above 99 simply print with more digits.
     */
    public static String getDuration(int position) {
        int hours = position / 3600;
        int minutes = (position % 3600) / 60;
        int seconds = position % 60;

        String hoursString = String.format("%02d", hours);
        String minutesString = String.format("%02d", minutes);
        String secondsString = String.format("%02d", seconds);

        return hoursString + ":" + minutesString + ":" + secondsString;
    }

    /**
     * Formats with the shared dateFormat pattern, giving for example "Mar 05,2012 07:15 PM".
     */
    public static String getDateStringFromMilliseconds(long milliseconds) {
        return dateFormat.format(new Date(milliseconds));
    }

    /**
     * Writes each byte as two lower-case hex digits, high nibble first; the do-while body runs
     * exactly twice per byte because two_halfs goes 0, then 1.
     */
    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The mask is needed because the byte is sign-extended to an int before the unsigned
            // shift; 0xF0 would otherwise yield far more than four bits.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9)) {
                    buf.append((char) ('0' + halfbyte));
                } else {
                    // 'W' lies ten code points before 'a', so nibble values 10..15 become
                    // 'a'..'f'; for example the byte 0x3C turns into "3c".
                    buf.append((char) ('W' + halfbyte));
                }
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Returns the SHA-1 digest of the text as a 40-character lower-case hex string, or null if
     * hashing throws.
     */
    public static String SHA1(String text) {
        String sha1hash = null;
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 encoding yields one byte per char, so text.length() equals the byte count
            // passed to update.
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            sha1hash = convertToHex(md.digest());
        } catch (Exception e) {
            LoggerWrap.getLogger(CommonUtils.clazz).error("Error: " + e.getMessage());
            CommonUtils.logException(LoggerWrap.getLogger(CommonUtils.clazz), e, Level.ERROR);
        }
        return sha1hash;
    }

    /**
     * On a device whose model name ends in "sdk" any network counts; otherwise the type must be
     * above 0, which excludes TYPE_MOBILE (0) and the -1 "no network" value.
     */
    public static boolean isConnectedToWiFi(Context context) {
        if (Build.MODEL.endsWith("sdk")) {
            return isConnectedToNetwork(context);
        } else {
            return getConnectedNetworkType(context) > 0;
        }
    }

    /**
     * Asks ConnectivityManager directly each time about the Wi-Fi network, counting a connection
     * still being set up as connected; it ignores the cached networkType.
     */
    public static boolean isConnectedToWiFiNew(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnectedOrConnecting();
    }

    /**
     * True for any active network type, mobile included, because only -1 means "not connected".
     */
    public static boolean isConnectedToNetwork(Context context) {
        return getConnectedNetworkType(context) != -1;
    }

    /**
     * Queries ConnectivityManager only while networkType still holds the -1000 sentinel, then
     * stores the result; later calls return that stored value until networkType is set back to
     * -1000.
     */
    public static int getConnectedNetworkType(Context context) {
        if (networkType == -1000) {
            synchronized (networkType) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetInfo != null) {
                    networkType = activeNetInfo.getType();
                } else { /* not connected to the internet */
                    networkType = -1;
                }
            }
        }
        return networkType;
    }

    public static boolean isSDPresent() {
        // True only in the fully mounted read-write state; read-only, shared or removed storage
        // all give false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Walks all interfaces and returns the first non-loopback address whose text looks like a
     * dotted IPv4 quad, or null if none matches or enumeration fails.
     */
    public static String getLocalIpAddressOld1() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String s = inetAddress.getHostAddress().toString();
                    // The regex skips IPv6 addresses, whose text contains colons, but it does not
                    // check that each part is at most 255.
                    if (!inetAddress.isLoopbackAddress() && s.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")) {
                        return s;
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }

    /**
     * Same search as getLocalIpAddressOld1, but IPv4 is recognised with
     * InetAddressUtils.isIPv4Address, which also checks each octet's range.
     */
    public static String getLocalIpAddressOld2() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    String s = addr.getHostAddress().toUpperCase();
                    if (!addr.isLoopbackAddress() && InetAddressUtils.isIPv4Address(s)) {
                        return s;
                    }
                }
            }
        } catch (SocketException e) {
        }
        return null;
    }

    /**
     * Returns the Wi-Fi IP as WifiManager reports it, as a packed int, or -1 when c is not set or
     * the lookup throws.
     */
    public static int getWifiIpAddress() {
        int ip = -1;
        try {
            WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            ip = wm.getConnectionInfo().getIpAddress();
        } catch (Exception e) {/* java.lang.NullPointerException: null */
        }
        return ip;
    }

    /**
     * Returns the first non-loopback IPv4 address on the Wi-Fi interface, or null when no such
     * interface is found, because the null interface throws inside the try.
     */
    public static String getLocalIpAddress() {
        try {
            if (wifiInterface == null) {
                // The interface is looked up only once; the cached value is reused even if the
                // network changes later.
                wifiInterface = getWifiInterface();
            }
            List<InetAddress> addrs = Collections.list(wifiInterface.getInetAddresses());
            for (InetAddress addr : addrs) {
                String s = addr.getHostAddress().toUpperCase();
                if (!addr.isLoopbackAddress() && InetAddressUtils.isIPv4Address(s)) {
                    return s;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Finds the network interface that carries the Wi-Fi IP reported by WifiManager, using c or,
     * when that is null, serviceContext.
     */
    private static NetworkInterface getWifiInterface() {
        WifiManager manager;
        if (CommonUtils.c != null) {
            manager = (WifiManager) CommonUtils.c.getSystemService(Context.WIFI_SERVICE);
        } else {
            manager = (WifiManager) CommonUtils.serviceContext.getSystemService(Context.WIFI_SERVICE);
        }
        NetworkInterface ni = null;
        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            /* do nothing to keep ni==null */
            return ni;
        }
        int wifiIP = manager.getConnectionInfo().getIpAddress();
        int reverseWifiIP = Integer.reverseBytes(wifiIP);
        while (interfaces.hasMoreElements()) {
            ni = interfaces.nextElement();
            Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                // Addresses shorter than 4 bytes give -1; longer ones such as IPv6 are compared on
                // their first four bytes only.
                int byteArrayToInt = byteArrayToInt(inetAddresses.nextElement().getAddress(), 0);
                if (byteArrayToInt == wifiIP || byteArrayToInt == reverseWifiIP) {
                    return ni;
                }
            }
        }
        // After the loop ni holds the last interface examined, so it is cleared to report "not
        // found" as null.
        ni = null;
        return ni;
    }

    /**
     * Reads four bytes starting at pos as a big-endian int; e.g. {192,168,1,5} gives 0xC0A80105,
     * and arrays with fewer than four bytes left give -1.
     */
    static int byteArrayToInt(byte[] arr, int pos) {
        if (arr != null && arr.length - pos >= 4) {
            // Each byte is masked with 0xFF before shifting so negative bytes such as 192 do not
            // smear sign bits into the higher positions.
            return (arr[pos] & 0xFF) << 24 | (arr[pos + 1] & 0xFF) << 16 | (arr[pos + 2] & 0xFF) << 8 | arr[pos + 3] & 0xFF;
        }
        return -1;
    }

    /**
     * Decoded bytes become a string with the platform default charset; serializeToString and
     * readPlist both rely on this round trip.
     */
    public static String decodeBase64(String string) {
        Base64 coder = new Base64();
        return new String(coder.decodeBase64(string.getBytes()));
    }

    public static String encodeBase64(String string) {
        Base64 coder = new Base64();
        return new String(coder.encodeBase64(string.getBytes()));
    }

    /**
     * Keeps the raw base64 text for restarts, then decodes it and parses the XML plist into
     * properties, which every renderer lookup below reads.
     */
    public static void readPlist(String base64Plist) {
        try {
            plistStoredForQuickRestartIntent = base64Plist;
            String decoded = CommonUtils.decodeBase64(base64Plist);
            properties = (Map<String, Object>) Plist.fromXml(decoded);
            LoggerWrap.getLogger(CommonUtils.clazz).warn("Getting plist: OK");
        } catch (Exception e) {
            LoggerWrap.getLogger(CommonUtils.clazz).error("Error: " + e.getMessage());
            LoggerWrap.getLogger(CommonUtils.clazz).warn("Retrying getting plist.");
            // On any failure it only requests the plist again and returns; properties keeps
            // whatever it held before.
            WebServiceCall.getPlist(PLIST_VERSION);
        }
    }

    /**
     * True when the plist's "RendererWorkarounds" list for the selected renderer, found by model
     * name or else by alias, contains the given name; any missing piece gives false.
     */
    public static boolean hasWorkaroundEnabled(String workaround) {
        String renderer = null;
        String alias = "not selected";
        boolean b = false;
        try {
            renderer = ((ZappoDevice) UPnPController.getSelectedDeviceTriple().o3).getModelName();
            alias = ((ZappoDevice) UPnPController.getSelectedDeviceTriple().o3).getAlias();
            Map<String, Object> workarounds = (Map<String, Object>) properties.get("RendererWorkarounds");
            List<String> device = (ArrayList<String>) workarounds.get(renderer);
            if (device == null) {
                device = (ArrayList<String>) workarounds.get(alias);
            }
            b = device == null ? false : device.contains(workaround);
        } catch (Exception e) {
            // Exceptions cover no selected device, no plist and entries of the wrong type; all of
            // them are logged and answered with false.
            LoggerWrap.getLogger(CommonUtils.clazz).info("Error workaround: " + workaround + " for " + alias);
        }
        return b;
    }

    /**
     * Looks up a timeout under "ActionResponseTimeouts" for the selected renderer, by model name
     * and then alias; -1 means no entry or an unreadable one.
     */
    public static int getActionResponseTimeout(String actionResponseTimeout) {
        int i = -1;
        String renderer = null;
        String alias = "unknown";
        try {
            renderer = ((ZappoDevice) UPnPController.getSelectedDeviceTriple().o3).getModelName();
            alias = ((ZappoDevice) UPnPController.getSelectedDeviceTriple().o3).getAlias();
            Map<String, Object> actionResponseTimeouts = (Map<String, Object>) properties.get("ActionResponseTimeouts");
            Map<String, Object> device = (Map<String, Object>) actionResponseTimeouts.get(renderer);
            if (device == null) {
                device = (Map<String, Object>) actionResponseTimeouts.get(alias);
            }
            if (device == null){
                return i;
            }
            Object s = device.get(actionResponseTimeout);
            // Plist values can arrive as Integer or as text, so both are accepted; e.g. the string
            // "15" is parsed to 15.
            if (s instanceof Integer) {
                LoggerWrap.getLogger(CommonUtils.clazz).info("ART: int");
                i = ((Integer) s).intValue();
            } else if (s instanceof String) {
                LoggerWrap.getLogger(CommonUtils.clazz).info("ART: string");
                i = Integer.parseInt((String) s);
            } else {
                // Other types leave i at -1; a missing key makes s null, and the getClass call
                // then throws into the catch, which also yields -1.
                LoggerWrap.getLogger(CommonUtils.clazz).info("ART: " + s.getClass());
            }
        } catch (Exception e) {
            LoggerWrap.getLogger(CommonUtils.clazz).info("Error actionResponseTimeout: " + actionResponseTimeout + " for " + alias);
            CommonUtils.logException(LoggerWrap.getLogger(CommonUtils.clazz), e, Level.ERROR);
        }
        return i;
    }

    /**
     * Checks whether the renderer's "RendererCapabilities" string for the media type contains the
     * capability; e.g. caps "mp4,avi" with capability "avi" gives true.
     */
    public static boolean hasCapability(String mediaType, String capability) {
        boolean b = false;
        try {
            String renderer = ((ZappoDevice) UPnPController.getSelectedDeviceTriple().o3).getModelName();
            String alias = ((ZappoDevice) UPnPController.getSelectedDeviceTriple().o3).getAlias();
            Map<String, Object> capabilities = (Map<String, Object>) properties.get("RendererCapabilities");
            Map<String, Object> device = (Map<String, Object>) capabilities.get(renderer);
            if (device == null) {
                device = (Map<String, Object>) capabilities.get(alias);
            }
            if (device == null){
                return b;
            }
            String caps = (String) device.get(mediaType);
            // The capability is placed inside a regular expression, so any regex special
            // characters in it act as pattern syntax rather than literal text.
            b = caps.matches(".*" + capability + ".*");
        } catch (Exception e) {
            CommonUtils.logException(LoggerWrap.getLogger(CommonUtils.clazz), e, Level.ERROR);
        }
        return b;
    }

    /**
     * Picks the command sequence for moving from the current to the next media type, as set for
     * the selected renderer under "RendererSequences".
     */
    public static String getPlaybackSequence(MediaItem.Type next, MediaItem.Type current) {
        String s = null;
        try {
            String renderer = ((ZappoDevice) UPnPController.getSelectedDeviceTriple().o3).getModelName();
            String alias = ((ZappoDevice) UPnPController.getSelectedDeviceTriple().o3).getAlias();
            Map<String, Object> sequences = (Map<String, Object>) properties.get("RendererSequences");
            Map<String, Object> device = (Map<String, Object>) sequences.get(renderer);
            if (device == null) {
                device = (Map<String, Object>) sequences.get(alias);
            }
            if (device == null){
                return s;
            }
            // With a known current type the key is "Paused" or "Playing" plus its name, following
            // the transport state; e.g. a paused IMAGE item looks up "PausedIMAGE" and then the
            // entry for the next type's name.
            if ((current != null) && (current == null || !current.name.equals("unknown"))) {
                Map<String, Object> nextSequences;
                if (PlaybackController.getTransportState() == TransportState.PAUSED_PLAYBACK) {
                    nextSequences = (Map<String, Object>) device.get("Paused" + current.name);
                } else {
                    nextSequences = (Map<String, Object>) device.get("Playing" + current.name);
                }
                LoggerWrap.getLogger(CommonUtils.clazz).info("current name " + current.name);
                if (nextSequences != null) {
                    s = (String) nextSequences.get(next.name);
                } else {
                    // When no table exists for the current state, or current is null or "unknown",
                    // the renderer's "Default" sequence is returned.
                    s = (String) device.get("Default");
                }
            } else {
                s = (String) device.get("Default");
            }
        } catch (Exception e) {
            LoggerWrap.getLogger(CommonUtils.clazz).warn("Null renderer probably");
        }
        return s;
    }

    /**
     * Matches the renderer name against each regex key of the plist's "Aliases" map and returns
     * the first hit's alias, or "" when nothing matches or the plist is missing.
     */
    public static String getRendererAlias(String renderer, String mfc) {
        try {
            Map<String, Object> aliases = (Map<String, Object>) properties.get("Aliases");
            // Map iteration order decides which alias wins when several patterns match the same
            // renderer name.
            for (String key : aliases.keySet()) {
                Pattern pattern = Pattern.compile(key);
                Matcher matcher = pattern.matcher(renderer);
                if (matcher.matches()) {
                    String s = (String) aliases.get(key);
                    // The "bdprecheck" alias is replaced by a TV alias for two manufacturer
                    // strings; for any other manufacturer it is returned unchanged.
                    if (s.equals("bdprecheck")) {
                        if (mfc.equals("Sony") || mfc.equals("Sony Corporation")) {
                            s = "SonyTV";
                        } else if (mfc.equals("Panasonic")) {
                            s = "PanasonicTV";
                        }
                    }
                    return s;
                }
            }
        } catch (Exception e) {
            LoggerWrap.getLogger(CommonUtils.clazz).warn("Null renderer probably");
        }
        return "";
    }

    /**
     * Returns the Browse group when it reports the activity as its current one, and the MyCalviNix
     * group in every other case.
     */
    public static ChronicledActivityGroup getCurrentActivityGroup(Activity activity) {
        ChronicledActivityGroup ag = BrowseActivityGroup.instance.isCurrentActivity(activity) ? BrowseActivityGroup.instance : MyCalviNixActivityGroup.instance;
        return ag;
    }

    public static void logException(Logger logger, Throwable throwable, Level level) {
        // A null level falls back to WARN; the whole stack trace text is logged as one message.
        logger.log(level == null ? Level.WARN : level, IOUtils.throwableToString(throwable));
    }

    public static void logException(Logger logger, Throwable throwable) {
        logException(logger, throwable, Level.WARN);
    }

    /**
     * Uploads a report on its own thread: activity supplies services and package data, desc is
     * user text appended at the end, and type selects which content is included.
     */
    private static class LogSenderThread extends Thread {

        /**
         * Largest log tail sent per file; longer logs are cut from the front so the newest lines
         * are kept.
         */
        private final long      SIZE = 250000L;
        private Activity        activity;
        private String          desc;
        private String          type;

        public LogSenderThread(String desc, Activity activity, String type) {
            this.desc = desc;
            this.activity = activity;
            this.type = type;
            this.setName(LogSenderThread.class.getSimpleName() + " | Thread");
        }

        @Override
        public void run() {
            LoggerWrap.getLogger(CommonUtils.clazz).info("Log sending started");
            TelephonyManager tManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            String uid = tManager.getDeviceId();
            String tag = null;
            // "both" marks a crash report, "ml" with no description or one shorter than four
            // characters is marked empty, and everything else counts as feedback.
            if (type.equals("both")) {
                tag = "[CRASH]";
            } else if (type.equals("ml") && (desc == null || desc.length() < 4)) {
                tag = "[EMPTY]";
            } else {
                tag = "[FEEDBACK]";
            }
            String revision = "";
            try {
                // Takes what follows the first two numeric version parts; e.g. versionName
                // "2.10.r57" yields "r57", and a name that does not match leaves revision empty.
                Pattern pattern = Pattern.compile("([0-9]{1,3}\\.[0-9]{1,3})\\.([0-9A-Za-z\\.]{1,7})");
                Matcher matcher = pattern.matcher(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
                if (matcher.find()) {
                    revision = matcher.group(2);
                } else {
                    revision = "";
                }
            } catch (Exception e) {
                LoggerWrap.getLogger(CommonUtils.clazz).warn("Getting revision failed");
            }
            URLConnection conn = null;
            DeflaterOutputStream dos = null;
            BufferedReader rd = null;
            try {
                // The device ID, description length, stored email, tag and revision all travel in
                // the query string, with %20 between email, tag and revision.
                URL url = new URL("http://" + CommonUtils.getStringFromRes("LogServer") + "/log2.php?id=" + uid + "&pos=" + (desc == null ? 0 : desc.length()) + "&email="
                        + CommonUtils.loadUser(activity)[0] + "%20" + tag + "%20" + revision);
                conn = url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-encoding", "deflate");
                conn.setRequestProperty("Content-type", "application/octet-stream");
                // Every write below passes through the deflater, matching the "deflate" content
                // encoding header set above.
                dos = new DeflaterOutputStream(conn.getOutputStream());
                dos.write("Android log\n\n".getBytes());
                dos.flush();
                dos.write("Info:\n".getBytes());
                dos.write(("CalviNix Version: " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName + "\n")
                        .getBytes());
                if (dateInstalled > 0) {
                    dos.write(("Installed: " + logDateFormat.format(new Date(dateInstalled)) + "\n").getBytes());
                }
                if (dateUpdated > 0) {
                    dos.write(("Updated: " + logDateFormat.format(new Date(dateUpdated)) + "\n").getBytes());
                }
                dos.write(("Device model: " + android.os.Build.MODEL + "\n").getBytes());
                dos.write(("Device manufacturer: " + android.os.Build.MANUFACTURER + "\n").getBytes());
                dos.write(("Device brand: " + android.os.Build.BRAND + "\n").getBytes());
                dos.write(("SDK Level: " + Build.VERSION.SDK_INT + ", release: " + Build.VERSION.RELEASE + "\n").getBytes());
                dos.write(("Tags: " + Build.TAGS + "\n").getBytes());
                dos.write(("Initial WiFi State: " + CalviNixActivity.isConnectedToWifiOld + "\n").getBytes());
                dos.write(("Initial WiFi State (new): " + CalviNixActivity.isConnectedToWifiNew + "\n\n").getBytes());
                dos.flush();
                // "crash" and "both" add the crash report, "ml" and "both" add both log files, and
                // every type ends with the description text.
                if (type.equals("crash") || type.equals("both")) {
                    LoggingUtils.dumpReportForSubmission(dos);
                }
                if (type.equals("ml") || type.equals("both")) {
                    appendMicrolog(dos, CalviNixApplication.APP_HOME_DIR + CalviNixApplication.LOG_FILE_NAME);
                    appendMicrolog(dos, CalviNixApplication.APP_HOME_DIR + CalviNixApplication.LOG_FILE_NAME_SERV);
                }
                dos.write(("\n" + desc).getBytes());
                dos.flush();
                dos.close();
                // Reading one response line waits for the server to reply; only after that are the
                // local logs cleared and success is reported.
                rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                rd.readLine();
                rd.close();
                LoggerWrap.getLogger(CommonUtils.clazz).info("Log sending completed");
                // The logs are cleared only after a completed upload, so a failed send keeps them
                // for the next attempt.
                clearLog();
                try {
                    PlaybackController.nowPlayingHandler.sendShowLogOK();
                } catch (NullPointerException npe) {
                    // do nothing, activity has been destroyed
                }
            } catch (Exception e) {
                LoggerWrap.getLogger(CommonUtils.clazz).warn("log sending failed");
                CommonUtils.logException(LoggerWrap.getLogger(CommonUtils.clazz), e, Level.ERROR);
                try {
                    // The UI handler is told about the failure with message 9; a null handler
                    // throws NullPointerException, which is ignored.
                    PlaybackController.nowPlayingHandler.sendEmptyMessage(9);
                } catch (NullPointerException npe) {
                    // do nothing, activity has been destroyed
                }
            } finally {
                // Closing again here covers failures before the normal close calls; a second close
                // on an already closed stream has no further effect.
                try {
                    if (dos != null) {
                        dos.close();
                    }
                } catch (IOException ioe) {
                }
                try {
                    if (rd != null) {
                        rd.close();
                    }
                } catch (IOException ioe) {
                }
                if (conn instanceof HttpURLConnection) {
                    ((HttpURLConnection) conn).disconnect();
                }
            }
        }

        /**
         * Truncates both log files by reopening them without append, then deletes their copies on
         * external storage when it is mounted; errors are logged and swallowed.
         */
        private void clearLog() {
            try {
                FileOutputStream erasor = new FileOutputStream(CalviNixApplication.APP_HOME_DIR + CalviNixApplication.LOG_FILE_NAME);
                erasor.write((new String()).getBytes());
                erasor.close();
                FileOutputStream erasorSrv = new FileOutputStream(CalviNixApplication.APP_HOME_DIR + CalviNixApplication.LOG_FILE_NAME_SERV);
                erasorSrv.write((new String()).getBytes());
                erasorSrv.close();
                if (isMounted) {
                    File oldLog = new File(LOG_PATH_ABSOLUTE);
                    if (oldLog != null) {
                        boolean deletedLog = oldLog.delete();
                        if (deletedLog) {
                            LoggerWrap.getLogger(CommonUtils.clazz).info("Old log on SD card deleted");
                        }
                    }
                    File oldServerLog = new File(LOG_PATH_ABSOLUTE_SERV);
                    if (oldServerLog != null) {
                        boolean deletedServerLog = oldServerLog.delete();
                        if (deletedServerLog) {
                            LoggerWrap.getLogger(CommonUtils.clazz).info("Old server log on SD card deleted");
                        }
                    }
                }
            } catch (Exception e) {
                LoggerWrap.getLogger(CommonUtils.clazz).error("Could not clear log file.");
            }
        }

        /**
         * Appends one log file under a header that names the service log or the main log; a
         * missing file is logged and skipped.
         */
        private void appendMicrolog(DeflaterOutputStream dos, String logName) {
            FileInputStream fis = null;
            try {
                File file = new File(logName);
                long lenght = file.length();
                LoggerWrap.getLogger(CommonUtils.clazz).info("MicroLog lenght: " + file.length() + " bytes");
                fis = new FileInputStream(file);
                InputStream inputStream = new BufferedInputStream(fis);
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                // Example: a 300000-byte log skips 50000 characters so about the last 250000 are
                // sent; the reader skips characters, which equal bytes for single-byte text.
                if (lenght > SIZE) {
                    br.skip(lenght - SIZE);
                    LoggerWrap.getLogger(CommonUtils.clazz).info("Log to long. Sending last " + SIZE + " bytes of the log.");
                } else {
                    LoggerWrap.getLogger(CommonUtils.clazz).info("Sending full log.");
                }
                String strLine;
                int i = 0;
                // The service header is chosen when logName equals either the external path or the
                // app-home path of the service log.
                if (logName.equals(LOG_PATH_ABSOLUTE_SERV) || logName.equals(CalviNixApplication.APP_HOME_DIR + CalviNixApplication.LOG_FILE_NAME_SERV)) {
                    dos.write(("\n===== MicroLog SERVICES =====\n").getBytes());
                } else {
                    dos.write(("\n===== MicroLog =====\n").getBytes());
                }
                while ((strLine = br.readLine()) != null) {
                    dos.write((strLine + "\n").getBytes());
                    dos.flush();
                    i++;
                }
                LoggerWrap.getLogger(CommonUtils.clazz).info("MicroLog lines: " + i);
                inputStream.close();
            } catch (Exception e) {
                LoggerWrap.getLogger(CommonUtils.clazz).error("Appending microlog failed.");
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Returns at once; the upload and its result message happen on the new thread.
     */
    public static void sendLog(String desc, Activity activity, String type) {
        LogSenderThread log = new LogSenderThread(desc, activity, type);
        log.start();
    }

    /**
     * Clears all four stored token fields by saving a null token.
     */
    public static void logoutFacebook(Context baseContext) {
        SharedPreferences sp = baseContext.getSharedPreferences(CommonUtils.PREFS_NAME, baseContext.MODE_PRIVATE);
        saveAccessToken(baseContext, null);
    }

    /**
     * Rebuilds an AccessToken from preferences and makes it current, but only when both a token
     * and an expiry string are stored.
     */
    public static void getSavedAccessToken(Context baseContext) {
        SharedPreferences sp = baseContext.getSharedPreferences(PREFS_NAME, baseContext.MODE_PRIVATE);
        AccessToken.getCurrentAccessToken();
        String access_token = sp.getString(MYTOKEN_KEY, null);
        String expires = sp.getString(EXPIRES_KEY, null);
        String application_id = sp.getString(APPLICATIONID_KEY, null);
        String user_id = sp.getString(USERID_KEY, null);
        if (access_token != null && expires != null) {
            AccessToken accessToken = new AccessToken(access_token, application_id, user_id, null, null, null, null, null);
            AccessToken.setCurrentAccessToken(accessToken);
        }
    }

    /**
     * A null token writes null for every key, which is how logoutFacebook clears the stored
     * session.
     */
    public static void saveAccessToken(Context baseContext, AccessToken accessToken) {
        SharedPreferences sp = baseContext.getSharedPreferences(PREFS_NAME, baseContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(MYTOKEN_KEY, accessToken == null ? null : accessToken.getToken());
        editor.putString(APPLICATIONID_KEY, accessToken == null ? null : accessToken.getApplicationId());
        editor.putString(USERID_KEY, accessToken == null ? null : accessToken.getUserId());
        editor.putString(EXPIRES_KEY, accessToken == null ?  null : accessToken.getExpires().toString());
        editor.commit();
    }

    /**
     * configureLogger adds two appenders to the root logger, so more than one appender is taken to
     * mean configuration has already happened.
     */
    public static boolean isLoggerConfigured() {
        return DefaultLoggerRepository.INSTANCE.getRootLogger().getNumberOfAppenders() > 1;
    }

    /**
     * The main process logs to LOG_FILE_NAME and other callers to LOG_FILE_NAME_SERV, both also
     * echoed to logcat; each call adds two more appenders, so callers should check
     * isLoggerConfigured first.
     */
    public static void configureLogger(boolean mainThread) {
        PatternFormatter formatter = new PatternFormatter();
        formatter.setPattern("%d{ISO8601} %P %c - %m %T");
        Logger rootLogger = DefaultLoggerRepository.INSTANCE.getRootLogger();
        rootLogger.setLevel(Level.INFO);
        BuiltInFileAppender fileAppender = new BuiltInFileAppender();
        if (mainThread) {
            fileAppender.setFileName(CalviNixApplication.LOG_FILE_NAME);
        } else {
            fileAppender.setFileName(CalviNixApplication.LOG_FILE_NAME_SERV);
        }
        fileAppender.setAppend(true);
        fileAppender.setFormatter(formatter);
        rootLogger.addAppender(fileAppender);
        LogCatAppender logCatAppender = new LogCatAppender();
        logCatAppender.setFormatter(formatter);
        rootLogger.addAppender(logCatAppender);
    }

    /**
     * A content type already set on the item wins; otherwise the type is worked out from its URI.
     */
    public static String getMimeType(MediaItem mediaItem, boolean preciseCheck) {
    	String uri = mediaItem.getURI();
    	String mimeType = mediaItem.getContentType();
    	if (mimeType == null) {
    		mimeType = CommonUtils.getMimeType(uri, preciseCheck);
    	}
    	return mimeType;
    }

    /**
     * Tries the extension table first, then, if preciseCheck is set, sniffs the stream's first
     * bytes, then the platform MimeTypeMap; video/3gpp is finally reported as video/mp4.
     */
    public static String getMimeType(String uri, boolean preciseCheck) {
        String cont = CommonUtils.getContainerForFileAtPath(uri);
        String mime = null;
        if (cont != null) {
            mime = mimeTypeMap.get(cont);
        }
        if (preciseCheck && mime == null) {
            try {
                // Opens the URI to read its leading bytes; any open or read failure is ignored and
                // the lookup carries on to the platform table.
                InputStream inputStream = (InputStream) IOUtils.getStreamFromUrl(uri, true).first;
                mime = guessMimeTypeFromStream(inputStream);
                inputStream.close();
            } catch (FileNotFoundException fnfe) {
            } catch (IOException ioe) {
            } catch (URISyntaxException e) {
            }
        }
        if (mime == null) {
            MimeTypeMap mtm = MimeTypeMap.getSingleton();
            mime = mtm.getMimeTypeFromExtension(cont);
        }
        if ("video/3gpp".equals(mime)) {
            mime = "video/mp4";
        }
        return mime;
    }

    /**
     * Table lookup only, no sniffing; extensions must be lower case and unknown ones give null.
     */
    public static String getMimeType(String cont) {
        return mimeTypeMap.get(cont);
    }

    /**
     * Marks the stream, lets URLConnection inspect its leading bytes, then rewinds so the caller
     * can still read from the start.
     */
    public static String guessMimeTypeFromStream(InputStream stream) {
        stream.mark(1024);
        String result = null;
        try {
            // guessContentTypeFromStream returns null for streams without mark support, so such
            // streams are never identified here.
            result = URLConnection.guessContentTypeFromStream(stream);
        } catch (IOException ioe) {
        }
        if (stream.markSupported()) {
            try {
                stream.reset();
            } catch (IOException ioe) {
            }
        }
        return result;
    }

    public static void listMimeTypes() {
        String[] exts = {"mkv", "avi", "mpg", "mpeg", "mp3", "mp4", "m4v", "m4a", "mov", "wma", "wmv", "jpg", "jpeg"};
        MimeTypeMap map = MimeTypeMap.getSingleton();
        for (int i = 0; i < exts.length; i++) {
            String ext = exts[i];
            System.out.println("ext: " + ext +", mime: " + map.getMimeTypeFromExtension(ext));
        }
    }

    /**
     * Returns the lower-case extension of a path or URL, or null; when the text after the last dot
     * is longer than five characters, the first entry of exts found in the path is used instead.
     */
    public static String getContainerForFileAtPath(String path) {
        String ext;
        String[] exts = {"mkv", "avi", "mpg", "mpeg", "mp3", "mp4", "m4v", "m4a", "mov", "wma", "wmv", "jpg", "jpeg"};
        String lcPath = path.toLowerCase();
        try {
            // The lowercased path is URL-encoded before the platform extracts the extension, so
            // the fallback below works on the encoded text too.
            lcPath = URLEncoder.encode(lcPath, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            // do nothing
        }
        ext = MimeTypeMap.getFileExtensionFromUrl(lcPath);
        if (ext == null || ext.length() <= 0) {
            int dotIndex = lcPath.lastIndexOf('.');
            if (dotIndex < 0) {
                ext = null;
            } else {
                ext = lcPath.substring(dotIndex + 1);
                // Example: text after the last dot such as "mp4%3fx%3d1" is too long, so exts is
                // scanned in order and "mp4" is returned if the original path contains it; because
                // the order starts "mkv", "avi", "mpg", an earlier entry found anywhere in the
                // path wins.
                if (ext.length() > 5) { // not a plain extension, look for a known one in the path
                    for (String e : exts) {
                        ext = e;
                        // The scan checks the original path, not the lowercased copy, so an
                        // upper-case extension is not found here.
                        if (path.contains(ext)) {
                            return ext;
                        }
                    }
                    ext = null;
                }
            }
        }
        return ext;
    }

    /**
     * Reverse of mimeTypeMap: two AVI spellings are first normalised to video/x-msvideo, and a
     * null mimeType throws NullPointerException.
     */
    public static String getContainerFromMimeType(String mimeType) {
        if ("video/avi".equals(mimeType)) {
            mimeType = "video/x-msvideo";
        }
        if ("video/msvideo".equals(mimeType)) {
            mimeType = "video/x-msvideo";
        }
        String container = null;
        // Hashtable order decides which extension comes back when several share a MIME type, so
        // the checks below fold m4v, m4a and jpeg into mp4, mp4 and jpg.
        for (Map.Entry<String, String> entry : mimeTypeMap.entrySet()) {
            if (mimeType.equals(entry.getValue())) {
                container = entry.getKey();
                break;
            }
        }
        if ("m4v".equals(container)) {
            container = "mp4";
        }
        if ("m4a".equals(container)) {
            container = "mp4";
        }
        if ("jpeg".equals(container)) {
            container = "jpg";
        }
        return container;
    }

    /**
     * Builds the DLNA content-features string for a MIME type, defaulting a null type to
     * audio/mpeg and preferring the renderer-specific entry over the generic one.
     */
    public static String getContentFeatures(String mimeType) {
        String result = null;
        if (mimeType == null) {
            mimeType = "audio/mpeg";
        }
        try {
            // The renderer alias is taken from UPnPController or from NetworkService; e.g. with
            // alias "SamsungTV", "video/mp4" looks up "video/mp4_samsung", while "image/png" finds
            // no "_samsung" entry and falls back to "image/png".
            if ("SamsungTV".equals(UPnPController.getCurrentDeviceAlias()) || "SamsungTV".equals(NetworkService.getDeviceAlias())) {
                result = dlnaContentFeatures.get(mimeType + "_samsung");
            } else if ("LGDLNATV".equals(UPnPController.getCurrentDeviceAlias()) || "LGDLNATV".equals(NetworkService.getDeviceAlias())) {
                result = dlnaContentFeatures.get(mimeType + "_lg");
            } else if ("PanasonicTV".equals(UPnPController.getCurrentDeviceAlias()) || "PanasonicTV".equals(NetworkService.getDeviceAlias())) {
                result = dlnaContentFeatures.get(mimeType + "_panasonic");
            } else if ("PhilipsTV".equals(UPnPController.getCurrentDeviceAlias()) || "PhilipsTV".equals(NetworkService.getDeviceAlias())) {
                result = dlnaContentFeatures.get(mimeType + "_philips");
            } else if ("SharpTV".equals(UPnPController.getCurrentDeviceAlias()) || "SharpTV".equals(NetworkService.getDeviceAlias())) {
                result = dlnaContentFeatures.get(mimeType + "_sharp");
            } else if ("ToshibaTV".equals(UPnPController.getCurrentDeviceAlias()) || "ToshibaTV".equals(NetworkService.getDeviceAlias())) {
                result = dlnaContentFeatures.get(mimeType + "_toshiba");
            } else if ("SonyTV".equals(UPnPController.getCurrentDeviceAlias()) || "SonyTV".equals(NetworkService.getDeviceAlias())) {
                result = dlnaContentFeatures.get(mimeType + "_sony");
            }
            if (result == null) {
                result = dlnaContentFeatures.get(mimeType);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            result = dlnaContentFeatures.get(mimeType);
        }
        // "*" is returned for types with no table entry at all.
        if (result == null) {
            result = "*";
        }
        return result;
    }

    /**
     * Returns 32 lower-case hex digits of the MD5 of s in the platform default charset, or null
     * when MD5 is unavailable.
     */
    public static String md5sum(String s) {
        String result = null;
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] dig = digest.digest();
            StringBuffer md5 = new StringBuffer();
            for (int i = 0; i < dig.length; i++) {
                String hex = Integer.toHexString(dig[i] & 0x00FF);
                // toHexString drops leading zeros, so the byte 0x0a would give "a"; padding
                // restores "0a" and keeps every byte at two characters.
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                md5.append(hex);
            }
            result = md5.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return result;
    }

    /**
     * Refreshes status labels if the activity currently shown inside the active tab group is a
     * ContentListActivity; any failure, including missing instances, is ignored.
     */
    public static void updateVPLabelsOnDisplayedContentList() {
        try {
            Activity a = MainTabActivity.instance.getLocalActivityManager().getCurrentActivity();
            if (a instanceof MyCalviNixActivityGroup) {
                a = MyCalviNixActivityGroup.instance.getLocalActivityManager().getCurrentActivity();
                if (a instanceof ContentListActivity) {
                    ((ContentListActivity) a).updateStatusLabels();
                }
            } else if (a instanceof BrowseActivityGroup) {
                a = BrowseActivityGroup.instance.getLocalActivityManager().getCurrentActivity();
                if (a instanceof ContentListActivity) {
                    ((ContentListActivity) a).updateStatusLabels();
                }
            }
        } catch (Exception e) {/* nothing to do */
        }
    }

    /**
     * Shuts down without scheduling a restart; the other overload then stops NetworkService
     * instead.
     */
    public static void killTheAppAgainstTheAndroidApplicationModel() {
        killTheAppAgainstTheAndroidApplicationModel(null, null);
    }

    /**
     * With both arguments non-null, the pending intent is scheduled to fire shortly after the
     * process exits; otherwise NetworkService is stopped, and in both cases the process ends with
     * System.exit(0).
     */
    public static void killTheAppAgainstTheAndroidApplicationModel(Activity activity, PendingIntent stuffToStartAfterwards) {
        LoggerWrap.getLogger(CommonUtils.clazz).warn("CalviNix: " + (activity == null ? "shutting down" : "restarting"));
        try {
            // The logger is closed and the factory shut down before exiting so buffered log output
            // reaches the file.
            LoggerWrap.getLogger(CommonUtils.clazz).close();
        } catch (IOException ioe) {
        }
        LoggerFactory.shutdown();
        // The 400 ms pause gives the shutdown above time to finish before the process is ended.
        SystemClock.sleep(400);
        if (activity != null && stuffToStartAfterwards != null) {
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // The alarm goes off 120 ms after now on the wall clock; it must be set before
            // System.exit, because nothing in this process runs afterwards.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 120, stuffToStartAfterwards);
        } else {
            // Relies on c having been set by setUp.
            c.getApplicationContext().stopService(new Intent(c, NetworkService.class));
        }
        System.exit(0);
    }

    /**
     * Order matters: the auto-login flag and restart state are written to preferences before the
     * pending intent is built and the process is killed, since the next launch reads them.
     */
    public static void restartNow(Activity activity, boolean autoLogin) {
        // create an activity start intent using the main activity's default class
        Intent appRestartIntent = new Intent(activity.getBaseContext(), CalviNixActivity.class);
        appRestartIntent.setAction(Intent.ACTION_MAIN);
        appRestartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // remember in the shared preferences whether to log in automatically
        markForAutoLogin(activity, autoLogin);
        // store the state to restore after the restart
        if (autoLogin) {
            // The plist, token, tab and activity stacks are saved only when auto-login is wanted.
            storeStuffForRestartIntent(activity);
        }
        // generate a pending intent from the activity start intent
        PendingIntent pi = PendingIntent.getActivity(activity.getBaseContext(), 0, appRestartIntent, appRestartIntent.getFlags());
        LoggingUtils.markAppRunning(false);
        CommonUtils.killTheAppAgainstTheAndroidApplicationModel(activity, pi);
    }

    /**
     * If the main tab activity exists, it is flagged with restartMe and amQuitting and left to its
     * cleanUp() rather than restarted here; otherwise the app restarts at once through restartNow.
     */
    public static void restartApplication(final Activity activity, boolean autoLogin) {
        LoggerWrap.getLogger(CommonUtils.clazz).warn("CalviNix: " + activity.toString() + ": initiated restart, autologin=" + autoLogin);
        if (MainTabActivity.instance != null) {
            MainTabActivity.instance.restartMe = true;
            CalviNixActivity.amQuitting = true;
            MainTabActivity.instance.cleanUp();
        } else {
            LoggingUtils.markAppRunning(false);
            restartNow(activity, autoLogin);
        }
    }

    public static void restartApplication(final Activity activity) {
        restartApplication(activity, true);
    }

    /**
     * The flag lives in the "CalviNix-autorestart" file that restoreStuffForRestartIntent reads on
     * the next launch.
     */
    public static void markForAutoLogin(Context context, boolean value) {
        SharedPreferences sp = context.getSharedPreferences("CalviNix-autorestart", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("autoLogin", value);
        ed.commit();
    }

    public static boolean getAutoLoginValue(Context context) {
        SharedPreferences sp = context.getSharedPreferences("CalviNix-autorestart", Context.MODE_PRIVATE);
        return sp.getBoolean("autoLogin", false);
    }

    /**
     * Writes nothing unless both the stored plist and the token are set; otherwise saves them
     * together with the tab, the selected renderer's serial number and both activity stacks.
     */
    public static void storeStuffForRestartIntent(Context context) {
        if (plistStoredForQuickRestartIntent != null && token != null) {
            SharedPreferences sp = context.getSharedPreferences("CalviNix-autorestart", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("plist", plistStoredForQuickRestartIntent);
            ed.putString("token", token);
            if (MainTabActivity.tabHost != null) {
                int tab = MainTabActivity.tabHost.getCurrentTab();
                // Tab 1 is never saved; it is stored as 3, so restoring never lands on that tab
                // index.
                if (tab == 1) { // currently playing
                    tab = 3;
                }
                ed.putInt("tab", tab);
            } else {
                ed.remove("tab");
            }
            // A null answer means no device type is known and the stored device entry is left
            // untouched; when the serial number cannot be read the entry is removed.
            if (PlaybackController.isAirPlayDevice() != null) {
                try {
                    ed.putString("device", ((Device) UPnPController.getSelectedDeviceTriple().o2).getDetails().getSerialNumber());
                } catch (Exception e) {
                    ed.remove("device");
                }
            }
            if (currentActivities != null) {
                // The stacks are flattened as "browse1&browse2|myTab1&myTab2"; e.g. [A, B] and [C]
                // become "A&B|C", and two empty stacks become "|".
                synchronized (currentActivities) {
                    StringBuffer sb = new StringBuffer();
                    boolean first = true;
                    for (String s : currentActivities[0]) {
                        if (!first) {
                            sb.append("&");
                        }
                        sb.append(s);
                        first = false;
                    }
                    sb.append("|");
                    first = true;
                    for (String s : currentActivities[1]) {
                        if (!first) {
                            sb.append("&");
                        }
                        sb.append(s);
                        first = false;
                    }
                    ed.putString("activities", sb.toString());
                }
            } else {
                ed.remove("activities");
            }
            ed.commit();
        }
    }

    /**
     * Always reloads the plist and token; the tab, renderer and activity stacks are read only when
     * auto-login was marked. Returns (autoLogin, plist, tab).
     */
    public static Triple<Boolean, String, Integer> restoreStuffForRestartIntent(Context context) {
        SharedPreferences sp = context.getSharedPreferences("CalviNix-autorestart", Context.MODE_PRIVATE);
        plistStoredForQuickRestartIntent = sp.getString("plist", null);
        token = sp.getString("token", null);
        int tab = 0;
        boolean autoLogin = sp.getBoolean("autoLogin", false);
        if (autoLogin) {
            tab = sp.getInt("tab", 0);
            UPnPController.rendererToAutoSelect = sp.getString("device", null);
            if (currentActivities == null) {
                currentActivities = (List<String>[]) new ArrayList[] {
                        new ArrayList<String>(),
                        new ArrayList<String>()
                        };
            }
            // The "|" default parses to two empty stacks, so a missing entry is handled like an
            // empty one.
            String previousActivitiesString = sp.getString("activities", "|");
            if (previousActivitiesString != null) {
                previousActivities = (List<String>[]) new ArrayList[] {
                        new ArrayList<String>(),
                        new ArrayList<String>()
                        };
                try {
                    // Text without "|" gives -1 here, and the substring call then throws into the
                    // outer catch, leaving both stacks empty.
                    int divider = previousActivitiesString.indexOf('|');
                    String browseActivitiesString = previousActivitiesString.substring(0, divider);
                    String myZappoActivitiesString = "";
                    try {
                        myZappoActivitiesString = previousActivitiesString.substring(divider + 1);
                    } catch (IndexOutOfBoundsException ioobe) {
                        //do nothing - variable already has default value
                    }
                    StringTokenizer st;
                    // Empty segments between "&" signs are skipped by the tokenizer; e.g. "A&B|C"
                    // yields [A, B] for Browse and [C] for the MyCalviNix tab.
                    st = new StringTokenizer(browseActivitiesString, "&");
                    while (st.hasMoreTokens()) {
                        previousActivities[0].add(st.nextToken());
                    }
                    st = new StringTokenizer(myZappoActivitiesString, "&");
                    while (st.hasMoreTokens()) {
                        previousActivities[1].add(st.nextToken());
                    }
                } catch (Exception e) {
                }
            }
        }
        return new Triple<Boolean, String, Integer>(autoLogin, plistStoredForQuickRestartIntent, tab);
    }

    /**
     * Replays the saved stacks, MyCalviNix tab first and Browse tab second, so the Browse tab ends
     * up selected; previousActivities is then cleared so this runs only once.
     */
    public static void restorePreviousActivities(TabHost th) {
        if (currentActivities == null) {
            LoggerWrap.getLogger(CommonUtils.clazz).warn("currentActivitiesString is null! Call setUp() first!");
        } else {
            if (previousActivities != null) {
                th.setCurrentTab(2); // MyCalviNix
                // Each replay stops at the first class name not in restorableActivities, which
                // drops that name and every name stacked after it.
                for (String name : previousActivities[1]) {
                    if (restorableActivities.contains(name)) {
                        try {
                            MyCalviNixActivityGroup.replaceView(Class.forName(name), true);
                        } catch (ClassNotFoundException e) {
                            CommonUtils.logException(LoggerWrap.getLogger(CommonUtils.clazz), e);
                        }
                    } else {
                        break;
                    }
                }
                th.setCurrentTab(0); // Browse
                for (String name : previousActivities[0]) {
                    if (restorableActivities.contains(name)) {
                        try {
                            BrowseActivityGroup.replaceView(Class.forName(name), true);
                        } catch (ClassNotFoundException e) {
                            CommonUtils.logException(LoggerWrap.getLogger(CommonUtils.clazz), e);
                        }
                    } else {
                        break;
                    }
                }
            }
            previousActivities = null;
        }
    }

    /**
     * Returns the current activity of the Browse (tab 0) or MyCalviNix (tab 2) group, and null for
     * tab 1, for other tabs or when the tab host or a group instance is missing.
     */
    public static Activity getTopActivity() {
        Activity activity = null;
        try {
            switch (MainTabActivity.tabHost.getCurrentTab()) {
            case 0:
                activity = BrowseActivityGroup.instance.getCurrentActivity();
                break;
            case 1:
                // currently playing
                break;
            case 2:
                activity = MyCalviNixActivityGroup.instance.getCurrentActivity();
                break;
            }
        } catch (NullPointerException npe) {
        }
        return activity;
    }

    /**
     * Builds a non-media image item pointing at the default splash URL, for use when no other
     * splash item is available.
     */
    public static MediaItem createEmergencySplashItem() {
        MediaItem mediaItem = new MediaItem();
        mediaItem.setTitle("CalviNix");
        mediaItem.setURI(SplashTask.SplashType.DEFAULT.getUrl(true));
        mediaItem.setType(MediaItem.Type.IMAGE);
        mediaItem.setAppType(MediaItem.AppType.NON_MEDIA);
        mediaItem.setCreator("CalviNix");
        return mediaItem;
    }

    /**
     * Reverses in place by swapping from both ends toward the middle; e.g. {1,2,3,4,5} becomes
     * {5,4,3,2,1}, with the middle element left where it is.
     */
    public static void reverseArray(int a[]) {
        for (int left = 0, right = a.length-1; left < right; left++,right--) {
            // swap the values at the left and right indices
            int temp = a[left];
            a[left]  = a[right];
            a[right] = temp;
        }
    }

    /**
     * Resolves a string resource by name at run time; an unknown name gives id 0, and getString
     * then throws Resources.NotFoundException.
     */
    public static String getStringFromRes(String name) {
        int stringId = CalviNixApplication.appResources.getIdentifier(name, "string", CalviNixApplication.packageName);
        return CalviNixApplication.appResources.getString(stringId);
    }

    /**
     * Same runtime lookup for string arrays; an unknown name throws the same way.
     */
    public static String[] getStringArrFromRes(String name) {
        int stringArrId = CalviNixApplication.appResources.getIdentifier(name, "array", CalviNixApplication.packageName);
        return CalviNixApplication.appResources.getStringArray(stringArrId);
    }

    /**
     * A null array gives null; any element that is not a valid integer throws
     * NumberFormatException and no partial result is returned.
     */
    public static int[] convertStringArraytoIntArray(String[] sarray) {
        int[] result = null;
        if (sarray != null) {
            result = new int[sarray.length];
            for(int i=0; i < sarray.length; i++) {
                result[i] = Integer.parseInt(sarray[i]);
            }
        }
        return result;
    }

}
