/*
 * Plain data with public fields and no checks; getSelectionIndex only returns selectionIndex, so
 * sorting by it gives the pick order.
 */
package model;

/**
 * One selected image, in the order the user picked it: selectionIndex holds that order, path the
 * image's uri or path, and isFile tells a local file path (true) from a content uri (false).
 * indexId is a running record id; imageId is the media id, or -1.
 */
public class Status {
    public int indexId;
    public int imageId;
    public String path;
    public int total;
    public boolean isFile;
    public int selectionIndex;
    public boolean enabled;

    public int getSelectionIndex() {
        return selectionIndex;
    }
}
