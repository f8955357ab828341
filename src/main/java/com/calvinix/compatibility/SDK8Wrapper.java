package com.calvinix.compatibility;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

/**
 * checkAvailable has no body, so calling it only forces this class to load; callers can try that
 * before using ThumbnailUtils.
 */
public class SDK8Wrapper
{

    /**
     * Create a video thumbnail for a video. May return null if the video is corrupt or the format is not supported.
     * <p/>
     * This method calls the ThumbnailUtils.createVideoThumbnail method. It will catch an OutOfMemoryError if the device does not
     * have enough memory to perform the operation.
     *
     * @param filePath the path of video file
     * @param micro    the desired kind of thumbnail
     */
    public static Bitmap createVideoThumbnail(String filePath, int micro)
    {
        Bitmap bitmap = null;
        try
        {
            bitmap = ThumbnailUtils.createVideoThumbnail(filePath, micro);
        }
        catch (OutOfMemoryError e)
        {
            //We just want to catch the error, there is nothing we can or want to do here.
        }

        // Null both when no thumbnail can be made and when memory ran out; callers cannot tell the
        // two apart.
        return bitmap;
    }

    /**
     * An empty function; calling it checks whether this class can be loaded on the running Android version.
     */
    public static void checkAvailable()
    {

    }

}
