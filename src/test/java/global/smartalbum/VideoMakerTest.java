/*
 * Exercises VideoMakerActivity on three 240x240 frames coloured blue, green and black: the pager,
 * preview playback, the time, music, filter, theme and sticker panels, saving a video, and leaving
 * the screen. setUp clears the static state of AppUtils and VideoMakerActivity and writes the
 * frames into the app folder's QyzxcTmp folder as Status items. It then copies two themes and a
 * track out of the assets and registers the track with ShadowMediaPlayer, and only after all that
 * builds the activity. Pixel checks go through is(), which samples a bitmap at fractions of its
 * size with a tolerance. Waits go through frames(), which advances the main looper one
 * choreographer frame at a time.
 */
package global.smartalbum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.nostra13.universalimageloader.core.ImageLoader;

import global.smartalbum.NewSplash.NewMainActivity;
import global.smartalbum.com.images.editpack.PhotoEditorActivity;
import global.smartalbum.ui.activity.*;
import global.smartalbum.ui.imagealbumselection.MainActivity;
import global.smartalbum.ui.utils.AppUtils;
import global.smartalbum.ui.utils.PreferenceManager;
import global.smartalbum.video.sticker.SingleFingerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.*;
import java.util.function.BooleanSupplier;

import model.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Video maker on three frames (blue, green, black) with the themes and music. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoMakerTest {
    /**
     * Frame i written in setUp has COLORS[i]; the play test names each preview frame by this
     * index.
     */
    static final int[] COLORS = {Color.BLUE, Color.GREEN, Color.BLACK};
    /**
     * INVERTED_ORANGE is ORANGE with each channel subtracted from 255 (0xFF-0xFF=0,
     * 0xFF-0x8C=0x73, 0xFF-0x00=0xFF); the tests find ORANGE at the theme's bottom bar and MAGENTA
     * at the second theme's left edge.
     */
    static final int ORANGE = 0xFFFF8C00, INVERTED_ORANGE = 0xFF0073FF, MAGENTA = 0xFFC81E78;
    File app;
    String track;
    VideoMakerActivity maker;
    /**
     * Kept so tests can pause, stop, restart or destroy the maker themselves.
     */
    ActivityController<VideoMakerActivity> makerControl;

    @Before
    public void setUp() throws Exception {
        TestSupport.warmUpGraphics();
        // Static lists and settings are cleared so each test starts with only the frames and
        // stickers it adds itself.
        AppUtils.shownItems.clear();
        AppUtils.filterIndex = -1;
        AppUtils.themePath = null;
        VideoMakerActivity.stickerItems.clear();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // The square width is set to 240, the size at which setUp writes each frame.
        PreferenceManager.setSquareWidth(240);
        app = TestSupport.appFolder();
        for (int i = 0; i < 3; i++) {
            Status s = new Status();
            // Each frame is a real JPEG file; its path, with isFile set, goes into shownItems,
            // from which the maker shows three frames.
            s.path = TestSupport.writeImage(new File(app, "QyzxcTmp/" + i + ".jpg"), COLORS[i], 240, 240).getPath();
            s.isFile = true;
            AppUtils.shownItems.add(s);
        }
        track = new File(app, "music/diwali.mp3").getPath();
        for (String asset : new String[]{"themes/n_diwali_1.png", "themes/n_diwali_2.png", "music/diwali.mp3"}) {
            // Replacing themes with Themes puts the copies at the paths the tests check, such as
            // Themes/n_diwali_1.png, while the track keeps its music folder.
            File to = new File(app, asset.replace("themes", "Themes"));
            to.getParentFile().mkdirs();
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset); FileOutputStream out = new FileOutputStream(to)) {
                in.transferTo(out);
            }
        }
        // ShadowMediaPlayer needs a MediaInfo for a data source; this one lasts 3000 ms and
        // prepares with no delay.
        addTrack(track, 3000);
        // The activity is built last, once every file and media entry it uses exists.
        makerControl = Robolectric.buildActivity(VideoMakerActivity.class).setup();
        maker = makerControl.get();
    }

    static void addTrack(String path, int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    View v(int id) {
        return maker.findViewById(id);
    }

    void click(int id) {
        v(id).performClick();
    }

    String text(View view) {
        return ((TextView) view).getText().toString();
    }

    MediaPlayer player() {
        // Reads the activity's private mediaPlayer field, which the music test expects to be null
        // while music is off.
        return ReflectionHelpers.getField(maker, "mediaPlayer");
    }

    /** Views of exactly this class under the root, in layout order. */
    static <T> List<T> all(View root, Class<T> c, List<T> out) {
        // Matching the exact class skips subclasses, so a search for TextView passes over EditText
        // and Button.
        if (root.getClass() == c) {
            out.add(c.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all(((ViewGroup) root).getChildAt(i), c, out);
        }
        return out;
    }

    <T> T inPanel(Class<T> c) {
        // The first view of exactly this class in the sub-menu panel; get(0) throws when the panel
        // has none.
        return all(v(R.id.ll_sub_menu), c, new ArrayList<>()).get(0);
    }

    String panelText() {
        return text(inPanel(TextView.class));
    }

    void tap(String label) {
        ArrayList<View> out = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any text that contains the label, ignoring case, and the
        // first match in the panel is clicked.
        v(R.id.ll_sub_menu).findViewsWithText(out, label, View.FIND_VIEWS_WITH_TEXT);
        out.get(0).performClick();
    }

    /** Runs one frame at a time, letting background threads work, until the condition holds (20 s at most). */
    static void frames(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // Each pass advances the main looper by one choreographer frame delay, so timed
            // callbacks move one frame at a time, and the 2 ms sleep lets background threads
            // deliver.
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            Thread.sleep(2);
        }
        // Checked once more after the loop, so reaching the deadline fails the test.
        assertTrue(done.getAsBoolean());
    }

    /** The pager's child i once its picture is shown (child 0 is the current page). */
    ImageView page(int i) throws InterruptedException {
        ViewGroup pager = (ViewGroup) v(R.id.pager);
        // Waits until the pager has created child i and its ImageView shows a drawable, because
        // decoding may still be running.
        frames(() -> pager.getChildCount() > i && ((ImageView) pager.getChildAt(i)).getDrawable() != null);
        return (ImageView) pager.getChildAt(i);
    }

    boolean previewShown() {
        // The preview counts as shown only when its frame layout is visible and its image holds a
        // picture.
        return v(R.id.fl_preview).getVisibility() == View.VISIBLE && ((ImageView) v(R.id.iv_preview)).getDrawable() != null;
    }

    /** Plays the preview with the choreographer paused, so its frames advance only with frames(). */
    void play() throws InterruptedException {
        // Pausing the choreographer before the click means the preview moves on only as frames()
        // pushes it.
        ShadowChoreographer.setPaused(true);
        click(R.id.ivbtn_preview);
        frames(this::previewShown);
    }

    /** Whether the pixel at these fractions of width and height is near the colour. */
    static boolean is(Object image, float fx, float fy, int e) {
        // Accepts either a Bitmap or an ImageView showing a BitmapDrawable.
        Bitmap b = image instanceof Bitmap ? (Bitmap) image : ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
        // Fractions map onto the last pixel index: 0.5 of a 240-pixel width gives x = (int)(0.5 *
        // 239) = 119, and 1.0 would give 239.
        int c = b.getPixel((int) (fx * (b.getWidth() - 1)), (int) (fy * (b.getHeight() - 1)));
        // Near means the red, green and blue differences add up to less than 60; alpha is not
        // compared.
        return Math.abs(Color.red(c) - Color.red(e)) + Math.abs(Color.green(c) - Color.green(e)) + Math.abs(Color.blue(c) - Color.blue(e)) < 60;
    }

    Intent started(Class<?> screen, int requestCode) {
        // Takes the next activity started for a result and checks its class and request code.
        ShadowActivity.IntentForResult next = shadowOf(maker).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    SingleFingerView addSticker() {
        click(R.id.ivbtn_preview_sticker);
        // The sticker screen's answer is delivered directly and names balloon1.png from the
        // assets; the new sticker is the last child of the sticker layer.
        shadowOf(maker).receiveResult(started(StickerActivity.class, 96), Activity.RESULT_OK, new Intent().putExtra("sticker", "assets://balloon/balloon1.png"));
        ViewGroup layer = (ViewGroup) v(R.id.fl_sticker);
        return (SingleFingerView) layer.getChildAt(layer.getChildCount() - 1);
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        // All three events share one timestamp: down at the start point, a single move to the end
        // point, and up there.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void pagerShowsFramesOpensEditorAndShowsTheEditedFrame() throws Exception {
        // The title counts the frames, and page 0 shows blue in its upper part with the theme's
        // orange bar near the bottom.
        assertEquals("Preview (3)", text(v(R.id.toolbar_title)));
        assertTrue(is(page(0), .5f, .3f, Color.BLUE) && is(page(0), .5f, .98f, ORANGE));
        // Tapping page 1 opens the editor with request code 99, that frame's position and viewsave
        // set to 1.
        page(1).performClick();
        Intent editor = started(PhotoEditorActivity.class, 99);
        assertEquals(1, editor.getIntExtra("position", -1));
        assertEquals(1, editor.getIntExtra("viewsave", 0));
        // the editor writes the frame's file anew and returns its position
        TestSupport.writeImage(new File(app, "QyzxcTmp/1.jpg"), Color.RED, 240, 240);
        // Returning position 1 must leave the pager on that page and reload its picture from the
        // rewritten file, now red.
        shadowOf(maker).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("position", 1));
        assertEquals(1, ((ViewPager) v(R.id.pager)).getCurrentItem());
        assertTrue(is(page(1), .5f, .3f, Color.RED));
    }

    @Test
    public void playShowsFramesInTurnWithThemeSeekBarAndMusic() throws Exception {
        play();
        List<Integer> shown = new ArrayList<>();
        int[] seen = {0, 0};
        frames(() -> {
            if (previewShown()) {
                // Blue gives 0, green 1 and anything else 2; a colour equal to the last one
                // recorded is not added again, so each frame counts once however many frames it
                // stays.
                int c = is(v(R.id.iv_preview), .5f, .5f, COLORS[0]) ? 0 : is(v(R.id.iv_preview), .5f, .5f, COLORS[1]) ? 1 : 2;
                if (shown.isEmpty() || shown.get(shown.size() - 1) != c) {
                    shown.add(c);
                }
                assertTrue(is(v(R.id.iv_preview_theme), .5f, .98f, ORANGE));
                // seen[0] records whether the player ever played, and seen[1] the highest seekbar
                // progress.
                seen[0] |= player().isPlaying() ? 1 : 0;
                seen[1] = Math.max(seen[1], ((SeekBar) v(R.id.seekbar_player)).getProgress());
            }
            // The loop ends when the preview hides itself after the last frame.
            return v(R.id.fl_preview).getVisibility() == View.GONE;
        });
        // Each frame must appear exactly once and in order, the player must have played and the
        // seekbar moved, and the music must have stopped at the end.
        assertEquals(Arrays.asList(0, 1, 2), shown);
        assertTrue(seen[0] == 1 && seen[1] > 0);
        assertFalse(player().isPlaying());
    }

    @Test
    public void timePanelSetsSecondsPerSlideAndTotal() {
        // Three frames at 2 s each give 00:06.
        assertEquals("00:06", text(v(R.id.tv_seek_player)));
        click(R.id.ivbtn_preview_time);
        // One DPAD_RIGHT raises the slide time to 3.0 s: 3 frames x 3 s = 9 s, shown as 00:09 and
        // as a seekbar maximum of 9000 ms.
        inPanel(SeekBar.class).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        assertEquals("00:09", text(v(R.id.tv_seek_player)));
        assertEquals(9000, ((SeekBar) v(R.id.seekbar_player)).getMax());
        assertEquals("3.0 s per slide, total 00:09", panelText());
    }

    @Test
    public void musicPanelPicksTrackDefaultNoneAndOffset() throws Exception {
        click(R.id.ivbtn_preview_music);
        // Firing the prepared listener by hand lets the panel show the default track starting at
        // 00:00.
        shadowOf(player()).invokePreparedListener();
        assertEquals("Birthday-1  from 00:00", panelText());
        // None turns music off and drops the player, leaving the field null.
        tap("None");
        assertFalse(PreferenceManager.isMusicEnabled());
        assertNull(player());
        assertEquals("No music", panelText());
        // Default turns music back on with the copied track as the data source.
        tap("Default");
        assertTrue(PreferenceManager.isMusicEnabled());
        assertEquals(DataSource.toDataSource(track), shadowOf(player()).getDataSource());
        tap("Device Songs");
        // Device Songs opens AudioSelectActivity with request code 97.
        Intent picker = started(AudioSelectActivity.class, 97);
        String song = new File(app, "song.mp3").getPath();
        // The chosen song is registered as 60000 ms long so the shadow player can prepare it.
        addTrack(song, 60000);
        shadowOf(maker).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("audiopath", song).putExtra("audioname", "Song"));
        shadowOf(player()).invokePreparedListener();
        // One DPAD_RIGHT moves the start offset to 00:03.
        inPanel(SeekBar.class).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        assertEquals("Song  from 00:03", panelText());
        play();
        assertTrue(player().isPlaying());
        // Playing must start the song at about 3000 ms, within 500 ms either way.
        assertEquals(3000, player().getCurrentPosition(), 500);
    }

    @Test
    public void filterPanelFiltersPagesAndPreview() throws Exception {
        click(R.id.ivbtn_preview_filter);
        // Invert sets filter index 2 and inverts every colour, so blue becomes yellow and ORANGE
        // becomes INVERTED_ORANGE.
        tap("Invert");
        assertEquals(2, AppUtils.filterIndex);
        assertTrue(is(page(0), .5f, .3f, Color.YELLOW) && is(page(0), .5f, .98f, INVERTED_ORANGE));
        // The preview frame and its theme overlay must show the same filter as the pages.
        play();
        assertTrue(is(v(R.id.iv_preview), .5f, .5f, Color.YELLOW));
        assertTrue(is(v(R.id.iv_preview_theme), .5f, .98f, INVERTED_ORANGE));
    }

    @Test
    public void themePanelChangesOverlay() throws Exception {
        // Building the maker selects the first theme copy.
        assertTrue(AppUtils.themePath.endsWith("/Themes/n_diwali_1.png"));
        click(R.id.ivbtn_preview_theme);
        // The panel's second exact ImageView picks n_diwali_2.png.
        all(v(R.id.ll_sub_menu), ImageView.class, new ArrayList<>()).get(1).performClick();
        assertTrue(AppUtils.themePath.endsWith("/Themes/n_diwali_2.png"));
        // The second theme paints magenta at the left edge and leaves the photo's blue visible at
        // 90% height.
        assertTrue(is(page(0), .01f, .5f, MAGENTA) && is(page(0), .5f, .9f, Color.BLUE));
        // None removes the theme, so the left edge shows the photo's blue again.
        tap("None");
        assertNull(AppUtils.themePath);
        assertTrue(is(page(0), .01f, .5f, Color.BLUE));
    }

    @Test
    public void stickerIsPlacedThenMovedAndScaledByTouch() throws Exception {
        // chosen on the sticker screen; as on Android, the maker resumes before that screen is destroyed
        page(0);
        // Waits for page 0 first, then opens the sticker screen.
        click(R.id.ivbtn_preview_sticker);
        Intent pick = started(StickerActivity.class, 96);
        // The maker is paused and stopped before the sticker screen is created, as when a second
        // screen covers it.
        makerControl.pause().stop();
        ActivityController<StickerActivity> stickers = Robolectric.buildActivity(StickerActivity.class, pick).setup();
        // The sticker screen itself is driven here: row 0 is chosen, Next is pressed, and its
        // result code and intent are handed to the maker.
        PickersTest.row(stickers.get(), 0, R.id.iv_select).performClick();
        stickers.get().findViewById(R.id.ivBtnNext).performClick();
        stickers.pause();
        shadowOf(maker).receiveResult(pick, shadowOf(stickers.get()).getResultCode(), shadowOf(stickers.get()).getResultIntent());
        // The maker restarts and resumes before the sticker screen is stopped and destroyed.
        makerControl.restart().resume();
        stickers.stop().destroy();
        assertTrue(is(page(0), .5f, .3f, Color.BLUE));
        ViewGroup layer = (ViewGroup) v(R.id.fl_sticker);
        SingleFingerView sticker = (SingleFingerView) layer.getChildAt(layer.getChildCount() - 1);
        // Exactly one sticker is recorded, tagged "0", with a loaded bitmap and a width of 80
        // pixels.
        assertEquals(1, VideoMakerActivity.stickerItems.size());
        assertEquals("0", sticker.getTag());
        assertNotNull(sticker.getBitmapDrawable().getBitmap());
        assertEquals(80, sticker.getImageWidth());
        // Dragging from (120,120) to (150,130) shifts the sticker by 30 and 10 and leaves it at
        // (110, 90), so it started at (80, 80).
        drag(sticker, 120, 120, 150, 130);
        assertEquals(110f, sticker.getImageX(), 0.5f);
        assertEquals(90f, sticker.getImageY(), 0.5f);
        // The second drag starts where the test expects the resize handle and moves 40 right and
        // 40 down, doubling the width from 80 to 160.
        drag(sticker, 190, 170, 230, 210);
        assertEquals(160, sticker.getImageWidth());
    }

    @Test
    public void newMakerCopiesThemesAndDropsTheLastMakersStickers() {
        // A sticker added in this maker must not carry over into the next one.
        addSticker();
        // Deleting one theme copy shows whether a new maker copies the themes again.
        new File(app, "Themes/n_diwali_2.png").delete();
        makerControl.pause().stop().destroy();
        maker = Robolectric.buildActivity(VideoMakerActivity.class).setup().get();
        assertTrue(new File(app, "Themes/n_diwali_2.png").exists());
        assertTrue(VideoMakerActivity.stickerItems.isEmpty());
    }

    @Test
    public void saveRefusesBadNamesThenRendersEncodesAndScans() throws Exception {
        // The libavcodec asset is extracted through AppUtils.extractLibrary before saving.
        AppUtils.extractLibrary(new String[]{"libavcodec"}, maker.getAssets().open("libavcodec"), maker);
        addSticker();
        click(R.id.ivbtn_preview_filter);
        tap("Invert");
        click(R.id.ivBtnNext);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edStoryName);
        View save = dialog.findViewById(R.id.tvSave);
        name.setText("");
        // An empty name is refused with a toast.
        save.performClick();
        assertEquals("Please Enter Story Name.", ShadowToast.getTextOfLatestToast());
        // An existing Taken.mp4 makes that name refused.
        new File(app, "Taken.mp4").createNewFile();
        name.setText("Taken");
        save.performClick();
        assertEquals("Story Name Already Exist.", ShadowToast.getTextOfLatestToast());
        name.setText("Story");
        // The clock now moves one frame per step only, so openVideoRunnable (2000 ms after the
        // encoder's end; it calls System.exit) never comes due. The frames are read while the
        // encoder runs: its end deletes them.
        ShadowChoreographer.setPaused(true);
        save.performClick();
        // The Process view appears once encoding starts, and the frames are read from then on.
        frames(() -> ShadowDialog.getLatestDialog().findViewById(R.id.Process) != null);
        // Four frame files come from three photos: frames 0 and 1 show inverted blue, frame 2
        // inverted green (magenta) and frame 3 inverted black (white).
        int[] inverted = {Color.YELLOW, Color.YELLOW, Color.MAGENTA, Color.WHITE};
        for (int i = 0; i < 4; i++) {
            Bitmap frame = BitmapFactory.decodeFile(new File(app, "frame_0000" + i + ".jpg").getPath());
            // filtered photo, unfiltered sticker in the middle, filtered theme bar at the bottom
            assertTrue(is(frame, .1f, .1f, inverted[i]) && is(frame, .5f, .98f, INVERTED_ORANGE) && is(frame, .5f, .5f, 0xFFE53935));
        }
        // The QyzxcTmp folder is gone once the whole save is done.
        frames(() -> !new File(app, "QyzxcTmp").exists());
        File mp4 = new File(app, "Story.mp4");
        // ffprobe, run as an outside process, must report a video and an audio stream; the last
        // token is read as the duration and must be at least 7 s.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type:format=duration", "-of", "csv=p=0", mp4.getPath()).start();
        List<String> out = Arrays.asList(new String(probe.getInputStream().readAllBytes()).trim().split("\\s+"));
        assertTrue(out.contains("video") && out.contains("audio") && Double.parseDouble(out.get(out.size() - 1)) >= 7);
        // Only the new video is handed to the media scanner, and the final dialog is still
        // showing.
        assertEquals(Collections.singleton(mp4.getPath()), ShadowMediaScannerConnection.getSavedPaths());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFrameThatCannotBeWrittenIsSkippedAndTheVideoEncodedOnce() throws Exception {
        AppUtils.extractLibrary(new String[]{"libavcodec"}, maker.getAssets().open("libavcodec"), maker);
        // the last frame's file cannot be opened
        new File(app, "frame_00003.jpg").mkdirs();
        click(R.id.ivBtnNext);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edStoryName)).setText("Story");
        ShadowChoreographer.setPaused(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSave).performClick();
        frames(() -> !new File(app, "QyzxcTmp").exists());
        // Exactly one Process dialog was shown, so the skipped frame did not cause a second
        // encode, and the video was scanned once.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.Process) != null).count());
        assertEquals(Collections.singleton(new File(app, "Story.mp4").getPath()), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void backClosesPanelThenAsksToRate() {
        click(R.id.ivbtn_preview_time);
        // With a panel open, Back only closes the panel and shows no dialog.
        click(R.id.ivBtnBack);
        assertEquals(View.GONE, v(R.id.ll_sub_menu).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        // A second Back clears the theme, deletes QyzxcTmp and shows the rate dialog.
        click(R.id.ivBtnBack);
        assertNull(AppUtils.themePath);
        assertFalse(new File(app, "QyzxcTmp").exists());
        Dialog rate = ShadowDialog.getLatestDialog();
        // Cancel on the rate dialog raises the counter to 1 and dismisses the dialog.
        rate.findViewById(R.id.tvCancel).performClick();
        assertEquals(1, PreferenceManager.getRateCounter());
        assertFalse(rate.isShowing());
        click(R.id.ivBtnBack);
        // The dialog from the third Back confirms leaving, and home opens with CLEAR_TOP and
        // NEW_TASK.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSave).performClick();
        Intent home = shadowOf(maker).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }

    @Test
    public void videoViewPlaysTheVideoAndBackOpensMyVideos() {
        String path = new File(app, "Story.mp4").getPath();
        Intent intent = new Intent().putExtra("videourl", path).putExtra("fromactivity", "vmaker");
        // The viewer gets the video path and fromactivity set to vmaker.
        VideoViewActivity viewer = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
        VideoView video = all(viewer.getWindow().getDecorView(), VideoView.class, new ArrayList<>()).get(0);
        assertEquals(path, shadowOf(video).getVideoPath());
        // The VideoView receives the path and is in the started state.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Back from a viewer opened this way leads to MainActivity.
        viewer.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }
}
