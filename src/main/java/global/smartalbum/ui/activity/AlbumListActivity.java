/*
 * Lists the device's image buckets from the media store as a two-column grid, lets the user open
 * one bucket, and turns every selected item into stored status records before moving on to the
 * image-selection screen. A reveal background grows from the location passed to start or
 * startForResult, and the grid becomes visible only when the reveal reports state 2. onResume
 * starts LoadAlbumsTask, whose background query fills both the albums list shown by the adapter
 * and the shared AppUtils.itemList groups. The next button runs BuildSelectionTask and then
 * SortTask in sequence. The progress dialog it shows is dismissed by whichever of the two ends the
 * chain.
 */
package global.smartalbum.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.media.adapter.AlbumGridAdapter;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import storage.MediaCache;

import global.smartalbum.NewSplash.NewMainActivity;
import global.smartalbum.R;
import global.smartalbum.ui.utils.PreferenceManager;
import global.smartalbum.ui.view.CustomTextView;
import global.smartalbum.ui.view.RevealBackgroundView;

import model.Album;
import model.FileInfo;
import model.MediaItem;
import model.Status;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * We are animating background with {@link RevealBackgroundView} that
 * exposes new content in a circle-like fashion.
 */
public class AlbumListActivity extends android.support.v7.app.AppCompatActivity implements RevealBackgroundView.OnStateChangeListener {
    /**
     * Static, so one value is shared by every instance and outlives any one of them. onCreate
     * overwrites it only when the intent has extras, and openAlbum and SortTask forward it as
     * "instaidx".
     */
    static int instaIndex = 0;
    AlbumGridAdapter albumAdapter;
    Context context;
    private LayoutInflater inflater;
    LinearLayout adContainer;
    RelativeLayout parentView;
    RecyclerView albumRecyclerView;
    RevealBackgroundView revealBackground;
    LinearLayout contentLayout;
    Toolbar toolbar;
    CustomTextView titleView;
    ImageButton backButton, nextButton;
    Cursor cursor;
    /**
     * Holds the items of the bucket currently being grouped while loadAlbums walks the cursor. It
     * is replaced by a new list each time a group is closed.
     */
    ArrayList<MediaItem> albumImages = null;
    /**
     * One FileInfo per bucket, which is the adapter's data. onResume only queries while this is
     * empty.
     */
    ArrayList<FileInfo> albums = null;
    /**
     * Kept so that onResume can tell whether a load is still running before it starts another one.
     */
    LoadAlbumsTask loadTask = null;
    String currentBucketId = "";
    ImageLoader imageLoader;
    /**
     * The group being filled. It is pushed to AppUtils.itemList when a new bucket id appears, and
     * once more after the last row.
     */
    Album albumGroup = null;

    ProgressDialog progressDialog = null;

    /**
     * Wraps activity starting with some nice animation.
     */
    public static void start(int[] startingLocation, Activity startingActivity, int index) {
        // The reveal location travels as an int array extra, and initReveal reads it back only on
        // a fresh creation.
        Intent intent = new Intent(startingActivity, AlbumListActivity.class);
        intent.putExtra("reveal_start_location", startingLocation);
        intent.putExtra("instaidx", index);
        startingActivity.startActivity(intent);
    }

