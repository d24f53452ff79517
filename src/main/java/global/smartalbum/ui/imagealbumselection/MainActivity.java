/*
 * Hosts the image pager screen: on creation it keeps the screen awake, shows a banner, stores the
 * square image width once, configures the shared ImageLoader and then builds the ViewPager whose
 * adapter receives that loader. The create button and the "createmore" intent extra both open
 * AlbumListActivity, passing it a screen position to start from. Videos are shared through a
 * chooser under request code 98, and the result comes back in onActivityResult. The back key does
 * not finish the activity directly but returns to NewMainActivity with clear-top.
 */
package global.smartalbum.ui.imagealbumselection;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import adapter.ImagePagerAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import logging.ErrorLogger;

import global.smartalbum.NewSplash.NewMainActivity;
import global.smartalbum.R;
import global.smartalbum.ui.activity.AlbumListActivity;
import global.smartalbum.ui.utils.AppUtils;
import global.smartalbum.ui.utils.ImageWidthHelper;
import global.smartalbum.ui.utils.PreferenceManager;

import java.io.File;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity {
    Context appContext;
    int adapterBehavior = 0x00000001;
    ViewPager viewPager;
    ImagePagerAdapter pagerAdapter;
    Toolbar toolbar;
    ImageButton createButton;
    ImageLoader imageLoader;

    /**
     * Deletes depth first, so each directory is already empty when its own delete runs. It returns
     * false at the first child that cannot be removed and leaves the rest in place. For a
     * directory holding one file, the file is deleted, then the directory, and the result of that
     * last delete is returned.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {

        boolean isRemoved = true;
        if (fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                isRemoved = deleteRecursive(new File(fileOrDirectory, child));
                if (!isRemoved)
                    return false;
            }
        }

        isRemoved = fileOrDirectory.delete();
        return isRemoved;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is logged and shown as a short toast. The activity stays open
        // with whatever views were set up before the failure.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.activity_main_view);

            global.smartalbum.NewSplash.AdManager.showBanner(MainActivity.this,(RelativeLayout)findViewById(R.id.adViewContainer_Banner));

            appContext = this;
            toolbar = (Toolbar) findViewById(R.id.maintoolbar);

            // A stored width of 0 is the preference default, so this block runs only until a width
            // has been saved, normally on the first launch.
            if (PreferenceManager.getSquareWidth() == 0) {
                // Reads the theme's action bar height in pixels, giving -1 if the attribute is
                // missing. The array is recycled right after the read, as TypedArray requires.
                TypedArray styledAttributes = obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
                int mActionBarSize = styledAttributes.getDimensionPixelSize(0, -1);
                styledAttributes.recycle();
                ImageWidthHelper.applySquareWidth(mActionBarSize);
            }
            // The loader must be configured before setupViewPager runs, because the adapter is
            // handed this imageLoader instance.
            initImageLoader();
            setupViews();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                }
            };
            r.run();
            setupViewPager();

        }
        catch (Exception e) {
            ErrorLogger.logException(e);
            Toast.makeText(this,""+e.toString(),Toast.LENGTH_SHORT).show();
        }

        if (isNetworkAvailable()) {

        } else {

        }

    }

    JSONArray jsonData = null;
    /**
     * Wires the create and back buttons. When the launching intent carries createmore equal to 1,
     * it also opens the album list at once.
     */
    private void setupViews() {
        createButton = (ImageButton) findViewById(R.id.ivBtnCreate);
        createButton.setOnClickListener(createClickListener);


        if (getIntent() != null && getIntent().getIntExtra("createmore", 0) == 1) {
            openAlbumList();
        }


        ImageView imgBack=(ImageView)findViewById(R.id.imgBack);
        // The back icon takes the same path as the system back key, so it also returns to
        // NewMainActivity.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


    /**
     * Builds the pager over the support fragment manager and shows the first page.
     */
    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), adapterBehavior, appContext, imageLoader);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
    }

    /**
     * Clears the temp folder before each new album, then launches AlbumListActivity from the
     * horizontal center of the button's top edge. For example, a button at screen x=100 with width
     * 60 gives location[0]=130, with location[1] as its top y.
     */
    View.OnClickListener createClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            clearTempFolder();

            int[] location = new int[2];
            createButton.getLocationOnScreen(location);
            location[0] += createButton.getWidth() / 2;
            AlbumListActivity.start(location, MainActivity.this, 0);
        }
    };

    /**
     * Removes only the direct children of the external temp folder, then the folder itself. Delete
     * results are not checked, so a child that is a non-empty directory stays, and the folder
     * stays with it.
     */
    private void clearTempFolder() {
        File folder = new File(Environment.getExternalStorageDirectory() + "/temp");
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File child : files) {
                    child.delete();
                }
            }

            folder.delete();

        }
    }

    /**
     * Configures the process-wide ImageLoader singleton. Disk cache files are named by the MD5 of
     * the image URI, and memory and disk caching are on by default. Bitmaps use RGB_565 at 2 bytes
     * per pixel instead of 4, and each image fades in over 400 ms.
     */
    private void initImageLoader() {

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(400)).build())
                .build();
        // Initialize ImageLoader with configuration.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    private String videoPath;

    public void shareVideo(String videoPath) {
        this.videoPath = videoPath;
        Intent share = new Intent(Intent.ACTION_SEND);
        Uri uri = Uri.parse("file://" + this.videoPath);
        share.setType("video/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivityForResult(Intent.createChooser(share, "Share Video"), 98);

    }

    /**
     * Passes the screen width and height as the start location, which is the bottom-right corner,
     * because no button position exists when the album list is opened from the intent.
     */
    void openAlbumList() {
        int[] location = new int[2];
        location[0] = AppUtils.getScreenWidth();
        location[1] = AppUtils.getScreenHeight();
        AlbumListActivity.start(location, MainActivity.this, 0);
    }

    private String dataUrl = "http://www.albumfeed.example/json_data/photovideo_11.php";
    String pendingData = null;
    int pendingCount = 0;
    int retryCount = 0;

    /**
     * Returns true only when an active network exists and is connected. A network that is still
     * connecting counts as offline here.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        } else {
            return true;
        }
    }

    public void createMore() {
        openAlbumList();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 98 from shareVideo is handled; other codes pass through without any
        // action.
        switch (requestCode) {
            case 98:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(appContext, "Share Successfully", Toast.LENGTH_SHORT).show();
                } else {
                    Log.i("Share", "Unsccessfully ");
                }
                break;
        }
    }

    /**
     * super is not called, so the activity is not finished directly. Instead NewMainActivity is
     * started with clear-top, which removes this activity from the task when NewMainActivity is
     * already below it.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, NewMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void onOptionClick(View v) {

        switch (v.getId()) {
            case R.id.action_settings:

                try {
                    // Shares a plain-text invitation that links to the store page for this
                    // package. Any failure to start the chooser is swallowed.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, "Birthday Video App");
                    String sAux = "Create your Birthday Video By - https://play.google.com/store/apps/details?id=" + getPackageName();
                    i.putExtra(Intent.EXTRA_TEXT, sAux);
                    startActivity(Intent.createChooser(i, "Share Application"));
                } catch (Exception e) {

                }
                break;
        }
    }

    public void onGlobalMenuHeaderClick(final View v) {

    }

    /**
     * Removes the keep-screen-on flag that onCreate added.
     */
    @Override
    protected void onDestroy() {
        //Clear flag
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroy();

    }


    @Override
    protected void onPause() {
        super.onPause();
        {


        }

    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 11:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                }
        }
    }
}
