/*
 * Plain data holder with public fields and no behaviour; the lists and the bitmap stay null and
 * the numbers zero until other code assigns them.
 */
package global.smartalbum.com.images.editpack;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.ArrayList;

/**
 * The edits kept for one frame: image matrix, drawing, colour adjustments and texts.
 */
public class EditItem {
	public Matrix matrix;
	public ArrayList<DrawPath> paths;
	public int brightness;
	public int contrast;
	public int saturation;
	public ArrayList<TextState> texts;
	public Bitmap bitmap;
	public String path;
	public int rotation;
}
