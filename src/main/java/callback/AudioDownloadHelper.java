/*
 * Declares one app-wide list of track names plus a download call that implementers provide.
 */
package callback;

import java.util.ArrayList;

/**
 * A list of the app's music tracks that can fetch a missing track by name.
 */
public interface AudioDownloadHelper {
    /**
     * Names with extension (e.g. "party.mp3") of the tracks present in the app's music folder.
     */
    static ArrayList<String> downloadedNames = new ArrayList<>();

    void download(String name);
}
