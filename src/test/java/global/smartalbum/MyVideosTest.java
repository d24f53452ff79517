/*
 * Robolectric tests that drive the app's video list (MainActivity), the drafts screen
 * (DraftActivity) and MyVideoActivity against real files in the TestSupport app folder. setUp
 * clears the static state these screens share, AppUtils.shownItems and the ImageLoader singleton,
 * so no test sees another's leftovers. The helpers shown, row and title lay a screen out and reach
 * into its RecyclerView rows, and answer clicks a button of the latest AlertDialog. Each test
 * writes files with controlled modification times or frame names, builds an activity, clicks its
 * views and then checks the started intents, toasts, remaining files and adapter counts.
 */
package global.smartalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import global.smartalbum.ui.activity.AlbumListActivity;
import global.smartalbum.ui.activity.DraftActivity;
import global.smartalbum.ui.activity.MyVideoActivity;
import global.smartalbum.ui.activity.VideoMakerActivity;
import global.smartalbum.ui.activity.VideoViewActivity;
import global.smartalbum.ui.imagealbumselection.MainActivity;
import global.smartalbum.ui.utils.AppUtils;

/** My Album (the app's videos), the drafts, and MyVideoActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyVideosTest {
    /**
     * JUnit makes a new instance for each test, so every test gets this folder afresh, and the
     * files it writes there are the ones the screens list.
     */
    private final File app = TestSupport.appFolder();

    @Before
    public void setUp() {
        // Graphics are warmed up before any activity is built, because the thumbnail and frame
        // tests decode and compare real bitmaps.
        TestSupport.warmUpGraphics();
        // shownItems is static, so picks left by an earlier test would otherwise break the draft
        // test's count of exactly two slides.
        AppUtils.shownItems.clear();
        // The ImageLoader singleton is destroyed only when it is already initialised, so the next
        // activity starts from an uninitialised loader and not from one configured in an earlier
        // test.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // The media provider is registered before any activity is built, so queries made while the
        // activities start have a provider to reach.
        TestSupport.registerMediaProvider();
    }

    /** Lays the screen out at 1080x1920 and returns its list. */
    static RecyclerView shown(Activity activity) {
        // One layout can post adapter updates or image results that change the rows, so the screen
        // is laid out and idled twice before the list is read.
        for (int i = 0; i < 2; i++) {
            TestSupport.layout(activity);
            TestSupport.idleUntil(() -> true);
        }
        return TestSupport.list(activity.getWindow().getDecorView());
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so
     * callers may only ask for rows that fit on the screen.
     */
    static View row(Activity activity, int position, int id) {
        return shown(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static String title(Activity activity, int position) {
        return ((TextView) row(activity, position, R.id.tvVideoTitle)).getText().toString();
    }

    /**
     * The dialog is the last AlertDialog shown, and button is a DialogInterface constant such as
     * BUTTON_POSITIVE; idling afterwards lets the click's posted work, such as a file delete and a
     * list refresh, finish before the test asserts.
     */
    static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        TestSupport.idleUntil(() -> true);
    }

    /**
     * Two 2-byte files get modification times 1000000000000 and 1100000000000 ms, so Newer is the
     * more recent one; the tests expect it in row 0 and the titles without the .mp4 suffix.
     */
    MainActivity myAlbum() throws Exception {
        File older = new File(app, "Older.mp4");
        File newer = new File(app, "Newer.mp4");
        // The folder may not exist yet, and Files.write does not create parent directories.
        app.mkdirs();
        Files.write(older.toPath(), new byte[]{1, 2});
        Files.write(newer.toPath(), new byte[]{3, 4});
        older.setLastModified(1000000000000L);
        newer.setLastModified(1100000000000L);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void myAlbumListsTheVideosAndPlaysAndSharesOne() throws Exception {
        MainActivity activity = myAlbum();
        assertEquals(2, shown(activity).getAdapter().getItemCount());
        assertEquals("Newer", title(activity, 0));
        assertEquals("Older", title(activity, 1));

        row(activity, 0, R.id.ivVideoThumb).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(app, "Newer.mp4").getAbsolutePath(), play.getStringExtra("videourl"));

        row(activity, 1, R.id.ivBtnShare).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(98, started.requestCode);
        Intent chooser = started.intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + new File(app, "Older.mp4").getAbsolutePath()), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // receiveResult delivers to onActivityResult the result of the start that matches this
        // chooser intent; a cancelled share must show no toast at all.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("Share Successfully", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the red channel at (8,8), the centre of the 16x16 images the scroll test writes; the
     * cast to BitmapDrawable assumes the thumbnail has already loaded.
     */
    static int red(Activity activity, int position) {
        return Color.red(((BitmapDrawable) ((ImageView) row(activity, position, R.id.ivVideoThumb)).getDrawable()).getBitmap().getPixel(8, 8));
    }

    /**
     * Sixteen image files named .mp4 have red channels i*16 (0 to 240), and their times fall by
     * 1000000 ms per step, so V0 is the newest and sits in row 0.
     */
    @Test
    public void aFastScrollLeavesEachRowItsOwnThumbnail() throws Exception {
        app.mkdirs();
        for (int i = 0; i < 16; i++) {
            TestSupport.writeImage(new File(app, "V" + i + ".mp4"), Color.rgb(i * 16, 0, 0), 16, 16).setLastModified(1100000000000L - i * 1000000L);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test waits until row 5 has a drawable, so the first six rows are loaded before
        // scrolling.
        TestSupport.idleUntil(() -> ((ImageView) row(activity, 5, R.id.ivVideoThumb)).getDrawable() != null);
        RecyclerView list = shown(activity);
        // Loads are paused while the list scrolls 3000 px down and back, so rows are recycled and
        // bound again with requests still queued. After resuming, the test runs two seconds of
        // wall-clock time and then checks that every row shows its own colour, e.g. row 3 shows
        // red 48 within 8, and not a picture queued for a recycled view.
        ImageLoader.getInstance().pause();
        list.scrollBy(0, 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.scrollBy(0, -3000);
        ImageLoader.getInstance().resume();
        long end = System.currentTimeMillis() + 2000;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
        for (int i = 0; i < 6; i++) {
            assertEquals(i * 16, red(activity, i), 8);
        }
    }

    /**
     * Cancel leaves both the file and the row. Confirm removes the file and the row, so Older
     * moves up to position 0.
     */
    @Test
    public void aVideoIsDeletedOnlyAfterConfirmingAndItsRowGoesEvenIfTheFileIsGone() throws Exception {
        MainActivity activity = myAlbum();
        row(activity, 0, R.id.ivBtnDelete).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(app, "Newer.mp4").exists());
        assertEquals(2, shown(activity).getAdapter().getItemCount());

        row(activity, 0, R.id.ivBtnDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(app, "Newer.mp4").exists());
        assertEquals(1, shown(activity).getAdapter().getItemCount());
        assertEquals("Older", title(activity, 0));

        // Here the file is deleted after the dialog opens but before confirming; the row must
        // still go even though there is nothing left to delete.
        row(activity, 0, R.id.ivBtnDelete).performClick();
        new File(app, "Older.mp4").delete();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, shown(activity).getAdapter().getItemCount());
    }

    /**
     * The Create button starts AlbumListActivity. The action_settings view starts a chooser whose
     * share text ends with a details query naming the app's package.
     */
    @Test
    public void myAlbumCreatesAndSharesTheApp() throws Exception {
        MainActivity activity = myAlbum();
        activity.findViewById(R.id.ivBtnCreate).performClick();
        assertEquals(AlbumListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.action_settings).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=global.smartalbum"));
    }

    /**
     * Writes frames frame_00001.jpg up to frame_0000<frames>.jpg into app/<name>, with red 40*i.
     * The names keep five digits only while frames is below 10.
     */
    void draft(String name, int frames) throws Exception {
        for (int i = 1; i <= frames; i++) {
            TestSupport.writeImage(new File(app, name + "/frame_0000" + i + ".jpg"), Color.rgb(40 * i, 0, 0), 16, 16);
        }
    }

    /**
     * The Themes folder also holds a frame, yet only Party and Trip may be listed. Rebuilding
     * through recreate() must leave exactly one child in framefragment.
     */
    @Test
    public void draftsAreListedAndOneIsDeletedAfterConfirming() throws Exception {
        draft("Party", 2);
        draft("Trip", 1);
        TestSupport.writeImage(new File(app, "Themes/frame_00002.jpg"), Color.BLUE, 16, 16);
        DraftActivity activity = Robolectric.buildActivity(DraftActivity.class).setup().recreate().get();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.framefragment)).getChildCount());
        assertEquals(2, shown(activity).getAdapter().getItemCount());
        assertEquals("Party", title(activity, 0));
        assertEquals("Trip", title(activity, 1));

        row(activity, 1, R.id.ivBtnDelete).performClick();
        // The dialog's horizontalMargin is a fraction of the screen width, so multiplied by the
        // width it must come back to 8 dp within half a pixel.
        WindowManager.LayoutParams params = ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes();
        assertEquals(AppUtils.dpToPx(8), params.horizontalMargin * AppUtils.getScreenWidth(), 0.5f);
        // Confirming deletes the whole Trip folder and leaves Party's frames, and the list drops
        // to one row.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(app, "Trip").exists());
        assertTrue(new File(app, "Party/frame_00001.jpg").exists());
        assertEquals(1, shown(activity).getAdapter().getItemCount());
        assertEquals("Story Deleted Successfully", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A stale QyzxcTmp/5.jpg is present before the draft is opened.
     */
    @Test
    public void openingADraftMakesItsFramesTheMakersSlides() throws Exception {
        draft("Party", 2);
        TestSupport.writeImage(new File(app, "QyzxcTmp/5.jpg"), Color.GREEN, 16, 16);
        DraftActivity activity = Robolectric.buildActivity(DraftActivity.class).setup().get();
        row(activity, 0, R.id.ivVideoThumb).performClick();

        // Opening the draft starts VideoMakerActivity. QyzxcTmp then holds exactly 0.jpg and
        // 1.jpg, so the stale file is gone, and each draft frame is copied byte for byte in frame
        // order: frame_00002 becomes 1.jpg.
        Intent maker = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoMakerActivity.class.getName(), maker.getComponent().getClassName());
        String[] frames = new File(app, "QyzxcTmp").list();
        Arrays.sort(frames);
        assertArrayEquals(new String[]{"0.jpg", "1.jpg"}, frames);
        assertArrayEquals(Files.readAllBytes(new File(app, "Party/frame_00002.jpg").toPath()),
                Files.readAllBytes(new File(app, "QyzxcTmp/1.jpg").toPath()));
        // shownItems now holds the two slides, in the same order as the copied files, which is why
        // the maker's title counts 2.
        assertEquals(2, AppUtils.shownItems.size());
        assertEquals(new File(app, "QyzxcTmp/1.jpg").getAbsolutePath(), AppUtils.shownItems.get(1).path);
        VideoMakerActivity slides = Robolectric.buildActivity(VideoMakerActivity.class, maker).setup().get();
        assertEquals("Preview (2)", ((TextView) slides.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void myVideoActivityShowsItsLayout() {
        // The content's first child is a group whose first child is the title TextView.
        MyVideoActivity activity = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("My Videos", ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
