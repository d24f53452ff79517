package model;

import android.net.Uri;

/**
 * One album of the album list: the bucket name (mimeType), the bucket id (fileName), the cover
 * image's uri and media id (fileUri, fileSize) and the selected-count badge (fileType).
 */
public class FileInfo {
    public String mimeType;
    public String fileName;
    public Uri fileUri;
    public int fileSize;
    public int fileType;
}
