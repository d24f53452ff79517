/*
 * Shows saved drafts as centred cards, one for each folder name in the static
 * DraftFragment.draftFolders, and each card has a thumbnail from the draft's first frame and a
 * delete button. The constructor records the list size for the entry animation, and
 * onCreateViewHolder sizes each card. bindVideo loads the thumbnail without binding the loader to
 * the view, then sets the title and the position tags. onClick either opens a draft through the
 * given DraftFragment, or asks for confirmation and then deletes it through that fragment, removes
 * the name from the shared list and refreshes every row.
 */
package app.media.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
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
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import db.DraftFragment;

import global.smartalbum.R;
import global.smartalbum.ui.utils.AppUtils;
import global.smartalbum.ui.view.CustomTextView;

public class VideoCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{

	ImageLoader imageLoader;
	int itemCount = 0;
	private Context context;
	private int maxPosition = 0;
	private boolean animationDone = false;
	private static final Interpolator interpolator = new DecelerateInterpolator();
	/**
	 * Opens and deletes drafts for this adapter. It must not be null, or both the thumbnail click
	 * and the confirmed delete throw NullPointerException.
	 */
	DraftFragment storyStore;
	
	public VideoCardAdapter(Context context, ImageLoader imageLoader, DraftFragment fragment) {
		this.context = context;
		this.imageLoader = imageLoader;
		storyStore = fragment;
        // Read once, so removing drafts later does not change the position at which animateIn
        // stops animating.
        itemCount = getItemCount();
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.row_cardvideo_list, parent, false);
		final VideoViewHolder viewHolder = new VideoViewHolder(v);

		viewHolder.card = (CardView) v.findViewById(R.id.card_view);
		// Cards are 320 dp wide and centred by equal side margins. If dpToPx(320) returns 960 on a
		// 1080 px wide screen, each margin is (1080 - 960) / 2 = 60 px. On a screen narrower than
		// the card the margins become negative.
		FrameLayout.LayoutParams cardViewParams = new FrameLayout.LayoutParams(AppUtils.dpToPx(320), ViewGroup.LayoutParams.WRAP_CONTENT);
		int leftMargin = (AppUtils.getScreenWidth()-AppUtils.dpToPx(320))/2;
		cardViewParams.gravity = Gravity.CENTER_VERTICAL;
		cardViewParams.setMargins(leftMargin, AppUtils.dpToPx(8), leftMargin, AppUtils.dpToPx(8));
		viewHolder.card.setLayoutParams(cardViewParams);
		viewHolder.thumb = (ImageView) v.findViewById(R.id.ivVideoThumb);
		viewHolder.thumb.setOnClickListener(this);
		viewHolder.titleView = (CustomTextView) v.findViewById(R.id.tvVideoTitle);
		viewHolder.deleteButton = (ImageButton) v.findViewById(R.id.ivBtnDelete);
		viewHolder.deleteButton.setOnClickListener(this);
		viewHolder.shareButton = (ImageButton) v.findViewById(R.id.ivBtnShare);
		// The share button is hidden on every card. Only the thumbnail and the delete button get
		// the click listener.
		viewHolder.shareButton.setVisibility(View.GONE);
				
