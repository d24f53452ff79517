/*
 * Hosts a DraftFragment under a toolbar titled "My Drafts", with the Next button hidden and Back
 * handing off to the normal back handling. onCreate first configures the shared ImageLoader
 * singleton, because the fragment is built with it. It then places the fragment in
 * R.id.framefragment and centres the title inside the Toolbar.
 */
package global.smartalbum.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import db.DraftFragment;

import global.smartalbum.R;
import global.smartalbum.ui.view.CustomTextView;

public class DraftActivity extends AppCompatActivity {

    CustomTextView titleView;
    ImageButton backButton, nextButton;

    ImageLoader imageLoader;
    /**
     * Configures the process-wide ImageLoader with hashed disk-cache names, memory and disk
     * caching, 2-byte RGB_565 bitmaps and a 400 ms fade-in.
     */
    private void initImageLoader() {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draft);

        initImageLoader();

        DraftFragment fragment = new DraftFragment(this, imageLoader);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment goes into R.id.framefragment once; a recreation restores the one already there.
        if (savedInstanceState == null) {
            fragmentTransaction.add(R.id.framefragment, fragment);
        }
        // The transaction is committed even after a recreation, when it holds no operation.
        fragmentTransaction.commit();

        titleView = (CustomTextView) findViewById(R.id.toolbar_title);
        titleView.setText("My Drafts");
        // The cast only works while the title sits directly inside a Toolbar; the gravity centres
        // it both ways.
        Toolbar.LayoutParams params = (Toolbar.LayoutParams) titleView.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        titleView.setLayoutParams(params);

        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);

        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setVisibility(View.GONE);
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Routes the toolbar Back button through the same path as the system back key.
            DraftActivity.this.onBackPressed();
        }
    };

}
