/*
 * Starts the home screen NewMainActivity on a prepared device and saves what it draws as a PNG.
 * Before the activity is built, it writes six coloured photos into two folders, registers the
 * media provider, starts a StubServer whose address goes into the feed and music properties, and
 * grants both storage permissions. It then waits for the grid to fill and its images to load,
 * idles one more second, draws the decor view to target/screens/home.png and prints the text of
 * every shown TextView.
 */
package global.smartalbum;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import global.smartalbum.NewSplash.NewMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

/** Starts the app on a 1080x1920 screen: boots the home screen with the stand-ins, draws it to target/screens/home.png, prints its texts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartHome {

    /**
     * The xxhdpi qualifier means 3x density, so the 360x640 dp screen is 1080x1920 pixels.
     */
    @Test
    public void start() throws Exception {
        TestSupport.warmUpGraphics();
        File root = Environment.getExternalStorageDirectory();
        for (int i = 0; i < 3; i++) {
            // 0xFF << (8 * i) fills a single colour byte: i = 0 gives 0xFF0000FF (blue), 1 gives
            // 0xFF00FF00 (green) and 2 gives 0xFFFF0000 (red).
            TestSupport.writeImage(new File(root, "DCIM/Camera/c" + i + ".jpg"), 0xFF000000 | 0xFF << (8 * i), 640, 480);
            // Adding 0x30 * i changes only the lowest byte of the grey: i = 2 gives 0xFF8080E0.
            TestSupport.writeImage(new File(root, "Pictures/Trips/t" + i + ".jpg"), 0xFF808080 + 0x30 * i, 480, 640);
        }
        TestSupport.registerMediaProvider();
        StubServer server = StubServer.start(0);
        System.setProperty("smartalbum.feed", server.baseUrl() + "/json_data/apps.php");
        System.setProperty("smartalbum.music", server.baseUrl() + "/music");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try {
            NewMainActivity activity = Robolectric.buildActivity(NewMainActivity.class).setup().get();
            ViewGroup grid = activity.findViewById(R.id.gridview);
            // Waits until the grid has at least two children and every ImageView among them holds
            // a drawable, so the picture shows loaded images.
            TestSupport.idleUntil(() -> grid.getChildCount() >= 2
                    && views(grid).stream().allMatch(v -> !(v instanceof ImageView) || ((ImageView) v).getDrawable() != null));
            // One more second of main-looper time lets work posted after the last image finish
            // before drawing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screens/home.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Home screen drawn to " + png.getAbsolutePath() + "; texts on screen:");
            for (View v : views(decor))
                if (v instanceof TextView && v.isShown())
                    System.out.println(((TextView) v).getText());
        } finally {
            // The server is stopped even when waiting or drawing fails.
            server.stop();
        }
    }

    /**
     * Collects the view and all its descendants depth first, each parent before its children.
     */
    private static List<View> views(View view) {
        List<View> all = new ArrayList<>(List.of(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.addAll(views(((ViewGroup) view).getChildAt(i)));
        return all;
    }
}
