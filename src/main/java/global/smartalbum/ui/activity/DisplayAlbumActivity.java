/*
 * Shows one album's images in a ViewPager and, on Next, turns every selected item across the
 * static AppUtils lists into model.Status records before opening SelectImageActivity. onCreate
 * reads the album index and "instaidx" from the intent, slides the layout in, binds the toolbar,
 * starts the shared ImageLoader and builds the pager, in that order. Back stores the album's
 * selected count and finishes with RESULT_OK. Next shows a blocking dialog and runs
 * LoadImagesTask, which fills a MediaCache and AppUtils.shownItems. That task then either clears
 * the source lists and chains SortImagesTask, or re-enables Next and shows a toast when nothing
 * was selected.
 */
package global.smartalbum.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import storage.MediaCache;

import db.AlbumPagerAdapter;

import global.smartalbum.R;
import global.smartalbum.ui.utils.AppUtils;
import global.smartalbum.ui.utils.PreferenceManager;
import global.smartalbum.ui.view.CustomTextView;

import model.Status;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

public class DisplayAlbumActivity extends AppCompatActivity {

    Context context;
    ViewPager viewPager;
    int albumIndex;
    LinearLayout parentView;
    AlbumPagerAdapter pagerAdapter;
    /**
     * Static so that the static updateTitle can reach it; it holds whichever toolbar title the
     * last bindViews call found.
     */
    static CustomTextView titleView;
    ImageButton backButton, nextButton;
    /**
     * Page count handed to AlbumPagerAdapter; it is never changed here.
     */
    int pageCount = 1;
    ImageLoader imageLoader;
    /**
     * Read from the "instaidx" extra and passed on unchanged to SelectImageActivity.
     */
    int instaIndex = 0;

    /**
     * Builds the label from the shared AppUtils.counter, e.g. a counter of 3 shows "Photos (3)";
     * titleView must already be bound, so this depends on bindViews having run.
     */
    public static void updateTitle() {
        titleView.setText("Photos (" + AppUtils.counter + ")");
    }

