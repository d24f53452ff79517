/*
 * Shows the activity_my_video layout and nothing more: no views are bound and no state is kept.
 */
package global.smartalbum.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import global.smartalbum.R;

public class MyVideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_video);
    }
}
