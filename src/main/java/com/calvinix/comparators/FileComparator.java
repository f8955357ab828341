/*
 * Orders ContentFile entries so the preferred ones come first: wider first, then taller, then
 * those whose video codec value is 1, then those whose container value is 1. Returning 1 when o1
 * is smaller makes a normal ascending sort put larger files at the front.
 */
package com.calvinix.comparators;

import com.calvinix.model.videopodcast.ContentFile;

import java.util.Comparator;

public class FileComparator implements Comparator<ContentFile>
{
    @Override
    public int compare(ContentFile o1, ContentFile o2)
    {
        if (o1.getWidth() < o2.getWidth())
        {
            return 1;
        }
        if (o1.getWidth() > o2.getWidth())
        {
            return -1;
        }

        if (o1.getHeight() < o2.getHeight())
        {
            return 1;
        }
        if (o1.getHeight() > o2.getHeight())
        {
            return -1;
        }

        // Codec and container only break ties between files of equal size, and each counts only
        // when exactly one of the two files has the value 1.
        if (o1.getVideoCodecInt() != 1 && o2.getVideoCodecInt() == 1)
        {
            return 1;
        }
        if (o1.getVideoCodecInt() == 1 && o2.getVideoCodecInt() != 1)
        {
            return -1;
        }

        if (o1.getContainerInt() != 1 && o2.getContainerInt() == 1)
        {
            return 1;
        }
        if (o1.getContainerInt() == 1 && o2.getContainerInt() != 1)
        {
            return -1;
        }

        // Equal size with the same codec and container status counts as equal, even when the other
        // fields differ.
        return 0;
    }   
}