    private void bindViews() {
        titleView = (CustomTextView) findViewById(R.id.toolbar_title);
        updateTitle();

        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);

        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(nextClickListener);
    }

    private void setupViewPager() {

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new AlbumPagerAdapter(getSupportFragmentManager(), pageCount, this, imageLoader, albumIndex);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
    }

    /**
     * Recounts the album's selections into selectedCount, halts image loading and closes with
     * RESULT_OK; both Back paths end here.
     */
    private void saveSelectionAndFinish() {
        // The showcase flag only ever moves from 0 to 1 here, so a later visit finds it already
        // set.
        if (PreferenceManager.getShowcase() == 0) {
            PreferenceManager.setShowcase(1);
        }
        int count = 0;

        int len = AppUtils.itemList.get(albumIndex).items.size();
        // An item counts as selected when its selectionIndex is 0 or more, e.g. indexes [-1, 0, 2,
        // -1] give a count of 2.
        for (int i = 0; i < len; i++) {
            // set counts
            count = (AppUtils.itemList.get(albumIndex).items.get(i).selectionIndex >= 0) ? (count + 1) : count;
        }

        AppUtils.itemList.get(albumIndex).selectedCount = count;
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.stop();
        }
        setResult(RESULT_OK);
        finish();
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveSelectionAndFinish();
        }
    };

    /**
     * Once set to false, further Next taps are ignored, until a run that queues nothing sets it
     * back to true.
     */
    Boolean canProceed = true;
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (canProceed) {
                // The dialog cannot be cancelled and stays up until one of the two tasks dismisses
                // it.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Preparing...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                (new LoadImagesTask()).execute();

                // Cleared after the task is queued; only the empty-selection branch of
                // LoadImagesTask sets it true again, so after a successful run Next stays
                // disabled.
                canProceed = false;
            }
        }
    };

    private void slideInParent() {
        // Starts one full screen width off to the left and animates back to 0 over 300 ms, after a
        // 300 ms delay.
        parentView.setTranslationX(-AppUtils.getScreenWidth());
        parentView.animate().translationX(0).setDuration(300).setStartDelay(300);
    }

    @Override
    public void onBackPressed() {
        saveSelectionAndFinish();
    }

    private void initImageLoader() {
        // Md5FileNameGenerator names disk-cache files by hash, and RGB_565 stores 2 bytes per
        // pixel instead of 4.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())

                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new FadeInBitmapDisplayer(400))
                        .build())

                .build();

        // ImageLoader.getInstance returns one process-wide singleton, so this configures the same
        // instance the other activities use.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_display_album);
        context = this;

        Intent valueIntent = getIntent();
        // Both extras default to 0 when missing, so an absent "bucketid" opens the first album.
        albumIndex = valueIntent.getIntExtra("bucketid", 0);
        instaIndex = valueIntent.getIntExtra("instaidx", 0);

        parentView = (LinearLayout) findViewById(R.id.llParentView);

        slideInParent();
        bindViews();
        // The loader must exist before setupViewPager, because the adapter is built with it.
        initImageLoader();
        setupViewPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.stop();
            // Nulled so that onResume knows to run initImageLoader again.
            imageLoader = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If albumIndex no longer points into AppUtils.itemList, the lookup throws and control
        // moves to AlbumListActivity with the back stack above it cleared.
        try {
            // fails when the album data is gone, e.g. after the process was restarted
            String name = AppUtils.itemList.get(albumIndex).bucketId;

            if (imageLoader == null) {
                initImageLoader();
            }
        } catch (Exception e) {
            Intent intent = new Intent(context, AlbumListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Turns every selection in four shared lists into a model.Status, stores it in MediaCache and
     * appends it to AppUtils.shownItems; the store is opened on the UI thread before the work
     * starts.
     */
    private class LoadImagesTask extends AsyncTask<Void, Void, String> {
        MediaCache mediaStore = null;

        @Override
        protected void onPreExecute() {
            try {
                mediaStore = new MediaCache(context);
                mediaStore.open();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // If an ArrayIndexOutOfBoundsException is thrown, the scan stops there and the records
            // already added are kept.
            try {
                int len = AppUtils.itemList.size();
                for (int i = 0; i < len; i++) {
                    int len2 = AppUtils.itemList.get(i).items.size();
                    for (int j = 0; j < len2; j++) {
                        int value = AppUtils.itemList.get(i).items.get(j).selectionIndex;
                        if (value >= 0) {
                            model.Status item = new model.Status();
                            // The selection order goes into selectionIndex, and SortImagesTask
                            // orders by it.
                            item.selectionIndex = value;
                            // Each record takes the next id from the persisted counter, which is
                            // then moved on: a stored 10 and three selections give ids 10, 11, 12
                            // and leave 13.
                            item.indexId = PreferenceManager.getIndexId();
                            PreferenceManager.setIndexId(item.indexId + 1);
                            item.imageId = AppUtils.itemList.get(i).items.get(j).imageId;
                            item.total = -1;
                            item.isFile = false;
                            item.enabled = false;
                            item.path = AppUtils.itemList.get(i).items.get(j).uri.toString();

                            mediaStore.add(item);
                            AppUtils.shownItems.add(item);
                        }
                    }
                }

                // Entry images are file-backed (isFile true, imageId -1); each one copied has its
                // selection and its entry's selectedCount cleared.
                len = AppUtils.entryList.size();
                for (int i = 0; i < len; i++) {
                    int len2 = AppUtils.entryList.get(i).images.size();
                    for (int j = 0; j < len2; j++) {
                        int value = AppUtils.entryList.get(i).images.get(j).selectionIndex;
                        if (value >= 0) {
                            model.Status item = new model.Status();
                            item.selectionIndex = value;
                            item.indexId = PreferenceManager.getIndexId();
                            PreferenceManager.setIndexId(item.indexId + 1);
                            item.imageId = -1;
                            item.total = -1;
                            item.isFile = true;
                            item.enabled = false;
                            item.path = AppUtils.entryList.get(i).images.get(j).uri.toString();

                            mediaStore.add(item);
                            AppUtils.shownItems.add(item);

                            AppUtils.entryList.get(i).images.get(j).selectionIndex = -1;
                            AppUtils.entryList.get(i).selectedCount = 0;
                        }
                    }
                }

                // Links are file-backed too, with the URL as the path, and each one copied is
                // deselected.
                len = AppUtils.linkList.size();
                for (int i = 0; i < len; i++) {
                    int value = AppUtils.linkList.get(i).selectionIndex;
                    if (value >= 0) {
                        model.Status item = new model.Status();
                        item.selectionIndex = value;
                        item.indexId = PreferenceManager.getIndexId();
                        PreferenceManager.setIndexId(item.indexId + 1);
                        item.imageId = -1;
                        item.total = -1;
                        item.isFile = true;
                        item.enabled = false;
                        item.path = AppUtils.linkList.get(i).url;

                        AppUtils.linkList.get(i).selectionIndex = -1;

                        mediaStore.add(item);
                        AppUtils.shownItems.add(item);
                    }
                }

                // Cards keep their text as the path and are the only records marked enabled.
                len = AppUtils.cardList.size();
                for (int i = 0; i < len; i++) {
                    int value = AppUtils.cardList.get(i).selectionIndex;
                    if (value >= 0) {
                        model.Status item = new model.Status();
                        item.selectionIndex = value;
                        item.indexId = PreferenceManager.getIndexId();
                        PreferenceManager.setIndexId(item.indexId + 1);
                        item.imageId = -1;
                        item.total = -1;
                        item.isFile = false;
                        item.path = AppUtils.cardList.get(i).text;

                        mediaStore.add(item);
                        item.enabled = true;
                        AppUtils.shownItems.add(item);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {}
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // On success the source lists are emptied and the store is closed before sorting;
            // canProceed is left false on this path.
            if (AppUtils.shownItems.size() > 0) {
                if (AppUtils.itemList.size() > 0) {
                    AppUtils.itemList.clear();
                }
                if (AppUtils.cardList.size() > 0) {
                    AppUtils.cardList.clear();
                }
                if (AppUtils.stringList.size() > 0) {
                    AppUtils.stringList.clear();
                }
                if (AppUtils.objectList.size() > 0) {
                    AppUtils.objectList.clear();
                }
                if (mediaStore != null) {
                    mediaStore.close();
                }
                new SortImagesTask().execute();
            } else {
                // Nothing was selected, so Next is unlocked again and the dialog is taken down
                // before the toast.
                canProceed = true;
                if (mediaStore != null) {
                    mediaStore.close();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sorts shownItems by selectionIndex, which holds the selection order. It then hides the dialog
     * and opens SelectImageActivity with instaIndex.
     */
    class SortImagesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Collections.sort is stable, so records with equal selectionIndex keep their
            // insertion order: item list, then entries, links and cards. Indexes 2, 0, 1 come out
            // as 0, 1, 2.
            Collections.sort(AppUtils.shownItems, new Comparator<model.Status>() {
                @Override
                public int compare(model.Status lhs, model.Status rhs) {
                    // ascending selection order
                    return Integer.valueOf(lhs.getSelectionIndex()).compareTo(rhs.getSelectionIndex());
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The dialog must be dismissed before the next activity starts, so the window does not
            // outlive its activity.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Intent intent = new Intent(DisplayAlbumActivity.this, SelectImageActivity.class);
            intent.putExtra("instaidx", instaIndex);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
