/*
 * Builds the drawing tool panel and routes every click through one listener that tells the
 * controls apart by their tags. Swatches carry an Integer colour and size buttons a Float width.
 * The action buttons have no tag, so they are compared by identity. Colour and size go to the
 * DrawView for the next stroke, undo edits the view's live path list, and Apply hands that list to
 * the activity.
 */
package global.smartalbum.com.images.editpack;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The drawing tools: colour, stroke size, undo, cancel and apply.
 */
public class DrawPanel implements View.OnClickListener {
	private static final int[] COLORS = { Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW,
			Color.GREEN, Color.BLUE };
	private static final String[] SIZE_NAMES = { "Thin", "Medium", "Thick" };
	private static final float[] SIZES = { 3f, 6f, 12f };
	private final PhotoEditorActivity activity;
	private final DrawView drawView;
	private final LinearLayout view;
	private final Button undoButton;
	private final Button cancelButton;

	public DrawPanel(PhotoEditorActivity activity, DrawView drawView, int position) {
		this.activity = activity;
		this.drawView = drawView;
		float density = activity.getResources().getDisplayMetrics().density;
		view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		addSwatches(view, this);
		LinearLayout sizes = addRow(view);
		for (int i = 0; i < SIZES.length; i++) {
			// Widths are scaled by screen density, so Medium at density 2.0 is tagged 12 px.
			addButton(sizes, SIZE_NAMES[i]).setTag(SIZES[i] * density);
		}
		LinearLayout actions = addRow(view);
		undoButton = addButton(actions, "Undo");
		cancelButton = addButton(actions, "Cancel");
		addButton(actions, "Apply");
	}

	/** Adds a full-width row to a panel; the text panel uses it too. */
	static LinearLayout addRow(LinearLayout panel) {
		LinearLayout row = new LinearLayout(panel.getContext());
		panel.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return row;
	}

	/** Adds a row of colour swatches, each tagged with its colour. */
	static void addSwatches(LinearLayout panel, View.OnClickListener listener) {
		float density = panel.getResources().getDisplayMetrics().density;
		LinearLayout colors = addRow(panel);
		for (int color : COLORS) {
			View swatch = new View(panel.getContext());
			swatch.setBackgroundColor(color);
			// The int is boxed to Integer, which is how onClick tells a swatch from a size button.
			swatch.setTag(color);
			swatch.setOnClickListener(listener);
			// Zero width with weight 1 shares the row equally among the six swatches.
			colors.addView(swatch, new LinearLayout.LayoutParams(0, (int) (40 * density), 1f));
		}
	}

	private Button addButton(LinearLayout row, String text) {
		Button button = new Button(activity);
		button.setText(text);
		button.setOnClickListener(this);
		row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		return button;
	}

	public View getView() {
		return view;
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (tag instanceof Integer) {
			// Affects only strokes begun after this; each DrawPath keeps the colour it started
			// with.
			drawView.setPaintColor((Integer) tag);
		} else if (tag instanceof Float) {
			drawView.setPaintSize((Float) tag);
		} else if (v == undoButton) {
			ArrayList<DrawPath> paths = drawView.getPaths();
			if (!paths.isEmpty()) {
				// getPaths returns the view's own list, so removing here drops the latest stroke
				// from the view itself.
				paths.remove(paths.size() - 1);
				drawView.invalidate();
			}
		} else if (v == cancelButton) {
			activity.onBackPressed();
		} else {
			activity.applyDrawPaths(drawView.getPaths());
		}
	}
}
