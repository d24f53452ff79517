/*
 * Builds its layout in code: a full-width text field filled from the launching intent, above a
 * Done button. The edited values are static, so they outlast this activity and are shared by every
 * instance. The result sent back is only RESULT_OK, with no data.
 */
package global.smartalbum.com.images.editpack;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Edits the text given in extra "stringtext"; Done leaves the result in the static fields.
 */
public class TEditTextActivity extends Activity implements View.OnClickListener {
	public static String text = "";
	// The font asset path for the edited text; "" keeps the text's current font.
	public static String fontStyle = "";
	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		editText = new EditText(this);
		editText.setText(getIntent().getStringExtra("stringtext"));
		layout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		Button doneButton = new Button(this);
		doneButton.setText("Done");
		doneButton.setOnClickListener(this);
		layout.addView(doneButton);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		text = editText.getText().toString();
		// fontStyle is public and static and may have been set to null elsewhere; it becomes ""
		// here, which keeps the current font.
		if (fontStyle == null) {
			fontStyle = "";
		}
		setResult(RESULT_OK);
		finish();
	}
}