    /**
     * Same extras as start. The requestCode comes back to the caller's onActivityResult when this
     * screen returns a result.
     */
    public static void startForResult(int[] startingLocation, Activity startingActivity, int requestCode, int index) {
        Intent intent = new Intent(startingActivity, AlbumListActivity.class);
        intent.putExtra("reveal_start_location", startingLocation);
        intent.putExtra("instaidx", index);
        startingActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Paints the reveal white and listens for its state changes. On a fresh start with a location,
     * it waits for the first pre-draw, when the view has been laid out, before growing from that
     * point. On a restored instance it jumps straight to the finished frame instead of animating
     * again.
     */
    private void initReveal(Bundle savedInstanceState) {
        revealBackground.setFillPaintColor(Color.parseColor("#ffffff"));
        revealBackground.setOnStateChangeListener(this);
        if (savedInstanceState == null) {
            final int[] startingLocation = getIntent().getIntArrayExtra("reveal_start_location");
            if (startingLocation != null) {
                revealBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removing the listener first makes the animation start once, not on every
                        // later frame.
                        revealBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                        revealBackground.startFromLocation(startingLocation);
                        return true;
                    }
                });
            }
        } else {
            revealBackground.setToFinishedFrame();
        }
    }

    /**
     * Must run before initReveal, because revealBackground is only assigned here.
     */
    private void initViews() {
        revealBackground = (RevealBackgroundView) findViewById(R.id.vRevealBackground);
        titleView = (CustomTextView) findViewById(R.id.toolbar_title);
        titleView.setText("Select Album Title");
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);
        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(nextClickListener);
        contentLayout = (LinearLayout) findViewById(R.id.ll_layout);
    }

    /**
     * The recycler ends up with a two-column GridLayoutManager and fixed size. albums is created
     * here so that the size check in onResume never sees null.
     */
    private void initRecyclerView() {
        albumRecyclerView = (RecyclerView) findViewById(R.id.rvAlbumList);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) albumRecyclerView.getLayoutParams();
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        albumRecyclerView.setLayoutParams(layoutParams);
        albumRecyclerView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        });
        GridLayoutManager glm = new GridLayoutManager(this, 2);
        albumRecyclerView.setHasFixedSize(true);
        albumRecyclerView.setLayoutManager(glm);

        albums = new ArrayList<>();

    }

    /**
     * Runs on LoadAlbumsTask's background thread. Each row whose file exists becomes a MediaItem
     * in the current group. The first existing row of each new bucket id adds a FileInfo to albums
     * and closes the previous group. For example, rows A(ids 9, 7) then B(5) give album entries A
     * with cover 9 and B with cover 5. itemList gets group A [9, 7] when id 5 arrives, and group B
     * [5] after the loop.
     */
    private void loadAlbums() {
        String[] projections = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT};

        Uri imageURI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Sorting by bucket name, then bucket id, keeps a bucket's rows next to each other. That
        // lets a group be closed when the id changes. Within a bucket the highest _ID comes first.
        String sortOrder = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC" + "," + MediaStore.Images.Media.BUCKET_ID + "," + MediaStore.Images.Media._ID + " DESC";
        ArrayList<String> names = new ArrayList<>();
        // The bucket whose display name equals the app_folder_name string is left out of the
        // results, bound through the ? placeholder.
        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " != ?";
        String[] selectionArgs = new String[]{getResources().getString(R.string.app_folder_name)};
        cursor = getContentResolver().query(imageURI, projections, selection, selectionArgs, sortOrder);
        if (cursor.getCount() >= 0) {

            if (cursor.moveToFirst()) {
                int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int columnId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                // Seeding from the first row means the first bucket's items collect without a
                // flush. Its new-album check sees a matching id and skips the close.
                currentBucketId = cursor.getString(bucketIdColumn);
                albumGroup = new Album();
                albumImages = new ArrayList<>();
                albumGroup.bucketId = currentBucketId;
                do {
                    FileInfo albumFile = new FileInfo();
                    albumFile.bucketName = cursor.getString(bucketNameColumn);
                    albumFile.bucketId = cursor.getString(bucketIdColumn);
                    int mediaId = cursor.getInt(columnId);
                    int width, height;
                    // Builds the item's content URI by appending the _ID to the external images
                    // URI.
                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(mediaId));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    File source = new File(path);
                    // Rows whose file is missing on disk add nothing, neither an album entry nor
                    // an item.
                    if (source.exists()) {
                        // the height is only read when the width could be parsed
                        try {
                            // If the width can't be parsed, width is 0 and height is 1. If only the
                            // height fails, height is 1.
                            width = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH)));
                            try {
                                height = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)));
                            } catch (Exception er) {
                                height = 1;
                            }
                        } catch (Exception er) {
                            width = 0;
                            height = 1;
                        }

                        // Only the first existing row of a bucket makes its album entry. Because
                        // rows are newest-first, that entry's coverUri and coverId (the media id)
                        // belong to the highest _ID.
                        if (!names.contains(albumFile.bucketId)) {
                            names.add(albumFile.bucketId);
                            albumFile.coverUri = uri;
                            albumFile.coverId = mediaId;
                            albums.add(albumFile);

                            // Ids only change between buckets because of the sort order, so a new
                            // id here means the previous bucket has no more rows.
                            if (!currentBucketId.equals(albumFile.bucketId)) {
                                albumGroup.bucketId = currentBucketId;
                                albumGroup.items = new ArrayList<>();
                                albumGroup.items.addAll(albumImages);
                                // AppUtils.itemList is shared static state. BuildSelectionTask
                                // later reads every item's selectionIndex from it.
                                global.smartalbum.ui.utils.AppUtils.itemList.add(albumGroup);
                                currentBucketId = albumFile.bucketId;
                                albumGroup = new Album();
                                albumImages = new ArrayList<>();
                            }
                        }
                        // selectionIndex -1 marks the item as unselected. BuildSelectionTask only
                        // records items whose selectionIndex is 0 or more.
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.uri = uri;
                        mediaItem.imageId = mediaId;
                        mediaItem.selectionIndex = -1;
                        mediaItem.width = width;
                        mediaItem.height = height;
                        mediaItem.checked = false;
                        albumImages.add(mediaItem);
                    }
                } while (cursor.moveToNext());
                // Closes the last bucket. This runs even if no row's file existed, and then the
                // group added has no items.
                albumGroup.bucketId = currentBucketId;
                albumGroup.items = new ArrayList<>();
                albumGroup.items.addAll(albumImages);
                global.smartalbum.ui.utils.AppUtils.itemList.add(albumGroup);

            }
            cursor.close();
        }
    }

    /**
     * Puts the parent one screen width to the right, then slides it back to 0 over 300 ms after a
     * 300 ms delay. onActivityResult calls this whenever a child screen returns.
     */
    private void animateParentIn() {
        parentView.setTranslationX(global.smartalbum.ui.utils.AppUtils.getScreenWidth());
        parentView.animate().translationX(0).setDuration(300).setStartDelay(300);
    }

    @Override
    public void onStateChanged(int state) {
        // Only state 2 makes the grid visible. Any other reported state hides it again.
        if (2 == state) {
            albumRecyclerView.setVisibility(View.VISIBLE);
        } else {
            albumRecyclerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets up the shared Universal Image Loader with MD5-named disk cache files, memory and disk
     * caching, and a 400 ms fade-in. RGB_565 uses 2 bytes per pixel instead of 4. onResume calls
     * this again when the field is null.
     */
    private void initImageLoader() {
        //------- Begin Image Loading Part ------//
        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new FadeInBitmapDisplayer(400))
                        .build())
                .build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

    }
