/*
 * Lets the user pick a sticker from asset folders laid out in a three-column grid, and returns its
 * path as the "sticker" extra with RESULT_OK. Each category button loads one assets folder into
 * stickerPaths and hands that list to StickerAdapter. It then resets all six icons and marks its
 * own as pressed. Next takes the adapter's chosen path, falls back to stickerPaths at the static
 * selectedIndex, or else cancels. onCreate starts the ImageLoader before building the adapter, and
 * loads the first category only once the adapter exists, so the first setStickers call reaches it.
 */
package global.smartalbum.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import app.media.adapter.StickerAdapter;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import global.smartalbum.R;

import java.io.IOException;
import java.util.ArrayList;

public class StickerActivity extends Activity {

    ImageButton backButton, nextButton, balloonButton, cakeButton, flowerButton, heartButton, loveButton, textButton;
    RecyclerView recyclerView;
    StickerAdapter stickerAdapter;
    ImageLoader imageLoader;
    /**
     * Static, so it is shared by all instances. -1 means no index has been picked, and Next and a
     * category change reset it to -1.
     */
    public static int selectedIndex = -1;

    /**
     * Folder names under assets, picked by index in the listeners: the flower, heart and love
     * buttons load entries 2, 3 and 4 ("firework", "gift", "wine").
     */
    String categories[] = new String[]{"balloon", "cake", "firework", "gift", "wine", "text"};
    /**
     * Full asset URIs for the current category, in the order the asset listing returns them.
     */
    ArrayList<String> stickerPaths = new ArrayList<String>();

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Checks the adapter's selection first; only an empty result falls through to
            // selectedIndex.
            String selectedSticker = stickerAdapter.getSelectedSticker();

            if (selectedSticker.equals("")) {
                selectedSticker = "assets://love/love" + (selectedIndex + 1) + ".png";

                if (selectedIndex == -1) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                } else {
                    // For example, selectedIndex 2 returns the third path of the current category.
                    selectedSticker = stickerPaths.get(selectedIndex);
                }
            }
            // Reset because the field is static and would otherwise carry over into the next
            // StickerActivity.
            selectedIndex = -1;
            final String path = selectedSticker;

            Intent intent = new Intent();
            intent.putExtra("sticker", path);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    View.OnClickListener balloonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadCategory(categories[0]);
            resetIcons();
            // Each category listener follows the same order: load the folder, set every icon to
            // normal, then mark its own icon as pressed.
            balloonButton.setImageResource(R.drawable.balloon_presed);
        }
    };

    View.OnClickListener cakeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadCategory(categories[1]);
            resetIcons();
            cakeButton.setImageResource(R.drawable.cake_presed);
        }
    };

    View.OnClickListener flowerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadCategory(categories[2]);
            resetIcons();
            flowerButton.setImageResource(R.drawable.flower_presed);
        }
    };

    View.OnClickListener heartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadCategory(categories[3]);
            resetIcons();
            heartButton.setImageResource(R.drawable.heart_presed);
        }
    };

    View.OnClickListener loveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadCategory(categories[4]);
            resetIcons();
            loveButton.setImageResource(R.drawable.love_presed);
        }
    };

    View.OnClickListener textClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadCategory(categories[5]);
            resetIcons();
            textButton.setImageResource(R.drawable.text_presed);
        }
    };

    private void loadCategory(String category) {
        selectedIndex = -1;
        stickerPaths.clear();

        String files[] = null;
        try {
            files = getAssets().list(category);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int len = files.length;
        for (int i = 0; i < len; i++) {
            String file = files[i];

            final String path = "assets://" + category + "/" + file;
            stickerPaths.add(path);
        }
        // Null only if this runs before setupRecycler; onCreate calls it afterwards.
        if (stickerAdapter != null) {
            stickerAdapter.setStickers(stickerPaths);
        }
    }

    private void setupRecycler() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Three stickers per row.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);

        // Needs the imageLoader set up by initImageLoader, which onCreate runs first.
        stickerAdapter = new StickerAdapter(this, imageLoader);
        recyclerView.setAdapter(stickerAdapter);
    }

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

    public void bindViews() {

        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);

        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(nextClickListener);

        balloonButton = (ImageButton) findViewById(R.id.ivbtn_balloon);
        balloonButton.setOnClickListener(balloonClickListener);

        cakeButton = (ImageButton) findViewById(R.id.ivbtn_cake);
        cakeButton.setOnClickListener(cakeClickListener);

        flowerButton = (ImageButton) findViewById(R.id.ivbtn_flower);
        flowerButton.setOnClickListener(flowerClickListener);

        heartButton = (ImageButton) findViewById(R.id.ivbtn_heart);
        heartButton.setOnClickListener(heartClickListener);

        loveButton = (ImageButton) findViewById(R.id.ivbtn_love);
        loveButton.setOnClickListener(loveClickListener);

        textButton = (ImageButton) findViewById(R.id.ivbtn_text);
        textButton.setOnClickListener(textClickListener);
    }

    /**
     * Returns all six category icons to their normal drawables, so only the button a listener
     * marks afterwards stays pressed.
     */
    void resetIcons() {
        balloonButton.setImageResource(R.drawable.balloon_normal);
        cakeButton.setImageResource(R.drawable.cake_normal);
        flowerButton.setImageResource(R.drawable.flower_normal);
        heartButton.setImageResource(R.drawable.heart_normal);
        loveButton.setImageResource(R.drawable.love_normal);
        textButton.setImageResource(R.drawable.text_normal);
    }

    @Override
    public void onBackPressed() {
        // Back, like the toolbar back button, returns no sticker.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView and setupRecycler, because the adapter is built with this
        // instance.
        initImageLoader();

        setContentView(R.layout.activity_sticker);

        bindViews();
        setupRecycler();

        // Shows the "balloon" folder first without marking any icon as pressed.
        loadCategory(categories[0]);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (imageLoader != null) {
            // Only the memory cache is cleared: the video maker goes on using the shared instance.
            imageLoader.clearMemoryCache();
        }
    }
}
