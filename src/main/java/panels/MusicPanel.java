/*
 * Builds a panel with four choice buttons, a label for the track name and an offset seek bar.
 * createView must run before setAudio or showName, because both use the views it creates. Choices
 * are passed to the activity, which reports the chosen track back through setAudio. Dragging the
 * bar seeks the activity's playback and rewrites the label. audioName is the state that setAudio
 * and the label share.
 */
package panels;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import global.smartalbum.ui.activity.VideoMakerActivity;
import global.smartalbum.ui.utils.AppUtils;

/**
 * The maker's music panel: pick a device song or an app track, the default track or none, and the
 * start offset in the track.
 */
public class MusicPanel {

    /**
     * The index order matters, because choose maps button index 0 to 3 onto its four actions in
     * this order.
     */
    static final String[] CHOICES = {"Device Songs", "App Music", "Default", "None"};

    VideoMakerActivity activity;
    TextView nameText;
    SeekBar offsetBar;
    String audioName;

    public MusicPanel(VideoMakerActivity activity) {
        this.activity = activity;
    }

    public View createView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = AppUtils.dpToPx(8);
        layout.setPadding(pad, pad, pad, pad);
        LinearLayout row = new LinearLayout(activity);
        for (int i = 0; i < CHOICES.length; i++) {
            final int choice = i;
            Button button = new Button(activity);
            button.setText(CHOICES[i]);
            button.setTextSize(12);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(choice);
                }
            });
            // A width of 0 with weight 1 splits the row equally among the four buttons, and -2 is
            // WRAP_CONTENT for the height.
            row.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
        }
        nameText = new TextView(activity);
        nameText.setTextColor(Color.WHITE);
        offsetBar = new SeekBar(activity);
        offsetBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in setAudio also fires this listener, with fromUser false, so only
                // real drags seek the activity and nothing loops back into it.
                if (fromUser) {
                    activity.setPlayPosition(progress);
                    showName(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(row);
        layout.addView(nameText);
        layout.addView(offsetBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Starts in the "No music" state with a bar of max 0.
        setAudio(null, null, 0, 0);
        return layout;
    }

    /**
     * Choice 0 opens the device songs (picker index 1, with search), 1 the app's track list
     * (index 0).
     */
    void choose(int choice) {
        if (choice == 0) {
            activity.openAudioPicker(1);
        } else if (choice == 1) {
            activity.openAudioPicker(0);
        } else if (choice == 2) {
            activity.playDefaultMusic();
        } else {
            activity.resetAudio();
            // Resets the label and the bar here as well as in the activity.
            setAudio(null, null, 0, 0);
        }
    }

    /**
     * Position and duration are in milliseconds, the unit formatTime takes. A negative duration is
     * clamped to a bar max of 0, and SeekBar clamps the progress to the max. For example, duration
     * 180000 and position 30000 put the thumb a sixth of the way along and the label reads the
     * name, then "from", then formatTime(30000).
     */
    public void setAudio(String path, String name, int position, int duration) {
        audioName = name;
        offsetBar.setMax(Math.max(duration, 0));
        offsetBar.setProgress(position);
        showName(position);
    }

    void showName(int position) {
        // A null name shows "No music" whatever the position.
        nameText.setText(audioName == null ? "No music" : audioName + "  from " + VideoMakerActivity.formatTime(position));
    }
}
