/*
 * Keeps the sticker as a centre, a width and height before rotation, and an angle. It draws the
 * drawable by rotating the canvas around that centre, not by rotating the view. place sizes the
 * sticker on setDrawable or on the first size change. ACTION_DOWN picks a mode (handle, move or
 * none), and each ACTION_MOVE updates the geometry for that mode. select and finishLayout switch
 * the editing frame so that only the touched sibling shows it, and the getters turn the geometry
 * into a bounding box for a renderer.
 */
package global.smartalbum.video.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A sticker on the maker's sticker layer: one finger on the image moves it, dragging the corner
 * handle scales and rotates it around its centre. It fills the layer, so its coordinates are the
 * layer's (and the frame's).
 */
public class SingleFingerView extends FrameLayout {

    static final int MODE_NONE = 0, MODE_MOVE = 1, MODE_HANDLE = 2;

    String viewTag;
    Drawable drawable;
    /**
     * placed stays false until place has run with a real size; until then onDraw and touches do
     * nothing.
     */
    boolean placed;
    boolean editing = true;
    float centerX, centerY, imageWidth, imageHeight, angle;
    int mode = MODE_NONE;
    /**
     * These are captured at ACTION_DOWN, and handle drags scale and turn relative to them rather
     * than step by step, so rounding does not build up over a gesture.
     */
    float lastX, lastY, startDistance, startAngle, startWidth, startHeight, startRotation;
    float handleRadius, minSize;
    Paint framePaint, handlePaint;

