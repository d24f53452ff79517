/*
 * Builds a label and a seek bar that choose from 1 to 10 seconds per slide. A drag computes the
 * show's total from the number of shown slides and pushes both values to the activity.
 * setDurations lets the activity push values back into the panel, and it needs createView to have
 * run first.
 */
package panels;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import global.smartalbum.ui.activity.VideoMakerActivity;
import global.smartalbum.ui.utils.AppUtils;

import java.util.Locale;

/**
 * The maker's time panel: a bar of 1 to 10 seconds per slide, and the show's total length.
 */
public class TimePanel {

    static final int MAX_SECONDS = 10;

    VideoMakerActivity activity;
    TextView durationText;
    SeekBar slideBar;

    public TimePanel(VideoMakerActivity activity) {
        this.activity = activity;
    }

    public View createView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = AppUtils.dpToPx(8);
        layout.setPadding(pad, pad, pad, pad);
        durationText = new TextView(activity);
        durationText.setTextColor(Color.WHITE);
        slideBar = new SeekBar(activity);
        // Progress 0 to 9 maps to 1 to 10 seconds through the +1 below.
        slideBar.setMax(MAX_SECONDS - 1);
        slideBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    float slide = progress + 1;
                    // The total is the per-slide time times the shown slide count, so 3 s across
                    // 12 slides gives 36 s.
                    float total = slide * AppUtils.shownItems.size();
                    activity.setDurations(slide, total, 0);
                    setDurations(slide, total);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(durationText);
        layout.addView(slideBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * Rounds to the nearest whole second for the bar, so 2.6 s sets progress 2, which is 3 s. The
     * setProgress here fires the listener with fromUser false, so it does not call the activity
     * again. The total is converted to milliseconds for formatTime, so 36 s becomes 36000.
     */
    public void setDurations(float secondsPerFrame, float totalSeconds) {
        durationText.setText(String.format(Locale.US, "%.1f s per slide, total %s", secondsPerFrame, VideoMakerActivity.formatTime((long) (totalSeconds * 1000))));
        slideBar.setProgress(Math.round(secondsPerFrame) - 1);
    }
}
