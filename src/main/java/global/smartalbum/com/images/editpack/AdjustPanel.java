/*
 * Builds a vertical panel of three labelled SeekBars with Cancel and Apply buttons, and registers
 * itself as the listener for all of them. Every bar change rebuilds a full ColorMatrix from all
 * three bars through the activity's matrix helpers and hands it to the activity as a preview.
 * Apply passes the bar values to applyAdjustment; Cancel goes back.
 */
package global.smartalbum.com.images.editpack;

import android.graphics.ColorMatrix;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Brightness (-100..100), contrast (0..200) and saturation (0..512) bars with a live preview.
 */
public class AdjustPanel implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	private final PhotoEditorActivity activity;
	private final LinearLayout view;
	private final SeekBar brightnessBar;
	private final SeekBar contrastBar;
	private final SeekBar saturationBar;
	private final Button cancelButton;

	public AdjustPanel(PhotoEditorActivity activity) {
		this.activity = activity;
		view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		// Brightness is stored offset by 100 on a 0..200 bar, so progress 100 means 0.
		brightnessBar = addBar("Brightness", 200);
		contrastBar = addBar("Contrast", 200);
		saturationBar = addBar("Saturation", 512);
		LinearLayout actions = new LinearLayout(activity);
		cancelButton = new Button(activity);
		cancelButton.setText("Cancel");
		Button applyButton = new Button(activity);
		applyButton.setText("Apply");
		for (Button b : new Button[] { cancelButton, applyButton }) {
			b.setOnClickListener(this);
			actions.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		}
		view.addView(actions);
	}

	private SeekBar addBar(String name, int max) {
		TextView label = new TextView(activity);
		label.setText(name);
		view.addView(label);
		SeekBar bar = new SeekBar(activity);
		bar.setMax(max);
		bar.setOnSeekBarChangeListener(this);
		view.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return bar;
	}

	public void setAdjustments(int brightness, int contrast, int saturation) {
		// Each setProgress that changes a value fires onProgressChanged, so the preview can run up
		// to three times here. The last run sees all three new values.
		brightnessBar.setProgress(brightness + 100);
		contrastBar.setProgress(contrast);
		saturationBar.setProgress(saturation);
	}

	public View getView() {
		return view;
	}

	/**
	 * Builds the same matrix as the activity's filter, in the same order.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.postConcat(activity.brightnessMatrix(brightnessBar.getProgress() - 100));
		// The preview gets contrast as a factor, so 150 becomes 1.5, while Apply passes the raw
		// progress of 150.
		matrix.postConcat(activity.contrastMatrix(contrastBar.getProgress() / 100f));
		matrix.postConcat(activity.saturationMatrix(saturationBar.getProgress()));
		activity.applyColorMatrix(matrix);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View v) {
		if (v == cancelButton) {
			activity.onBackPressed();
		} else {
			activity.applyAdjustment(brightnessBar.getProgress() - 100, contrastBar.getProgress(),
					saturationBar.getProgress());
		}
	}
}
