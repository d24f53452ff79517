/*
 * Robolectric tests of the NewMainActivity home screen. They cover startup permission requests and
 * folder preparation, the app feed from a local stub server filling the grid and the saved lists,
 * links online and offline, navigation, a delayed reload when the network returns, and permission
 * results. setUp resets the static app lists, the ImageLoader singleton and the copied encoder,
 * then points the feed property at the stub server. tearDown stops the server and clears that
 * property.
 */
package global.smartalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import global.smartalbum.NewSplash.AppInfo;
import global.smartalbum.NewSplash.Exit;
import global.smartalbum.NewSplash.NewMainActivity;
import global.smartalbum.ui.activity.AlbumListActivity;
import global.smartalbum.ui.imagealbumselection.MainActivity;
import global.smartalbum.ui.utils.AppUtils;
import global.smartalbum.ui.utils.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/**
 * Native graphics mode makes Robolectric decode and draw bitmaps with real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    /**
     * The order must match the order the activity requests, because the requests are compared as
     * arrays.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The encoder that the activity copies from assets. Deleting it in setUp lets each test watch
     * it being written again.
     */
    private static final File ENCODER = new File("/data/data/global.smartalbum/libavcodec");
    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.warmUpGraphics();
        // These static lists outlive an activity, so they are cleared to stop one test's feed from
        // leaking into the next.
        NewMainActivity.firstPageApps.clear();
        NewMainActivity.secondPageApps.clear();
        // Destroying the singleton lets h1 check that startup initialises it again.
        if (ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().destroy();
        ENCODER.delete();
        server = StubServer.start(0);
        // The feed is pointed at apps.php on this stub server through a system property, so no
        // real network is used.
        System.setProperty("smartalbum.feed", server.baseUrl() + "/json_data/apps.php");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("smartalbum.feed");
    }

    private NewMainActivity start(boolean granted) {
        // Permissions are granted before the build, so the activity finds them already held.
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // setup() drives the activity through create, start and resume.
        return Robolectric.buildActivity(NewMainActivity.class).setup().get();
    }

    private static ViewGroup grid(NewMainActivity activity) {
        return activity.findViewById(R.id.gridview);
    }

    private static List<String> names(ViewGroup grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            names.add(((TextView) ((ViewGroup) grid.getChildAt(i)).getChildAt(1)).getText().toString());
        return names;
    }

    private void offline() {
        // With no active network the activity behaves as if the device is offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void h1StartPreparesDeviceAndFolders() throws Exception {
        File folder = TestSupport.appFolder();
        File old = TestSupport.writeImage(new File(folder, "old.jpg"), 0xFF00FF00, 8, 8);
        File frame = TestSupport.writeImage(new File(folder, "QyzxcTmp/0.jpg"), 0xFF00FF00, 8, 8);
        File temp = TestSupport.writeImage(new File(Environment.getExternalStorageDirectory(), "temp/t.jpg"), 0xFF00FF00, 8, 8);
        // Without granted permissions, startup has to request both storage permissions.
        NewMainActivity activity = start(false);

        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The square width is the screen width capped at 1080.
        assertEquals(Math.min(AppUtils.getScreenWidth(), 1080), PreferenceManager.getSquareWidth());
        assertTrue(ImageLoader.getInstance().isInited());
        // Startup deletes stray files in the app folder, the QyzxcTmp frames and the whole temp
        // folder.
        assertFalse(old.exists() || frame.exists() || temp.exists() || temp.getParentFile().exists());
        File music = new File(folder, "music/diwali.mp3"), theme = new File(folder, "Themes/n_diwali_1.png");
        // The asset copies finish in the background, so the test polls until the track, the theme
        // and an executable encoder all exist.
        TestSupport.idleUntil(() -> music.exists() && theme.exists() && ENCODER.canExecute());
        // Both copies must match their assets byte for byte.
        assertArrayEquals(app.getAssets().open("music/diwali.mp3").readAllBytes(), Files.readAllBytes(music.toPath()));
        assertArrayEquals(app.getAssets().open("libavcodec").readAllBytes(), Files.readAllBytes(ENCODER.toPath()));
    }

    @Test
    public void h2FeedFillsGridSavesItAndOpensLinks() {
        NewMainActivity activity = start(true);
        ViewGroup grid = grid(activity);
        // The stub feed holds three apps. The names are compared as sets because their order is
        // not asserted.
        TestSupport.idleUntil(() -> grid.getChildCount() == 3);
        List<String> feed = Arrays.asList("Photo Frames", "Music Maker", "Collage");
        assertEquals(new HashSet<>(feed), new HashSet<>(names(grid)));
        // The fetched list is also saved under the key "applistmain".
        ArrayList<AppInfo> saved = NewMainActivity.loadSavedAppList(app, "applistmain");
        assertEquals(3, saved.size());

        grid.getChildAt(1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Clicking cell 1 opens the link of firstPageApps entry 1.
        assertEquals(NewMainActivity.firstPageApps.get(1).getLink(), view.getDataString());

        offline();
        // Offline, the same click starts nothing and shows a toast instead.
        grid.getChildAt(1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Check Internet Connection", ShadowToast.getTextOfLatestToast());

        // With the static list cleared, a fresh activity still shows the same three names once the
        // main looper idles.
        NewMainActivity.firstPageApps.clear();
        ViewGroup cached = grid(start(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(feed), new HashSet<>(names(cached)));
    }

    @Test
    public void h3PrivacyLinkOpensPolicyOrToastsOffline() {
        NewMainActivity activity = start(true);
        // The R.id.text view is the privacy link.
        activity.findViewById(R.id.text).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://policies.example/privacy-policy", view.getDataString());

        offline();
        activity.findViewById(R.id.text).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No internet Connection Available...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void h4StartMyAlbumAndBack() {
        NewMainActivity activity = start(true);
        ((ViewGroup) activity.findViewById(R.id.start)).getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntArrayExtra("reveal_start_location").length);
        ((ViewGroup) activity.findViewById(R.id.myalbum)).getChildAt(0).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Back starts Exit with CLEAR_TOP.
        activity.onBackPressed();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Exit.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void feedComingBackOnlineLoadsAfterDelayAndSplitsPages() throws Exception {
        // Serves a 12-app feed from a temporary folder through a new stub server, so the tests can
        // check that the apps are split across pages.
        File root = Files.createTempDirectory("feed").toFile();
        StringBuilder json = new StringBuilder("{\"data\":[");
        for (int i = 0; i < 12; i++)
            json.append(i > 0 ? "," : "").append("{\"app_name\":\"App ").append(i).append("\",\"app_link\":\"https://apps.example/")
                    .append(i).append("\",\"app_icon\":\"\",\"account_link\":\"\"}");
        new File(root, "json_data").mkdirs();
        Files.write(new File(root, "json_data/apps.php").toPath(), (json + "]}").getBytes());
        server.stop();
        server = StubServer.start(0, root);
        System.setProperty("smartalbum.feed", server.baseUrl() + "/json_data/apps.php");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be restored after the offline start.
        NetworkInfo network = cm.getActiveNetworkInfo();
        offline();
        NewMainActivity activity = start(true);
        ViewGroup grid = grid(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Started offline, the grid stays empty.
        assertEquals(0, grid.getChildCount());

        shadowOf(cm).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // At 3.9 s after the connectivity broadcast nothing has loaded, and after 4.1 s the load
        // has begun. The reload is therefore delayed by between 3.9 and 4.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(0, grid.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Ten apps fill the grid and the first page. The last two go to secondPageApps and are
        // saved under "appgridback".
        TestSupport.idleUntil(() -> grid.getChildCount() == 10);
        assertEquals(2, NewMainActivity.secondPageApps.size());
        assertEquals(10, NewMainActivity.loadSavedAppList(app, "applistmain").size());
        assertEquals(2, NewMainActivity.loadSavedAppList(app, "appgridback").size());
        assertFalse(names(grid).contains("App 10") || names(grid).contains("App 11"));
    }

    @Test
    public void startRulesPermissionResultsMissingTrackAndCreateMore() throws Exception {
        NewMainActivity activity = start(true);
        // The permissions were granted in advance, so nothing is requested.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        // With request code 1, all granted gives "Permission Granted" and any denial gives
        // "Permission Denied".
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{granted, granted});
        assertEquals("Permission Granted", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{granted, denied});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());

        File music = new File(TestSupport.appFolder(), "music/diwali.mp3");
        TestSupport.idleUntil(ENCODER::canExecute);
        // Deleting the track and the encoder shows that a start with createmore restores them.
        assertTrue(music.delete() && ENCODER.delete());
        Intent more = new Intent(app, NewMainActivity.class).putExtra("createmore", 1);
        // The createmore extra sends the activity straight on to AlbumListActivity.
        NewMainActivity again = Robolectric.buildActivity(NewMainActivity.class, more).setup().get();
        assertEquals(AlbumListActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        TestSupport.idleUntil(ENCODER::canExecute);
        assertTrue(music.exists());
    }
}
