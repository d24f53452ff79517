/*
 * Plain data holder; all three fields start null.
 */
package model;

import android.net.Uri;

/**
 * A video of the app: its content uri, its file name and its file path.
 */
public class ShareItem {
    public Uri uri;
    public String title;
    public String path;
}
