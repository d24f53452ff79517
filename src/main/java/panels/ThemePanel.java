package panels;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import global.smartalbum.R;
import global.smartalbum.ui.activity.VideoMakerActivity;
import global.smartalbum.ui.utils.AppUtils;

import java.io.File;
import java.util.Arrays;

/**
 * The maker's theme panel: "None" and a thumbnail of each frame overlay in the app folder's Themes.
 */
public class ThemePanel {

    Activity context;
    VideoMakerActivity activity;

    public ThemePanel(Activity context, VideoMakerActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    public View createView() {
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        LinearLayout row = new LinearLayout(context);
        Button none = new Button(context);
        none.setText("None");
        none.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(null);
            }
        });
        row.addView(none);
        // listFiles returns null when the folder is missing or unreadable, and the check below
        // then leaves only "None".
        File[] files = new File(Environment.getExternalStorageDirectory().getPath() + "/" + context.getResources().getString(R.string.app_folder_name) + "/Themes").listFiles();
        if (files != null) {
            // File compares by path, so within one folder the thumbnails appear in name order.
            Arrays.sort(files);
            int size = AppUtils.dpToPx(64);
            int margin = AppUtils.dpToPx(4);
            for (final File file : files) {
                // Skips the .nomedia marker that hides the folder from media scanners.
                if (file.getName().equals(".nomedia")) {
                    continue;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 8 decodes at an eighth of the width and height, so a 1080x1920
                // overlay becomes 135x240. That is enough for a 64dp tile and uses far less
                // memory.
                options.inSampleSize = 8;
                Bitmap thumb = BitmapFactory.decodeFile(file.getPath(), options);
                // Files that do not decode as images are left out, so no empty tile appears.
                if (thumb == null) {
                    continue;
                }
                ImageView imageView = new ImageView(context);
                imageView.setBackgroundColor(Color.GRAY);
                imageView.setImageBitmap(thumb);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        choose(file.getPath());
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(margin, margin, margin, margin);
                row.addView(imageView, params);
            }
        }
        scroll.addView(row);
        return scroll;
    }

    void choose(String path) {
        AppUtils.themePath = path == null ? null : "file://" + path;
        activity.refreshPager();
    }
}