		return viewHolder;
	}

	@Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoViewHolder vh = (VideoViewHolder) holder;
        bindVideo(position, vh);
    }

    private void bindVideo(final int position, final VideoViewHolder vh) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.color.trans)
		.cacheInMemory(true).cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.delayBeforeLoading(100)
		.displayer(new SimpleBitmapDisplayer()).build();
		// Any exception thrown while starting the load is caught and dropped. The thumbnail stays
		// as it was, and the title and tags below are still set.
		try {
			// The path joins the external storage directory, the app folder name from resources,
			// the draft's folder name and frame_00001.jpg. NonViewAware with a 320 by 280 dp
			// target means the loader never sets the view itself, so only the completion listener
			// puts the image on screen. The 100 ms delay and power-of-two downsampling apply to
			// that decoded target.
			imageLoader.displayImage("file://"+Environment.getExternalStorageDirectory().getPath()+"/"+context.getResources().getString(R.string.app_folder_name)+"/"+DraftFragment.draftFolders.get(position)+"/frame_00001.jpg"
			, new NonViewAware(new ImageSize(AppUtils.dpToPx(320), AppUtils.dpToPx(280)), ViewScaleType.CROP),
					options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// The image reaches the view only on completion, and only while the row still
					// holds this position. Start, failure and cancel leave the thumbnail unchanged.
					if (vh.getLayoutPosition() != position) {
						return;
					}
					vh.thumb.setImageBitmap(loadedImage);
					vh.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			}
					);
		} catch(Exception e) {}
		vh.titleView.setText(DraftFragment.draftFolders.get(position));
		// Both tags hold the position that onClick parses back. They are set on every bind, so
		// recycled holders always point at their current row.
		vh.thumb.setTag(position);
		vh.deleteButton.setTag(position);
		
		animateIn(vh);
		
		// maxPosition only grows, and animateIn reads it before this update. As a result, the bind
		// after the last position is first reached is still animated.
		if(maxPosition < position){
			maxPosition = position;
		}
    }

    @Override
    public int getItemCount() {
    	return DraftFragment.draftFolders.size();
    }

    public static class VideoViewHolder extends  RecyclerView.ViewHolder {
		CardView card;
        ImageView thumb;
        CustomTextView titleView;
        ImageButton deleteButton;
        ImageButton shareButton;

        public VideoViewHolder(View itemView) {
            super(itemView);
        }
    }

	@Override
	public void onClick(View v) {
		// Both clickable views carry an Integer position tag, so the tag is parsed before the
		// views are told apart by id.
		final int position = Integer.parseInt(String.valueOf(v.getTag()));
		switch (v.getId()) {
		case R.id.ivVideoThumb:
			storyStore.openDraft(DraftFragment.draftFolders.get(position));
			break;
		case R.id.ivBtnDelete: {
            if (context != null) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Are you sure to delete this draft ?");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // position was captured when the delete button was tapped. The draft is
                        // deleted through the fragment first and then removed from the shared
                        // list, and notifyDataSetChanged rebinds every row so the tags match the
                        // shorter list.
                        storyStore.deleteDraft(DraftFragment.draftFolders.get(position));
                        DraftFragment.draftFolders.remove(position);
                        notifyDataSetChanged();
                        Toast.makeText(context, "Story Deleted Successfully", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                final Dialog dialog = builder.create();
                dialog.show();

                // The window's attributes are copied and changed after show(), so the changes
                // apply to the visible dialog. Screens at least 720 px wide get a 320 dp dialog.
                // Narrower screens fill the width, with a margin given as a fraction of the screen
                // width: 16 px on a 480 px screen gives 0.033.
                WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                wmlp.copyFrom(dialog.getWindow().getAttributes());

                if (AppUtils.getScreenWidth() >= 720) {
                    wmlp.width = AppUtils.dpToPx(320);
                } else {
                    wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    wmlp.horizontalMargin = (float) AppUtils.dpToPx(8) / AppUtils.getScreenWidth();
                }
                wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(wmlp);
            }
		}
			break;
		default:
			break;

		}
	}
	
	public void setAnimationDone(boolean flag) {
		this.animationDone = flag;
	}
	
	private void animateIn(VideoViewHolder vh) {
		if(!animationDone){
			// Once maxPosition reaches itemCount - 1, this bind still animates and every later
			// bind skips the scale-in. Each animated thumbnail grows from scale 0 to full size
			// over 200 ms, after a 500 ms delay.
			if(maxPosition == itemCount-1){
				setAnimationDone(true);
			}
			
			vh.thumb.setScaleY(0);
			vh.thumb.setScaleX(0);
			vh.thumb.animate().scaleY(1).scaleX(1).setDuration(200).setInterpolator(interpolator).
			setStartDelay(500).start();
		}
	}
}
