/*
 * Draws two vertical and two horizontal half-transparent white lines that split the bounds
 * rectangle into a three-by-three grid. Callers pass the rectangle through setGridBounds, which
 * also asks for a redraw. Until then onDraw draws nothing.
 */
package global.smartalbum.com.images.editpack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rule-of-thirds guide lines drawn inside the given bounds.
 */
public class IGridLines extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF bounds;

	public IGridLines(Context context) {
		this(context, null);
	}

	public IGridLines(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IGridLines(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		paint.setColor(0x80FFFFFF);
		paint.setStrokeWidth(1f);
	}

	public void setGridBounds(RectF bounds) {
		// Only the reference is stored, so later edits to the same rectangle show up only after
		// another invalidate.
		this.bounds = bounds;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bounds == null) {
			return;
		}
		// i = 1 and 2 place lines at one and two thirds; for bounds 0 to 300 wide, the vertical
		// lines fall at x = 100 and x = 200.
		for (int i = 1; i < 3; i++) {
			float x = bounds.left + bounds.width() * i / 3f;
			float y = bounds.top + bounds.height() * i / 3f;
			canvas.drawLine(x, bounds.top, x, bounds.bottom, paint);
			canvas.drawLine(bounds.left, y, bounds.right, y, paint);
		}
	}
}
