/*
 * Plain data; a new item starts unselected, with selectionIndex -1, checked false and zero size.
 */
package model;

import android.net.Uri;

/**
 * One image of an album. selectionIndex is the selection order, or -1 while not selected; imageId
 * is the media id.
 */
public class MediaItem {
    public Uri uri;
    public int imageId;
    public int selectionIndex = -1;
    public int width;
    public int height;
    public boolean checked;
}
