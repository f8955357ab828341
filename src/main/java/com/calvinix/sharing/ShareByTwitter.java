/*
 * Builds tweet text for a media item, or a generic text when the item is null, and starts an
 * activity that lets the user post it. The text is chosen from string resources by AppType and,
 * for some types, by media Type or Sharing.isMyOwnMedia. Placeholders are filled from Sharing's
 * static fields, with the title cut to at most 80 characters. createTwitterChooserIntent then
 * finds installed apps whose package is in a fixed list and builds a chooser over them, or opens
 * the web tweet page when none match.
 */
package com.calvinix.sharing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.calvinix.R;
import com.calvinix.model.MediaItem;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShareByTwitter {

    /**
     * Logger key for both the info line for each matched app and the error line for a failed
     * share.
     */
    private static final Class<?> clazz = ShareByTwitter.class;

    /**
     * Uses the same two-level selection as ShareByEmail, but builds only a body, since a tweet has
     * no subject. The body and the optional attachment go to createTwitterChooserIntent.
     */
    static void send(Activity activity, MediaItem mediaItem) {
        String body;
        Uri attachment = null;

        Resources res = activity.getResources();
        String linkZappoStore = res.getString(R.string.SHARE_LINK);
        if (null == mediaItem) {
            String format = res.getString(R.string.SHARE_TWITTER_LOGO);
            body = String.format(Locale.US, format, linkZappoStore);
        }
        else {
            MediaItem.Type type = mediaItem.getType();

            String title = mediaItem.getTitle();
            try {
                // A 100-character title keeps its first 80 characters. The shortened title is used
                // in the music, SHOUTCAST, YOUTUBE and VIDEO_PODCAST texts.
                title = title.substring(0, 80);
            }
            catch (StringIndexOutOfBoundsException e) {
                // titles shorter than 80 characters are kept as they are
            }

            if (Sharing.willAddAttachment) {
                attachment = Uri.parse("file://" + Sharing.attachmentAddress);
            }

            MediaItem.AppType appType = mediaItem.getAppType();

            if (null == appType) {
                // A null app type becomes NON_MEDIA, which has no case of its own and reaches the
                // default logo text.
                appType = MediaItem.AppType.NON_MEDIA;
            }
            String format;

            switch (appType) {
                case DEVICE:
                    switch (type) {
                        case VIDEO:
                            format = res.getString(R.string.SHARE_TWITTER_DEVICE_VIDEO);
                            // When Sharing.willUploadToYoutube is set, the first placeholder
                            // receives ": " followed by Sharing.shortUrl. Otherwise nothing is
                            // inserted there, and the text runs straight on to the store link.
                            body = String.format(Locale.US, format, Sharing.willUploadToYoutube ? (": " + Sharing.shortUrl) : "", linkZappoStore);
                            break;
                        case IMAGE:
                            format = res.getString(R.string.SHARE_TWITTER_DEVICE_PHOTO);
                            body = String.format(Locale.US, format, linkZappoStore);
                            break;
                        default:
                            format = res.getString(R.string.SHARE_TWITTER_DEVICE_MUSIC);
                            // Takes the shortened title, the creator, the device name and the
                            // store link, in that order. The creator is passed as it is.
                            body = String.format(Locale.US, format, title, mediaItem.getCreator(), Sharing.deviceName, linkZappoStore);
                    } // MediaType
                    break;

                case FACEBOOK:
                    // Any non-VIDEO Facebook item uses the photo strings. Only the video texts
                    // carry the short URL, and the owner's and friends' video texts take the same
                    // arguments.
                    if (type == MediaItem.Type.VIDEO) {
                        if (Sharing.isMyOwnMedia) {
                            format = res.getString(R.string.SHARE_TWITTER_FB_MY_VIDEO);
                            body = String.format(Locale.US, format, Sharing.shortUrl, linkZappoStore);
                        }
                        else {
                            format = res.getString(R.string.SHARE_TWITTER_FB_FRIENDS_VIDEO);
                            body = String.format(Locale.US, format, Sharing.shortUrl, linkZappoStore);
                        }
                    }
                    else { // Not a video
                        if (Sharing.isMyOwnMedia) {
                            format = res.getString(R.string.SHARE_TWITTER_FB_MY_PHOTO);
                            body = String.format(Locale.US, format, linkZappoStore);
                        }
                        else { // Facebook PHOTO Friend's account
                            format = res.getString(R.string.SHARE_TWITTER_FB_FRIENDS_PHOTO);
                            body = String.format(Locale.US, format, linkZappoStore);
                        } // if isMyOwnMedia (facebook PHOTO)
                    } // if MediaType ... else
                    break;

                case MEDIA_SERVER:
                    switch (type) {
                        case VIDEO:
                            format = res.getString(R.string.SHARE_TWITTER_LMS_VIDEO);
                            body = String.format(Locale.US, format, Sharing.shortUrl, linkZappoStore);
                            break;
                        case IMAGE:
                            format = res.getString(R.string.SHARE_TWITTER_LMS_PHOTO);
                            body = String.format(Locale.US, format, linkZappoStore);
                            break;
                        default:
                            String creator = mediaItem.getCreator();
                            // Here a null creator becomes "<unknown>", unlike in the DEVICE music
                            // branch.
                            if (creator == null) {
                                creator = "<unknown>";
                            }
                            format = res.getString(R.string.SHARE_TWITTER_LMS_MUSIC);
                            body = String.format(Locale.US, format, title, creator, linkZappoStore);
                    } // MediaType
                    break;

                case SHOUTCAST:
                    format = res.getString(R.string.SHARE_TWITTER_SHOUTCAST);
                    // The SHOUTCAST text also takes the device name, placed after the short URL.
                    body = String.format(Locale.US, format, title, Sharing.shortUrl, Sharing.deviceName, linkZappoStore);
                    break;

                case YOUTUBE:
                    format = res.getString(R.string.SHARE_TWITTER_YOUTUBE);
                    body = String.format(Locale.US, format, title, Sharing.shortUrl, linkZappoStore);
                    break;

                case PICASA:
                    String creator = mediaItem.getCreator(); // can be null
                    // Own Picasa photos get only the store link, while featured ones put the short
                    // URL before it. FLICKR below follows the same split.
                    if (Sharing.isMyOwnMedia) {
                        format = res.getString(R.string.SHARE_TWITTER_PICASA_MY_PHOTO);
                        body = String.format(Locale.US, format, linkZappoStore);
                    }
                    else {
                        format = res.getString(R.string.SHARE_TWITTER_PICASA_FEATURED);
                        body = String.format(Locale.US, format, Sharing.shortUrl, linkZappoStore);
                    }
                    break;

                case FLICKR:
                    creator = mediaItem.getCreator();
                    if (Sharing.isMyOwnMedia) {
                        format = res.getString(R.string.SHARE_TWITTER_FLICKR_MY_PHOTO);
                        body = String.format(Locale.US, format, linkZappoStore);
                    }
                    else {
                        format = res.getString(R.string.SHARE_TWITTER_FLICKR_FEATURED);
                        body = String.format(Locale.US, format, Sharing.shortUrl, linkZappoStore);
                    }
                    break;

                case VIDEO_PODCAST:
                    format = res.getString(R.string.SHARE_TWITTER_VIDEO_PODCAST);
                    // The podcast text takes only the shortened title and the short URL, with no
                    // store link.
                    body = String.format(Locale.US, format, title, Sharing.shortUrl);
                    break;

                default:
                    // Any other app type, including NON_MEDIA, gets the same logo text as a null
                    // item.
                    format = res.getString(R.string.SHARE_TWITTER_LOGO);
                    body = String.format(Locale.US, format, linkZappoStore);
            } // AppType
        }

        try
        {
            // The returned intent is already either a chooser or a browser view, so it is started
            // directly without another chooser around it.
            Intent tweetIntent = createTwitterChooserIntent(activity, body, attachment);
            // The result comes back to onActivityResult under request code 7567.
            activity.startActivityForResult(tweetIntent, 7567);
            Thread.yield();
        }
        catch (ActivityNotFoundException|IndexOutOfBoundsException e) {
            // When no activity handles the intent, a long toast is shown. Any other exception is
            // logged first and then shows the same toast.
            Toast.makeText(activity, CommonUtils.getStringFromRes("ShareTwitterErr"), Toast.LENGTH_LONG).show();
        }
        catch (Exception e)
        {
            LoggerWrap.getLogger(clazz).error("Twitter share error: " + e.getMessage());
            Toast.makeText(activity, CommonUtils.getStringFromRes("ShareTwitterErr"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds one ACTION_SEND text/plain intent for each installed app in the package list,
     * carrying shareBody and, when given, the attachment. The first intent becomes the chooser's
     * main target and the rest go in EXTRA_INITIAL_INTENTS. With no match it returns an
     * ACTION_VIEW intent for the web tweet page with the text URL-encoded.
     */
    public static Intent createTwitterChooserIntent(Activity activity, String shareBody, Uri attachment)
    {
        // Only these exact package names are offered. List.contains compares whole strings, so a
        // package whose name merely starts with one of these does not match.
        List<String> packageNamesForTwitterApps = Lists.newArrayList("com.twitter.android",    // official
                "com.twidroid",              // twidroid
                "com.handmark.tweetcaster",  // tweetcaster
                "com.thedeck.android",       // TweetDeck
                "com.seesmic",               // Seesmic
                "com.levelup.touiteur") ;    // Touiteur

        Intent twitter;
        List<Intent> targetedShareIntents = new ArrayList<>();
        Intent shareIntent;

        // go through the list of available share intents with appropriate filter on Twitter package name
        twitter = new Intent();
        twitter.setType("text/plain");
        PackageManager pm = activity.getPackageManager();
        // Queries activities for an intent that carries only the text/plain type, under
        // MATCH_DEFAULT_ONLY. The loop below keeps only results from the listed packages.
        List<ResolveInfo> activityList = pm.queryIntentActivities(twitter, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo app : activityList)
        {
            String pkg = app.activityInfo.packageName;
            if (null != pkg)
            {
                if (packageNamesForTwitterApps.contains(pkg))
                {
                    LoggerWrap.getLogger(clazz).info("Twitter app: " + pkg);
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    if (null != attachment)
                    {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, attachment);
                    }
                    // setPackage ties each intent to a single app, so its entry in the chooser
                    // opens that app directly.
                    shareIntent.setPackage(pkg);
                    targetedShareIntents.add(shareIntent);
                }
            }
        }

        // If there are other Share options, add those
        if (targetedShareIntents.size() > 0)
        {
            // remove(0) takes the first intent out of the list so it is not shown twice. With
            // three matches, for example, the first becomes the chooser target and the other two
            // become initial intents. The chooser title is a fixed English string.
            shareIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
            shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] { }));
        } else // if no app found, open the tweet page in a browser
        {
            // Uri.encode escapes spaces and reserved characters in the text parameter, so "a b&c"
            // becomes "a%20b%26c".
            shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(shareBody)));
        }

        return shareIntent;
    }

}
