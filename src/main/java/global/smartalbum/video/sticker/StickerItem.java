/*
 * Pairs a sticker view with the index passed to the constructor; both are public fields with no
 * further logic.
 */
package global.smartalbum.video.sticker;

/**
 * A sticker placed on the maker's sticker layer, in the order it was added.
 */
public class StickerItem {

    public SingleFingerView view;
    public int index;

    public StickerItem(SingleFingerView view, int index) {
        this.view = view;
        this.index = index;
    }
}
