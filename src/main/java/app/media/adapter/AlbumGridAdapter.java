/*
 * Shows a grid of albums from a list of FileInfo entries, and each row shows its cover image,
 * bucket name and a selection-count badge. The constructor copies the given entries and rebuilds
 * the shared AppUtils.startPositions. onCreateViewHolder wires each cell's click back to this
 * adapter, and onBindViewHolder fills each row through bindAlbum. Tapping a cell reads the row
 * position stored in its tag and hands it to the hosting AlbumListActivity. setCount changes an
 * entry's selectedCount and rebinds every row, while the badges of other rows come from the shared
 * AppUtils.itemList.
 */
package app.media.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import global.smartalbum.R;
import global.smartalbum.ui.activity.AlbumListActivity;
import global.smartalbum.ui.utils.AppUtils;
import global.smartalbum.ui.view.CustomTextView;

import java.util.ArrayList;

import model.FileInfo;

public class AlbumGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{

	private Context context;
	ImageLoader imageLoader;
	/**
	 * Filled once in the constructor. Only the references are copied, so the FileInfo objects are
	 * shared with the caller's list and a change made by setCount shows in both.
	 */
	ArrayList<FileInfo> items = new ArrayList<FileInfo>();
	public AlbumGridAdapter(Context context, ImageLoader imageLoader, ArrayList<FileInfo> items) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.items.addAll(items);

		// Start positions spaced 10 items apart
		AppUtils.startPositions.clear();
		// Rebuilds the shared AppUtils.startPositions as 1, 11, 21, … For 25 items it holds [1, 11,
		// 21, 31], and the last value can pass the size. With 0 or 1 items it stays empty.
		int previous = 1;
		for(int i = 1; i < items.size(); i++){
			AppUtils.startPositions.add(previous);
			if(previous > items.size()){
				break;
			}
			else {
				previous += 10;
			}
		}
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
				// Inflated with attachToRoot false so that RecyclerView adds the row itself. Only
				// the inner cell gets the click listener, and onClick tells it apart by the
				// llGridCell id.
				View v1 = LayoutInflater.from(context).inflate(R.layout.row_album_list, parent, false);
				viewHolder = new AlbumViewHolder(v1);
				AlbumViewHolder vh1 = (AlbumViewHolder) viewHolder;

				vh1.parentCell = (LinearLayout) v1.findViewById(R.id.llGridParentCell);

				vh1.cell = (LinearLayout) v1.findViewById(R.id.llGridCell);
				vh1.cell.setOnClickListener(this);

				vh1.photo = (ImageView) v1.findViewById(R.id.ivAlbumPhoto);
				vh1.nameView = (CustomTextView) v1.findViewById(R.id.tvAlbumName);
				vh1.countBadge = (FrameLayout) v1.findViewById(R.id.flCount);
				vh1.countView = (CustomTextView) v1.findViewById(R.id.tvCount);
				vh1.addLayout = (LinearLayout) v1.findViewById(R.id.lladdview);
				break;
			case 2:
				break;
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		AlbumViewHolder vh = (AlbumViewHolder) holder;
		switch (getItemViewType(position)) {
			case 1:
				bindAlbum(position, vh);
				break;
			case 2:
				bindPlaceholder(vh);
				break;

		}
	}

	private void bindAlbum(int position, final AlbumViewHolder vh) {
		// Covers load through the shared ImageLoader with memory and disk caching and RGB_565
		// bitmaps, which take 2 bytes per pixel instead of 4. A corner radius of 0 leaves the
		// corners square, and the light screen background shows until the load ends.
		imageLoader.displayImage(items.get(position).coverUri.toString(), vh.photo, new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(0))
				.showImageOnLoading(android.R.drawable.screen_background_light)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build());

		vh.nameView.setText(items.get(position).bucketName);
		// The add view is hidden on every bind. The tag stores this row's position so that onClick
		// can open the right album.
		vh.addLayout.setVisibility(View.GONE);
		vh.cell.setTag(position);

		vh.parentCell.setBackgroundColor(Color.parseColor("#ffffffff"));
		vh.nameView.setTextColor(Color.parseColor("#111111"));
		AppUtils.getScreenWidth();
		// The first two rows show the count that setCount held in their own selectedCount, if any.
		// Every other row looks up the count by matching AppUtils.itemList bucket ids.
		if((position == 0 || position == 1) && items.get(position).selectedCount != 0){
			vh.countView.setText(items.get(position).selectedCount + "");
			vh.countBadge.setBackgroundResource(R.drawable.album_select_countbg);
		} else {
			// The badge is cleared before the scan because holders are recycled. Without this, a
			// row with no match in AppUtils.itemList would keep the count of the album it showed
			// before.
			int listSize = AppUtils.itemList.size();

			vh.countView.setText("");
			vh.countBadge.setBackgroundColor(Color.TRANSPARENT);
			if(listSize>0){
				// The scan does not stop at the first match, so if two entries share a bucketId
				// the last one decides the badge.
				for(int i =0; i < listSize; i++){
					if(AppUtils.itemList.get(i).bucketId.equals(items.get(position).bucketId)){
						if(AppUtils.itemList.get(i).selectedCount == 0){
							vh.countView.setText("");
							vh.countBadge.setBackgroundColor(Color.TRANSPARENT);
						} else {
							vh.countView.setText(AppUtils.itemList.get(i).selectedCount + "");
							vh.countBadge.setBackgroundResource(R.drawable.album_select_countbg);
						}
					}
				}
			}
		}
	}

	private void bindPlaceholder(AlbumViewHolder vh) {

	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public static class AlbumViewHolder extends RecyclerView.ViewHolder {
		LinearLayout parentCell;
		LinearLayout cell;
		ImageView photo;
		FrameLayout countBadge;
		CustomTextView nameView;
		CustomTextView countView;
		LinearLayout addLayout;

		public AlbumViewHolder(View itemView) {
			super(itemView);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The tag set in bindAlbum is an Integer and is read back through its string form. The
		// cast needs the context to be an AlbumListActivity; any other context throws
		// ClassCastException.
		case R.id.llGridCell:
			final AlbumListActivity activity = (AlbumListActivity) context;
			int position = Integer.parseInt(String.valueOf(v.getTag()));
			activity.openAlbum(position);
			break;
		default:
			break;
		}

	}

	/**
	 * Stores count in selectedCount, which only rows 0 and 1 display, then rebinds every row. A
	 * position outside the list throws.
	 */
	public void setCount(int position, int count) {
		items.get(position).selectedCount = count;
		notifyDataSetChanged();
	}

}
