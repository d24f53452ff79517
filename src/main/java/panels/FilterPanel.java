/*
 * Builds a horizontally scrolling row of buttons, "None" followed by one per entry in
 * BitmapFilter.NAMES. A click stores the chosen index in the shared AppUtils.filterIndex and asks
 * the activity to refresh its pager, so the slides redraw with that filter.
 */
package panels;

import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import filters.BitmapFilter;
import global.smartalbum.ui.activity.VideoMakerActivity;
import global.smartalbum.ui.utils.AppUtils;

/**
 * The maker's filter panel: "None" and one button per BitmapFilter.
 */
public class FilterPanel {

    VideoMakerActivity activity;

    public FilterPanel(VideoMakerActivity activity) {
        this.activity = activity;
    }

    public View createView() {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        LinearLayout row = new LinearLayout(activity);
        // Starting at -1 puts the "None" button first, and -1 is the filterIndex it stores.
        // Indexes 0 to COUNT-1 read their labels from NAMES.
        for (int i = -1; i < BitmapFilter.COUNT; i++) {
            // The listener can capture only an effectively final local, so each button gets its
            // own fixed copy of the counter.
            final int index = i;
            Button button = new Button(activity);
            button.setText(i == -1 ? "None" : BitmapFilter.NAMES[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.filterIndex = index;
                    activity.refreshPager();
                }
            });
            row.addView(button);
        }
        scroll.addView(row);
        return scroll;
    }
}
