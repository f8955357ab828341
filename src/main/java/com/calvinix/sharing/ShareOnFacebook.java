/*
 * Builds a plain-text share message for a media item from a string-resource template and sends it
 * to the Facebook app. If that app is absent, it opens the Facebook web sharer instead. The
 * template is chosen first by the item's app type, then by its media type and the Sharing flags
 * isMyOwnMedia and willUploadToYoutube. It is filled with the item's title or creator,
 * Sharing.shortUrl, Sharing.deviceName and the SHARE_LINK resource. These Sharing values are read
 * at call time, so they must be set before send runs.
 */
package com.calvinix.sharing;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.calvinix.R;
import com.calvinix.common.CommonActivity;
import com.calvinix.model.MediaItem;
import com.calvinix.utils.LoggerWrap;

import java.util.Locale;

public class ShareOnFacebook
{
  /**
   * Used only to name the logger in the final catch.
   */
  protected static final Class<?> clazz = ShareOnFacebook.class;

  /**
   * A null mediaItem yields the generic SHARE_GOOGLE_LOGO message holding only share_url, and so
   * does an item whose app type matches none of the cases. Every branch assigns body before the
   * try block, so the intent always carries text.
   */
  public static void send(CommonActivity activity, MediaItem mediaItem)
  {
    String share_url, body, videoTitle, googleTemplate;
    // Request code handed back with the activity result; it differs from the Google+ sender's
    // code. FragmentActivity takes only the lower 16 bits, as for each sender's code.
    final int REQ_CODE = 7723;

    Resources res = activity.getResources();

    // Each template is a String.format pattern. A changed resource must keep the same number and
    // order of format slots as the arguments passed to it below.
    share_url = res.getString(R.string.SHARE_LINK);

    if (mediaItem == null)
    {
      googleTemplate = res.getString(R.string.SHARE_GOOGLE_LOGO);
      body = String.format(Locale.US, googleTemplate, share_url);
    }
    else
    {
      MediaItem.Type mediaType = mediaItem.getType();
      MediaItem.AppType appType = mediaItem.getAppType();
      // NON_MEDIA is named by no case below, so a null app type reaches the default logo message
      // instead of a NullPointerException from switching on null.
      if (appType == null) { appType = MediaItem.AppType.NON_MEDIA; }

      String creator = null;

      videoTitle = mediaItem.getTitle();

      switch (appType)
      {
        case YOUTUBE:
          googleTemplate = res.getString(R.string.SHARE_GOOGLE_YOUTUBE);
          body = String.format(Locale.US, googleTemplate, videoTitle, Sharing.shortUrl, share_url);
        break;

        case FACEBOOK:
          // Any media type other than VIDEO, including null, takes one of the two photo templates.
          if (mediaType == MediaItem.Type.VIDEO)
          {
            if (Sharing.isMyOwnMedia)
            {
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_FB_MY_VIDEO);
              body = String.format(Locale.US, googleTemplate, Sharing.shortUrl, share_url);
            }
            else
            {
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_FB_FRIENDS_VIDEO);
              body = String.format(Locale.US, googleTemplate, Sharing.shortUrl, share_url);
            }
          }
          else
          {
            if (Sharing.isMyOwnMedia)
            {
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_FB_MY_PHOTO);
              body = String.format(Locale.US, googleTemplate, share_url);
            }
            else
            {
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_FB_FRIENDS_PHOTO);
              body = String.format(Locale.US, googleTemplate, share_url);
            }
          }
        break;

        case FLICKR:
          creator = mediaItem.getCreator();

          if (Sharing.isMyOwnMedia)
          {
            googleTemplate = res.getString(R.string.SHARE_GOOGLE_FLICKR_MY_PHOTO);
            body = String.format(Locale.US, googleTemplate, share_url);
          }
          else
          {
            googleTemplate = res.getString(R.string.SHARE_GOOGLE_FLICKR_FEATURED);
            body = String.format(Locale.US, googleTemplate, Sharing.shortUrl, share_url);
          }
        break;

        case PICASA:
          creator = mediaItem.getCreator();

          if (Sharing.isMyOwnMedia)
          {
            googleTemplate = res.getString(R.string.SHARE_GOOGLE_PICASA_MY_PHOTO);
            body = String.format(Locale.US, googleTemplate, share_url);
          }
          else
          {
            googleTemplate = res.getString(R.string.SHARE_GOOGLE_PICASA_FEATURED);
            body = String.format(Locale.US, googleTemplate, Sharing.shortUrl, share_url);
          }
        break;

        case DEVICE:
          switch (mediaType) // kind of media placed on the device
          {
            case VIDEO:
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_DEVICE_VIDEO);
              // The first argument is ": " plus Sharing.shortUrl only when willUploadToYoutube is
              // set, for example ": abc" for a short URL abc; otherwise that slot gets no text.
              body = String.format(Locale.US, googleTemplate, Sharing.willUploadToYoutube ? ": " + Sharing.shortUrl : "", share_url);
            break;

            case IMAGE:
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_DEVICE_PHOTO);
              body = String.format(Locale.US, googleTemplate, share_url);
            break;

            default: // ok - it's music
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_DEVICE_MUSIC);
              // Unlike the MEDIA_SERVER music case, no placeholder replaces a null creator here.
              body = String.format(Locale.US, googleTemplate, videoTitle, mediaItem.getCreator(), Sharing.deviceName, share_url);
          }
        break;

        case MEDIA_SERVER:
          switch (mediaType) // kind of media streamed by LMS
          {
            case VIDEO:
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_LMS_VIDEO);
              body = String.format(Locale.US, googleTemplate, Sharing.shortUrl, share_url);
              break;

            case IMAGE:
              googleTemplate = res.getString(R.string.SHARE_GOOGLE_LMS_PHOTO);
              body = String.format(Locale.US, googleTemplate, share_url);
              break;

            default: // ok - it's music
              creator = mediaItem.getCreator();
              // Only this case substitutes placeholder text for a null creator.
              if (creator == null) { creator = "<unknown>"; }

              googleTemplate = res.getString(R.string.SHARE_GOOGLE_LMS_MUSIC);
              body = String.format(Locale.US, googleTemplate, videoTitle, creator, share_url);
          }
        break;

        case SHOUTCAST:
          googleTemplate = res.getString(R.string.SHARE_GOOGLE_SHOUTCAST);
          body = String.format(Locale.US, googleTemplate, videoTitle, Sharing.shortUrl, Sharing.deviceName, share_url);
        break;

        case VIDEO_PODCAST:
          googleTemplate = res.getString(R.string.SHARE_GOOGLE_VIDEO_PODCAST);
          // Only the title and the short URL fill this template; share_url is not passed.
          body = String.format(Locale.US, googleTemplate, videoTitle, Sharing.shortUrl);
        break;

        default:
          googleTemplate = res.getString(R.string.SHARE_GOOGLE_LOGO);
          body = String.format(Locale.US, googleTemplate, share_url);
      }
    }

    try
    {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.putExtra(Intent.EXTRA_TEXT, body);
      shareIntent.setType("text/plain");

      // This restricts the send to the Facebook app. If it is not installed,
      // startActivityForResult throws ActivityNotFoundException and the first catch takes over.
      shareIntent.setPackage("com.facebook.katana");

      activity.startActivityForResult(shareIntent, REQ_CODE);

      Thread.yield();
    }
    catch (ActivityNotFoundException ex)
    {
      // The whole message, not just a link, is percent-encoded with Uri.encode and passed as the u
      // parameter. An exception thrown here leaves the method, because the next catch covers only
      // the try block.
      Intent is = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(body)));
      activity.startActivityForResult(is, REQ_CODE);
    }
    catch (Exception e)
    {
      // Any other failure is only logged, with no message shown to the user.
      LoggerWrap.getLogger(clazz).error("Facebook share error: " + e.getMessage());
    }
  }
}
