/*
 * Shows a progress spinner while a background task walks AppUtils.shownItems in order. For each
 * image it decodes a downsampled copy, crops the centre square, scales it to side pixels and saves
 * it as a JPEG named by its list index. When all frames are written, it opens VideoMakerActivity,
 * passes instaidx on, and closes itself. A failure is logged for that image and never stops the
 * loop.
 */
package global.smartalbum.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ProgressBar;

import global.smartalbum.R;
import global.smartalbum.ui.utils.AppUtils;
import global.smartalbum.ui.utils.PreferenceManager;

import logging.ErrorLogger;

import model.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Turns each selected image, in order, into a square frame QyzxcTmp/<index>.jpg, then opens
 * VideoMakerActivity.
 */
public class SelectImageActivity extends Activity {
    int instaIndex = 0;
    File framesDir;
    int side;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        instaIndex = getIntent().getIntExtra("instaidx", 0);
        framesDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp");
        side = PreferenceManager.getSquareWidth();
        // A zero square width falls back to 1080, so createBitmap never gets a zero size.
        if (side == 0) {
            side = 1080;
        }
        new FramesTask().execute();
    }

    /**
     * Decodes at a power-of-two reduction that still covers the frame; null when the image can't
     * be read.
     */
    Bitmap decode(Status item) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills in only the dimensions, so calculateInSampleSize can choose the
            // reduction before any pixels are loaded.
            options.inJustDecodeBounds = true;
            decode(item, options);
            options.inSampleSize = VideoMakerActivity.calculateInSampleSize(options, side, side);
            options.inJustDecodeBounds = false;
            return decode(item, options);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return null;
        }
    }

    /**
     * A local file when isFile is set, otherwise a content uri.
     */
    Bitmap decode(Status item, BitmapFactory.Options options) throws Exception {
        if (item.isFile) {
            return BitmapFactory.decodeFile(item.path, options);
        }
        InputStream in = getContentResolver().openInputStream(Uri.parse(item.path));
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * The centre square of the source scaled to side; black when there is no source, so the
     * indices stay aligned with shownItems.
     */
    void writeFrame(Bitmap source, int index) {
        Bitmap frame = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);
        if (source != null) {
            // A 4000 by 3000 source gives crop 3000, left 500 and top 0, so the middle 3000 square
            // is scaled into side by side.
            int crop = Math.min(source.getWidth(), source.getHeight());
            int left = (source.getWidth() - crop) / 2;
            int top = (source.getHeight() - crop) / 2;
            canvas.drawBitmap(source, new Rect(left, top, left + crop, top + crop), new Rect(0, 0, side, side), new Paint(Paint.FILTER_BITMAP_FLAG));
            // The source is recycled once it is drawn, so a caller must not use it after passing
            // it here.
            source.recycle();
        }
        try {
            // The name comes from the index, so a frame from an earlier run with the same index is
            // overwritten; a write error is only logged.
            FileOutputStream out = new FileOutputStream(new File(framesDir, index + ".jpg"));
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        frame.recycle();
    }

    class FramesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            framesDir.mkdirs();
            // count is read once, so items added during the run are skipped, and removing items
            // would make get fail.
            int count = AppUtils.shownItems.size();
            for (int i = 0; i < count; i++) {
                writeFrame(decode(AppUtils.shownItems.get(i)), i);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after every frame file has been attempted, so the next
            // screen starts with the folder complete.
            Intent intent = new Intent(SelectImageActivity.this, VideoMakerActivity.class);
            intent.putExtra("instaidx", instaIndex);
            startActivity(intent);
            finish();
        }
    }
}