    public SingleFingerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Sizes scale with screen density: 12 and 24 dp become 36 and 72 px at density 3.
        handleRadius = 12 * density;
        minSize = 24 * density;
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.WHITE);
        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setColor(Color.WHITE);
    }

    public void setViewTag(String tag) {
        viewTag = tag;
    }

    /**
     * Shows the image at a third of the layer, centred; if the layer has no size yet, the first
     * layout places it.
     */
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        placed = false;
        if (getWidth() > 0) {
            place(getWidth(), getHeight());
        } else if (getParent() instanceof View && ((View) getParent()).getWidth() > 0) {
            place(((View) getParent()).getWidth(), ((View) getParent()).getHeight());
        }
        refresh();
    }

    public BitmapDrawable getBitmapDrawable() {
        return (BitmapDrawable) drawable;
    }

    public void refresh() {
        requestLayout();
        invalidate();
    }

    /**
     * Hides the frame and the handle; a touch on the image shows them again.
     */
    public void finishLayout() {
        editing = false;
        invalidate();
    }

    void place(int width, int height) {
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        // Fits the drawable into a square a third of the shorter side, keeping its aspect. On a
        // 900 by 1500 layer the side is 300: a 200 wide, 100 tall image (ratio 0.5) becomes 300 by
        // 150, and a 100 by 200 one (ratio 2) becomes 150 by 300.
        float side = Math.min(width, height) / 3f;
        // max(1, ...) covers drawables that report -1 or 0 for intrinsic size and avoids dividing
        // by zero.
        float ratio = (float) Math.max(1, drawable.getIntrinsicHeight()) / Math.max(1, drawable.getIntrinsicWidth());
        imageWidth = ratio <= 1 ? side : side / ratio;
        imageHeight = ratio <= 1 ? side * ratio : side;
        centerX = width / 2f;
        centerY = height / 2f;
        angle = 0;
        placed = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first real size places the sticker; later size changes keep the user's position
        // and size.
        if (!placed) {
            place(w, h);
        }
    }

    /**
     * The image's angle in degrees, clockwise. The view itself is not rotated.
     */
    @Override
    public float getRotation() {
        return angle;
    }

    public int getImageWidth() {
        return Math.max(1, Math.round(imageWidth));
    }

    public int getImageHeight() {
        return Math.max(1, Math.round(imageHeight));
    }

    /**
     * Left edge of the rotated image's bounding box, where the renderer draws the rotated bitmap.
     */
    public float getImageX() {
        double r = Math.toRadians(angle);
        // Subtracts half of the rotated bounding box width from the centre. A 200 by 100 image at
        // 90 degrees has a box 100 wide, so the left edge is centerX - 50.
        return centerX - (float) (getImageWidth() * Math.abs(Math.cos(r)) + getImageHeight() * Math.abs(Math.sin(r))) / 2;
    }

    public float getImageY() {
        double r = Math.toRadians(angle);
        return centerY - (float) (getImageWidth() * Math.abs(Math.sin(r)) + getImageHeight() * Math.abs(Math.cos(r))) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable == null || !placed) {
            return;
        }
        float hw = imageWidth / 2, hh = imageHeight / 2;
        canvas.save();
        // Rotating the canvas around the centre lets the image, frame and handle be drawn
        // unrotated; restore undoes the rotation for whatever draws next.
        canvas.rotate(angle, centerX, centerY);
        drawable.setBounds(Math.round(centerX - hw), Math.round(centerY - hh), Math.round(centerX + hw), Math.round(centerY + hh));
        drawable.draw(canvas);
        if (editing) {
            canvas.drawRect(centerX - hw, centerY - hh, centerX + hw, centerY + hh, framePaint);
            canvas.drawCircle(centerX + hw, centerY + hh, handleRadius, handlePaint);
        }
        canvas.restore();
    }

    boolean onHandle(float x, float y) {
        double r = Math.toRadians(angle);
        float hw = imageWidth / 2, hh = imageHeight / 2;
        // Rotates the corner offset (hw, hh) by angle to get the same point onDraw paints the
        // handle at. Touches within twice the drawn radius count, which gives a larger target.
        float hx = centerX + (float) (hw * Math.cos(r) - hh * Math.sin(r));
        float hy = centerY + (float) (hw * Math.sin(r) + hh * Math.cos(r));
        return Math.hypot(x - hx, y - hy) <= 2 * handleRadius;
    }

    boolean onImage(float x, float y) {
        double r = Math.toRadians(angle);
        float dx = x - centerX, dy = y - centerY;
        // Rotates the touch back by the angle into the image's own axes, where the hit test
        // becomes a plain half-size comparison.
        double localX = dx * Math.cos(r) + dy * Math.sin(r);
        double localY = -dx * Math.sin(r) + dy * Math.cos(r);
        return Math.abs(localX) <= imageWidth / 2 && Math.abs(localY) <= imageHeight / 2;
    }

    float angleTo(float x, float y) {
        // Screen y grows downward, so this angle increases clockwise, the same direction
        // canvas.rotate uses.
        return (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
    }

    /**
     * Shows this sticker's frame and handle and hides those of the other stickers.
     */
    void select() {
        ViewGroup layer = (ViewGroup) getParent();
        for (int i = 0; i < layer.getChildCount(); i++) {
            View child = layer.getChildAt(i);
            if (child != this && child instanceof SingleFingerView) {
                ((SingleFingerView) child).finishLayout();
            }
        }
        editing = true;
        invalidate();
    }

    /**
     * A touch away from the image is not taken, so it reaches the stickers below and the pager.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!placed) {
                    return false;
                }
                // The handle is tested first, and only while the frame shows, so a hidden handle's
                // area counts as image or as a miss.
                if (editing && onHandle(x, y)) {
                    mode = MODE_HANDLE;
                    // max(1, ...) avoids dividing by zero when the press lands exactly on the
                    // centre.
                    startDistance = Math.max(1, (float) Math.hypot(x - centerX, y - centerY));
                    startAngle = angleTo(x, y);
                    startWidth = imageWidth;
                    startHeight = imageHeight;
                    startRotation = angle;
                } else if (onImage(x, y)) {
                    mode = MODE_MOVE;
                    lastX = x;
                    lastY = y;
                } else {
                    mode = MODE_NONE;
                    finishLayout();
                    return false;
                }
                select();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_MOVE) {
                    centerX += x - lastX;
                    centerY += y - lastY;
                    lastX = x;
                    lastY = y;
                } else if (mode == MODE_HANDLE) {
                    // Scale is the finger's distance from the centre over the starting distance,
                    // with a floor that keeps the smaller side at least minSize. Starting at 200
                    // by 100 and 100 px, a drag to 50 px gives 0.5, but a minSize of 72 raises it
                    // to 0.72, giving 144 by 72.
                    float scale = Math.max((float) Math.hypot(x - centerX, y - centerY) / startDistance, minSize / Math.min(startWidth, startHeight));
                    imageWidth = startWidth * scale;
                    imageHeight = startHeight * scale;
                    angle = startRotation + angleTo(x, y) - startAngle;
                }
                invalidate();
                return mode != MODE_NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the gesture; the event is claimed only if this view was handling it.
                boolean taken = mode != MODE_NONE;
                mode = MODE_NONE;
                return taken;
        }
        return mode != MODE_NONE;
    }
}
