/*
 * A pager adapter with exactly one page, whose fragment depends on index. DeviceSongsFragment
 * lists songs from the media store and queries again when a local searchmusic broadcast arrives.
 * AppTracksFragment lists a fixed set of track names and downloads the missing ones. A download
 * runs on a plain thread, writes to a .part file, renames it on success and then refreshes the
 * list on the main thread.
 */
package pager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.media.adapter.AudioListAdapter;
import app.media.adapter.AudioListAdapter2;
import callback.AudioDownloadHelper;

import global.smartalbum.R;
import global.smartalbum.ui.utils.FileCopier;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The music picker's single page: the device's songs when index != 0, else the app's track list.
 */
public class MusicPagerAdapter extends FragmentPagerAdapter {
    int pageType;
    int index;
    Context context;

    public MusicPagerAdapter(FragmentManager fm, int pageType, Context context, int index) {
        super(fm);
        this.pageType = pageType;
        this.context = context;
        this.index = index;
    }

    @Override
    public Fragment getItem(int position) {
        // Any nonzero index picks the device songs; 0 picks the app's tracks.
        return index != 0 ? new DeviceSongsFragment() : new AppTracksFragment();
    }

    @Override
    public int getCount() {
        return 1;
    }

    /**
     * The device's songs from the media store, narrowed by the "searchmusic" broadcast's "message".
     */
    public static class DeviceSongsFragment extends Fragment {
        Cursor cursor;
        AudioListAdapter adapter;

        BroadcastReceiver searchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The new cursor is handed over before the old one is closed, so the adapter never
                // holds a closed cursor; a null message brings back the full list.
                Cursor old = cursor;
                cursor = querySongs(intent.getStringExtra("message"));
                // adapter is null until onCreateView runs; that call then picks up whatever cursor
                // is stored here.
                if (adapter != null) {
                    adapter.setCursor(cursor, 0);
                }
                if (old != null) {
                    old.close();
                }
            }
        };

        public DeviceSongsFragment() {
        }

        /**
         * TITLE must stay at column 2: AudioListAdapter reads the name as column 2.
         */
        Cursor querySongs(String text) {
            String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE};
            // A null text means no filter. Otherwise the text is wrapped in % for a substring
            // match and passed as a bound argument, not spliced into the SQL, so ove matches Love
            // Song.
            String selection = text == null ? null : MediaStore.Audio.Media.TITLE + " LIKE ?";
            String[] args = text == null ? null : new String[]{"%" + text + "%"};
            return getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, args, MediaStore.Audio.Media.TITLE + " ASC");
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The first query runs before the view exists, so onCreateView can give the cursor
            // straight to the adapter; this registration pairs with the unregister in onDestroy.
            cursor = querySongs(null);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(searchReceiver, new IntentFilter("searchmusic"));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RecyclerView recyclerView = new RecyclerView(getActivity());
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            adapter = new AudioListAdapter(getActivity(), cursor);
            recyclerView.setAdapter(adapter);
            return recyclerView;
        }

        @Override
        public void onDestroy() {
            // Unregistering first means no broadcast can swap in a new cursor after the close
            // below.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(searchReceiver);
            if (cursor != null) {
                cursor.close();
            }
            super.onDestroy();
        }
    }

    /**
     * The tracks the app offers; a missing one is downloaded into the app's music folder.
     */
    public static class AppTracksFragment extends Fragment implements AudioDownloadHelper {
        static final String[] TRACKS = {"diwali.mp3", "party.mp3", "happy.mp3"};
        /**
         * names is a mutable copy of TRACKS, so the adapter gets a list rather than the shared
         * array.
         */
        ArrayList<String> names = new ArrayList<>(Arrays.asList(TRACKS));
        AudioListAdapter2 adapter;
        String musicDir;

        public AppTracksFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            musicDir = Environment.getExternalStorageDirectory().getPath() + "/"
                    + getResources().getString(R.string.app_folder_name) + "/music";
            // downloadedNames is refilled each time the view is created, from every file name in
            // the music folder; a missing folder makes list return null and leaves it empty.
            downloadedNames.clear();
            String[] files = new File(musicDir).list();
            if (files != null) {
                downloadedNames.addAll(Arrays.asList(files));
            }

            RecyclerView recyclerView = new RecyclerView(getActivity());
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            adapter = new AudioListAdapter2(getActivity(), names, this);
            recyclerView.setAdapter(adapter);
            return recyclerView;
        }

        /**
         * Fetches base/name into a temp file beside the target and renames it when complete, so a
         * broken transfer never looks downloaded.
         */
        @Override
        public void download(final String name) {
            // The smartalbum.music system property can replace the base address, and the track's
            // file name is appended after a slash.
            final String url = System.getProperty("smartalbum.music", "http://www.appfeed.example/music") + "/" + name;
            // Taken on the calling thread: the application context serves the toast, and the
            // handler brings the result back to the main thread.
            final Context appContext = getActivity().getApplicationContext();
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean done = fetch(url, new File(musicDir, name));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (done) {
                                // The contains check keeps a repeated download from listing the
                                // same name twice.
                                if (!downloadedNames.contains(name)) {
                                    downloadedNames.add(name);
                                }
                                adapter.replaceItems(names);
                            } else {
                                Toast.makeText(appContext, "Download Failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }).start();
        }

        static boolean fetch(String url, File target) {
            // For a target of music/party.mp3, bytes go to music/party.mp3.part first.
            File temp = new File(target.getPath() + ".part");
            HttpURLConnection connection = null;
            try {
                target.getParentFile().mkdirs();
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Any status other than 200 fails before anything is written.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                InputStream in = connection.getInputStream();
                try {
                    new FileCopier(in, temp.getPath()).copyToFile();
                } finally {
                    in.close();
                }
                // The result is the rename's outcome, so true means the complete file is at
                // target.
                return temp.renameTo(target);
            } catch (Exception e) {
                // Any exception, including a failed copy, deletes the partial file and reports
                // failure; the finally block disconnects on every path.
                temp.delete();
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
