/*
 * Builds a black full-screen frame around a VideoView with media controls and starts playing the
 * path in extra videourl at once. The fromactivity extra is kept so the back key can choose where
 * to go.
 */
package global.smartalbum.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import global.smartalbum.ui.imagealbumselection.MainActivity;

/**
 * Plays a video file (extra "videourl"). Opened by the maker ("fromactivity" "vmaker"), back leads
 * to the list of videos; otherwise back just closes it.
 */
public class VideoViewActivity extends Activity {

    String fromActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromActivity = getIntent().getStringExtra("fromactivity");
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        VideoView videoView = new VideoView(this);
        layout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(layout);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoPath(getIntent().getStringExtra("videourl"));
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        if ("vmaker".equals(fromActivity)) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes the activities above an existing MainActivity, so back returns
            // there instead of stepping through the maker screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // finish runs in both cases, so this screen never stays in the back stack.
        finish();
    }
}
