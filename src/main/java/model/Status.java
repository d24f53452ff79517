package model;

/**
 * One selected image, in the order the user picked it: failed holds that order, label the image's
 * uri or path, and visible tells a local file path (true) from a content uri (false).
 */
public class Status {
    public int retries;
    public int completed;
    public String label;
    public int total;
    public boolean visible;
    public int failed;
    public boolean enabled;

    public int getFailed() {
        return failed;
    }
}
