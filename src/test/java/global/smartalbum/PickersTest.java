/*
 * Drives the music picker and the sticker picker through Robolectric and checks what each screen
 * hands back to its caller. Before every test, setUp resets the static selections and download
 * records, destroys any initialised image loader, and starts a StubServer whose /music address
 * goes into the smartalbum.music property. tearDown stops the server and removes the property. The
 * static helpers lay a screen out at 1080x1920 before reaching into a list row, because rows exist
 * only once bound; VideoMakerTest reuses row for the sticker screen.
 */
package global.smartalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.media.adapter.StickerAdapter;
import callback.AudioDownloadHelper;
import global.smartalbum.ui.activity.AudioSelectActivity;
import global.smartalbum.ui.activity.StickerActivity;
import stubs.StubServer;

/** Music picker (device songs, the app's tracks with download) and the sticker picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickersTest {
    /**
     * Created afresh in setUp for every test and stopped in tearDown, so no test sees another's
     * server.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.warmUpGraphics();
        // downloadedNames is static and outlives a test, so it is emptied here; the download test
        // waits for a name to appear in it and would otherwise pass on a leftover entry.
        AudioDownloadHelper.downloadedNames.clear();
        // Both static selections go back to -1, the value the sticker tests read as nothing
        // chosen, so one test's pick cannot reach the next.
        StickerActivity.selectedIndex = -1;
        StickerAdapter.selectedPosition = -1;
        // A loader left initialised by an earlier test is destroyed so that test's loader is not
        // reused here.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        server = StubServer.start(0);
        // The property carries the local server's /music address for the screens under test.
        System.setProperty("smartalbum.music", server.baseUrl() + "/music");
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property keeps later tests from being pointed at a server that is no longer
        // running.
        System.clearProperty("smartalbum.music");
    }

    /**
     * Lays the screen out, then idles the main looper once: the condition is already true, so
     * idleUntil returns right after its first idle pass, which runs work the layout posted.
     */
    static void layout(Activity activity) {
        TestSupport.layout(activity);
        TestSupport.idleUntil(() -> true);
    }

    /**
     * Returns the view with this id inside the row at an adapter position of the first
     * RecyclerView on screen. It lays out first because findViewHolderForAdapterPosition returns
     * null for a row not yet bound, which would end in a NullPointerException here.
     */
    static View row(Activity activity, int position, int id) {
        layout(activity);
        return TestSupport.list(activity.getWindow().getDecorView()).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Opens AudioSelectActivity with the mindex extra that chooses its list: the tests pass 0 for
     * the app's tracks and 1 for device songs.
     */
    static AudioSelectActivity picker(int menuIndex) {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("mindex", menuIndex);
        AudioSelectActivity activity = Robolectric.buildActivity(AudioSelectActivity.class, intent).setup().get();
        layout(activity);
        return activity;
    }

    static File music(String name) {
        // A path in the app folder's music directory, where the app's tracks count as present and
        // downloads are expected to land.
        return new File(TestSupport.appFolder(), "music/" + name);
    }

    @Test
    public void deviceSongsAreSearchedAndTheTappedOneReturned() throws Exception {
        // Three 3-byte files are enough, since the test only needs the media provider to list
        // them, never to play them.
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        for (String name : new String[]{"Alpha Song", "Beta Tune", "Gamma Song"}) {
            Files.write(new File(dir, name + ".mp3").toPath(), new byte[]{1, 2, 3});
        }
        // The provider is registered before the picker is built, and the picker is then expected
        // to list all three files.
        TestSupport.registerMediaProvider();
        AudioSelectActivity activity = picker(1);
        RecyclerView list = TestSupport.list(activity.getWindow().getDecorView());
        assertEquals(3, list.getAdapter().getItemCount());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The search item is opened first so its action view exists before the query is set on it.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The query filters without being submitted: "Song" keeps Alpha Song and Gamma Song and
        // drops Beta Tune, so the count falls from 3 to 2 and Gamma Song moves to position 1.
        search.setQuery("Song", false);
        // Filtering may complete on a later looper turn, so the test waits for the count instead
        // of checking at once.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 2);

        assertEquals("Gamma Song", ((TextView) row(activity, 1, R.id.tvDisplayName)).getText().toString());
        // Tapping the row cell must return RESULT_OK with the absolute file path and the name
        // without .mp3, and then finish the picker.
        row(activity, 1, R.id.rlGridCell).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(new File(dir, "Gamma Song.mp3").getAbsolutePath(), result.getStringExtra("audiopath"));
        assertEquals("Gamma Song", result.getStringExtra("audioname"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appTrackIsDownloadedAndAPresentOneReturned() throws Exception {
        // Only diwali.mp3 is written, one byte long, so row 0 counts as present and row 1,
        // party.mp3, does not.
        music("diwali.mp3").getParentFile().mkdirs();
        Files.write(music("diwali.mp3").toPath(), new byte[]{1});
        AudioSelectActivity activity = picker(0);
        assertEquals(View.GONE, row(activity, 0, R.id.ivBtnDownload).getVisibility());
        View download = row(activity, 1, R.id.ivBtnDownload);
        assertEquals(View.VISIBLE, download.getVisibility());

        // The download runs off the main thread, so the test waits until the helper records
        // party.mp3 as downloaded.
        download.performClick();
        TestSupport.idleUntil(() -> AudioDownloadHelper.downloadedNames.contains("party.mp3"));
        assertTrue(music("party.mp3").length() > 0);
        // A finished download leaves a non-empty file and no .part file beside it.
        assertFalse(new File(music("party.mp3").getPath() + ".part").exists());
        // Reading the row again after layout shows that the rebound row hides its download button.
        assertEquals(View.GONE, row(activity, 1, R.id.ivBtnDownload).getVisibility());

        // With diwali.mp3 present, tapping row 0 returns the file's path and its name without the
        // extension.
        row(activity, 0, R.id.rlGridCell).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(music("diwali.mp3").getPath(), shadowOf(activity).getResultIntent().getStringExtra("audiopath"));
        assertEquals("diwali", shadowOf(activity).getResultIntent().getStringExtra("audioname"));
    }

    @Test
    public void missingTrackNeitherReturnsNorDownloadsWhenTheServerLacksIt() {
        // No music file exists and the server has no diwali.mp3, so row 0 can be neither returned
        // nor downloaded.
        AudioSelectActivity activity = picker(0);
        row(activity, 0, R.id.rlGridCell).performClick();
        // Tapping a track that is not on disk must not finish the picker.
        assertFalse(activity.isFinishing());

        row(activity, 0, R.id.ivBtnDownload).performClick();
        // A failed download shows the Download Failed toast and leaves neither the file nor a
        // .part file behind; the row still offers its download button.
        TestSupport.idleUntil(() -> "Download Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(music("diwali.mp3").exists());
        assertFalse(new File(music("diwali.mp3").getPath() + ".part").exists());
        assertEquals(View.VISIBLE, row(activity, 0, R.id.ivBtnDownload).getVisibility());
    }

    @Test
    public void stickerCategoriesFillTheGridAndTheSelectionComesBack() throws Exception {
        // The arrays are parallel: index i holds one category's button, its pressed and normal
        // drawables, and the asset folder its grid should show.
        int[] buttons = {R.id.ivbtn_balloon, R.id.ivbtn_cake, R.id.ivbtn_flower, R.id.ivbtn_heart, R.id.ivbtn_love, R.id.ivbtn_text};
        int[] pressed = {R.drawable.balloon_presed, R.drawable.cake_presed, R.drawable.flower_presed,
                R.drawable.heart_presed, R.drawable.love_presed, R.drawable.text_presed};
        int[] normal = {R.drawable.balloon_normal, R.drawable.cake_normal, R.drawable.flower_normal,
                R.drawable.heart_normal, R.drawable.love_normal, R.drawable.text_normal};
        String[] folders = {"balloon", "cake", "firework", "gift", "wine", "text"};
        for (int i = 0; i < buttons.length; i++) {
            // A new StickerActivity for each category, so every pass starts from the screen's
            // first state.
            StickerActivity activity = Robolectric.buildActivity(StickerActivity.class).setup().get();
            activity.findViewById(buttons[i]).performClick();
            for (int j = 0; j < buttons.length; j++) {
                ImageButton button = activity.findViewById(buttons[j]);
                // Only the tapped button may show its pressed drawable and every other its normal
                // one, compared through the resource id each drawable was created from.
                assertEquals(j == i ? pressed[j] : normal[j], shadowOf(button.getDrawable()).getCreatedFromResId());
            }
            RecyclerView grid = activity.findViewById(R.id.recyclerView);
            String[] files = activity.getAssets().list(folders[i]);
            // The grid must hold exactly as many items as the asset folder lists.
            assertEquals(files.length, grid.getAdapter().getItemCount());

            row(activity, 1, R.id.iv_select).performClick();
            activity.findViewById(R.id.ivBtnNext).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals("assets://" + folders[i] + "/" + files[1], shadowOf(activity).getResultIntent().getStringExtra("sticker"));
        }

        // a later visit with nothing chosen cancels, whatever was chosen before
        StickerActivity none = Robolectric.buildActivity(StickerActivity.class).setup().get();
        // This screen is laid out but no row is tapped, so even though every loop pass chose a
        // sticker, Next must cancel and finish.
        layout(none);
        none.findViewById(R.id.ivBtnNext).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
        assertTrue(none.isFinishing());
    }

    @Test
    public void aCategorySwitchDropsTheStickerChosenBefore() {
        StickerActivity activity = Robolectric.buildActivity(StickerActivity.class).setup().get();
        // A sticker from the first category is chosen, and then the love category replaces the
        // grid.
        row(activity, 0, R.id.iv_select).performClick();
        activity.findViewById(R.id.ivbtn_love).performClick();
        layout(activity);
        // The category switch must have dropped the choice, so Next cancels and the static
        // selectedIndex is back at -1.
        activity.findViewById(R.id.ivBtnNext).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(-1, StickerActivity.selectedIndex);
    }

    /**
     * The bitmap on a row's selection view. The checks assume a BitmapDrawable whose bitmap is
     * null while the row is unchosen, so a null result means unmarked.
     */
    static Bitmap mark(Activity activity, int position) {
        return ((BitmapDrawable) ((ImageView) row(activity, position, R.id.iv_select)).getDrawable()).getBitmap();
    }

    @Test
    public void aStickerStaysChosenAndMarkedWhenTheGridRebindsUntilTheScreenIsLeft() {
        StickerActivity activity = Robolectric.buildActivity(StickerActivity.class).setup().get();
        row(activity, 0, R.id.iv_select).performClick();
        // as scrolling does, the rows are bound again
        TestSupport.list(activity.getWindow().getDecorView()).getAdapter().notifyItemRangeChanged(0, 2);
        assertNotNull(mark(activity, 0));
        // Choosing row 1 moves the mark: row 0 loses it and row 1 gains it.
        row(activity, 1, R.id.iv_select).performClick();
        assertNull(mark(activity, 0));
        assertNotNull(mark(activity, 1));
        // Leaving with Back must forget the choice.
        activity.onBackPressed();

        // a later visit, after leaving with Back, shows nothing chosen
        StickerActivity again = Robolectric.buildActivity(StickerActivity.class).setup().get();
        // The new screen shows no mark on row 1 and cancels on Next.
        assertNull(mark(again, 1));
        again.findViewById(R.id.ivBtnNext).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }
}
