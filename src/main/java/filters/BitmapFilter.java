/*
 * Applies one of five fixed colour matrices to a bitmap. apply picks the ColorMatrix by index,
 * then draws the source through a ColorMatrixColorFilter onto a blank bitmap of the same size,
 * leaving the source untouched.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Colour filters for the slideshow frames, each a ColorMatrix drawn into a new bitmap.
 */
public class BitmapFilter {

    public static final String[] NAMES = {"Gray", "Sepia", "Invert", "Warm", "Cool"};
    /**
     * Follows NAMES, so indices 0 to COUNT - 1 line up with switch cases 0 to 4.
     */
    public static final int COUNT = NAMES.length;

    Context context;
    Bitmap source;

    public BitmapFilter(Context context, Bitmap source) {
        this.context = context;
        this.source = source;
    }

    /**
     * Returns a new ARGB_8888 bitmap of the source through filter index (see NAMES); alpha is kept.
     * An unknown index gives an unchanged copy, a null source gives null. The flag is not used.
     */
    public Bitmap apply(int index, boolean flag) {
        if (source == null) {
            return null;
        }
        // Starts as the identity matrix, which is what an index with no case leaves in place.
        ColorMatrix matrix = new ColorMatrix();
        switch (index) {
            case 0:
                // Saturation 0 maps each pixel to its luminance, so the frame comes out gray.
                matrix.setSaturation(0);
                break;
            case 1:
                matrix.set(new float[]{
                        0.393f, 0.769f, 0.189f, 0, 0,
                        0.349f, 0.686f, 0.168f, 0, 0,
                        0.272f, 0.534f, 0.131f, 0, 0,
                        0, 0, 0, 1, 0});
                break;
            case 2:
                // Each colour channel becomes 255 minus itself, so red 200 turns to 55; the alpha
                // row keeps alpha as it is.
                matrix.set(new float[]{
                        -1, 0, 0, 0, 255,
                        0, -1, 0, 0, 255,
                        0, 0, -1, 0, 255,
                        0, 0, 0, 1, 0});
                break;
            case 3:
                // Red is scaled up and raised and blue is lowered: red 200 becomes 200 × 1.1 + 25
                // = 245. Results past 255 are clamped.
                matrix.set(new float[]{
                        1.1f, 0, 0, 0, 25,
                        0, 1, 0, 0, 10,
                        0, 0, 0.85f, 0, -10,
                        0, 0, 0, 1, 0});
                break;
            case 4:
                matrix.set(new float[]{
                        0.85f, 0, 0, 0, -10,
                        0, 1, 0, 0, 5,
                        0, 0, 1.1f, 0, 25,
                        0, 0, 0, 1, 0});
                break;
        }
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }
}
