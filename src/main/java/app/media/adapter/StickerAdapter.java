/*
 * Shows sticker image URIs in a grid of square cells, each one third of the screen width, loaded
 * through Universal Image Loader. Only one sticker is selected at a time. Tapping a cell's select
 * icon clears the mark on the previously marked icon and marks the tapped one. It also stores the
 * position in the static selectedPosition and in StickerActivity.selectedIndex. getSelectedSticker
 * turns that position back into a URI. setStickers clears the selection whenever the list is
 * replaced.
 */
package app.media.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import global.smartalbum.R;
import global.smartalbum.ui.activity.StickerActivity;
import global.smartalbum.ui.utils.AppUtils;

import java.util.ArrayList;

public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<String> stickers = new ArrayList<>();
    ImageLoader imageLoader;
    /**
     * The icon now showing the mark, kept so the next tap can clear it without a full rebind.
     */
    ImageView selectedView = null;
    public static int clickedPosition = 0;
    /**
     * Static, so the value is shared by every instance of this adapter; -1 means nothing is
     * selected.
     */
    public static int selectedPosition = -1;
    StickerViewHolder lastHolder = null;

    private Context context;

    public static class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView stickerImage;
        FrameLayout container;
        ImageView selectIcon;

        public StickerViewHolder(View vw) {
            super(vw);
        }
    }

    public StickerAdapter(Context contxt, ImageLoader imgLoader) {
        this.context = contxt;
        this.imageLoader = imgLoader;
    }

    private void bindSticker(int position, StickerViewHolder itemHandler) {
        // Resetting the view before loading keeps a recycled cell from showing its previous
        // sticker. RGB_565 stores 2 bytes per pixel, against 4 for ARGB_8888.
        imageLoader.displayImage(stickers.get(position), itemHandler.stickerImage, new DisplayImageOptions.Builder().
                showImageOnLoading(android.R.drawable.screen_background_light).cacheInMemory(true).cacheOnDisk(true).
                resetViewBeforeLoading(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build());

        // A bind, such as one caused by scrolling, keeps the selection and its mark; setStickers
        // drops the selection.
        itemHandler.selectIcon.setImageBitmap(null);
        if (position == selectedPosition) {
            itemHandler.selectIcon.setImageResource(R.drawable.select);
            // A rebind of the selected position moves the tracked view to this holder's icon, so
            // the next tap clears the right one.
            selectedView = itemHandler.selectIcon;
        }
        itemHandler.stickerImage.setTag(position);
        itemHandler.selectIcon.setTag(position);
    }

    /**
     * Returns "" when nothing is selected; otherwise returns the URI at the stored position.
     */
    public String getSelectedSticker() {
        String res = "";
        if (selectedPosition != -1) {
            res = stickers.get(selectedPosition);
        }

        return res;
    }

    public void setStickers(ArrayList<String> stckrs) {
        // Resetting first means an old position never indexes into the new list.
        selectedPosition = -1;
        stickers.clear();
        stickers.addAll(stckrs);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        lastHolder = null;
        View v = LayoutInflater.from(context).inflate(R.layout.item_sticker, parent, false);
        lastHolder = new StickerViewHolder(v);

        lastHolder.stickerImage = (ImageView) v.findViewById(R.id.iv_sticker);
        lastHolder.stickerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        lastHolder.selectIcon = (ImageView) v.findViewById(R.id.iv_select);
        lastHolder.selectIcon.setImageBitmap(null);
        lastHolder.container = (FrameLayout) v.findViewById(R.id.fl_layout);
        lastHolder.selectIcon.setScaleType(ImageView.ScaleType.FIT_XY);

        int screenWidth = AppUtils.getScreenWidth();
        // For example, a 1080-pixel-wide screen gives 360-pixel square cells.
        int size = screenWidth / 3;
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(size, size);
        lastHolder.container.setLayoutParams(vp);
        // Set once per holder; the position is read from the tag at tap time, so the listener
        // stays correct after the holder is rebound to another row.
        lastHolder.selectIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedView != null) {
                    // The tap marks the view directly without notifying the adapter, so only these
                    // two icons change.
                    selectedView.setImageBitmap(null);
                }

                ImageView selectedSticker = (ImageView) v;
                selectedSticker.setImageResource(R.drawable.select);

                selectedPosition = Integer.parseInt(String.valueOf(v.getTag()));

                StickerActivity.selectedIndex = Integer.parseInt(String.valueOf(v.getTag()));

                selectedView = selectedSticker;

            }
        });
        return lastHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StickerViewHolder sticker = (StickerViewHolder) holder;
        int viewType = getItemViewType(position);
        // getItemViewType returns 0 for every position, so every row is bound here.
        if (viewType == 0) {
            bindSticker(position, sticker);
        }

    }

    @Override
    public int getItemCount() {

        return stickers.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
