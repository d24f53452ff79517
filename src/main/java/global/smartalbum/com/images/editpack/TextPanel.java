/*
 * Builds a vertical panel of text controls and sends every click back to PhotoEditorActivity.
 * Every child added through addToRow shares this one listener. onClick tells the controls apart by
 * their tag: Integer tags set the text colour, String tags are font asset paths that load a
 * typeface, and untagged views are the Edit and Done buttons or a check box.
 */
package global.smartalbum.com.images.editpack;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.io.IOException;

/**
 * The text tools: edit, colour, the fonts under assets/fonts, texture and italic, done.
 */
public class TextPanel implements View.OnClickListener {
	private final PhotoEditorActivity activity;
	private final LinearLayout view;
	private final Button editButton;
	private final Button doneButton;
	private final CheckBox textureBox;
	private final CheckBox italicBox;

	public TextPanel(PhotoEditorActivity activity) {
		this.activity = activity;
		view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		DrawPanel.addSwatches(view, this);
		LinearLayout fonts = DrawPanel.addRow(view);
		try {
			// Each .ttf file gets a button. The label drops the four-character extension and the
			// tag keeps the full path, so Sans.ttf shows Sans and is tagged fonts/Sans.ttf. If
			// listing fails, the font row stays empty.
			for (String name : activity.getAssets().list("fonts")) {
				if (name.endsWith(".ttf")) {
					Button font = new Button(activity);
					font.setText(name.substring(0, name.length() - 4));
					font.setTag("fonts/" + name);
					addToRow(fonts, font);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		LinearLayout actions = DrawPanel.addRow(view);
		editButton = new Button(activity);
		editButton.setText("Edit");
		addToRow(actions, editButton);
		textureBox = new CheckBox(activity);
		textureBox.setText("Texture");
		addToRow(actions, textureBox);
		italicBox = new CheckBox(activity);
		italicBox.setText("Italic");
		addToRow(actions, italicBox);
		doneButton = new Button(activity);
		doneButton.setText("Done");
		addToRow(actions, doneButton);
	}

	private void addToRow(LinearLayout row, View child) {
		child.setOnClickListener(this);
		// A width of 0 with weight 1 shares each row equally among its children.
		row.addView(child, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
	}

	public View getView() {
		return view;
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (tag instanceof Integer) {
			activity.setSelectedTextColor((Integer) tag);
		} else if (tag instanceof String) {
			String font = (String) tag;
			// createFromAsset throws a RuntimeException for a font it cannot read; the error is
			// printed and the current typeface stays.
			try {
				activity.setTextTypeface(Typeface.createFromAsset(activity.getAssets(), font), font);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		} else if (v == editButton) {
			activity.openTextEditor();
		} else if (v == doneButton) {
			activity.saveTexts();
		} else {
			// The check boxes end up here, being untagged and neither button; both boxes are read,
			// so either click applies the combined style.
			activity.setTextStyle(textureBox.isChecked(), italicBox.isChecked());
		}
	}
}
