/*
 * Plain data holder; params is FrameLayout layout data, so it fits only a view placed inside a
 * FrameLayout.
 */
package global.smartalbum.com.images.editpack;

import android.widget.FrameLayout;

/**
 * A saved text layer: position and box, rotation, colour, text and font asset path.
 */
public class TextState {
	public FrameLayout.LayoutParams params;
	public float rotation;
	public int color;
	public String text;
	public String fontStyle;
}
