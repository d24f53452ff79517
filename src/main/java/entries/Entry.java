/*
 * Plain mutable holder; selectedCount is a stored field, not computed from images.
 */
package entries;

import java.util.ArrayList;

import model.MediaItem;

/**
 * A group of selectable images with its selected count.
 */
public class Entry {
    public ArrayList<MediaItem> images = new ArrayList<>();
    public int selectedCount;
}
