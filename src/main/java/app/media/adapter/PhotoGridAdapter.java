/*
 * Shows the photos of one album, chosen by albumIndex in the shared AppUtils.itemList, with a
 * tap-to-select overlay on each cell. bindPhoto loads each image, plays a scale-in animation until
 * the last row has been reached once, and draws the selected state from the photo's
 * selectionIndex. onClick toggles that index and keeps the static selectedCount, AppUtils.counter
 * and the PreferenceManager counter in step, then asks DisplayAlbumActivity to update its title.
 * AppUtils.itemList has to be filled before construction, because the total that stops the
 * animation is read only then.
 */
package app.media.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import global.smartalbum.R;
import global.smartalbum.ui.activity.DisplayAlbumActivity;
import global.smartalbum.ui.utils.AppUtils;
import global.smartalbum.ui.utils.PreferenceManager;

public class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{

	private Context context;
	ImageLoader imageLoader;

	/**
	 * Static, so every instance shares this count and a new adapter keeps it. Each toggle adds or
	 * subtracts one.
	 */
	public static int selectedCount = 0;

	int albumIndex = 0;
	int itemTotal = 0;
	private int lastPosition = 0;
	private boolean animationDone = false;
	private static final Interpolator interpolator = new DecelerateInterpolator();

	public PhotoGridAdapter(Context context, ImageLoader imageLoader, int albumIndex) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.albumIndex = albumIndex;
		// Read once here. If the album's item list changes later, animateIn still compares against
		// this value.
		this.itemTotal = getItemCount();
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		switch (viewType) {
			case 1:
				View v1 = LayoutInflater.from(context).inflate(R.layout.row_photo_list, parent, false);
				viewHolder = new PhotoViewHolder(v1);
				PhotoViewHolder vh1 = (PhotoViewHolder) viewHolder;

				vh1.cellLayout = (FrameLayout) v1.findViewById(R.id.flGridCell);
				vh1.photo = (ImageView) v1.findViewById(R.id.ivPhoto);
				// Each cell is a third of the screen width tall, for example 360 px on a 1080 px
				// screen. The same params object sizes both the photo and the selection overlay,
				// so the overlay covers the photo exactly.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (AppUtils.getScreenWidth()/3));
				vh1.photo.setLayoutParams(lp);
				vh1.selection = (ImageView) v1.findViewById(R.id.ivSelection);
				vh1.selection.setOnClickListener(this);
				vh1.selection.setLayoutParams(lp);
				vh1.selectionIcon = (ImageView) v1.findViewById(R.id.ivSelectionIcon);
				break;
			case 2:
				break;
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		PhotoViewHolder vh = (PhotoViewHolder) holder;
		switch (getItemViewType(position)) {
			case 1:
				bindPhoto(position, vh);
				break;
			case 2:
				bindPlaceholder(vh);
				break;

		}
	}

	private void bindPhoto(int position, PhotoViewHolder vh) {
		imageLoader.displayImage(AppUtils.itemList.get(albumIndex).items.get(position).uri.toString(), vh.photo,
				new DisplayImageOptions.Builder().showImageOnLoading(android.R.drawable.screen_background_light)
						.cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).bitmapConfig(Bitmap.Config.RGB_565).build());

		// The overlay stores its holder rather than a position, so onClick reads the holder's
		// current position even after rows have moved.
		vh.selection.setTag(vh);

		// animateIn runs before lastPosition is raised, so it sees the highest position bound
		// before this call.
		animateIn(vh);

		if(lastPosition < position){
			lastPosition = position;
		}

		// selectionIndex of 0 or more means selected; -1 means not selected.
		if(AppUtils.itemList.get(albumIndex).items.get(position).selectionIndex >= 0){
			vh.selectionIcon.setImageResource(R.drawable.ic_select_photo);
			vh.selection.setBackgroundColor(Color.parseColor("#66000000"));
		} else {
			vh.selectionIcon.setImageBitmap(null);
			vh.selection.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	private void bindPlaceholder(PhotoViewHolder vh) {

	}

	@Override
	public int getItemCount() {
		int count = AppUtils.itemList.size() > 0 ? AppUtils.itemList.get(albumIndex).items.size() : 0;
		return count;
	}

	public static class PhotoViewHolder extends RecyclerView.ViewHolder {
		FrameLayout cellLayout;
		ImageView photo;
		ImageView selection;
		ImageView selectionIcon;

		public PhotoViewHolder(View itemView) {
			super(itemView);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivSelection:
			PhotoViewHolder vh = (PhotoViewHolder)v.getTag();
			// A selectionIndex of 0 or more means the photo is selected, so this branch deselects
			// it: the index becomes -1 and both counts drop by one.
			if(AppUtils.itemList.get(albumIndex).items.get(vh.getPosition()).selectionIndex >= 0){
				AppUtils.itemList.get(albumIndex).items.get(vh.getPosition()).selectionIndex = -1;
				selectedCount--;
				vh.selectionIcon.setImageBitmap(null);
				vh.selection.setBackgroundColor(Color.TRANSPARENT);
				AppUtils.counter--;
				DisplayAlbumActivity.updateTitle();
			} else {
				// A new selection takes the stored counter as its index and saves the counter plus
				// one, so indexes follow tap order. With a counter of 5, this photo gets 5 and the
				// next selection gets 6. Deselecting does not lower the stored counter, so an
				// index is never handed out twice.
				int selectedIndex = PreferenceManager.getCounter();
				AppUtils.itemList.get(albumIndex).items.get(vh.getPosition()).selectionIndex = selectedIndex;
				PreferenceManager.setCounter(selectedIndex += 1);
				selectedCount++;
				vh.selectionIcon.setImageResource(R.drawable.ic_select_photo);
				vh.selection.setBackgroundColor(Color.parseColor("#66000000"));
				AppUtils.counter++;
				DisplayAlbumActivity.updateTitle();
			}
			break;
		default:
			break;
		}
	}

	public void setAnimationDone(boolean flag) {
		this.animationDone = flag;
	}

	private void animateIn(PhotoViewHolder vh) {
		if(!animationDone){
			// With 9 items, binding position 8 raises lastPosition to 8 only after this check. The
			// next bind then sees 8 == 8, still animates its cell, and marks the animation done
			// for every later bind.
			if(lastPosition == itemTotal-1){
				setAnimationDone(true);
			}

			vh.cellLayout.setScaleY(0);
			vh.cellLayout.setScaleX(0);
			vh.cellLayout.animate().scaleY(1).scaleX(1).setDuration(200).setInterpolator(interpolator).
					setStartDelay(500).start();
		}
	}

}
