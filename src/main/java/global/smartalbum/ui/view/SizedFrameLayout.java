/*
 * A FrameLayout with no added behaviour: the three constructors pass straight to FrameLayout, so
 * it measures and lays out children exactly as FrameLayout does.
 */
package global.smartalbum.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame that holds the photo editor's canvas layers.
 */
public class SizedFrameLayout extends FrameLayout {

    public SizedFrameLayout(Context context) {
        super(context);
    }

    public SizedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
