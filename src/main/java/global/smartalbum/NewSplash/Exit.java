/*
 * Builds its layout in code: a centred vertical column with a message and two buttons, set as the
 * content view without any layout resource.
 */
package global.smartalbum.NewSplash;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The screen back leads to from home: leave the app, or go back to the home screen.
 */
public class Exit extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);

        TextView message = new TextView(this);
        message.setText("Thank you");
        // The size is in scaled pixels, the unit setTextSize uses by default.
        message.setTextSize(22);
        message.setGravity(Gravity.CENTER);
        root.addView(message);

        Button exitButton = new Button(this);
        exitButton.setText("Exit");
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Finishes this activity and every activity below it in the task that shares its
                // affinity, closing the app's screens.
                finishAffinity();
            }
        });
        root.addView(exitButton);

        Button backButton = new Button(this);
        backButton.setText("Back");
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Finishes only this screen, returning to whichever activity started it.
                finish();
            }
        });
        root.addView(backButton);
        setContentView(root);
    }
}
