/*
 * Implemented by ImagePagerAdapter.VideosFragment, which drops the row and refreshes its list.
 */
package callback;

/**
 * Told by the video list when the user has deleted the video at a row.
 */
public interface VideoActionListener {
    void onVideoDeleted(int position);
}
