/*
 * Shows each slide frame from the maker's temporary folder as a full-page ImageView. Frames load
 * through the ImageLoader with both caches off and a post-processor that composes the current
 * theme and filter from AppUtils. Each page therefore reflects the settings in force when it is
 * instantiated. The page count comes from AppUtils.shownItems and page n loads n.jpg, so the list
 * and the folder's numbering must stay in step.
 */
package adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import filters.BitmapFilter;
import global.smartalbum.R;
import global.smartalbum.ui.activity.VideoMakerActivity;
import global.smartalbum.ui.utils.AppUtils;

/**
 * The maker's pager: one page per frame in QyzxcTmp, with the chosen theme and filter; a tap opens
 * the photo editor on that frame.
 */
public class PreviewPagerAdapter extends PagerAdapter {

    VideoMakerActivity activity;
    ImageLoader imageLoader;
    String framesDir;
    DisplayImageOptions options;

    public PreviewPagerAdapter(VideoMakerActivity activity, ImageLoader imageLoader) {
        this.activity = activity;
        this.imageLoader = imageLoader;
        // Built once here; the file names under it are the page positions: 0.jpg, 1.jpg and so on.
        framesDir = Environment.getExternalStorageDirectory().getPath() + "/" + activity.getResources().getString(R.string.app_folder_name) + "/QyzxcTmp";
        // Neither cache keeps the picture, and every display passes through decorate.
        options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).postProcessor(new BitmapProcessor() {
            @Override
            public Bitmap process(Bitmap bitmap) {
                return decorate(bitmap);
            }
        }).build();
    }

    /**
     * Draws the theme overlay over the frame, then filters both together, as the preview and the
     * renderer do.
     */
    Bitmap decorate(Bitmap bitmap) {
        if (AppUtils.themePath != null) {
            Bitmap theme = BitmapFactory.decodeFile(AppUtils.themePath.replace("file://", ""));
            if (theme != null) {
                // Decoded bitmaps can be immutable and Canvas needs a mutable one, so the frame is
                // copied before drawing on it.
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                // A null source rect draws the whole theme, stretched to cover the frame exactly.
                new Canvas(bitmap).drawBitmap(theme, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            }
        }
        // -1 means no filter is chosen; any other value goes to BitmapFilter, where an index with
        // no case gives an unchanged copy.
        if (AppUtils.filterIndex != -1) {
            bitmap = new BitmapFilter(activity, bitmap).apply(AppUtils.filterIndex, false);
        }
        return bitmap;
    }

    @Override
    public int getCount() {
        return AppUtils.shownItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at creation is the frame index handed to the editor.
                activity.openPhotoEditor(position);
            }
        });
        container.addView(imageView);
        String uri = "file://" + framesDir + "/" + position + ".jpg";
        // An edited frame keeps its file name: drop the old picture from the caches, so the pager
        // and the later preview and render all load the new one.
        DiskCacheUtils.removeFromCache(uri, imageLoader.getDiskCache());
        MemoryCacheUtils.removeFromCache(uri, imageLoader.getMemoryCache());
        imageLoader.displayImage(uri, imageView, options);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself, so identity is the match.
        return view == object;
    }
}
