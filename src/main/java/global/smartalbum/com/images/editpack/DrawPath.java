/*
 * Plain holder; DrawView reads color and size from each stroke when drawing, so every stroke keeps
 * its own style.
 */
package global.smartalbum.com.images.editpack;

import android.graphics.Path;

/**
 * One finger stroke with its colour and stroke width.
 */
public class DrawPath {
	public Path path;
	public int color;
	public float size;

	public DrawPath(Path path, int color, float size) {
		this.path = path;
		this.color = color;
		this.size = size;
	}
}
