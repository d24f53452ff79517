/*
 * Lists draft folders as cards and turns one back into a video maker session. onCreateView scans
 * the app folder into the static draftFolders before building the VideoCardAdapter. openDraft
 * copies a draft's numbered frames into QyzxcTmp under the maker's 0-based names, rebuilds
 * AppUtils.shownItems to match and starts VideoMakerActivity. appFolder reads resources through
 * activity, so activity must be set first, either by the two-argument constructor or by
 * onCreateView.
 */
package db;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;

import app.media.adapter.VideoCardAdapter;
import logging.ErrorLogger;
import model.Status;

import global.smartalbum.R;
import global.smartalbum.ui.activity.VideoMakerActivity;
import global.smartalbum.ui.imagealbumselection.MainActivity;
import global.smartalbum.ui.utils.AppUtils;
import global.smartalbum.ui.utils.FileCopier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The drafts: folders in the app folder holding saved frames (frame_00001.jpg, ...), as cards.
 */
public class DraftFragment extends Fragment {
    public static ArrayList<String> draftFolders = new ArrayList<>();
    Activity activity;
    ImageLoader imageLoader;

    public DraftFragment() {
    }

    public DraftFragment(Activity activity, ImageLoader imageLoader) {
        this.activity = activity;
        this.imageLoader = imageLoader;
    }

    String appFolder() {
        return Environment.getExternalStorageDirectory().getPath() + "/" + activity.getResources().getString(R.string.app_folder_name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment recreated by the system comes through the empty constructor, so both fields
        // are filled from the host activity and the shared loader.
        if (activity == null) {
            activity = getActivity();
        }
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        // Filled before the adapter is made: it takes its item count in its constructor.
        draftFolders.clear();
        File[] files = new File(appFolder()).listFiles();
        if (files != null) {
            for (File file : files) {
                // A folder counts as a draft only if its first frame exists as a file.
                if (new File(file, "frame_00001.jpg").isFile()) {
                    draftFolders.add(file.getName());
                }
            }
        }
        // Sorted by name, so card order does not depend on listFiles order.
        Collections.sort(draftFolders);

        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new VideoCardAdapter(activity, imageLoader, this));
        return recyclerView;
    }

    /**
     * Makes the draft's frames the video maker's slides, as QyzxcTmp/0.jpg, 1.jpg, ... and opens it.
     */
    public void openDraft(String folder) {
        File tempDir = new File(appFolder() + "/QyzxcTmp");
        // The temp folder is emptied and remade, so no frame from an earlier session is left
        // behind.
        MainActivity.deleteRecursive(tempDir);
        tempDir.mkdirs();
        AppUtils.shownItems.clear();
        AppUtils.imageConfigList.clear();
        try {
            for (int i = 0; ; i++) {
                // Draft frames count from 1 with five digits and the copies from 0: i = 0 reads
                // frame_00001.jpg and writes 0.jpg. The loop stops at the first missing number.
                File frame = new File(appFolder() + "/" + folder, "frame_" + String.format(Locale.US, "%05d", i + 1) + ".jpg");
                if (!frame.isFile()) {
                    break;
                }
                File copy = new File(tempDir, i + ".jpg");
                InputStream in = new FileInputStream(frame);
                try {
                    new FileCopier(in, copy.getPath()).copyToFile();
                } finally {
                    in.close();
                }
                Status status = new Status();
                status.path = copy.getAbsolutePath();
                status.isFile = true;
                // Slide order follows the frame number.
                status.selectionIndex = i;
                AppUtils.shownItems.add(status);
            }
        } catch (IOException e) {
            // A failed copy ends the loop, but the maker still opens with the frames copied so
            // far.
            ErrorLogger.logException(e);
        }
        activity.startActivity(new Intent(activity, VideoMakerActivity.class));
    }

    public void deleteDraft(String folder) {
        MainActivity.deleteRecursive(new File(appFolder(), folder));
    }
}
