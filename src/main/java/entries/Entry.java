package entries;

import java.util.ArrayList;

import model.MediaItem;

/**
 * A group of selectable images (fileType) with its selected count (fileUri).
 */
public class Entry {
    public ArrayList<MediaItem> fileType = new ArrayList<>();
    public int fileUri;
}
