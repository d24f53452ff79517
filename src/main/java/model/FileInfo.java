/*
 * Plain data holder with public fields; coverUri starts null and the numbers start at zero until
 * filled in.
 */
package model;

import android.net.Uri;

/**
 * One album of the album list: the bucket name and id, the cover image's uri and media id, and
 * the selected-count badge.
 */
public class FileInfo {
    public String bucketName;
    public String bucketId;
    public Uri coverUri;
    public int coverId;
    public int selectedCount;
}
