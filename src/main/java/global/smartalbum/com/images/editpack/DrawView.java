/*
 * Shows a list of freehand strokes and, in state 1, records new ones from touch input. Each
 * ACTION_DOWN starts a DrawPath with the current colour and width and adds it to the list at once.
 * Moves and the final up extend that stroke. onDraw redraws every stroke with its own style
 * through a single shared Paint.
 */
package global.smartalbum.com.images.editpack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Draws the stored strokes; in state 1 each finger stroke adds a new DrawPath.
 */
public class DrawView extends View {
	private ArrayList<DrawPath> paths = new ArrayList<DrawPath>();
	private DrawPath current;
	private int viewState;
	private int paintColor = Color.RED;
	private float paintSize = 8f;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DrawView(Context context, int state, int w, int h) {
		super(context);
		viewState = state;
		setLayoutParams(new FrameLayout.LayoutParams(w, h));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setViewState(int state) {
		viewState = state;
		// A stroke in progress stops growing once the state changes.
		current = null;
	}

	public void clearPaths() {
		paths.clear();
		invalidate();
	}

	/**
	 * Takes a copy of the list, so strokes drawn later do not reach the caller's list.
	 */
	public void setPathArr(ArrayList<DrawPath> pathArr) {
		paths = new ArrayList<DrawPath>();
		if (pathArr != null) {
			paths.addAll(pathArr);
		}
		invalidate();
	}

	public ArrayList<DrawPath> getPaths() {
		// Returns the live list, not a copy: DrawPanel's undo removes from it directly.
		return paths;
	}

	public void setPaintColor(int color) {
		paintColor = color;
	}

	public void setPaintSize(float size) {
		paintSize = size;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (DrawPath p : paths) {
			paint.setColor(p.color);
			paint.setStrokeWidth(p.size);
			canvas.drawPath(p.path, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (viewState != 1) {
			// Returning false lets touches pass to views underneath while drawing is off.
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			current = new DrawPath(new Path(), paintColor, paintSize);
			current.path.moveTo(x, y);
			// Added at once, so the stroke is drawn while the finger is still moving.
			paths.add(current);
			break;
		case MotionEvent.ACTION_MOVE:
			if (current != null) {
				current.path.lineTo(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (current != null) {
				current.path.lineTo(x, y);
				current = null;
			}
			break;
		}
		invalidate();
		// Claiming the DOWN event is what makes the later MOVE and UP events arrive here.
		return true;
	}
}
