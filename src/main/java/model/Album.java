package model;

import java.util.ArrayList;

/**
 * The images of one bucket, keyed by the bucket id in albumName; count is how many are selected.
 */
public class Album {
    public String albumName;
    public ArrayList<MediaItem> items = new ArrayList<>();
    public int count;
}
