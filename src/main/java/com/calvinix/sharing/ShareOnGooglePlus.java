/*
 * Builds the same template-based share message as the Facebook sender and sends it to the Google+
 * app, optionally with a local file attached. The title is first cut to 80 characters, then the
 * text is chosen by app type, media type and the Sharing flags. When Sharing.willAddAttachment is
 * set, the intent also carries an EXTRA_STREAM file URI. There is no web fallback. If the app is
 * missing or the send fails, a toast built from the ShareGooglePlusErr string is shown, and
 * unexpected errors are also logged.
 */
package com.calvinix.sharing;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import com.calvinix.R;
import com.calvinix.common.CommonActivity;
import com.calvinix.model.MediaItem;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

import java.util.Locale;

public class ShareOnGooglePlus
{
  /**
   * Used only to name the logger in the final catch.
   */
  protected static final Class<?> clazz = ShareOnGooglePlus.class;

  /**
   * share_url starts as the SHARE_LINK resource and is then overwritten by the formatted message.
   * After the branches it holds the full text sent as EXTRA_TEXT, not a bare link.
   */
  public static void send(CommonActivity activity, MediaItem mediaItem)
  {
    String videoTitle, share_url, googleTemplate;
    // Returned with this share's activity result. 2123 differs from the Facebook sender's 7723, so
    // a result handler can tell the two apart by code.
    final int REQ_CODE = 2123;
    // Stays null unless an item is given and willAddAttachment is set; null means no EXTRA_STREAM
    // is added.
    Uri deviceMediaAttachment = null;

    Resources res = activity.getResources();

    share_url = res.getString(R.string.SHARE_LINK);

    if (mediaItem == null)
    {
      googleTemplate = res.getString(R.string.SHARE_GOOGLE_LOGO);
      share_url = String.format(Locale.US, googleTemplate, share_url);
    }
    else
    {
      MediaItem.Type mediaType = mediaItem.getType();
      String creator = null;
      videoTitle = mediaItem.getTitle();

      // Only this sender truncates. A 100-character title keeps characters 0 to 79, and a title of
      // exactly 80 comes back whole.
      try { videoTitle = videoTitle.substring(0, 80); } // cut the title to 80 characters
      catch (StringIndexOutOfBoundsException ex) { /* shorter titles stay as they are */ }

      if (Sharing.willAddAttachment)
      {
        deviceMediaAttachment = Uri.parse("file://" + Sharing.attachmentAddress);
      }

      MediaItem.AppType appType = mediaItem.getAppType();
      // A null app type falls through to the default logo message instead of failing in the
      // switch.
      if (appType == null) { appType = MediaItem.AppType.NON_MEDIA; }

      switch (appType)
      {
        case YOUTUBE:
          googleTemplate = res.getString(R.string.SHARE_GOOGLE_YOUTUBE);
          share_url = String.format(Locale.US, googleTemplate, videoTitle, Sharing.shortUrl, share_url);
        break;

        case FACEBOOK:
          // Any non-VIDEO media type, including null, uses the photo templates.
          if (mediaType == MediaItem.Type.VIDEO)
          {
            if (Sharing.isMyOwnMedia)
            {
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_FB_MY_VIDEO);
              share_url = String.format(Locale.US, googleTemplate, Sharing.shortUrl, share_url);
            }
            else
            {
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_FB_FRIENDS_VIDEO);
              share_url = String.format(Locale.US, googleTemplate, Sharing.shortUrl, share_url);
            }
          }
          else
          {
            if (Sharing.isMyOwnMedia)
            {
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_FB_MY_PHOTO);
              share_url = String.format(Locale.US, googleTemplate, share_url);
            }
            else
            {
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_FB_FRIENDS_PHOTO);
              share_url = String.format(Locale.US, googleTemplate, share_url);
            }
          }
        break;

        case FLICKR:
          creator = mediaItem.getCreator();

          if (Sharing.isMyOwnMedia)
          {
            googleTemplate = res.getString(R.string.SHARE_GOOGLE_FLICKR_MY_PHOTO);
            share_url = String.format(Locale.US, googleTemplate, share_url);
          }
          else
          {
            googleTemplate = res.getString(R.string.SHARE_GOOGLE_FLICKR_FEATURED);
            share_url = String.format(Locale.US, googleTemplate, Sharing.shortUrl, share_url);
          }
        break;

        case PICASA:
          creator = mediaItem.getCreator();

          if (Sharing.isMyOwnMedia)
          {
            googleTemplate = res.getString(R.string.SHARE_GOOGLE_PICASA_MY_PHOTO);
            share_url = String.format(Locale.US, googleTemplate, share_url);
          }
          else
          {
            googleTemplate = res.getString(R.string.SHARE_GOOGLE_PICASA_FEATURED);
            share_url = String.format(Locale.US, googleTemplate, Sharing.shortUrl, share_url);
          }
        break;

        case DEVICE:
          switch (mediaType) // kind of media placed on the device
          {
            case VIDEO:
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_DEVICE_VIDEO);
              // The short URL, prefixed with ": ", appears only when willUploadToYoutube is set;
              // otherwise the first slot gets no text.
              share_url = String.format(Locale.US, googleTemplate, Sharing.willUploadToYoutube ? ": " + Sharing.shortUrl : "", share_url);
            break;

            case IMAGE:
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_DEVICE_PHOTO);
              share_url = String.format(Locale.US, googleTemplate, share_url);
            break;

            default: // ok - it's music
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_DEVICE_MUSIC);
              // The creator goes in unchanged here, while the MEDIA_SERVER music case swaps a null
              // creator for "<unknown>".
              share_url = String.format(Locale.US, googleTemplate, videoTitle, mediaItem.getCreator(), Sharing.deviceName, share_url);
          }
        break;

        case MEDIA_SERVER:
          switch (mediaType) // kind of media streamed by LMS
          {
            case VIDEO:
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_LMS_VIDEO);
              share_url = String.format(Locale.US, googleTemplate, Sharing.shortUrl, share_url);
            break;

            case IMAGE:
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_LMS_PHOTO);
              share_url = String.format(Locale.US, googleTemplate, share_url);
            break;

            default: // ok - it's music
              creator = mediaItem.getCreator();
              if (creator == null) { creator = "<unknown>"; }

              googleTemplate = res.getString(R.string.SHARE_GOOGLE_LMS_MUSIC);
              share_url = String.format(Locale.US, googleTemplate, videoTitle, creator, share_url);
          }
        break;

        case SHOUTCAST:
          googleTemplate = res.getString(R.string.SHARE_GOOGLE_SHOUTCAST);
          share_url = String.format(Locale.US, googleTemplate, videoTitle, Sharing.shortUrl, Sharing.deviceName, share_url);
        break;

        case VIDEO_PODCAST:
          googleTemplate = res.getString(R.string.SHARE_GOOGLE_VIDEO_PODCAST);
          // Only the truncated title and the short URL are used here; share_url is not passed.
          share_url = String.format(Locale.US, googleTemplate, videoTitle, Sharing.shortUrl);
        break;

        default:
          googleTemplate = res.getString(R.string.SHARE_GOOGLE_LOGO);
          share_url = String.format(Locale.US, googleTemplate, share_url);
      }
    }

    try
    {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.putExtra(Intent.EXTRA_TEXT, share_url);
      shareIntent.setType("text/plain");
      // Restricts the send to the Google+ app. A missing app raises ActivityNotFoundException from
      // startActivityForResult.
      shareIntent.setPackage("com.google.android.apps.plus");

      if (deviceMediaAttachment != null)
      {
        // The file URI is added only when the attachment branch above built one.
        shareIntent.putExtra(Intent.EXTRA_STREAM, deviceMediaAttachment);
      }

      activity.startActivityForResult(shareIntent, REQ_CODE);
      Thread.yield();
    }
    catch (ActivityNotFoundException ex)
    {
      // The error text is looked up by resource name through CommonUtils and shown as a long
      // toast; nothing is logged for a missing app.
      Toast.makeText(activity, CommonUtils.getStringFromRes("ShareGooglePlusErr"), Toast.LENGTH_LONG).show();
    }
    catch (Exception e)
    {
      // Other failures are both logged and reported to the user with the same toast.
      LoggerWrap.getLogger(clazz).error("Google+ share error: " + e.getMessage());
      Toast.makeText(activity, CommonUtils.getStringFromRes("ShareGooglePlusErr"), Toast.LENGTH_LONG).show();
    }
  }
}
