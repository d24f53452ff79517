/*
 * Lists audio tracks from a MediaStore cursor, shows each title in rows with alternating
 * backgrounds, and returns the tapped track to the calling activity. bindAudio and onClick both
 * move the one shared cursor to a position and read from it at once, so each read depends on the
 * move just before it. setCursor swaps in a new cursor and refreshes all rows, and a null or
 * closed cursor shows an empty list.
 */
package app.media.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import global.smartalbum.R;
import global.smartalbum.ui.activity.AudioSelectActivity;
import global.smartalbum.ui.view.CustomTextView;

public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{
	private Context context;
	private Cursor c;
    int selectedPosition = 0;

	public AudioListAdapter(Context context, Cursor c) {
		this.context = context;
        this.c = c;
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
				View v1 = LayoutInflater.from(context).inflate(R.layout.row_audio_list, parent, false);
				viewHolder = new AudioViewHolder(v1);
				AudioViewHolder vh1 = (AudioViewHolder) viewHolder;

				vh1.parentCell = (LinearLayout) v1.findViewById(R.id.llGridParentCell);
				vh1.cellLayout = (RelativeLayout) v1.findViewById(R.id.rlGridCell);
				vh1.cellLayout.setOnClickListener(this);
				vh1.nameView = (CustomTextView) v1.findViewById(R.id.tvDisplayName);
				break;
			case 2:
				break;
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioViewHolder vh = (AudioViewHolder) holder;
		switch (getItemViewType(position)) {
			case 1:
				bindAudio(position, vh);
				break;
			case 2:
				bindPlaceholder(vh);
				break;

		}
	}

    private void bindAudio(int position, final AudioViewHolder vh) {
        // The cursor must be at this row before the TITLE column is read. getColumnIndexOrThrow
        // throws if the query did not include that column.
        c.moveToPosition(position);
        vh.nameView.setText(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
        vh.cellLayout.setTag(position);

        // Even rows (0, 2, 4 …) are white and odd rows are light gray. The text color is the same
        // in both cases.
        if(position%2==0) {
            vh.parentCell.setBackgroundColor(Color.parseColor("#ffffffff"));
            vh.nameView.setTextColor(Color.parseColor("#111111"));
        } else {
            vh.parentCell.setBackgroundColor(Color.parseColor("#e7e1e1"));
            vh.nameView.setTextColor(Color.parseColor("#111111"));
        }
    }

    private void bindPlaceholder(AudioViewHolder vh) {

    }

    public void setCursor(Cursor c, int position){
        this.c = c;
        notifyDataSetChanged();
        selectedPosition = position;
    }

	@Override
	public int getItemCount() {
		// The isClosed check means a closed cursor is never asked for its count.
		return c == null || c.isClosed() ? 0 : c.getCount();
	}

    public static class AudioViewHolder extends RecyclerView.ViewHolder {
        LinearLayout parentCell;
        RelativeLayout cellLayout;
        CustomTextView nameView;

        public AudioViewHolder(View itemView) {
            super(itemView);
        }

    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlGridCell:
            // The path comes from the DATA column and the name from cursor column index 2, and
            // they are sent back under the keys audiopath and audioname. The context must be an
            // AudioSelectActivity, which receives RESULT_OK and then finishes.
            c.moveToPosition(Integer.parseInt(String.valueOf(v.getTag())));
            String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            Intent in = new Intent();
            in.putExtra("audiopath",path);
            in.putExtra("audioname",c.getString(2));
            ((AudioSelectActivity)context).setResult(Activity.RESULT_OK, in);
            ((AudioSelectActivity)context).finish();
			break;
		default:
			break;
		}

	}

}