//------- End Image Loading Part ------//

    OnClickListener backClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * The int is sent as the "bucketid" extra. Request code 11 ties the result to the grid refresh
     * in onActivityResult.
     */
    public void openAlbum(int albumIndex) {
        Intent intent = new Intent(context, DisplayAlbumActivity.class);
        intent.putExtra("bucketid", albumIndex);
        intent.putExtra("instaidx", instaIndex);
        startActivityForResult(intent, 11);
    }

    /**
     * Code 11 refreshes the grid on any result. Code 13 with OK counts linkList entries that are
     * selected (selectionIndex 0 or more) and passes the count to adapter slot 1. Code 14 with OK passes
     * the "count" extra to slot 2. Zero counts leave the adapter as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 11) {
            if (albumAdapter != null) {
                albumAdapter.notifyDataSetChanged();
            }
            // Every handled result slides the parent back in from the right.
            animateParentIn();
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 13) {
            int selCount = 0;
            int count = global.smartalbum.ui.utils.AppUtils.linkList.size();
            for (int i = 0; i < count; i++) {
                if (global.smartalbum.ui.utils.AppUtils.linkList.get(i).selectionIndex >= 0) {
                    selCount++;
                }
            }
            if (selCount > 0) {
                if (albumAdapter != null) {
                    albumAdapter.setCount(1, selCount);
                }

            }
            animateParentIn();
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 14) {
            int cnt = data.getIntExtra("count", 0);
            if (cnt > 0) {
                if (albumAdapter != null) {
                    albumAdapter.setCount(2, cnt);
                }
            }
            animateParentIn();
        }
    }

    OnClickListener nextClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog can't be cancelled, so it stays up until BuildSelectionTask or SortTask
            // dismisses it.
            progressDialog = new ProgressDialog(context, R.style.AppDialogTheme);
            progressDialog.setMessage("Preparing...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The empty Void array sets the runtime type that doInBackground casts back to Void[].
            new BuildSelectionTask().execute(new Void[0]);
        }
    };

    @Override
    public void onBackPressed() {
        // Instead of finishing, this goes to NewMainActivity with CLEAR_TOP. If that activity is
        // already in the task, everything above it, this screen included, is finished.
        Intent intent = new Intent(this, NewMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before any findViewById, initViews assigns
        // revealBackground before initReveal uses it, and initRecyclerView creates albums before
        // onResume reads it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_list);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        initImageLoader();
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                // Falls back to 0 when the extra is absent.
                instaIndex = getIntent().getIntExtra("instaidx", 0);
            }
        }
        parentView = (RelativeLayout) findViewById(R.id.rlParentView);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        initViews();
        initRecyclerView();
        initReveal(savedInstanceState);
        inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        adContainer = (LinearLayout) findViewById(R.id.native_ad_container);

    }

    @Override
    protected void onDestroy() {
        // Clears the loader's memory cache, destroys the shared loader and nulls the field, so a
        // later onResume sets it up again. The keep-screen-on flag added in onCreate is removed
        // here.
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.destroy();
            imageLoader = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null == imageLoader) {
            initImageLoader();
        }
        // The query runs only while no albums are held and no load is running, so returning from a
        // child screen keeps the loaded grid.
        if (albums.size() <= 0 && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
            try {
                (loadTask = new LoadAlbumsTask()).execute(new Void[0]);
            } catch (Exception ioex) {
            }
        }
    }

    /**
     * Collects the selected items into status records and stores them
     */

    private class BuildSelectionTask extends AsyncTask {
        MediaCache dbHelper = null;

        /**
         * Walks four shared lists in a fixed order: itemList (media items, isFile false, imageId
         * kept), entryList images (isFile true, imageId -1), linkList urls (isFile true) and
         * cardList text (isFile false, enabled true). Each entry with selectionIndex 0 or more
         * becomes a Status that is stored through dbHelper and added to shownItems. The entryList
         * and linkList entries get their selectionIndex reset to -1. itemList and cardList keep
         * theirs, and onSelectionCollected clears those lists.
         */
        protected String collectSelection(Void... arg0) {
            try {
                int i, j, groupCount, entryCount, count;
                int index, mediaIndex, itemCount;
                model.Status itemStatus;
                groupCount = global.smartalbum.ui.utils.AppUtils.itemList.size();
                for (i = 0; i < groupCount; i++) {
                    itemCount = global.smartalbum.ui.utils.AppUtils.itemList.get(i).items.size();
                    for (j = 0; j < itemCount; j++) {
                        index = global.smartalbum.ui.utils.AppUtils.itemList.get(i).items.get(j).selectionIndex;
                        mediaIndex = global.smartalbum.ui.utils.AppUtils.itemList.get(i).items.get(j).imageId;
                        if (index >= 0) {
                            itemStatus = new model.Status();
                            // indexId takes the current stored index id, and the stored value goes
                            // up by one. Records get consecutive ids that carry on across runs.
                            PreferenceManager.setIndexId((itemStatus.indexId = PreferenceManager.getIndexId()) + 1);
                            itemStatus.imageId = mediaIndex;
                            itemStatus.path = global.smartalbum.ui.utils.AppUtils.itemList.get(i).items.get(j).uri.toString();
                            itemStatus.total = -1;
                            itemStatus.isFile = false;
                            itemStatus.selectionIndex = index;
                            itemStatus.enabled = false;

                            dbHelper.add(itemStatus);
                            global.smartalbum.ui.utils.AppUtils.shownItems.add(itemStatus);
                        }
                    }
                }
                entryCount = global.smartalbum.ui.utils.AppUtils.entryList.size();
                for (i = 0; i < entryCount; i++) {
                    itemCount = global.smartalbum.ui.utils.AppUtils.entryList.get(i).images.size();
                    for (j = 0; j < itemCount; j++) {
                        index = global.smartalbum.ui.utils.AppUtils.entryList.get(i).images.get(j).selectionIndex;
                        if (index >= 0) {
                            itemStatus = new model.Status();
                            PreferenceManager.setIndexId((itemStatus.indexId = PreferenceManager.getIndexId()) + 1);
                            itemStatus.imageId = -1;
                            itemStatus.path = global.smartalbum.ui.utils.AppUtils.entryList.get(i).images.get(j).uri.toString();
                            itemStatus.total = -1;
                            itemStatus.isFile = true;
                            itemStatus.selectionIndex = index;
                            itemStatus.enabled = false;

                            dbHelper.add(itemStatus);
                            global.smartalbum.ui.utils.AppUtils.shownItems.add(itemStatus);
                            // Resets the image and zeroes its entry's selectedCount once it is
                            // recorded, so a later run does not record it again.
                            global.smartalbum.ui.utils.AppUtils.entryList.get(i).images.get(j).selectionIndex = -1;
                            global.smartalbum.ui.utils.AppUtils.entryList.get(i).selectedCount = 0;
                        }
                    }
                }
                count = global.smartalbum.ui.utils.AppUtils.linkList.size();
                for (i = 0; i < count; i++) {
                    index = global.smartalbum.ui.utils.AppUtils.linkList.get(i).selectionIndex;
                    if (index >= 0) {

                        itemStatus = new model.Status();
                        PreferenceManager.setIndexId((itemStatus.indexId = PreferenceManager.getIndexId()) + 1);
                        itemStatus.imageId = -1;
                        itemStatus.path = global.smartalbum.ui.utils.AppUtils.linkList.get(i).url;
                        itemStatus.total = -1;
                        itemStatus.isFile = true;
                        itemStatus.selectionIndex = index;
                        itemStatus.enabled = false;
                        // Reset after recording, like the entryList images above.
                        global.smartalbum.ui.utils.AppUtils.linkList.get(i).selectionIndex = -1;
                        dbHelper.add(itemStatus);
                        global.smartalbum.ui.utils.AppUtils.shownItems.add(itemStatus);
                    }
                }
                count = global.smartalbum.ui.utils.AppUtils.cardList.size();
                for (i = 0; i < count; i++) {
                    index = global.smartalbum.ui.utils.AppUtils.cardList.get(i).selectionIndex;
                    if (index >= 0) {

                        itemStatus = new model.Status();
                        PreferenceManager.setIndexId((itemStatus.indexId = PreferenceManager.getIndexId()) + 1);
                        itemStatus.imageId = -1;
                        itemStatus.path = global.smartalbum.ui.utils.AppUtils.cardList.get(i).text;
                        itemStatus.total = -1;
                        itemStatus.isFile = false;
                        itemStatus.selectionIndex = index;

                        dbHelper.add(itemStatus);
                        itemStatus.enabled = true;
                        global.smartalbum.ui.utils.AppUtils.shownItems.add(itemStatus);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException iex) {
            }
            // The result is not used. onSelectionCollected decides by the size of shownItems.
            return null;
        }

        /**
         * Runs on the UI thread after collection and closes the database. If shownItems holds any
         * record, it clears the shared item, card, string and object lists and starts SortTask,
         * leaving the dialog up. Otherwise it dismisses the dialog and asks for a selection.
         */
        protected void onSelectionCollected(String status) {
            if (dbHelper != null) {
                dbHelper.close();
            }
            if (global.smartalbum.ui.utils.AppUtils.shownItems.size() > 0) {
                int count = global.smartalbum.ui.utils.AppUtils.itemList.size();
                if (count > 0) {
                    global.smartalbum.ui.utils.AppUtils.itemList.clear();
                }
                count = global.smartalbum.ui.utils.AppUtils.cardList.size();
                if (count > 0) {
                    global.smartalbum.ui.utils.AppUtils.cardList.clear();
                }
                count = global.smartalbum.ui.utils.AppUtils.stringList.size();
                if (count > 0) {
                    global.smartalbum.ui.utils.AppUtils.stringList.clear();
                }
                count = global.smartalbum.ui.utils.AppUtils.objectList.size();
                if (count > 0) {
                    global.smartalbum.ui.utils.AppUtils.objectList.clear();
                }
                new SortTask().execute(new Void[0]);
            } else {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                Toast.makeText(context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // This cast works because execute was given a Void[] array, so the runtime array type
            // matches.
            return collectSelection((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSelectionCollected((String) o);
        }

        @Override
        protected void onPreExecute() {
            try {
                // onPreExecute runs on the UI thread before doInBackground, so dbHelper exists by
                // the time collectSelection adds records.
                dbHelper = new MediaCache(getApplicationContext());
                dbHelper.open();
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
    }

    /**
     * This task sorts the selected data into memory by index position
     */
    class SortTask extends AsyncTask {

        /**
         * Sorts shownItems ascending by selectionIndex, so indexes 3, 0, 1 become 0, 1, 3.
         * Collections.sort is stable, so records with equal indexes keep the order in which
         * collectSelection added them.
         */
        protected String sortItems(Void... arg0) {
            Collections.sort(global.smartalbum.ui.utils.AppUtils.shownItems, new Comparator<model.Status>() {
                public int compareByIndex(model.Status nstatus1, model.Status nstatus2) {
                    return Integer.valueOf(nstatus1.getSelectionIndex()).compareTo(Integer.valueOf(nstatus2.getSelectionIndex()));
                }

                @Override
                public int compare(model.Status object1, model.Status object2) {
                    return compareByIndex(object1, object2);
                }
            });
            return null;
        }

        protected void onSortFinished(String status) {
            super.onPostExecute(status);
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Opens SelectImageActivity with CLEAR_TOP and NEW_TASK, forwarding the static
            // instaIndex.
            Intent intent = new Intent(AlbumListActivity.this, SelectImageActivity.class);
            intent.putExtra("instaidx", AlbumListActivity.instaIndex);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return sortItems((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSortFinished((String) o);
        }
    }

    /**
     * This task loads all image albums from the media store
     */
    class LoadAlbumsTask extends AsyncTask {

        /**
         * Runs loadAlbums off the UI thread. It appends to albums and AppUtils.itemList from the
         * background.
         */
        protected String loadMedia(Void... arg0) {
            loadAlbums();
            return null;
        }

        protected void onMediaLoaded(String status) {
            super.onPostExecute(status);
            // An adapter is created only when at least one album was found. Otherwise albumAdapter
            // stays as it was, which is why onActivityResult checks it for null.
            if (albums.size() > 0) {
                albumAdapter = new AlbumGridAdapter(AlbumListActivity.this, imageLoader, albums);
                albumRecyclerView.setAdapter(albumAdapter);
            } else {
                Toast.makeText(AlbumListActivity.this, "No Media Record Found", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadMedia((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onMediaLoaded((String) o);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the query, giving the background load an empty list to
            // append to.
            albums = new ArrayList<>();

        }
    }
}
