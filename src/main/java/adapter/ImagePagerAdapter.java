/*
 * Supplies a one-page fragment pager whose page is a RecyclerView of videos. The adapter only
 * passes its ImageLoader to the page. On every resume the page rebuilds its list from the app
 * folder: it scans the folder, sorts by modification time, keeps .mp4 files and looks up each
 * file's media store id. Deletions come back through VideoActionListener, which drops the row from
 * the list and hands the list to VideoListAdapter again.
 */
package adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;

import app.media.adapter.VideoListAdapter;
import callback.VideoActionListener;
import model.ShareItem;

import global.smartalbum.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The My Videos pager: one page listing the app's videos.
 */
public class ImagePagerAdapter extends FragmentPagerAdapter {
    int behavior;
    Context context;
    ImageLoader imageLoader;

    public ImagePagerAdapter(FragmentManager fm, int behavior, Context context, ImageLoader imageLoader) {
        super(fm);
        this.behavior = behavior;
        this.context = context;
        this.imageLoader = imageLoader;
    }

    @Override
    public Fragment getItem(int position) {
        // A new page per call. The field is set directly, so a page the system recreates has a
        // null loader, and onCreateView then falls back to the shared instance.
        VideosFragment page = new VideosFragment();
        page.imageLoader = imageLoader;
        return page;
    }

    @Override
    public int getCount() {
        // Fixed at one, so getItem is only asked for position 0.
        return 1;
    }

    /**
     * The .mp4 files directly in the app folder, newest first.
     */
    public static class VideosFragment extends Fragment implements VideoActionListener {
        ImageLoader imageLoader;
        VideoListAdapter adapter;
        /**
         * The list last handed to the adapter; onVideoDeleted indexes into it, so it must match
         * the rows shown.
         */
        ArrayList<ShareItem> videos = new ArrayList<>();

        public VideosFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RecyclerView recyclerView = new RecyclerView(getActivity());
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The adapter is created empty here and filled in onResume, which runs after
            // onCreateView.
            adapter = new VideoListAdapter(getActivity(), imageLoader != null ? imageLoader : ImageLoader.getInstance(), this);
            recyclerView.setAdapter(adapter);
            return recyclerView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rescanned on each resume, so videos added or deleted while the page was paused
            // appear.
            videos = loadVideos();
            adapter.setVideos(videos);
        }

        ArrayList<ShareItem> loadVideos() {
            ArrayList<ShareItem> list = new ArrayList<>();
            File[] files = new File(Environment.getExternalStorageDirectory().getPath() + "/"
                    + getResources().getString(R.string.app_folder_name)).listFiles();
            // listFiles gives null when the folder is missing or unreadable; the page then shows
            // no rows.
            if (files == null) {
                return list;
            }
            // Sorted before filtering and descending: a file modified at 2000 ms comes before one
            // at 1000 ms, because the comparison is made as (b, a).
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : files) {
                // Directories and other extensions are skipped; the suffix check is
                // case-sensitive, so .MP4 is left out.
                if (file.isFile() && file.getName().endsWith(".mp4")) {
                    ShareItem item = new ShareItem();
                    item.uri = contentUri(file);
                    item.title = file.getName();
                    item.path = file.getAbsolutePath();
                    list.add(item);
                }
            }
            return list;
        }

        /**
         * The media store row of the file if it has one, so deleting removes the row too.
         */
        Uri contentUri(File file) {
            // Selects the _ID of the row whose DATA column equals this absolute path, one query
            // per listed file.
            Cursor c = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + " = ?",
                    new String[]{file.getAbsolutePath()}, null);
            if (c == null) {
                return Uri.fromFile(file);
            }
            try {
                // The first matching row's id becomes a content URI; with no row, the plain file
                // URI is used.
                return c.moveToFirst()
                        ? ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0))
                        : Uri.fromFile(file);
            } finally {
                c.close();
            }
        }

        @Override
        public void onVideoDeleted(int position) {
            // position must be a valid index into videos; the whole list is then handed back to
            // the adapter.
            videos.remove(position);
            adapter.setVideos(videos);
        }
    }
}
