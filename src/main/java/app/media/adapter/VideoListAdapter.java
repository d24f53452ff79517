/*
 * Lists videos as cards centered on a fixed 320dp width, each with a thumbnail, a title and share
 * and delete buttons. Thumbnails load from each item's URI through Universal Image Loader, and the
 * result is set on the holder's ImageView by hand. Rows scale in as they first appear until the
 * last index has been bound. The thumbnail, share and delete buttons all use this adapter as click
 * listener and find their item through the position tag set at bind time. Data comes only through
 * setVideos. Share requires the context to be a MainActivity.
 */
package app.media.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import callback.VideoActionListener;
import model.ShareItem;

import global.smartalbum.R;
import global.smartalbum.ui.activity.VideoViewActivity;
import global.smartalbum.ui.imagealbumselection.MainActivity;
import global.smartalbum.ui.utils.AppUtils;
import global.smartalbum.ui.view.CustomTextView;

import java.io.File;
import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    /**
     * setVideos stores the caller's list itself rather than a copy.
     */
    ArrayList<ShareItem> videos = new ArrayList<>();
    ImageLoader imageLoader;
    VideoActionListener listener;
    /**
     * Only updated in setVideos; animateIn compares it with maxPosition.
     */
    int itemTotal = 0;
    /**
     * Static, so one interpolator is shared by every instance and every animation.
     */
    private static final Interpolator interpolator = new DecelerateInterpolator();

    private Context context;
    /**
     * Highest position bound so far; once it reaches the last index, the entrance animation stops.
     */
    private int maxPosition = 0;
    private boolean animationDone = false;


    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView thumbnail;
        CustomTextView titleText;
        ImageButton deleteButton, shareButton;
        LinearLayout contentLayout;

        public VideoViewHolder(View vw) {
            super(vw);
        }
    }

    public VideoListAdapter(Context contxt, ImageLoader imgldr, VideoActionListener mListener) {
        this.context = contxt;
        this.imageLoader = imgldr;
        this.listener = mListener;
    }

    private void bindVideo(int position, final VideoViewHolder holder) {
        Uri uri = videos.get(position).uri;

        // Loading into a NonViewAware with a 320x280dp CROP target means the library does not set
        // any view. The listener below places the bitmap itself.
        imageLoader.displayImage(uri.toString(), new NonViewAware(new ImageSize(AppUtils.dpToPx(320),
                        AppUtils.dpToPx(280)), ViewScaleType.CROP),
                new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.color.trans)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .delayBeforeLoading(100)
                        .displayer(new SimpleBitmapDisplayer())
                        .build(),
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // A load that ends after the row was recycled for another position is dropped.
                        if (holder.getLayoutPosition() != position) {
                            return;
                        }
                        holder.thumbnail.setImageBitmap(loadedImage);
                        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                }

        );

        String title = videos.get(position).title;

        holder.contentLayout.setVisibility(View.VISIBLE);

        holder.titleText.setText(title.replace(".mp4", ""));

        // All three clickable views carry the position so onClick can look up the item.
        holder.thumbnail.setTag(position);

        holder.deleteButton.setTag(position);

        holder.shareButton.setTag(position);
        // Runs before maxPosition is updated, so the check inside sees the previous maximum. With
        // 3 items, binds of 0, 1 and 2 all animate. The next bind finds maxPosition 2 equal to
        // itemTotal - 1, sets the flag and still animates. Later binds skip.
        animateIn(holder);

        if (maxPosition < position) {
            maxPosition = position;
        }

    }

    /**
     * Scales the thumbnail from 0 to full size over 200 ms after a 500 ms delay, slowing toward
     * the end. Once animationDone is set, it does nothing.
     */
    private void animateIn(VideoViewHolder holder) {
        if (!animationDone) {
            if (maxPosition == itemTotal - 1) {
                setAnimationDone(true);
            }

            holder.thumbnail.setScaleY(0);
            holder.thumbnail.setScaleX(0);

            holder.thumbnail.animate()
                    .scaleY(1)
                    .scaleX(1)
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .setStartDelay(500)
                    .start();
        }
    }

    /**
     * getItemCount reads the new list, so itemTotal must be taken after the assignment.
     * maxPosition and animationDone are not reset here.
     */
    public void setVideos(ArrayList<ShareItem> vids) {
        videos = vids;
        itemTotal = getItemCount();
        notifyDataSetChanged();
    }

    /**
     * Lets callers turn the entrance animation off, or back on, from outside.
     */
    public void setAnimationDone(boolean what) {
        animationDone = what;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        VideoViewHolder imageHolder = null;

        v = LayoutInflater.from(context).inflate(R.layout.row_cardvideo_list, parent, false);
        imageHolder = new VideoViewHolder(v);
        imageHolder.cardView = (CardView) v.findViewById(R.id.card_view);
        // The card is 320dp wide, with equal left and right margins that center it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                AppUtils.dpToPx(320),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // For example, a 1080-pixel screen at density 3 gives 320dp = 960 px, so the margin on
        // each side is 60 px.
        int margins = (AppUtils.getScreenWidth() - AppUtils.dpToPx(320)) / 2;

        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(margins, AppUtils.dpToPx(8), margins, AppUtils.dpToPx(8));

        imageHolder.cardView.setLayoutParams(params);
        imageHolder.thumbnail = (ImageView) v.findViewById(R.id.ivVideoThumb);
        imageHolder.thumbnail.setOnClickListener(this);
        imageHolder.titleText = (CustomTextView) v.findViewById(R.id.tvVideoTitle);
        imageHolder.contentLayout = (LinearLayout) v.findViewById(R.id.ll_contentView);
        imageHolder.deleteButton = (ImageButton) v.findViewById(R.id.ivBtnDelete);
        imageHolder.deleteButton.setOnClickListener(this);
        imageHolder.shareButton = (ImageButton) v.findViewById(R.id.ivBtnShare);
        imageHolder.shareButton.setOnClickListener(this);
        return imageHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoViewHolder imageHolder = (VideoViewHolder) holder;
        int viewType = getItemViewType(position);
        // getItemViewType returns 0 for every position, so every row is bound through bindVideo.
        switch (viewType) {
            case 0:
                bindVideo(position, imageHolder);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onClick(View view) {
        // Read before the switch because all three listened views carry the tag. It is final so
        // the dialog's listener can use it.
        final int position = Integer.parseInt(String.valueOf(view.getTag()));
        switch (view.getId()) {
            case R.id.ivVideoThumb:
                String path = videos.get(position).path;
                Intent videointent = new Intent(context, VideoViewActivity.class);
                // The player receives the file path, not the content URI, plus a marker naming
                // where it was opened from.
                videointent.putExtra("videourl", path);
                videointent.putExtra("fromactivity", "main");
                context.startActivity(videointent);
                break;
            case R.id.ivBtnShare:
                String videopath = videos.get(position).path;
                ((MainActivity) context).shareVideo(videopath);
                break;
            case R.id.ivBtnDelete:

                if (context != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Are you sure to delete this video?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String path = videos.get(position).path;
                            Uri uri = videos.get(position).uri;
                            File file = new File(path);
                            // The file and its content-resolver entry are removed only if the file
                            // still exists. A file that cannot be removed keeps its row; a failure
                            // while removing the entry is only logged.
                            if (file.exists()) {
                                if (!file.delete()) {
                                    dialog.dismiss();
                                    return;
                                }
                                try {
                                    context.getContentResolver().delete(uri, null, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // A file that is already gone still reaches this point, so the
                            // listener is asked to drop the row.
                            listener.onVideoDeleted(position);

                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    Dialog d = builder.create();
                    d.show();

                    // The window attributes are changed after show(), starting from a copy of the
                    // dialog's current ones.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.copyFrom(d.getWindow().getAttributes());
                    // Wide screens get a fixed 320dp dialog. Narrower ones fill the width, with a
                    // margin given as a fraction of the screen. For example, 16 px on a 600 px
                    // screen is about 0.027.
                    if (AppUtils.getScreenWidth() >= 720) {
                        params.width = AppUtils.dpToPx(320);
                    } else {
                        params.width = WindowManager.LayoutParams.MATCH_PARENT;
                        params.horizontalMargin = (float) AppUtils.dpToPx(8) / AppUtils.getScreenWidth();
                    }

                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    d.getWindow().setAttributes(params);
                }


                break;
        }
    }
}
