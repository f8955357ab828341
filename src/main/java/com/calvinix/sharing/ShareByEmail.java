/*
 * Builds an email subject and body for sharing a media item, or a generic text when the item is
 * null, then starts a chooser for an ACTION_SEND email intent. The text comes from string
 * resources chosen by the item's AppType and, within some app types, by its media Type or an
 * ownership flag. Every template is filled with String.format under Locale.US. The placeholder
 * values come from static fields of Sharing (deviceName, shortUrl, isMyOwnMedia,
 * willAddAttachment, attachmentAddress), so those fields must be set before send is called.
 */
package com.calvinix.sharing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import com.calvinix.R;
import com.calvinix.model.MediaItem;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

import java.util.Locale;

/**
 * Holds no state. Its only entry point is the package-private static send, so it can be called
 * only from classes in com.calvinix.sharing.
 */
public class ShareByEmail {

    /**
     * Used only as the key for LoggerWrap when a share fails.
     */
    private static final Class<?> clazz = ShareByEmail.class;

    /**
     * Chooses the text in two levels. First comes the AppType, with null treated as NON_MEDIA.
     * Then DEVICE and MEDIA_SERVER branch on the media Type, while FLICKR, PICASA and FACEBOOK
     * branch on Sharing.isMyOwnMedia. Every branch assigns both subject and body, which the
     * compiler requires before the intent is built.
     */
    static void send(Activity activity, MediaItem mediaItem) {
        String subject;
        String body;
        // Stays null unless the item is non-null and Sharing.willAddAttachment is set. A null
        // attachment means no EXTRA_STREAM is added.
        Uri attachment = null;

        Resources res = activity.getResources();
        String linkZappoStore = res.getString(R.string.SHARE_LINK);
        // A null item gets the logo subject and a body whose one placeholder receives the
        // SHARE_LINK string.
        if (null == mediaItem) {
            subject = res.getString(R.string.SHARE_EMAIL_LOGO_SUBJECT);
            String format = res.getString(R.string.SHARE_EMAIL_LOGO_BODY);
            body = String.format(Locale.US, format, linkZappoStore);
        }
        else {
            MediaItem.Type type = mediaItem.getType();

            if (Sharing.willAddAttachment) {
                attachment = Uri.parse("file://" + Sharing.attachmentAddress);
            }

            MediaItem.AppType appType = mediaItem.getAppType();

            // NON_MEDIA has no case of its own, so a missing app type falls to the default logo
            // text. Replacing null here also keeps the enum switch from throwing on a null value.
            if (null == appType) {
                appType = MediaItem.AppType.NON_MEDIA;
            }
            String creator;
            String format;

            switch (appType) {
                case DEVICE:
                    // Within DEVICE, any Type other than VIDEO or IMAGE uses the music strings,
                    // which take the title and creator.
                    switch (type) {
                        case VIDEO:
                            subject = res.getString(R.string.SHARE_EMAIL_DEVICE_VIDEO_SUBJECT);
                            // Each subject template is fetched and then formatted in place.
                            // String.format ignores arguments beyond the placeholders a template
                            // uses, so a subject without placeholders is left as it is.
                            subject = String.format(Locale.US, subject, Sharing.deviceName);
                            format = res.getString(R.string.SHARE_EMAIL_DEVICE_VIDEO_BODY);
                            // The device video body takes the device name, the short URL and the
                            // store link, in that order, and the template's placeholders must
                            // follow this order.
                            body = String.format(Locale.US, format, Sharing.deviceName, Sharing.shortUrl, linkZappoStore);
                            break;
                        case IMAGE:
                            subject = res.getString(R.string.SHARE_EMAIL_DEVICE_PHOTO_SUBJECT);
                            subject = String.format(Locale.US, subject, Sharing.deviceName);
                            format = res.getString(R.string.SHARE_EMAIL_DEVICE_PHOTO_BODY);
                            body = String.format(Locale.US, format, Sharing.deviceName, linkZappoStore);
                            break;
                        default:
                            subject = res.getString(R.string.SHARE_EMAIL_DEVICE_MUSIC_SUBJECT);
                            // Unlike the MEDIA_SERVER music branch, the creator is passed as it is
                            // here, and %s prints a null value as "null".
                            subject = String.format(Locale.US, subject, mediaItem.getTitle(), mediaItem.getCreator());
                            format = res.getString(R.string.SHARE_EMAIL_DEVICE_MUSIC_BODY);
                            body = String.format(Locale.US, format, mediaItem.getTitle(), mediaItem.getCreator(), linkZappoStore);
                    } // MediaType
                    break;
                case MEDIA_SERVER:
                    switch (type) {
                        case VIDEO:
                            subject = res.getString(R.string.SHARE_EMAIL_LMS_VIDEO_SUBJECT);
                            subject = String.format(Locale.US, subject, Sharing.deviceName);
                            format = res.getString(R.string.SHARE_EMAIL_LMS_VIDEO_BODY);
                            // The media-server video body takes only the short URL and the store
                            // link, with no device name, although its subject still uses the
                            // device name.
                            body = String.format(Locale.US, format, Sharing.shortUrl, linkZappoStore);
                            break;
                        case IMAGE:
                            subject = res.getString(R.string.SHARE_EMAIL_LMS_PHOTO_SUBJECT);
                            subject = String.format(Locale.US, subject, Sharing.deviceName);
                            format = res.getString(R.string.SHARE_EMAIL_LMS_PHOTO_BODY);
                            body = String.format(Locale.US, format, Sharing.deviceName, linkZappoStore);
                            break;
                        default:
                            creator = mediaItem.getCreator();
                            // A null creator is replaced with "<unknown>" before formatting. The
                            // text reuses the DEVICE music resources.
                            if (creator == null) {
                                creator = "<unknown>";
                            }

                            subject = res.getString(R.string.SHARE_EMAIL_DEVICE_MUSIC_SUBJECT);
                            subject = String.format(Locale.US, subject, mediaItem.getTitle(), creator);
                            format = res.getString(R.string.SHARE_EMAIL_DEVICE_MUSIC_BODY);
                            body = String.format(Locale.US, format, mediaItem.getTitle(), creator, linkZappoStore);

                    } // MediaType
                    break;

                case FLICKR:
                    // Own photos name the device in the subject and body. Featured photos carry
                    // the short URL instead, and their subject is used without formatting.
                    if (Sharing.isMyOwnMedia) {
                        subject = res.getString(R.string.SHARE_EMAIL_FLICKR_MY_PHOTO_SUBJECT);
                        subject = String.format(Locale.US, subject, Sharing.deviceName);
                        format = res.getString(R.string.SHARE_EMAIL_FLICKR_MY_PHOTO_BODY);
                        body = String.format(Locale.US, format, Sharing.deviceName, linkZappoStore);
                    }
                    else {
                        subject = res.getString(R.string.SHARE_EMAIL_FLICKR_FEATURED_SUBJECT);
                        format = res.getString(R.string.SHARE_EMAIL_FLICKR_FEATURED_BODY);
                        body = String.format(Locale.US, format, Sharing.shortUrl, linkZappoStore);
                    }
                    break;

                case PICASA:
                    // Same split as FLICKR: the owner's variant uses the device name, and the
                    // featured variant uses the short URL and an unformatted subject.
                    if (Sharing.isMyOwnMedia) {
                        subject = res.getString(R.string.SHARE_EMAIL_PICASA_MY_PHOTO_SUBJECT);
                        subject = String.format(Locale.US, subject, Sharing.deviceName);
                        format = res.getString(R.string.SHARE_EMAIL_PICASA_MY_PHOTO_BODY);
                        body = String.format(Locale.US, format, Sharing.deviceName, linkZappoStore);
                    }
                    else {
                        subject = res.getString(R.string.SHARE_EMAIL_PICASA_FEATURED_SUBJECT);
                        format = res.getString(R.string.SHARE_EMAIL_PICASA_FEATURED_BODY);
                        body = String.format(Locale.US, format, Sharing.shortUrl, linkZappoStore);
                    }
                    break;

                case FACEBOOK:
                    // In the friends' variants the body uses this creator where the owner's
                    // variants use the device name. Both kinds of subject still take the device
                    // name.
                    creator = mediaItem.getCreator();
                    // Any Type other than VIDEO, not only IMAGE, uses the photo strings. Only the
                    // video bodies carry the short URL.
                    if (type == MediaItem.Type.VIDEO) {
                        if (Sharing.isMyOwnMedia) {
                            subject = res.getString(R.string.SHARE_EMAIL_FB_MY_VIDEO_SUBJECT);
                            subject = String.format(Locale.US, subject, Sharing.deviceName);
                            format = res.getString(R.string.SHARE_EMAIL_FB_MY_VIDEO_BODY);
                            body = String.format(Locale.US, format, Sharing.deviceName, Sharing.shortUrl, linkZappoStore);
                        }
                        else {
                            subject = res.getString(R.string.SHARE_EMAIL_FB_FRIENDS_VIDEO_SUBJECT);
                            subject = String.format(Locale.US, subject, Sharing.deviceName);
                            format = res.getString(R.string.SHARE_EMAIL_FB_FRIENDS_VIDEO_BODY);
                            body = String.format(Locale.US, format, creator, Sharing.shortUrl, linkZappoStore);
                        }
                    }
                    else {
                        if (Sharing.isMyOwnMedia) {
                            subject = res.getString(R.string.SHARE_EMAIL_FB_MY_PHOTO_SUBJECT);
                            subject = String.format(Locale.US, subject, Sharing.deviceName);
                            format = res.getString(R.string.SHARE_EMAIL_FB_MY_PHOTO_BODY);
                            body = String.format(Locale.US, format, Sharing.deviceName, linkZappoStore);
                        }
                        else {
                            subject = res.getString(R.string.SHARE_EMAIL_FB_FRIENDS_PHOTO_SUBJECT);
                            subject = String.format(Locale.US, subject, Sharing.deviceName);
                            format = res.getString(R.string.SHARE_EMAIL_FB_FRIENDS_PHOTO_BODY);
                            body = String.format(Locale.US, format, creator, linkZappoStore);
                        }
                    }
                    break;

                case SHOUTCAST:
                    subject = res.getString(R.string.SHARE_EMAIL_SHOUTCAST_SUBJECT);
                    // SHOUTCAST, YOUTUBE and VIDEO_PODCAST subjects take the item title, and their
                    // bodies add the short URL and the store link.
                    subject = String.format(Locale.US, subject, mediaItem.getTitle());
                    format = res.getString(R.string.SHARE_EMAIL_SHOUTCAST_BODY);
                    body = String.format(Locale.US, format, mediaItem.getTitle(), Sharing.shortUrl, linkZappoStore);
                    break;

                case YOUTUBE:
                    subject = res.getString(R.string.SHARE_EMAIL_YOUTUBE_SUBJECT);
                    subject = String.format(Locale.US, subject, mediaItem.getTitle());
                    format = res.getString(R.string.SHARE_EMAIL_YOUTUBE_BODY);
                    body = String.format(Locale.US, format, mediaItem.getTitle(), Sharing.shortUrl, linkZappoStore);
                    break;

                case VIDEO_PODCAST:
                    subject = res.getString(R.string.SHARE_EMAIL_VIDEO_PODCAST_SUBJECT);
                    subject = String.format(Locale.US, subject, mediaItem.getTitle());
                    format = res.getString(R.string.SHARE_EMAIL_VIDEO_PODCAST_BODY);
                    // The podcast body also takes the channel, placed between the title and the
                    // short URL.
                    body = String.format(Locale.US, format, mediaItem.getTitle(), mediaItem.getChannel(), Sharing.shortUrl, linkZappoStore);
                    break;

                default:
                    // Any other app type, including NON_MEDIA, gets the same logo text as a null
                    // item.
                    subject = res.getString(R.string.SHARE_EMAIL_LOGO_SUBJECT);
                    format = res.getString(R.string.SHARE_EMAIL_LOGO_BODY);
                    body = String.format(Locale.US, format, linkZappoStore);
            } // AppType
        }

        // ActivityNotFoundException shows a toast; any other exception is logged and also shows a
        // toast, so the call never throws to the caller.
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            // The message/rfc822 type narrows the chooser to apps that declare they handle email
            // messages.
            emailIntent.setType("message/rfc822");

            if (null != attachment) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
            }

            // The result comes back to the activity's onActivityResult under request code 7723.
            activity.startActivityForResult(Intent.createChooser(emailIntent, CommonUtils.getStringFromRes("ShareMailChoose")), 7723);
            Thread.yield();
        }
        catch (ActivityNotFoundException e) { // No email app is configured
            // Toast.LENGTH_LONG = 1
            Toast.makeText(activity, CommonUtils.getStringFromRes("ShareMailErr"), Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {
            // Only the exception message is logged. The user then sees the same toast as when no
            // email app exists.
            LoggerWrap.getLogger(clazz).error("Email share error: " + e.getMessage());
            Toast.makeText(activity, CommonUtils.getStringFromRes("ShareMailErr"), Toast.LENGTH_LONG).show();
        }
    }

}
