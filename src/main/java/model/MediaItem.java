package model;

import android.net.Uri;

/**
 * One image of an album. position is the selection order, or -1 while not selected; sortOrder is
 * the media id; count and mediaId hold the width and height.
 */
public class MediaItem {
    public Uri uri;
    public int sortOrder;
    public int position = -1;
    public int count;
    public int mediaId;
    public boolean checked;
}
