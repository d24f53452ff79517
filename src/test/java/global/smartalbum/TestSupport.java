/*
 * Provides the helpers the screen tests share: the app's folder, writing solid-colour images,
 * registering MediaProviderStub, laying a screen out at a fixed size, finding the first list, and
 * waiting on the main looper. Tests lay a screen out before reading list rows. They call
 * idleUntil, or a similar loop, whenever background threads must finish before a check.
 */
package global.smartalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.MediaProviderStub;

/** Shared helpers of the tests: the app folder, test images, the media provider, waiting. */
public final class TestSupport {
    private TestSupport() {
    }

    public static File appFolder() {
        // The SmartAlbum folder in external storage, under which the tests place music, themes and
        // frames.
        return new File(Environment.getExternalStorageDirectory(), "SmartAlbum");
    }

    /**
     * The native runtime sets up its JNI constants on the first decode, unsafely when two
     * image-loader threads do it at once: decode once here, on the main thread, first.
     */
    public static void warmUpGraphics() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoding a 1x1 bitmap supplies valid PNG bytes to decode without touching any file.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
    }

    /** Registers the media-provider stand-in for authority "media". */
    public static void registerMediaProvider() {
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
    }

    /** Writes a solid-colour image (JPEG, or PNG when the name ends with .png). */
    public static File writeImage(File file, int color, int width, int height) throws IOException {
        // Missing parent folders are created, and the file is returned so callers can chain
        // getPath().
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 90 matters only for JPEG, since PNG is lossless.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Measures and lays the screen out at 1080x1920, so lists bind their rows. */
    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to 1080x1920 whatever its content asks for; without
        // this pass, RecyclerViews bind no rows.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /** The first RecyclerView in the view tree, or null. */
    public static RecyclerView list(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        // The loop condition also requires a ViewGroup, so a leaf that is not a list ends at once;
        // children are tried in order, and the first match anywhere in a child's subtree wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, letting background threads work; fails after 20 s. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is 20,000 ms from the call.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling before each check runs queued main-thread work first, so a condition that
            // holds after one pass returns without any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                // The 20 ms pause gives background threads time to post their results to the main
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
