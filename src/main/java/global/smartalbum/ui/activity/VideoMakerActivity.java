package global.smartalbum.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import panels.FilterPanel;
import panels.MusicPanel;
import panels.ThemePanel;
import panels.TimePanel;
import adapters.PreviewPagerAdapter;
import filters.BitmapFilter;

import global.smartalbum.NewSplash.AdManager;
import global.smartalbum.NewSplash.NewMainActivity;
import global.smartalbum.R;
import global.smartalbum.com.images.editpack.EditItem;
import global.smartalbum.com.images.editpack.PhotoEditorActivity;
import global.smartalbum.ui.utils.AppUtils;
import global.smartalbum.ui.utils.PreferenceManager;
import global.smartalbum.ui.view.CustomTextView;
import global.smartalbum.video.sticker.SingleFingerView;
import global.smartalbum.video.sticker.StickerItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class VideoMakerActivity extends Activity {

    /**
     * framesDir is set by the name dialog to the app folder and serves both as the folder for
     * rendered frames and for the finished mp4; tempDir is the folder of per-index JPEGs (0.jpg,
     * 1.jpg, ...) that preview and rendering read.
     */
    String appFolder, framesDir, tempDir, themesDir;
    /**
     * Static, so it outlives one screen; onCreate clears it, composeFrame draws every entry onto
     * each frame, and a sticker's position in this list is also used as its view tag.
     */
    public static ArrayList<StickerItem> stickerItems = new ArrayList<>();
    /**
     * Holds the folder path first and is then replaced with the full "<name>.mp4" path in
     * startVideoCreation; the encoder writes there and VideoViewActivity receives it.
     */
    String outputPath;
    // audio details
    String audioName = null;
    /**
     * Non-null while a track is selected; showMusicPanel uses it to restore the panel, and
     * EncodeTask passes it as the second encoder input.
     */
    String audioPath = null;
    Context context;
    Bitmap previewBitmap;
    private Dialog processDialog;
    SeekBar seekBar;
    Toolbar toolbar;

    // handler
    Handler handler = new Handler();
    // frame number
    int frameNumber = 1;
    // frame count
    int frameCount;
    // audio duration
    int audioDuration;
    // playback position
    int playPosition;
    ImageButton playButton, minimizeButton;
    FrameLayout previewLayout, stickerLayer;
    ImageView previewImage, themeImage;
    ViewPager previewPager;
    ImageLoader imageLoader = null;

    /**
     * Only the first opening of the music panel tries to load the default track.
     */
    boolean firstMusicPending = true;
    boolean isPreviewPlaying = false;
    /**
     * secondsPerFrame times the number of photos gives totalSeconds in onCreate; the time panel
     * can change both through setDurations.
     */
    float secondsPerFrame; // number of seconds each
    // image is visible
    float totalSeconds; // total slide show duration
    /**
     * -1 means no preview is running; stopPreview sets it so that pending animation callbacks stop
     * the frame chain instead of loading or showing the next frame.
     */
    int currentFrame = -1;
    /**
     * Both come from the same square-width preference in setupPager, so frames are square; all
     * decoding, overlays and rendered frames use these sizes.
     */
    int frameHeight = 0,
            frameWidth = 0;

    MediaPlayer mediaPlayer = null;
    LinearLayout editMenu, subMenu;
    CustomTextView seekTimeText;
    MusicPanel musicPanel;
    /**
     * Drives the seek bar during preview; cancelled by stopPreview or when progress reaches the
     * end.
     */
    Timer playTimer;

    /**
     * Picks the largest power of two that keeps both halved dimensions above the request. Example:
     * 4000x3000 with request 1000x1000 gives halves 2000x1500; 2000>1000 and 1500>1000 so it
     * becomes 2, then 1000>1000 fails, so 2 is returned and decoding yields about 2000x1500.
     * Images already within the request return 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Splits milliseconds into minutes and remaining seconds, both zero-padded: 125000 ms gives 2
     * minutes and 125-120=5 seconds, "02:05". Minutes are not capped at 59.
     */
    public static String formatTime(long milliSeconds) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliSeconds), TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)));
    }

    /**
     * Deletes depth first so each directory is empty before its own delete; the first child that
     * cannot be deleted makes the whole call return false and leaves the rest in place.
     */
    public static boolean deleteRecursive(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteRecursive(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Shows one preview frame for secondsPerFrame seconds and drives the chain: starting the
     * animation loads image index+1 into previewBitmap, and ending it displays that image, which
     * calls this method again for the next index.
     */
    private void animateFrame(final ImageView imageView, int index, final boolean animate) {
        // Example: secondsPerFrame 2 gives 2000 ms of display; with a transition of 0 the fade-in
        // is instant.
        int displayDuration = (int) (secondsPerFrame * 1000);
        int transitionDuration = 0;
        currentFrame = index;
        // create the fade-in (show) animation
        Animation animationShow = new AlphaAnimation(0.0f, 1.0f);
        animationShow.setInterpolator(new DecelerateInterpolator());
        animationShow.setDuration(transitionDuration);
        // create the fade-out (hide) animation
        Animation animationHide = new AlphaAnimation(1.0f, 0.0f);
        animationHide.setInterpolator(new AccelerateInterpolator());
        // The fade-out waits out the full display time, then lasts 1 ms, so the end of this set
        // marks the moment to switch images.
        animationHide.setStartOffset(displayDuration + transitionDuration);
        animationHide.setDuration(1);
        // Combine the two animations into one.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animationShow);
        animationSet.addAnimation(animationHide);
        animationSet.setRepeatCount(1);
        imageView.setAnimation(animationSet);
        // set the animation listener
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            // Skipped once stopPreview has set currentFrame to -1, which is how a stopped preview
            // ends its chain.
            public void onAnimationEnd(Animation arg0) {
                if (currentFrame != -1) {
                    // show the next frame
                    showPreviewFrame(index + 1);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // The next image is decoded while this one is on screen, so it should be ready in
            // previewBitmap by the time onAnimationEnd calls showPreviewFrame.
            public void onAnimationStart(Animation animation) {
                if (currentFrame != -1) {
                    // load the next frame while this one is shown
                    loadFrame(index + 1);
                }
            }
        });
    }

    /**
     * Copy procedure
     */
    private void copyStream(InputStream streamIn, OutputStream streamOut) throws IOException {
        // Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
        // caller must close both.
        byte[] buffer = new byte[1024];
        while (true) {
            int n = streamIn.read(buffer);
            if (n != -1) {
                streamOut.write(buffer, 0, n);
            } else {
                return;
            }
        }
    }

    /**
     * Starts rendering the movie named videoName; framesDir must already have been set by the name
     * dialog.
     */
    private void startVideoCreation(String videoName) {
        // The preview player is released so music stops, but audioPath and playPosition stay set
        // because the encoder reads them later.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        outputPath = framesDir;
        File f = new File(outputPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        // Example: name "Trip" with framesDir "/sdcard/App" gives "/sdcard/App/Trip.mp4".
        outputPath = f.getAbsolutePath() + "/" + videoName + ".mp4";
        // Rendering is asynchronous: renderCurrentFrame starts with frame 0 and each completion
        // triggers the next, so this method returns before any frame is written.
        FrameRenderer fr = new FrameRenderer();
        fr.renderCurrentFrame();
    }

    /**
     * Removes only .jpg and .png files directly inside the folder; subfolders and the mp4 are
     * left, and a missing or unreadable folder does nothing.
     */
    private void deleteImageFiles(String path) {
        File outputDir = new File(path);
        if (outputDir.exists()) {
            File[] files = outputDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().endsWith(".jpg") || f.getName().endsWith(".png")) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Copies every file listed under the "themes" asset folder into the Themes folder on external
     * storage, overwriting same-named files; listing or copy errors are swallowed and the affected
     * file is skipped.
     */
    private void copyAssets() {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("themes");
        } catch (IOException ignored) {
        }
        if (files != null) {
            for (String filename : files) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open("themes/" + filename);
                    // appFolder and themesDir are recomputed on each iteration and stay set for
                    // the rest of the activity.
                    appFolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
                    themesDir = appFolder + "/Themes";
                    // No folder is created here, so the Themes folder must already exist;
                    // otherwise opening the output throws and that asset is skipped.
                    File outFile = new File(themesDir, filename);
                    out = new FileOutputStream(outFile);
                    copyStream(in, out);
                } catch (IOException ignored) {
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds views and click listeners; must run before setupPager and setDurations, which use
     * previewLayout, stickerLayer, seekTimeText and seekBar.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ImageButton back = (ImageButton) findViewById(R.id.ivBtnBack);
        back.setOnClickListener(backClickListener);
        ImageButton next = (ImageButton) findViewById(R.id.ivBtnNext);
        next.setImageResource(R.drawable.ic_select_photo);
        next.setOnClickListener(nextClickListener);
        CustomTextView title = (CustomTextView) findViewById(R.id.toolbar_title);
        // Title shows the number of selected photos, e.g. "Preview (5)".
        title.setText("Preview (" + AppUtils.shownItems.size() + ")");

        previewLayout = (FrameLayout) findViewById(R.id.fl_preview);
        previewImage = (ImageView) findViewById(R.id.iv_preview);
        themeImage = (ImageView) findViewById(R.id.iv_preview_theme);
        seekTimeText = (CustomTextView) findViewById(R.id.tv_seek_player);
        seekBar = (SeekBar) findViewById(R.id.seekbar_player);
        // The seek bar only reports progress from the preview timer; the user cannot scrub it.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // Disable touch on seekbar
            }
        });
        editMenu = (LinearLayout) findViewById(R.id.ll_edit_menu);
        subMenu = (LinearLayout) findViewById(R.id.ll_sub_menu);

        minimizeButton = (ImageButton) findViewById(R.id.ivbtn_minimize);
        minimizeButton.setOnClickListener(minimizeClickListener);

        ImageButton timeBtn = (ImageButton) findViewById(R.id.ivbtn_preview_time);
        timeBtn.setOnClickListener(timeClickListener);

        ImageButton musicBtn = (ImageButton) findViewById(R.id.ivbtn_preview_music);
        musicBtn.setOnClickListener(musicClickListener);

        ImageButton filterBtn = (ImageButton) findViewById(R.id.ivbtn_preview_filter);
        filterBtn.setOnClickListener(filterClickListener);

        ImageButton themeBtn = (ImageButton) findViewById(R.id.ivbtn_preview_theme);
        themeBtn.setOnClickListener(themeClickListener);

        ImageButton stickerBtn = (ImageButton) findViewById(R.id.ivbtn_preview_sticker);
        stickerBtn.setOnClickListener(stickerClickListener);

        playButton = (ImageButton) findViewById(R.id.ivbtn_preview);
        playButton.setOnClickListener(previewClickListener);

        stickerLayer = (FrameLayout) findViewById(R.id.fl_sticker);
    }

    /**
     * Shown when leaving the screen without an open panel or preview; it cannot be cancelled by
     * touch, so one of its two buttons must be used.
     */
    private void showRateUsDialog() {
        final Dialog dialog = new Dialog(VideoMakerActivity.this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_us);
        dialog.setCancelable(false);

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        wmlp.copyFrom(window.getAttributes());
        // On screens that AppUtils reports as at least 720 wide the dialog is a fixed 320dp;
        // narrower screens get full width.
        if (AppUtils.getScreenWidth() >= 720) {
            wmlp.width = AppUtils.dpToPx(320); // set the dialog width to 320dp
        } else {
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT; // set the dialog width to screen width
        }
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmlp.gravity = Gravity.CENTER_HORIZONTAL;
        window.setAttributes(wmlp);

        CustomTextView saveButton = (CustomTextView) dialog.findViewById(R.id.tvSave);
        CustomTextView cancelButton = (CustomTextView) dialog.findViewById(R.id.tvCancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining bumps a stored counter by one and only dismisses; the user stays on
                // this screen.
                PreferenceManager.setRateCounter(PreferenceManager.getRateCounter() + 1);
                dialog.dismiss();

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Accepting returns to NewMainActivity, clearing activities above it.
                Intent intent = new Intent(VideoMakerActivity.this, NewMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        dialog.show();
    }

    /**
     * Builds the global loader only when the field is null; after destroy the field must be nulled
     * first, as EncodeTask's failure path does. RGB_565 stores 2 bytes per pixel instead of 4 for
     * ARGB_8888.
     */
    private void initImageLoader() {
        if (imageLoader == null) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).diskCacheFileNameGenerator(new Md5FileNameGenerator()).defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(400)).build()).build();
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        }
    }

    /**
     * Asks for the movie name; the save button validates it and starts rendering, so this is the
     * only path into startVideoCreation.
     */
    private void showStoryNameDialog() {
        final Dialog dialog = new Dialog(VideoMakerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.windowAnimations = R.style.PauseDialogAnimation;
        dialog.setContentView(R.layout.dialog_story_caption);
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        wmlp.copyFrom(window.getAttributes());
        if (AppUtils.getScreenWidth() >= 720) {
            wmlp.width = AppUtils.dpToPx(320); // set the dialog width to 320dp
        } else {
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT; // set the dialog width to screen width
            wmlp.horizontalMargin = AppUtils.dpToPx(8);
        }
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmlp);

        final EditText nameBox = (EditText) dialog.findViewById(R.id.edStoryName);
        String prefix = "Mini Movie ";
        long temp = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(temp);
        // Default name is "Mini Movie " plus the current time in "MMM dd yyyy HH mm ss" form,
        // preselected so typing replaces it.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH mm ss");
        String date = dateFormat.format(calendar.getTime());
        nameBox.setText(prefix + date);
        nameBox.selectAll();
        nameBox.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ImageView thumb = (ImageView) dialog.findViewById(R.id.ivStoryThumb);
        String imageUrl = AppUtils.shownItems.get(0).isFile ? "file://" + AppUtils.shownItems.get(0).path : AppUtils.shownItems.get(0).path;
        imageLoader.displayImage(imageUrl, thumb);
        CustomTextView saveButton = (CustomTextView) dialog.findViewById(R.id.tvSave);
        CustomTextView cancelButton = (CustomTextView) dialog.findViewById(R.id.tvCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // True once the name is not empty and no mp4 of that name exists yet.
                boolean nameAccepted = false;
                String fileName = String.valueOf(nameBox.getText());
                // Only an exactly empty string is rejected; a name of spaces passes this check.
                if (fileName.equals("")) {
                    Toast.makeText(context, "Please Enter Story Name.", Toast.LENGTH_SHORT).show();
                    nameBox.setFocusable(true);
                    nameBox.setSelected(true);
                } else {
                    // framesDir is set here because startVideoCreation and the later tasks depend
                    // on it; a name that already has an mp4 in this folder is refused.
                    framesDir = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
                    File file = new File(framesDir, fileName + ".mp4");
                    if (file.exists()) {
                        Toast.makeText(context, "Story Name Already Exist.", Toast.LENGTH_SHORT).show();
                        nameBox.setFocusable(true);
                        nameBox.setSelected(true);
                    } else {
                        nameAccepted = true;
                    }
                }
                if (nameAccepted) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    dialog.dismiss();
                    startVideoCreation(fileName);
                }
                // The interstitial is offered on every tap of save, whether the name was accepted
                // or not.
                if (AdManager.interstitialAd.isLoaded()) {
                    AdManager.interstitialAd.show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Removes the whole temp folder of per-index JPEGs that preview and rendering read.
     */
    private void deleteTempFrames() {
        File outputDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp");
        deleteRecursive(outputDir);
    }

    /**
     * Scales first, then rotates, so the result's size is the bounding box of the rotated image.
     * Example: 100x50 at 90 degrees gives 50x100; at 45 degrees the result is larger than either
     * side.
     */
    public Bitmap rotateBitmap(Bitmap source, int angle, int resize_width, int resize_height) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap newSrcBmp = Bitmap.createScaledBitmap(source, resize_width, resize_height, true);
        Bitmap rotated = Bitmap.createBitmap(newSrcBmp, 0, 0, newSrcBmp.getWidth(), newSrcBmp.getHeight(), matrix, true);
        return rotated;
    }

    /**
     * subMenuState 1 tells showPreviewFrame and onBackPressed that a panel is open.
     */
    void showFilterPanel() {
        subMenuState = 1;
        editMenu.setVisibility(View.GONE);
        subMenu.setVisibility(View.VISIBLE);
        subMenu.removeAllViews();

        FilterPanel cp = new FilterPanel(this);

        subMenu.addView(cp.createView());
    }


    /**
     * Example: totalSeconds 10.5 shows "00:10" because the cast to long happens before
     * multiplying, while the seek bar max becomes 10500.
     */
    public void setDurations(float slideDuration, float showDuration, int skipFrames) {
        secondsPerFrame = slideDuration;
        totalSeconds = showDuration;
        seekTimeText.setText(formatTime((long) totalSeconds * 1000));
        seekBar.setMax(Math.round(totalSeconds * 1000));
    }

    /**
     * The chosen track comes back in onActivityResult under request code 97.
     */
    public void openAudioPicker(int mindex) {
        Intent intent = new Intent(this, AudioSelectActivity.class);
        intent.putExtra("mindex", mindex);
        startActivityForResult(intent, 97);
    }

    /**
     * Makes image index the next preview bitmap, applying the current filter; index 0 also sets
     * the theme overlay and starts the display chain.
     */
    void loadFrameBitmap(Bitmap image, int index) {
        String image_url = "file://" + tempDir + "/" + index + ".jpg";
        // A failed or cancelled loader request arrives as null, so the file is decoded directly,
        // downsampled toward the frame size.
        if (image == null) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            String image_url_original = image_url.replace("file://", "");
            BitmapFactory.decodeFile(image_url_original, bmOptions);
            bmOptions.inSampleSize = calculateInSampleSize(bmOptions, frameWidth, frameHeight);
            bmOptions.inJustDecodeBounds = false;
            image = BitmapFactory.decodeFile(image_url_original, bmOptions);
        }
        previewBitmap = image;
        // filterIndex -1 means no filter; otherwise the same filter is applied to photo and theme
        // so they match.
        if (AppUtils.filterIndex != -1) {
            BitmapFilter bp = new BitmapFilter(this, previewBitmap);
            previewBitmap = bp.apply(AppUtils.filterIndex, false);
        }
        // Only the first frame starts display; later indices just fill previewBitmap for
        // animateFrame's end callback.
        if (index == 0) {
            if (AppUtils.themePath != null) {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(AppUtils.themePath.replace("file://", ""), bmOptions);
                bmOptions.inSampleSize = calculateInSampleSize(bmOptions, frameWidth, frameHeight);
                bmOptions.inJustDecodeBounds = false;
                Bitmap themeBitmap = BitmapFactory.decodeFile(AppUtils.themePath.replace("file://", ""), bmOptions);
                Bitmap tempres = null;
                if (AppUtils.filterIndex != -1) {
                    BitmapFilter bp = new BitmapFilter(context, themeBitmap);
                    tempres = bp.apply(AppUtils.filterIndex, false);
                    // The theme is stretched to exactly frameWidth x frameHeight, unlike the
                    // photo, which keeps its decoded size.
                    tempres = Bitmap.createScaledBitmap(tempres, frameWidth, frameHeight, false);
                } else {
                    tempres = Bitmap.createScaledBitmap(themeBitmap, frameWidth, frameHeight, false);
                }
                themeImage.setImageBitmap(tempres);
            } else {
                themeImage.setImageBitmap(null);
            }
            // Without a theme the overlay is cleared so an earlier theme does not remain visible.
            showPreviewFrame(0);
        }
    }

    void showThemePanel() {
        subMenuState = 1;
        editMenu.setVisibility(View.GONE);
        subMenu.setVisibility(View.VISIBLE);
        subMenu.removeAllViews();

        ThemePanel cp = new ThemePanel(this, this);

        subMenu.addView(cp.createView());
    }

    int renderedFrames = 0;

    /**
     * Runs 2000 ms after a successful encode: dismisses the progress dialog and opens
     * VideoViewActivity with the output path.
     */
    Runnable openVideoRunnable = new Runnable() {
        @Override
        public void run() {
            if (processDialog != null && processDialog.isShowing()) {
                processDialog.dismiss();
            }
            handler.removeCallbacks(openVideoRunnable);
            Intent intent = new Intent(context, VideoViewActivity.class);
            intent.putExtra("videourl", outputPath);
            intent.putExtra("fromactivity", "vmaker");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Ends the whole process after starting the viewer, so no state of this activity or
            // AppUtils survives.
            System.exit(0);
        }
    };

    /**
     * prepare() is synchronous, so the player is ready or has failed before returning. On failure
     * the audio is reset; otherwise music is marked enabled, and EncodeTask reads that flag to
     * decide whether to add an audio track.
     */
    public void playAudio(String path, String name) {
        // The path and name are stored before prepare; any failure below resets them to null
        // through resetAudio.
        audioPath = path;
        audioName = name;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            resetAudio();
            return;
        } catch (SecurityException e) {
            e.printStackTrace();
            resetAudio();
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            resetAudio();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            resetAudio();
            return;
        }
        // Registered after the synchronous prepare; it fills audioDuration and updates the music
        // panel if it is open.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                audioDuration = mediaPlayer.getDuration();
                playPosition = 0;
                if (musicPanel != null) {
                    musicPanel.setAudio(path, name, playPosition, audioDuration);
                }
            }
        });
        // When the track ends, playback is repositioned to playPosition.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {

                mediaPlayer.seekTo(playPosition);

            }
        });
        // The enabled flag decides whether EncodeTask builds a command with an audio track.
        PreferenceManager.setMusicEnabled(true);
    }


    /**
     * The stored offset is used on the next preview start or stop and by the encoder as whole
     * seconds.
     */
    public void setPlayPosition(int it) {

        playPosition = it;
    }

    /**
     * Ends preview: currentFrame -1 stops the animation chain, music pauses and rewinds to
     * playPosition, the timer stops, and the pager is rebuilt so it reflects current edits.
     */
    void stopPreview() {
        toolbar.setVisibility(View.VISIBLE);
        stickerLayer.setLayoutParams(new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.CENTER_HORIZONTAL));

        if (!PreferenceManager.getImageMode().equals("landscape"))
            minimizeButton.setVisibility(View.VISIBLE);
        subMenu.setVisibility(View.GONE);
        editMenu.setVisibility(View.VISIBLE);
        isPreviewPlaying = false;
        // The bar is set to its end and then back to 0 below, so it shows 0 after stopping.
        seekBar.setProgress(seekBar.getMax());
        previewLayout.setVisibility(View.GONE);
        playButton.setBackgroundResource(R.drawable.preview_play);
        currentFrame = -1;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.seekTo(playPosition);
            }
        }
        if (playTimer != null) {
            playTimer.cancel();
        }
        seekBar.setProgress(0);
        previewPager.setAdapter(new PreviewPagerAdapter(this, imageLoader));
        // previewBitmap is recycled here, so it must not be drawn again; the next preview decodes
        // fresh images.
        if (previewBitmap != null) {
            previewBitmap.recycle();
        }

    }

    /**
     * Opens the editor for one photo; onActivityResult request 99 rebuilds the pager and returns
     * to the edited position.
     */
    public void openPhotoEditor(int pos) {
        Intent intent = new Intent(context, PhotoEditorActivity.class);
        intent.putExtra("position", pos);
        intent.putExtra("viewsave", 1);
        startActivityForResult(intent, 99);
    }

    int progressValue = 0;
    int frameStep;

    /**
     * Starts preview: hides the toolbar, loads image 0 (which starts display once decoded), starts
     * music at playPosition and runs a 100 ms timer that moves the seek bar.
     */
    void startPreview() {
        toolbar.setVisibility(View.GONE);
        previewPager.removeAllViews();
        minimizeButton.setVisibility(View.GONE);
        playButton.setBackgroundResource(R.drawable.preview_stop);
        // Preview reads the per-index JPEGs from this temp folder.
        tempDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp";
        stickerLayer.setLayoutParams(new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.CENTER));

        loadFrame(0);
        if (mediaPlayer != null) {
            // Seeks only when the player is at 0, so a paused track resumes where it was.
            if (mediaPlayer.getCurrentPosition() == 0) {
                mediaPlayer.seekTo(playPosition);
            }
            mediaPlayer.start();
        }

        // Example: 10 s gives totalMillis 10000, timerStep 100 and frameStep 100; the timer adds
        // 100 every 100 ms and stops when progress equals 10000 after 100 ticks.
        int totalMillis = Math.round(totalSeconds * 1000);
        int timerStep = totalMillis / 100;
        frameStep = totalMillis / timerStep;
        seekBar.setMax(totalMillis);
        progressValue = 0;
        seekBar.setProgress(progressValue);
        isPreviewPlaying = true;
        playTimer = new Timer();
        playTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressValue += frameStep;
                        seekBar.setProgress(progressValue);
                        // The timer is cancelled only on an exact match with totalMillis.
                        if (progressValue == totalMillis) {
                            seekBar.setProgress(seekBar.getMax());
                            if (playTimer != null) {
                                playTimer.cancel();
                            }
                        }
                    }
                });

            }
        }, 100, 100);

    }

    /**
     * Unlike the other panels, the view is sized before it is added, and existing views are
     * removed after it is created.
     */
    void showTimePanel() {
        subMenuState = 1;
        editMenu.setVisibility(View.GONE);
        subMenu.setVisibility(View.VISIBLE);

        TimePanel cp = new TimePanel(this);
        View view = cp.createView();
        // The durations are pushed in after the view has been created.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        subMenu.removeAllViews();
        subMenu.addView(view);
        cp.setDurations(secondsPerFrame, totalSeconds);
    }

    /**
     * Requests image index from the loader; every callback outcome ends in loadFrameBitmap, so the
     * chain continues even if the loader fails.
     */
    void loadFrame(final int index) {
        Runnable loadFrame = new Runnable() {
            @Override
            public void run() {
                // An index past the last photo sets previewBitmap to null, which makes the next
                // showPreviewFrame end the preview.
                if (index >= AppUtils.shownItems.size()) {
                    previewBitmap = null;
                } else {
                    String image_url_1 = "file://" + tempDir + "/" + index + ".jpg";
                    imageLoader.loadImage(image_url_1, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            loadFrameBitmap(null, index);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            loadFrameBitmap(loadedImage, index);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                            loadFrameBitmap(null, index);
                        }
                    });

                }
            }

        };
        // The runnable is run directly on the calling thread, not posted.
        loadFrame.run();
    }


    /**
     * A null bitmap ends the preview and restores whichever menu was open before, chosen by
     * subMenuState.
     */
    void showPreviewFrame(int index) {
        if (previewBitmap == null) {
            previewLayout.setVisibility(View.GONE);
            stopPreview();
            if (subMenuState == 1) {
                subMenu.setVisibility(View.VISIBLE);
            } else {
                editMenu.setVisibility(View.VISIBLE);
            }
        } else {
            previewLayout.setVisibility(View.VISIBLE);
            previewImage.setImageBitmap(previewBitmap);
            animateFrame(previewImage, index, true);
        }
    }

    /**
     * 1 while a panel (filter, theme, time or music) is shown in subMenu, 0 otherwise.
     */
    int subMenuState = 0;

    /**
     * Rebuilding the adapter makes the pager reload all pages, e.g. after a filter or theme
     * change.
     */
    public void refreshPager() {

        if (previewPager != null) {
            previewPager.setAdapter(new PreviewPagerAdapter(this, imageLoader));
        }
    }

    /**
     * Creates a new MusicPanel each time and shows the selected track, if any; its setAudio is
     * called again from playAudio's prepared callback.
     */
    void showMusicPanel() {
        subMenuState = 1;
        editMenu.setVisibility(View.GONE);
        subMenu.setVisibility(View.VISIBLE);
        subMenu.removeAllViews();

        musicPanel = new MusicPanel(this);

        View view = musicPanel.createView();
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (audioPath != null) {
            musicPanel.setAudio(audioPath, audioName, playPosition, audioDuration);

        }
        // The default track is tried only on the first opening of the panel and only if the file
        // exists.
        if (firstMusicPending) {
            firstMusicPending = false;
            // This local audioPath shadows the field; the field is set inside playAudio.
            String audioPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/music/diwali.mp3";
            File file = new File(audioPath);
            if (file.exists()) {
                playAudio(audioPath, "Birthday-1");

            }
        }

        subMenu.addView(view);
    }

    /**
     * Loads the default track if the file exists; otherwise nothing changes.
     */
    public void playDefaultMusic() {
        String audioPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/music/diwali.mp3";
        File file = new File(audioPath);
        if (file.exists()) {
            playAudio(audioPath, "diwali");

        }
    }

    /**
     * Clears the track and disables music, so EncodeTask builds the video-only command.
     */
    public void resetAudio() {
        audioPath = null;
        audioName = null;
        playPosition = 0;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        PreferenceManager.setMusicEnabled(false);
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            onBackPressed();
        }
    };

    /**
     * A running preview is stopped before asking for the name, so animation callbacks do not run
     * during rendering.
     */
    View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isPreviewPlaying) {
                stopPreview();
            }
            showStoryNameDialog();
        }
    };

    /**
     * Does not reset subMenuState; callers such as onBackPressed do that.
     */
    void hideSubMenu() {
        subMenu.removeAllViews();
        editMenu.setVisibility(View.VISIBLE);
        subMenu.setVisibility(View.GONE);
    }

    /**
     * The minimize button switches to its close icon while a panel is open.
     */
    View.OnClickListener filterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            minimizeButton.setVisibility(View.VISIBLE);
            minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
            showFilterPanel();
        }
    };

    /**
     * Toggles preview; menus are hidden while it plays and the edit menu returns when it stops.
     */
    View.OnClickListener previewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isPreviewPlaying) {
                stopPreview();
                subMenu.setVisibility(View.GONE);
                editMenu.setVisibility(View.VISIBLE);
                minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
            } else {
                startPreview();
                subMenu.setVisibility(View.GONE);
                editMenu.setVisibility(View.GONE);
                minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
            }
        }
    };

    /**
     * The chosen sticker comes back under request code 96.
     */
    View.OnClickListener stickerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, StickerActivity.class);
            startActivityForResult(intent, 96);
        }
    };

    View.OnClickListener timeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            minimizeButton.setVisibility(View.VISIBLE);
            minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
            showTimePanel();
        }
    };

    View.OnClickListener themeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            minimizeButton.setVisibility(View.VISIBLE);
            minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
            showThemePanel();
        }
    };

    View.OnClickListener musicClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            minimizeButton.setVisibility(View.VISIBLE);
            minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
            showMusicPanel();
        }
    };

    /**
     * With a panel open, closes it and returns to the edit menu; otherwise it toggles the edit
     * menu. In landscape mode the button hides itself.
     */
    View.OnClickListener minimizeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isPreviewPlaying) {
                stopPreview();
            }
            if (subMenuState == 1) {
                subMenuState = 0;
                subMenu.setVisibility(View.GONE);
                editMenu.setVisibility(View.VISIBLE);
                minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
                if (PreferenceManager.getImageMode().equals("landscape")) {
                    minimizeButton.setVisibility(View.GONE);
                }
            } else {
                if (PreferenceManager.getImageMode().equals("landscape")) {
                    minimizeButton.setVisibility(View.GONE);
                }
                // The icon shows the action a next tap will take: maximize when the menu is
                // hidden.
                if (editMenu.getVisibility() == View.GONE) {

                    editMenu.setVisibility(View.VISIBLE);
                    minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
                } else {
                    editMenu.setVisibility(View.GONE);
                    minimizeButton.setImageResource(R.drawable.ic_preview_menumaximize);
                }
            }
        }
    };

    /**
     * Sizes pager, preview and sticker layer to the same square frame so stickers line up with the
     * rendered output.
     */
    void setupPager() {
        previewPager = (ViewPager) findViewById(R.id.pager);
        // Width and height both come from the square width, so the frame is square.
        frameWidth = PreferenceManager.getSquareWidth();
        frameHeight = PreferenceManager.getSquareWidth();

        previewPager.setLayoutParams(new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.CENTER_HORIZONTAL));
        previewPager.setAdapter(new PreviewPagerAdapter(this, imageLoader));

        previewPager.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isPreviewPlaying) {
                    stopPreview();
                    subMenu.setVisibility(View.GONE);
                    editMenu.setVisibility(View.VISIBLE);
                    minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
                } else {
                    startPreview();
                    subMenu.setVisibility(View.GONE);
                    editMenu.setVisibility(View.GONE);
                    minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
                }
            }
        });
        // Counts a touch with no movement as a tap and fires the click listener; returning false
        // leaves swiping to the pager.
        previewPager.setOnTouchListener(new View.OnTouchListener() {

            private boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    moved = false;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    moved = true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP && !moved) {
                    v.performClick();
                }
                return false;
            }
        });

        // The preview layer is sized, then hidden until a preview starts.
        previewLayout.setVisibility(View.VISIBLE);
        previewLayout.setLayoutParams(new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.CENTER));
        previewLayout.setVisibility(View.GONE);
        stickerLayer.setLayoutParams(new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.CENTER_HORIZONTAL));

    }

    /**
     * Creates one default edit entry per selected photo; onResume calls it when the list is empty,
     * and ThumbnailTask clears it after rendering.
     */
    void initEditItems() {
        AppUtils.imageConfigList = new ArrayList<EditItem>();
        int count = AppUtils.shownItems.size();
        for (int i = 0; i < count; i++) {
            EditItem item = new EditItem();
            item.bitmap = null;
            item.path = null;
            item.rotation = 0;
            item.brightness = 0;
            item.saturation = 256;
            AppUtils.imageConfigList.add(item);
        }
    }

    /**
     * Same toggle as previewClickListener, for a view that routes its click here.
     */
    public void mClick(View view) {
        if (isPreviewPlaying) {
            stopPreview();
            subMenu.setVisibility(View.GONE);
            editMenu.setVisibility(View.VISIBLE);
            minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
        } else {
            startPreview();
            subMenu.setVisibility(View.GONE);
            editMenu.setVisibility(View.GONE);
            minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 99 comes back from the photo editor with the edited position, and data must not be null
        // here. 97 is the audio picker and 96 the sticker picker.
        if (requestCode == 99) {
            if (previewPager != null) {
                previewPager.setAdapter(new PreviewPagerAdapter(this, imageLoader));
                int pos = data.getIntExtra("position", 0);
                previewPager.setCurrentItem(pos);
            }
        } else if (requestCode == 98) {

            // Request 98 only rebuilds the pager so it shows current edits.
            if (previewPager != null) {
                previewPager.setAdapter(new PreviewPagerAdapter(this, imageLoader));
            }
        } else if (requestCode == 97) {
            if (resultCode == RESULT_OK) {
                String path = data.getStringExtra("audiopath");
                String name = data.getStringExtra("audioname");
                playAudio(path, name);
            }
        } else if (requestCode == 96) {
            if (resultCode == RESULT_OK) {
                try {

                    InputStream stickerIn = getAssets().open(data.getStringExtra("sticker").replace("assets://", ""));
                    Bitmap stickerBmp = BitmapFactory.decodeStream(stickerIn);
                    stickerIn.close();
                    // Inflating with stickerLayer as root attaches the new view and returns
                    // stickerLayer, so the new sticker is the last child.
                    FrameLayout layer = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.raw_image_sticker, stickerLayer);

                    SingleFingerView stickerView = (SingleFingerView) layer.getChildAt(layer.getChildCount() - 1);
                    // The tag is the list size before adding, which equals this sticker's index in
                    // stickerItems.
                    stickerView.setTag(String.valueOf(stickerItems.size()));

                    stickerView.setViewTag(String.valueOf(stickerItems.size()));

                    stickerItems.add(new StickerItem(stickerView, stickerItems.size()));

                    stickerView.setDrawable(new BitmapDrawable(stickerBmp));
                    // Every sticker view is refreshed after adding one.
                    for (int i = 0; i < stickerItems.size(); i++) {
                        stickerItems.get(i).view.refresh();
                    }
                    stickerView.finishLayout();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Backs out one level: stop a running preview, else close an open panel, else clear the theme,
     * delete the temp frames and show the rate dialog.
     */
    @Override
    public void onBackPressed() {

        if (isPreviewPlaying) {
            stopPreview();
            subMenu.setVisibility(View.GONE);
            subMenu.removeAllViews();
            editMenu.setVisibility(View.VISIBLE);
            if (PreferenceManager.getImageMode().equals("landscape")) {
                minimizeButton.setVisibility(View.GONE);
            }
            minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);

        } else {
            if (subMenuState == 1) {
                hideSubMenu();
                if (PreferenceManager.getImageMode().equals("landscape")) {
                    minimizeButton.setVisibility(View.GONE);
                }
                minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
                subMenuState = 0;
                if (musicPanel != null) {
                    musicPanel = null;
                }
            } else {
                // themePath is static, so it is cleared before leaving.
                AppUtils.themePath = null;
                deleteTempFrames();
                showRateUsDialog();
            }
        }
    }

    /**
     * Set-up order matters: stickers cleared, themes copied, views bound, loader built, then
     * pager, theme, durations and default music.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_movie);
        AdManager.showInterstitial(this, AdManager.interstitialUnitId);
        RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adViewContainer_Banner);
        AdManager.showBanner(this, adContainer);
        Intent startingIntent = getIntent();
        // Read once here; the field is static, so the value stays shared.
        instaIndex = startingIntent.getIntExtra("instaidx", 0);
        context = this;
        // The sticker list is static: the views of an earlier maker must not reach this movie.
        stickerItems.clear();
        copyAssets();
        initViews();
        initImageLoader();
        setupPager();
        if (PreferenceManager.getImageMode().equals("landscape")) {
            minimizeButton.setVisibility(View.GONE);
        }
        // The default theme is used only if the copied file exists.
        String name = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_folder_name) + "/Themes/n_diwali_1.png";
        File f = new File(name);
        if (f.exists()) {
            AppUtils.themePath = "file://" + name;
        }
        // Example: 5 photos at 2 s each give totalSeconds 10, shown as "00:10".
        secondsPerFrame = 2;
        totalSeconds = secondsPerFrame
                * AppUtils.shownItems.size();

        setDurations(secondsPerFrame, totalSeconds, 0);
        // The default track starts only if the file exists; otherwise music stays off.
        name = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/music/diwali.mp3";
        File file = new File(name);
        if (file.exists()) {
            playAudio(name, "Diwali");
        }
    }

    public static int instaIndex = 0;

    /**
     * Destroys the loader singleton, so any later use needs initImageLoader after nulling the
     * field.
     */
    @Override
    protected void onDestroy() {

        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.destroy();
        }
        super.onDestroy();
    }

    /**
     * Stopping the preview on pause ends the chain and pauses music while the screen is hidden.
     */
    @Override
    protected void onPause() {

        super.onPause();
        if (isPreviewPlaying) {
            stopPreview();
        }
    }

    /**
     * Restores default edits if they were cleared, returns to the main screen when no photos are
     * selected, and rebuilds the pager to show changes from other screens.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (AppUtils.imageConfigList.size() <= 0) {
            initEditItems();
        }
        if (AppUtils.shownItems.size() <= 0) {
            Intent intent = new Intent(this, NewMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        if (previewPager != null) {
            previewPager.setAdapter(new PreviewPagerAdapter(this, imageLoader));
        }
    }

    /**
     * Runs the encoder over the rendered frames, waits for it to exit and reports whether it could
     * be started.
     */
    class EncodeTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(Void... params) {
            processDialog.setCanceledOnTouchOutside(false);
            processDialog.setCancelable(false);
            String[] cmd = null;
            if (PreferenceManager.isMusicEnabled()) {
                // Example: 10 s slideshow gives 10000 ms; a 180000 ms track started at 30000
                // leaves 150000.
                int duration = Math.round(totalSeconds) * 1000;
                audioDuration = audioDuration - playPosition;
                // When the remaining audio is shorter than the slideshow, the command has no
                // -shortest flag; otherwise -shortest is added.
                if (audioDuration < duration) {
                    // "1/" plus secondsPerFrame sets the input frame rate so each image lasts that
                    // many seconds (e.g. "1/2.0"); -ss takes playPosition in whole seconds, so
                    // 30500 ms becomes 30.
                    cmd = new String[]{
                            "/data/data/global.smartalbum/libavcodec",
                            "-y",
                            "-r",
                            "1/" + secondsPerFrame,
                            "-i",
                            framesDir + "/frame_%5d.jpg",
                            "-ss",
                            "" + (playPosition / 1000),
                            "-i",
                            audioPath,
                            "-map",
                            "0:0",
                            "-map",
                            "1:0",
                            "-vcodec",
                            "libx264",
                            "-acodec",
                            "aac",
                            "-r",
                            "2",
                            "-pix_fmt",
                            "yuv420p",
                            "-strict",
                            "experimental",
                            "-preset",
                            "ultrafast",
                            outputPath
                    };
                } else {
                    cmd = new String[]{
                            "/data/data/global.smartalbum/libavcodec",
                            "-y",
                            "-r",
                            "1/" + secondsPerFrame,
                            "-i",
                            framesDir + "/frame_%5d.jpg",
                            "-ss",
                            "" + (playPosition / 1000),
                            "-i",
                            audioPath,
                            "-map",
                            "0:0",
                            "-map",
                            "1:0",
                            "-vcodec",
                            "libx264",
                            "-acodec",
                            "aac",
                            "-r",
                            "2",
                            "-pix_fmt",
                            "yuv420p",
                            "-strict",
                            "experimental",
                            "-shortest",
                            "-preset",
                            "ultrafast",
                            outputPath
                    };
                }
            } else {
                // Without music, only the frame sequence is encoded.
                cmd = new String[]{
                        "/data/data/global.smartalbum/libavcodec",
                        "-y",
                        "-r",
                        "1/" + secondsPerFrame,
                        "-i",
                        framesDir + "/frame_%5d.jpg",
                        "-vcodec",
                        "libx264",
                        "-r",
                        "2",
                        "-pix_fmt",
                        "yuv420p",
                        "-preset",
                        "ultrafast",
                        outputPath
                };
            }
            ProcessBuilder builder = null;
            Process process = null;
            try {
                // Merging stderr into stdout means one reader drains all encoder output.
                builder = new ProcessBuilder(cmd).redirectErrorStream(true);
                process = builder.start();
                process.getOutputStream();
                String output = null;
                // The loop reads until end of stream, so this background thread blocks until the
                // encoder closes its output.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                // drain the encoder output until it finishes
                while ((output = reader.readLine()) != null)
                    ;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // destroy runs after output ends and only on the success path.
            if (process != null) {
                process.destroy();
                process = null;
            }

            // False only when the encoder could not be run; onPostExecute then keeps the photos
            // and opens no video.
            return true;
        }

        /**
         * Runs on the main thread before encoding: shows a non-cancelable progress dialog with the
         * output path and a banner.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            processDialog = new Dialog(VideoMakerActivity.this, R.style.AppTheme);
            processDialog.setContentView(R.layout.dialog_process);
            processDialog.setCancelable(false);

            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();

            TextView processText = (TextView) processDialog.findViewById(R.id.Process);
            processText.setText(outputPath);

            RelativeLayout adView = (RelativeLayout) processDialog.findViewById(R.id.adView);

            AdManager.showBanner(getApplication(), adView);
            processDialog.show();
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Deletes the frame JPEGs and the thumbnail on both outcomes, leaving the mp4 in the
            // folder.
            deleteImageFiles(framesDir);
            if (!result) {
                processDialog.dismiss();
                Toast.makeText(context, "Video could not be created.", Toast.LENGTH_SHORT).show();
                // ThumbnailTask destroyed the loader; the pager and a new save still use it.
                imageLoader = null;
                initImageLoader();
                return;
            }

            try {
                // Any error deleting the temp folder is logged and does not stop the success path.
                deleteTempFrames();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            PreferenceManager.setCounter(0);
            // Scanning makes the new mp4 visible to other apps.
            MediaScannerConnection.scanFile(context, new String[]{outputPath},
                    new String[]{"mp4"}, null);

            // The video opens after 2000 ms through openVideoRunnable.
            handler.postDelayed(openVideoRunnable, 2000);


        }
    }

    /**
     * Renders one output frame per photo, in order: load image, compose it with stickers and
     * theme, write it, then move to the next; after the last it starts ThumbnailTask.
     */
    public class FrameRenderer {

        /**
         * Frame being composed; stays null when the photo could not be decoded, and then no file
         * is written.
         */
        Bitmap frameBitmap = null;
        /**
         * The theme decoded once per render, filtered like the photos and scaled to the frame
         * size.
         */
        Bitmap overlayBitmap = null;

        /**
         * Resets counters so a new render starts from photo 0 and file number 1.
         */
        public FrameRenderer() {
            frameCount = AppUtils.shownItems.size();
            frameNumber = 1;
            renderedFrames = 0;
            tempDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp";
            if (AppUtils.themePath != null) {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(AppUtils.themePath.replace("file://", ""), bmOptions);
                bmOptions.inSampleSize = calculateInSampleSize(bmOptions, frameWidth, frameHeight);
                bmOptions.inJustDecodeBounds = false;
                overlayBitmap = BitmapFactory.decodeFile(AppUtils.themePath.replace("file://", ""), bmOptions);
                if (AppUtils.filterIndex != -1) {
                    BitmapFilter bp = new BitmapFilter(context, overlayBitmap);
                    overlayBitmap = bp.apply(AppUtils.filterIndex, false);
                    overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, frameWidth, frameHeight, false);
                } else {
                    overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, frameWidth, frameHeight, false);
                }
            }
        }

        /**
         * Writes frameBitmap as the next numbered JPEG and advances; every path, including
         * failures, increments renderedFrames so rendering reaches ThumbnailTask.
         */
        private void writeFrameAndAdvance() {
            if (frameBitmap == null) {
                renderedFrames++;
                if (renderedFrames < frameCount) {
                    renderCurrentFrame();
                } else {
                    ThumbnailTask tt = new ThumbnailTask();
                    tt.execute();
                }
            } else {
                File outputDir = new File(framesDir);
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }
                // Example: frameNumber 1 gives "frame_00001.jpg"; Locale.US keeps the digits
                // ASCII.
                File outputFile = new File(outputDir, "frame_" + String.format(Locale.US, "%05d", frameNumber) + ".jpg");
                frameNumber++;
                try {
                    FileOutputStream outStream = new FileOutputStream(outputFile);
                    try {
                        // JPEG quality 70 applies to every frame.
                        frameBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
                        outStream.flush();
                        outStream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        try {
                            outStream.close();
                        } catch (IOException ignored) {
                        }
                        renderedFrames++;
                        if (renderedFrames < frameCount) {
                            renderCurrentFrame();
                        } else {
                            ThumbnailTask tt = new ThumbnailTask();
                            tt.execute();
                        }
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    renderedFrames++;
                    if (renderedFrames < frameCount) {
                        renderCurrentFrame();
                    } else {
                        ThumbnailTask tt = new ThumbnailTask();
                        tt.execute();
                    }
                    return;
                }

                // When renderedFrames reaches frameCount (the photo count), ThumbnailTask starts.
                renderedFrames++;
                if (renderedFrames < frameCount) {
                    renderCurrentFrame();
                } else {
                    ThumbnailTask tt = new ThumbnailTask();
                    tt.execute();
                }
            }
        }

        /**
         * The index is renderedFrames, so photo 0 first, then each later one.
         */
        void renderCurrentFrame() {
            loadFrameAsync(renderedFrames);
        }

        /**
         * Each loader outcome leads to composeFrame; failure or cancel passes null so the file is
         * decoded directly.
         */
        public void loadFrameAsync(final int index) {

            imageLoader.loadImage("file://" + tempDir + "/" + index + ".jpg", new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    composeFrame(null, index);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    composeFrame(loadedImage, index);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    composeFrame(null, index);
                }
            });
        }

        /**
         * Draws photo, then stickers, then theme into a frameWidth x frameHeight canvas; the order
         * sets which appears on top.
         */
        public void composeFrame(Bitmap bitmap, int index) {

            String image_url = "file://" + tempDir + "/" + index + ".jpg";
            Bitmap image = bitmap;
            if (bitmap == null) {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                String image_url_original = image_url.replace("file://", "");
                BitmapFactory.decodeFile(image_url_original, bmOptions);
                bmOptions.inSampleSize = calculateInSampleSize(bmOptions, frameWidth, frameHeight);
                bmOptions.inJustDecodeBounds = false;
                image = BitmapFactory.decodeFile(image_url_original, bmOptions);
            }
            if (AppUtils.filterIndex != -1) {
                BitmapFilter bp = new BitmapFilter(context, image);
                image = bp.apply(AppUtils.filterIndex, false);
            }

            // Reset before composing so an undecodable photo leaves null and writeFrameAndAdvance
            // skips writing.
            frameBitmap = null;
            if (image != null) {
                frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(frameBitmap);
                // The photo is drawn unscaled at the top-left; parts beyond the frame are cut off
                // and smaller images leave the rest of the frame empty.
                canvas.drawBitmap(image, 0, 0, null);
                // Each sticker uses its view's position, size and rotation; rotation is truncated
                // to whole degrees, e.g. 45.7 becomes 45.
                if (stickerItems.size() != 0) {
                    for (int i = 0; i < stickerItems.size(); i++) {
                        SingleFingerView imv_sticker = stickerItems.get(i).view;
                        int x = (int) imv_sticker.getImageX();
                        int y = (int) imv_sticker.getImageY();
                        int img_width = imv_sticker.getImageWidth();
                        int img_height = imv_sticker.getImageHeight();
                        int img_rotate = (int) imv_sticker.getRotation();
                        BitmapDrawable img_drawable = (BitmapDrawable) imv_sticker.getBitmapDrawable();
                        Bitmap sticker_bmp = img_drawable.getBitmap();
                        if (sticker_bmp != null) {
                            // Scaled to its on-screen size and rotated, then drawn at the view's
                            // image position.
                            canvas.drawBitmap(rotateBitmap(sticker_bmp, img_rotate, img_width, img_height), x, y, null);
                        }
                    }
                }
                // The theme is drawn last, over photo and stickers.
                if (overlayBitmap != null) {
                    canvas.drawBitmap(overlayBitmap, 0, 0, null);
                }
            }
            // Written or skipped, the next photo follows.
            writeFrameAndAdvance();
        }

        /**
         * Copies the first frame to "frame_00000.jpg", then clears edit state, frees the preview
         * bitmap and loader, and starts EncodeTask.
         */
        class ThumbnailTask extends AsyncTask<Void, Void, Boolean> {

            protected Boolean doInBackground(Void... params) {
                try {
                    File outputDir = new File(framesDir);
                    File outputFile = null;
                    if (outputDir.exists()) {
                        // If the folder is missing, outputFile stays null and opening it throws,
                        // which returns true.
                        outputFile = new File(outputDir, "frame_" + String.format(Locale.US, "%05d", 0) + ".jpg");
                    }
                    FileOutputStream outStream = null;
                    try {
                        outStream = new FileOutputStream(outputFile);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A failed open still returns true, so encoding goes ahead without the
                        // thumbnail.
                        return true;
                    }
                    try {
                        // The thumbnail is a recompressed copy of frame 1 at quality 70.
                        Bitmap bitmap = BitmapFactory.decodeFile(framesDir + "/frame_00001.jpg");
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
                        outStream.flush();
                        outStream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        try {
                            outStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                } catch (Exception ex) {
                    return false;
                }
                return true;
            }

            /**
             * Runs on the main thread after the thumbnail step.
             */
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                AppUtils.imageConfigList.clear();
                if (previewBitmap != null) {
                    previewBitmap.recycle();
                }
                if (imageLoader != null) {
                    imageLoader.clearMemoryCache();
                    // The loader is destroyed before encoding; EncodeTask recreates it only when
                    // encoding fails.
                    imageLoader.destroy();
                }
                // Encoding starts only here, after every frame is written.
                EncodeTask at = new EncodeTask();
                at.execute();


            }
        }
    }

}
