/*
 * Plain data; items starts empty rather than null, ready to append to.
 */
package model;

import java.util.ArrayList;

/**
 * The images of one bucket, keyed by its bucket id; selectedCount is how many are selected.
 */
public class Album {
    public String bucketId;
    public ArrayList<MediaItem> items = new ArrayList<>();
    public int selectedCount;
}
