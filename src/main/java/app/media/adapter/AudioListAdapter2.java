/*
 * Shows audio file names in a RecyclerView list. Each row shows a download button unless its full
 * name is already in AudioDownloadHelper.downloadedNames. Binding stores the row position in the
 * view tags, and the shared onClick reads it back to find the item. A row tap returns the local
 * file to AudioSelectActivity as the result if the file exists. A download tap hands the name to
 * the callback.
 */
package app.media.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import callback.AudioDownloadHelper;

import global.smartalbum.R;
import global.smartalbum.ui.activity.AudioSelectActivity;
import global.smartalbum.ui.view.CustomTextView;

import java.io.File;
import java.util.ArrayList;

public class AudioListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * The adapter keeps its own list: the constructor and replaceItems copy entries in with
     * addAll, so later edits to the caller's list are not seen until replaceItems is called.
     */
    ArrayList<String> items = new ArrayList<>();

    /**
     * Receives the full item name, extension included, when a download button is tapped.
     */
    AudioDownloadHelper callback;

    private Context context;


    /**
     * Fields are filled in onCreateViewHolder rather than in this constructor, so a holder is only
     * usable after that method has run.
     */
    public static class AudioViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout gridCell;
        CustomTextView nameText;
        LinearLayout gridParentCell;
        ImageButton downloadButton;

        public AudioViewHolder(View vw) {
            super(vw);
        }
    }

    public AudioListAdapter2(Context contxt, ArrayList<String> names, AudioDownloadHelper mCallback) {
        this.context = contxt;
        this.callback = mCallback;
        items.addAll(names);
    }

    private void bindRow(int position, AudioViewHolder audioViewHolder) {
        String itemName = items.get(position);
        String name = itemName.replaceAll(".mp3", "");
        audioViewHolder.nameText.setText(name);
        // The lookup uses the full name with its extension, while the text shown has ".mp3"
        // stripped.
        if (AudioDownloadHelper.downloadedNames.contains(itemName)) {
            audioViewHolder.downloadButton.setVisibility(View.GONE);
        } else {
            audioViewHolder.downloadButton.setVisibility(View.VISIBLE);
        }

        audioViewHolder.nameText.setText(name);
        // Even positions get the lighter shade and odd ones the darker, e.g. position 3 gets
        // #303030.
        if (position % 2 == 0) {
            audioViewHolder.gridParentCell.setBackgroundColor(Color.parseColor("#404040"));
        } else {
            audioViewHolder.gridParentCell.setBackgroundColor(Color.parseColor("#303030"));
        }

        // Both clickable views carry the position so that onClick, shared by every row, can find
        // the item.
        audioViewHolder.gridCell.setTag(position);
        audioViewHolder.downloadButton.setTag(position);
    }

    private void bindPlaceholder(AudioViewHolder audioViewHolder) {

    }

    /**
     * Replaces all entries and redraws the whole list.
     */
    public void replaceItems(ArrayList<String> names) {
        items.clear();
        items.addAll(names);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        AudioViewHolder audioViewHolder = null;

        // getItemViewType returns 1 for every position, so this is the case that builds every
        // holder.
        switch (viewType) {
            case 1:
                // Create a new view.
                v = LayoutInflater.from(context).inflate(R.layout.row_audio_list, parent, false);
                audioViewHolder = new AudioViewHolder(v);

                //Set All Ui Elements

                audioViewHolder.gridParentCell = (LinearLayout) v.findViewById(R.id.llGridParentCell);
                audioViewHolder.gridCell = (RelativeLayout) v.findViewById(R.id.rlGridCell);
                //onclick
                audioViewHolder.gridCell.setOnClickListener(this);
                audioViewHolder.nameText = (CustomTextView) v.findViewById(R.id.tvDisplayName);
                audioViewHolder.downloadButton = (ImageButton) v.findViewById(R.id.ivBtnDownload);
                //onclick
                audioViewHolder.downloadButton.setOnClickListener(this);
                break;
        }
        return audioViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioViewHolder audioViewHolder = (AudioViewHolder) holder;
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            bindRow(position, audioViewHolder);
        } else if (viewType == 2) {
            bindPlaceholder(audioViewHolder);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        return 1;

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.rlGridCell:
                // The tag was stored as an Integer in bindRow; it is read back through its string
                // form.
                int pos = Integer.parseInt(String.valueOf(v.getTag()));

                // The path is external storage root + "/" + app_folder_name + "/music/" + item
                // name, e.g. "song.mp3" gives ".../<app folder>/music/song.mp3".
                String selectedItem = Environment.getExternalStorageDirectory().getPath() + "/"
                        + context.getResources().getString(R.string.app_folder_name) + "/music/" + items.get(pos);

                File fileAtPath = new File(selectedItem);
                // If the file is not there yet, the tap does nothing and the activity stays open.
                if (fileAtPath.exists()) {
                    // Row taps require the context to be an AudioSelectActivity. It is closed with
                    // "audiopath" holding the full path and "audioname" the name without ".mp3".
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("audiopath", selectedItem);
                    String audioName = items.get(pos).replace(".mp3", "");
                    resultIntent.putExtra("audioname", audioName);
                    ((AudioSelectActivity) context).setResult(Activity.RESULT_OK, resultIntent);
                    ((AudioSelectActivity) context).finish();
                }
                break;
            case R.id.ivBtnDownload:
                // Row taps need the file on disk; this path instead asks the callback to fetch it.
                int po = Integer.parseInt(String.valueOf(v.getTag()));
                String sound = items.get(po);
                callback.download(sound);
                break;
        }
    }
}
