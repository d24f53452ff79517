/*
 * Animates a filled circle from the point given to startFromLocation out to the farthest corner
 * over 400 ms, then fills the whole view. The state goes to 1 when the animation starts, and to 2
 * when it ends or when setToFinishedFrame jumps there. Each real change redraws and is reported to
 * the listener; a repeat of the same state is ignored. Nothing is drawn while the state is 0.
 */
package global.smartalbum.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * Reveals its fill colour in a circle growing from a point; state 1 while growing, 2 when full.
 */
public class RevealBackgroundView extends View {
    private static final int STATE_NOT_STARTED = 0;
    private static final int STATE_FILL_STARTED = 1;
    private static final int STATE_FINISHED = 2;

    private static final int FILL_TIME = 400;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = STATE_NOT_STARTED;
    private int startX, startY;
    private float currentRadius;
    private ValueAnimator revealAnimator;
    private OnStateChangeListener onStateChangeListener;

    public RevealBackgroundView(Context context) {
        super(context);
    }

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RevealBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFillPaintColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    public void startFromLocation(int[] location) {
        changeState(STATE_FILL_STARTED);
        // location holds x then y in this view's own coordinates, since drawCircle uses them
        // directly.
        startX = location[0];
        startY = location[1];
        // The end radius reaches the farthest corner. From (100, 200) in a 400 by 800 view it is
        // hypot(300, 600), about 671, so the circle covers everything when it stops.
        float endRadius = (float) Math.hypot(Math.max(startX, getWidth() - startX), Math.max(startY, getHeight() - startY));
        revealAnimator = ValueAnimator.ofFloat(0, endRadius);
        revealAnimator.setDuration(FILL_TIME);
        // Accelerating, so the circle grows slowly at first and fastest at the end.
        revealAnimator.setInterpolator(new AccelerateInterpolator());
        revealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentRadius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                changeState(STATE_FINISHED);
            }
        });
        revealAnimator.start();
    }

    public void setToFinishedFrame() {
        if (revealAnimator != null) {
            // Cancelling a running animator also fires onAnimationEnd, which already sets state 2;
            // the same-state check in changeState keeps the listener from hearing it twice.
            revealAnimator.cancel();
        }
        changeState(STATE_FINISHED);
    }

    private void changeState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        invalidate();
        if (onStateChangeListener != null) {
            onStateChangeListener.onStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == STATE_FINISHED) {
            // The finished state draws a plain rectangle, so the view stays filled without a
            // radius.
            canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        } else if (state == STATE_FILL_STARTED) {
            canvas.drawCircle(startX, startY, currentRadius, fillPaint);
        }
    }

    public interface OnStateChangeListener {
        void onStateChanged(int state);
    }
}
