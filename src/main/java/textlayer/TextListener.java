/*
 * Callbacks that a TextLayer makes to its host: selection and removal, moves as new layout params,
 * taps, editing, and whether text may grow.
 */
package textlayer;

import android.view.View;
import android.widget.FrameLayout;

/**
 * What a TextLayer tells its screen: selection, moves, taps, removal and size checks.
 */
public interface TextListener {
	void onEditDismissed();

	void setTextLayoutParams(FrameLayout.LayoutParams params);

	void setSelectedText(TextLayer textLayer);

	void openTextEditor();

	void removeSelectedText();

	void onTapListener(View view);

	boolean canEnlargeText(boolean enlarge);
}
