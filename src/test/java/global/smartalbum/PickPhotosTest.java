/*
 * Robolectric tests of photo picking. AlbumListActivity lists the device albums it reads from the
 * media provider, DisplayAlbumActivity shows one album's photos for selection, and Next passes the
 * picks to SelectImageActivity, which writes square frames and starts VideoMakerActivity. The
 * screens share state through static AppUtils lists, itemList for albums and shownItems for picks,
 * so setUp clears those and the counters before writing test images under external storage. The
 * helpers wait for rows to bind, open albums through the intents the list starts, hand the album's
 * result back to the list, and map content URIs back to relative paths. The tests check names,
 * covers, counts, pick order, the media cache database and the written frames.
 */
package global.smartalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import global.smartalbum.ui.activity.AlbumListActivity;
import global.smartalbum.ui.activity.DisplayAlbumActivity;
import global.smartalbum.ui.activity.SelectImageActivity;
import global.smartalbum.ui.activity.VideoMakerActivity;
import global.smartalbum.ui.utils.AppUtils;
import global.smartalbum.ui.utils.PreferenceManager;
import model.MediaItem;
import model.Status;

/** Picking photos: album list, album photos, next, square frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickPhotosTest {
    File ext;

    @Before
    public void setUp() throws IOException {
        TestSupport.warmUpGraphics();
        AppUtils.itemList.clear();
        AppUtils.shownItems.clear();
        AppUtils.entryList.clear();
        AppUtils.linkList.clear();
        AppUtils.cardList.clear();
        AppUtils.counter = 0;
        PreferenceManager.setCounter(0);
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        TestSupport.registerMediaProvider();
        // setUp writes Art with one photo, Beach with one and Trips with two. own.jpg in the app
        // folder must not become an album, since the list expects three of them.
        ext = Environment.getExternalStorageDirectory();
        TestSupport.writeImage(new File(ext, "Art/a1.jpg"), Color.RED, 64, 64);
        TestSupport.writeImage(new File(ext, "Beach/b1.png"), Color.GREEN, 50, 70);
        TestSupport.writeImage(new File(ext, "Trips/t1.jpg"), Color.BLUE, 80, 60);
        TestSupport.writeImage(new File(ext, "Trips/t2.jpg"), Color.YELLOW, 60, 80);
        TestSupport.writeImage(new File(TestSupport.appFolder(), "own.jpg"), Color.BLACK, 40, 40);
    }

    static View row(Activity activity, RecyclerView grid, int position) {
        // Rows can bind after a posted update, so the layout is redone on every idle until the
        // holder exists.
        TestSupport.idleUntil(() -> {
            TestSupport.layout(activity);
            return grid.findViewHolderForAdapterPosition(position) != null;
        });
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    AlbumListActivity albumList() {
        // start only asks the given activity to start the list, so the intent recorded by home
        // builds the list with the extras start put in. The 3 comes back later as "instaidx".
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AlbumListActivity.start(new int[]{10, 10}, home, 3);
        return Robolectric.buildActivity(AlbumListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    static View albumCell(AlbumListActivity list, int position) {
        return row(list, list.findViewById(R.id.rvAlbumList), position);
    }

    /** Taps the album cell and starts the screen it asks for. */
    static DisplayAlbumActivity openAlbum(AlbumListActivity list, int position) {
        // The request code 11 is read from the start made for result, and the plain
        // started-activity record of the same start gives the intent. Its "bucketid" is the cell's
        // position.
        albumCell(list, position).findViewById(R.id.llGridCell).performClick();
        assertEquals(11, shadowOf(list).getNextStartedActivityForResult().requestCode);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(position, intent.getIntExtra("bucketid", -1));
        return Robolectric.buildActivity(DisplayAlbumActivity.class, intent).setup().get();
    }

    static void tapPhoto(DisplayAlbumActivity album, int position) {
        // The grid is the first child of the album's view pager, and tapping ivSelection toggles a
        // pick.
        RecyclerView grid = (RecyclerView) ((ViewGroup) album.findViewById(R.id.viewpager)).getChildAt(0);
        row(album, grid, position).findViewById(R.id.ivSelection).performClick();
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** Back from the album, its result handed to the list. */
    static void back(AlbumListActivity list, DisplayAlbumActivity album) {
        // An intent naming DisplayAlbumActivity matches the start the list made for result, so the
        // list's result handler runs as it does when the album closes.
        album.findViewById(R.id.ivBtnBack).performClick();
        assertTrue(album.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        shadowOf(list).receiveResult(new Intent(list, DisplayAlbumActivity.class), Activity.RESULT_OK, null);
    }

    static Intent next(Activity activity) {
        activity.findViewById(R.id.ivBtnNext).performClick();
        // Next may start the next screen only after background work, so the test idles until a
        // start is recorded.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("instaidx", -1));
        return intent;
    }

    String path(String label) {
        // Resolves a content URI label to its _data path and strips the external-storage prefix,
        // e.g. <ext>/Trips/t1.jpg becomes Trips/t1.jpg. The cursor must hold a row.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(label), new String[]{"_data"}, null, null, null);
        c.moveToFirst();
        String path = c.getString(0);
        c.close();
        return path.substring(ext.getPath().length() + 1);
    }

    List<String> shownPaths() {
        List<String> paths = new ArrayList<>();
        for (Status status : AppUtils.shownItems) {
            paths.add(path(status.path));
        }
        return paths;
    }

    /** Whether the centre pixel is near the colour (JPEG and RGB_565 shift it a little). */
    static boolean centreIs(Bitmap bitmap, int colour) {
        // The centre pixel must be within a channel-difference sum of 40 of the colour.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour))
                + Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40;
    }

    static boolean centreIs(View view, int colour) {
        // The view must already be laid out, since a zero width or height cannot make a bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return centreIs(bitmap, colour);
    }

    @Test
    public void albumListShowsDeviceAlbumsWithCoverAndName() {
        AlbumListActivity list = albumList();
        RecyclerView grid = list.findViewById(R.id.rvAlbumList);
        String[] names = {"Art", "Beach", "Trips"};
        int[] covers = {Color.RED, Color.GREEN, Color.YELLOW};
        // Albums are listed Art, Beach, Trips. The Trips cover must be t2's yellow, not t1's blue,
        // and the count stays empty while nothing is picked.
        for (int i = 0; i < 3; i++) {
            View cell = albumCell(list, i);
            assertEquals(names[i], ((TextView) cell.findViewById(R.id.tvAlbumName)).getText().toString());
            assertEquals("", ((TextView) cell.findViewById(R.id.tvCount)).getText().toString());
            View cover = cell.findViewById(R.id.ivAlbumPhoto);
            int colour = covers[i];
            TestSupport.idleUntil(() -> {
                TestSupport.layout(list);
                return centreIs(cover, colour);
            });
        }
        assertEquals(3, grid.getAdapter().getItemCount());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    @Test
    public void albumPhotosSelectAndBadge() {
        AlbumListActivity list = albumList();
        // Trips is at position 2. Picking two and unpicking the first leaves "Photos (1)", with
        // item 0's selectionIndex at -1 while item 1 keeps 1.
        DisplayAlbumActivity album = openAlbum(list, 2);
        assertEquals("Photos (0)", title(album));
        tapPhoto(album, 0);
        tapPhoto(album, 1);
        assertEquals("Photos (2)", title(album));
        tapPhoto(album, 0);
        assertEquals("Photos (1)", title(album));
        assertEquals(Arrays.asList(-1, 1), Arrays.asList(AppUtils.itemList.get(2).items.get(0).selectionIndex, AppUtils.itemList.get(2).items.get(1).selectionIndex));
        back(list, album);
        // After the result is handed back, the Trips cell's count badge must show 1.
        TestSupport.idleUntil(() -> "1".equals(((TextView) albumCell(list, 2).findViewById(R.id.tvCount)).getText().toString()));
        // the first two rows show their counts too
        album = openAlbum(list, 0);
        tapPhoto(album, 0);
        back(list, album);
        TestSupport.idleUntil(() -> "1".equals(((TextView) albumCell(list, 0).findViewById(R.id.tvCount)).getText().toString()));
    }

    @Test
    public void albumGridCellsShowAtOnceWhenScrolledBack() throws IOException {
        // Ninety images make the Zoo album, which comes after Trips at position 3, and fill more
        // than a screen of the grid.
        for (int i = 0; i < 90; i++) {
            TestSupport.writeImage(new File(ext, "Zoo/z" + i + ".jpg"), Color.RED, 8, 8);
        }
        DisplayAlbumActivity album = openAlbum(albumList(), 3);
        RecyclerView grid = (RecyclerView) ((ViewGroup) album.findViewById(R.id.viewpager)).getChildAt(0);
        row(album, grid, 0);
        grid.scrollToPosition(89);
        row(album, grid, 89);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // once the last photo was shown, cells bound again show at once
        grid.scrollToPosition(0);
        // getScaleX must be exactly 1, with no tolerance, for a cell bound again at position 30.
        assertEquals(1f, row(album, grid, 30).findViewById(R.id.flGridCell).getScaleX(), 0f);
    }

    @Test
    public void nextFromAlbumListStoresPicksInOrder() {
        AlbumListActivity list = albumList();
        DisplayAlbumActivity album = openAlbum(list, 2);
        // t2 is tapped before t1, then a1 in Art. The picks must still come out as Trips/t1,
        // Trips/t2, Art/a1, and itemList must be emptied once Next has run.
        tapPhoto(album, 1);
        tapPhoto(album, 0);
        back(list, album);
        album = openAlbum(list, 0);
        tapPhoto(album, 0);
        back(list, album);
        next(list);
        List<String> expected = Arrays.asList("Trips/t1.jpg", "Trips/t2.jpg", "Art/a1.jpg");
        assertEquals(expected, shownPaths());
        assertEquals(0, AppUtils.itemList.size());
        // The media cache's status table gets one row per pick, with label equal to the pick's
        // path. Its failed column runs 0, 1, 2 in pick order and visible is 0.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(list.getDatabasePath("mediacache.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT label, failed, visible FROM status ORDER BY failed", null);
        for (int i = 0; i < 3; i++) {
            assertTrue(c.moveToNext());
            assertEquals(AppUtils.shownItems.get(i).path, c.getString(0));
            assertEquals(i, c.getInt(1));
            assertEquals(0, c.getInt(2));
        }
        assertFalse(c.moveToNext());
        c.close();
        db.close();
    }

    @Test
    public void nextFromAlbumWritesSquareFramesInPickOrder() {
        // With a square width of 240, each written frame must be 240x240.
        PreferenceManager.setSquareWidth(240);
        AlbumListActivity list = albumList();
        DisplayAlbumActivity album = openAlbum(list, 2);
        tapPhoto(album, 1);
        tapPhoto(album, 0);
        Intent intent = next(album);
        assertEquals(Arrays.asList("Trips/t1.jpg", "Trips/t2.jpg"), shownPaths());
        // SelectImageActivity writes the frames before it starts the maker, so the test waits for
        // that start. Frame 0 is t1's blue and frame 1 t2's yellow, even though t2 was tapped
        // first, and no third frame is written.
        SelectImageActivity select = Robolectric.buildActivity(SelectImageActivity.class, intent).setup().get();
        TestSupport.idleUntil(() -> shadowOf(select).peekNextStartedActivity() != null);
        Intent maker = shadowOf(select).getNextStartedActivity();
        assertEquals(VideoMakerActivity.class.getName(), maker.getComponent().getClassName());
        assertEquals(3, maker.getIntExtra("instaidx", -1));
        int[] colours = {Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 2; i++) {
            Bitmap frame = BitmapFactory.decodeFile(new File(TestSupport.appFolder(), "QyzxcTmp/" + i + ".jpg").getPath());
            assertEquals(240, frame.getWidth());
            assertEquals(240, frame.getHeight());
            assertTrue(centreIs(frame, colours[i]));
        }
        assertFalse(new File(TestSupport.appFolder(), "QyzxcTmp/2.jpg").exists());
    }

    @Test
    public void nextWithNothingPickedToastsOnBothScreens() {
        AlbumListActivity list = albumList();
        // Next on the list with nothing picked must toast and start nothing.
        list.findViewById(R.id.ivBtnNext).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Select At Least One Image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
        ShadowToast.reset();
        DisplayAlbumActivity album = openAlbum(list, 2);
        // A pick undone leaves nothing picked, so the album's Next must toast too. After one real
        // pick Next goes on with only t1.
        tapPhoto(album, 0);
        tapPhoto(album, 0);
        album.findViewById(R.id.ivBtnNext).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Select At Least One Image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(album).getNextStartedActivity());
        tapPhoto(album, 1);
        next(album);
        assertEquals(Arrays.asList("Trips/t1.jpg"), shownPaths());
    }

    @Test
    public void albumsOfOneNameKeepTheirOwnPhotos() throws IOException {
        // The two Camera folders share a name but have different parents. The provider is queried
        // once before c3 is written, and the list must still put c3 with c1 and keep c2 apart.
        TestSupport.writeImage(new File(ext, "DCIM/Camera/c1.jpg"), Color.RED, 40, 40);
        TestSupport.writeImage(new File(ext, "SD/Camera/c2.jpg"), Color.RED, 40, 40);
        RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).close();
        TestSupport.writeImage(new File(ext, "DCIM/Camera/c3.jpg"), Color.RED, 40, 40);
        AlbumListActivity list = albumList();
        int total = 0;
        // There are five albums: Art, Beach, the two Camera folders and Trips. Every photo of an
        // album must come from one folder that ends with the album's name, and the count must be
        // 7: the four setUp photos plus three Camera photos, without own.jpg.
        for (int i = 0; i < 5; i++) {
            String name = ((TextView) albumCell(list, i).findViewById(R.id.tvAlbumName)).getText().toString();
            String folder = new File(path(AppUtils.itemList.get(i).items.get(0).uri.toString())).getParent();
            assertTrue(folder.endsWith(name));
            for (MediaItem item : AppUtils.itemList.get(i).items) {
                assertEquals(folder, new File(path(item.uri.toString())).getParent());
                total++;
            }
        }
        assertEquals(7, total);
    }
}
