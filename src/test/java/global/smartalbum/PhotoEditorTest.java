/*
 * Robolectric tests of PhotoEditorActivity, which edits one of AppUtils.shownItems at a time and
 * keeps each image's edits in the matching EditItem of AppUtils.imageConfigList. On Done it writes
 * the edited frame to QyzxcTmp/<position>.jpg and finishes with RESULT_OK carrying the position.
 * setUp writes three coloured photos and their black frames, start launches the editor with
 * "position" and "viewsave" extras, and the helpers make multi-pointer touches, find views in the
 * tool panel by text or tag, and read the image matrix. The tests check matrix values after
 * gestures, text layers, drawn paths, colour adjustments, paging between photos and what ends up
 * in the saved frame and the EditItem.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import global.smartalbum.com.images.editpack.DrawView;
import global.smartalbum.com.images.editpack.EditItem;
import global.smartalbum.com.images.editpack.PhotoEditorActivity;
import global.smartalbum.com.images.editpack.TEditTextActivity;
import global.smartalbum.ui.utils.AppUtils;
import global.smartalbum.ui.utils.PreferenceManager;

import java.io.File;

import model.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import textlayer.TextLayer;

/** Photo editor: touch matrix, text, drawing, adjustments, paging, the saved frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorTest {
	/**
	 * Photo i is filled with COLORS[i], which lets shows() tell which photo is on screen.
	 */
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE };
	private PhotoEditorActivity activity;
	private ImageView photo;

	/** Three photos (300x300, the second 600x300) and their frames, set up as the maker does. */
	@Before
	public void setUp() throws Exception {
		TestSupport.warmUpGraphics();
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		AppUtils.shownItems.clear();
		AppUtils.imageConfigList.clear();
		// With a square width of 300, a frame is 300x300. Photo 1, at 600x300 and scale 1,
		// therefore starts centred at MTRANS_X = (300 - 600) / 2 = -150.
		PreferenceManager.setSquareWidth(300);
		// Photos live beside the app folder, under Pictures. Each gets a 300x300 black frame and
		// an EditItem whose saturation is 256, the middle of the 0..512 saturation bar that
		// adjust() checks.
		for (int i = 0; i < 3; i++) {
			Status s = new Status();
			s.path = TestSupport.writeImage(new File(TestSupport.appFolder().getParentFile(), "Pictures/p" + i + ".jpg"),
					COLORS[i], i == 1 ? 600 : 300, 300).getPath();
			s.isFile = true;
			AppUtils.shownItems.add(s);
			TestSupport.writeImage(frame(i), Color.BLACK, 300, 300);
			EditItem item = new EditItem();
			item.saturation = 256;
			AppUtils.imageConfigList.add(item);
		}
		// These fields are static, so text left by an earlier test would carry over into the next
		// editor result.
		TEditTextActivity.text = "";
		TEditTextActivity.fontStyle = "";
	}

	private static File frame(int i) {
		return new File(TestSupport.appFolder(), "QyzxcTmp/" + i + ".jpg");
	}

	/**
	 * viewsave 1 is the opening from the maker, and viewsave 0 the first opening before the edit
	 * list was filled. The photo loads asynchronously, so start waits for a drawable.
	 */
	private void start(int viewsave, int pos) {
		Intent intent = new Intent().putExtra("position", pos).putExtra("viewsave", viewsave);
		activity = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
		photo = activity.findViewById(R.id.iv_matrix);
		TestSupport.idleUntil(() -> photo.getDrawable() != null);
	}

	/** Sends v a touch event with one pointer per (x, y) pair. */
	private static void touch(View v, int action, float... xy) {
		// A pointer action such as ACTION_POINTER_DOWN must already carry its pointer index in the
		// action bits. Pointer ids run 0..n-1, and times, meta state, device and source are all
		// zero with precision 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// dispatchTouchEvent sends the event through the view's touch listener and onTouchEvent,
		// as a real touch would.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		TestSupport.idleUntil(() -> true);
	}

	/**
	 * Sums the channel differences and accepts under 90, e.g. (150,160,150) against grey 154 gives
	 * 4+6+4 = 14. The slack covers JPEG and filter rounding.
	 */
	private static boolean near(int pixel, int color) {
		return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
				+ Math.abs(Color.blue(pixel) - Color.blue(color)) < 90;
	}

	/**
	 * getValues fills the nine entries in row-major order, which is the order the Matrix.MSCALE_X,
	 * MSKEW_X and MTRANS_X indexes refer to.
	 */
	private static float value(Matrix m, int i) {
		float[] v = new float[9];
		m.getValues(v);
		return v[i];
	}

	private float shown(int i) {
		return value(photo.getImageMatrix(), i);
	}

	private boolean shows(int color) {
		// (5,5) is near a corner of the bitmap, so it shows the photo's flat colour.
		return near(((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(5, 5), color);
	}

	private static TextView textView(TextLayer layer) {
		// A TextLayer's first child is a group that holds the TextView. The tests also use child 1
		// as its delete control and child 2 as its zoom handle.
		return (TextView) ((ViewGroup) layer.getChildAt(0)).getChildAt(0);
	}

	private View panel(Object textOrTag) {
		return find(activity.findViewById(R.id.ll_inflate_view), textOrTag);
	}

	private static View find(View v, Object textOrTag) {
		// The search is depth first and returns the first match in pre-order, or null. A colour
		// passed as an Integer matches a view whose tag is an equal Integer; a String matches
		// either a tag or a TextView's text.
		if (textOrTag.equals(v.getTag()) || v instanceof TextView && textOrTag.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), textOrTag);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The bar-th bar of the adjust panel, opened if needed; checks its max. */
	private SeekBar adjust(int bar, int max) {
		// An Apply button is only present while a panel is open, so the adjustment button is
		// clicked only when it is missing.
		if (panel("Apply") == null) {
			click(R.id.ivbtn_adjustment);
		}
		// In the parent of the "Brightness" label, labels sit at even indexes and each bar follows
		// its label. That makes bar 0 brightness (max 200), bar 1 contrast (max 200) and bar 2
		// saturation (max 512).
		SeekBar seekBar = (SeekBar) ((ViewGroup) panel("Brightness").getParent()).getChildAt(2 * bar + 1);
		assertEquals(max, seekBar.getMax());
		return seekBar;
	}

	private <T extends View> T canvasLayer(int i) {
		// In fl_view, child 1 is the DrawView and child 2 the group of TextLayers. The cast is
		// unchecked, so a wrong type fails only where the caller uses it.
		return (T) ((ViewGroup) activity.findViewById(R.id.fl_view)).getChildAt(i);
	}

	private String count() {
		return ((TextView) activity.findViewById(R.id.tv_no_photos)).getText().toString();
	}

	/** Done from the maker: the frame at pos is written and RESULT_OK carries the position. */
	private Bitmap done(int pos) {
		click(R.id.ivBtnNext);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(pos, shadowOf(activity).getResultIntent().getIntExtra("position", -1));
		return BitmapFactory.decodeFile(frame(pos).getPath());
	}

	@Test
	public void dragZoomRotateThenDoneSavesTheFrame() {
		// Photo 1 starts at scale 1 and MTRANS_X -150. A one-finger drag of +250 px moves it to
		// 100.
		start(1, 1);
		assertEquals(1f, shown(Matrix.MSCALE_X), 1e-3);
		assertEquals(-150f, shown(Matrix.MTRANS_X), 1e-3);
		touch(photo, MotionEvent.ACTION_DOWN, 100, 150);
		touch(photo, MotionEvent.ACTION_MOVE, 350, 150);
		touch(photo, MotionEvent.ACTION_UP, 350, 150);
		assertEquals(100f, shown(Matrix.MTRANS_X), 1e-3);
		// The second pointer's index goes into the action bits, as touch() requires.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(photo, MotionEvent.ACTION_DOWN, 100, 150);
		// The fingers start 100 px apart around x=150 and spread to 200 px, so the scale doubles
		// about that midpoint. Image x 50 sits under 150, and 2*50 + t = 150 gives MTRANS_X 50.
		touch(photo, secondDown, 100, 150, 200, 150);
		touch(photo, MotionEvent.ACTION_MOVE, 50, 150, 250, 150);
		// the second finger lifts first; the first one moves a little before it lifts: the pinch stays
		touch(photo, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 150, 250, 150);
		touch(photo, MotionEvent.ACTION_MOVE, 53, 150);
		touch(photo, MotionEvent.ACTION_UP, 53, 150);
		assertEquals(2f, shown(Matrix.MSCALE_X), 1e-3);
		assertEquals(50f, shown(Matrix.MTRANS_X), 1e-3);
		// a quarter turn of the two fingers turns the image a quarter turn
		touch(photo, MotionEvent.ACTION_DOWN, 100, 150);
		touch(photo, secondDown, 100, 150, 200, 150);
		touch(photo, MotionEvent.ACTION_MOVE, 150, 100, 150, 200);
		touch(photo, MotionEvent.ACTION_UP, 150, 100);
		assertEquals(0f, shown(Matrix.MSCALE_X), 1e-3);
		assertEquals(2f, Math.abs(shown(Matrix.MSKEW_X)), 1e-3);
		// The saved frame must show black at (20,150) and the photo at (200,150), and the EditItem
		// must keep the very matrix that was on screen.
		Matrix kept = new Matrix(photo.getImageMatrix());
		Bitmap saved = done(1);
		assertTrue(near(saved.getPixel(20, 150), Color.BLACK));
		assertTrue(near(saved.getPixel(200, 150), COLORS[1]));
		assertEquals(kept, AppUtils.imageConfigList.get(1).matrix);
	}

	@Test
	public void textIsAddedEditedStyledAndKept() {
		// The text button adds a TextLayer with the default text "Some Text Here..." to the text
		// group.
		start(1, 0);
		click(R.id.ivbtn_text);
		TextLayer layer = (TextLayer) ((ViewGroup) canvasLayer(2)).getChildAt(0);
		TextView text = textView(layer);
		panel("Edit").performClick();
		// Edit starts TEditTextActivity for result with request code 12 and the current text as
		// "stringtext".
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(12, started.requestCode);
		assertEquals("Some Text Here...", started.intent.getStringExtra("stringtext"));
		TEditTextActivity editor = Robolectric.buildActivity(TEditTextActivity.class, started.intent).setup().get();
		((EditText) find(editor.getWindow().getDecorView(), "Some Text Here...")).setText("Hello");
		find(editor.getWindow().getDecorView(), "Done").performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The result carries no data, so the layer takes "Hello" from the editor's static text,
		// which Done in the editor has just set.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals("Hello", layer.getTextString());
		// The colour is found by its Integer tag. Texture must give the text paint a shader, and
		// the chosen font is saved as the path "fonts/serif.ttf".
		panel(Color.BLUE).performClick();
		panel("serif").performClick();
		panel("Italic").performClick();
		panel("Texture").performClick();
		assertEquals(Color.BLUE, text.getCurrentTextColor());
		assertTrue(text.getTypeface().isItalic());
		assertNotNull(text.getPaint().getShader());
		panel("Done").performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_edit_menu).getVisibility());
		// a tap on the text opens its panel without Done, which comes back once back deselects it
		touch(text, MotionEvent.ACTION_DOWN, 0, 0);
		assertEquals(View.GONE, activity.findViewById(R.id.ll_title_bar).getVisibility());
		activity.onBackPressed();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_title_bar).getVisibility());
		done(0);
		assertEquals("Hello", AppUtils.imageConfigList.get(0).texts.get(0).text);
		assertEquals(Color.BLUE, AppUtils.imageConfigList.get(0).texts.get(0).color);
		assertEquals("fonts/serif.ttf", AppUtils.imageConfigList.get(0).texts.get(0).fontStyle);
	}

	@Test
	public void drawnPathIsKeptAfterApplyAndDrawnIntoTheFrame() {
		// A blue stroke is drawn from (50,50) to (250,50). Apply keeps it as one path, and the
		// saved frame has blue on the stroke at (200,50) and the red photo below it at (200,150).
		start(1, 0);
		click(R.id.ivbtn_draw);
		DrawView draw = canvasLayer(1);
		panel(Color.BLUE).performClick();
		touch(draw, MotionEvent.ACTION_DOWN, 50, 50);
		touch(draw, MotionEvent.ACTION_MOVE, 150, 50);
		touch(draw, MotionEvent.ACTION_UP, 250, 50);
		panel("Apply").performClick();
		assertEquals(1, draw.getPaths().size());
		Bitmap saved = done(0);
		assertTrue(near(saved.getPixel(200, 50), Color.BLUE));
		assertTrue(near(saved.getPixel(200, 150), Color.RED));
		assertEquals(1, AppUtils.imageConfigList.get(0).paths.size());
	}

	@Test
	public void brightnessAndSaturationChangeTheCapturedFrame() {
		start(1, 0);
		// The brightness bar's 0..200 is saved as progress - 100, so 200 is stored as 100.
		// Saturation is saved as its progress, so 0 is stored as 0 and turns the photo grey.
		adjust(0, 200).setProgress(200);
		adjust(2, 512).setProgress(0);
		panel("Apply").performClick();
		// After Apply the photo on screen carries the colour filter, not only the saved frame.
		assertNotNull(photo.getColorFilter());
		// red lifted by 100, then grey: (154, 154, 154); without the lift it would be 54
		assertTrue(near(done(0).getPixel(150, 150), Color.rgb(154, 154, 154)));
		assertEquals(100, AppUtils.imageConfigList.get(0).brightness);
		assertEquals(0, AppUtils.imageConfigList.get(0).saturation);
	}

	@Test
	public void previousAndNextKeepEachImagesEdits() {
		// a first opening, before anything filled the edit list
		AppUtils.imageConfigList.clear();
		// The edits of photo 0 are a drag of +50 px, so MTRANS_X becomes 50, and one default text.
		start(0, 0);
		assertEquals("1 of 3", count());
		touch(photo, MotionEvent.ACTION_DOWN, 100, 150);
		touch(photo, MotionEvent.ACTION_MOVE, 150, 150);
		click(R.id.ivbtn_text);
		panel("Done").performClick();
		// Photo 1 must come up with its own default matrix (-150) and no text, and going back must
		// restore photo 0's offset of 50 and its text.
		click(R.id.ivbtn_next_photo);
		assertEquals("2 of 3", count());
		TestSupport.idleUntil(() -> shows(COLORS[1]));
		assertEquals(-150f, shown(Matrix.MTRANS_X), 1e-3);
		assertEquals(0, ((ViewGroup) canvasLayer(2)).getChildCount());
		click(R.id.ivbtn_previous_photo);
		assertEquals("1 of 3", count());
		TestSupport.idleUntil(() -> shows(COLORS[0]));
		assertEquals(50f, shown(Matrix.MTRANS_X), 1e-3);
		assertEquals("Some Text Here...", ((TextLayer) ((ViewGroup) canvasLayer(2)).getChildAt(0)).getTextString());
		// Done from here still returns position 0, and entry 1 of the edit list holds photo 1's
		// default matrix.
		click(R.id.ivBtnNext);
		assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("position", -1));
		assertEquals(-150f, value(AppUtils.imageConfigList.get(1).matrix, Matrix.MTRANS_X), 1e-3);
	}

	@Test
	public void partContrastIsPreviewedAndSavedAlike() {
		start(1, 0);
		// Brightness 25 is stored as -75 and contrast is stored as its progress, 60. The preview
		// is drawn from fl_view itself, so the screen and the saved frame must agree within 6.
		adjust(0, 200).setProgress(25);
		adjust(1, 200).setProgress(60);
		// red lowered to 180, then contrast 0.6: 180 * 1.6 - 76.5 = 211.5; without it 180
		Bitmap preview = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		activity.findViewById(R.id.fl_view).draw(new Canvas(preview));
		assertEquals(211, Color.red(preview.getPixel(150, 150)), 6);
		panel("Apply").performClick();
		assertEquals(211, Color.red(done(0).getPixel(150, 150)), 6);
		assertEquals(60, AppUtils.imageConfigList.get(0).contrast);
	}

	@Test
	public void doneReturnsItsPositionOnceWhenTheFrameCannotBeWritten() {
		// A directory now takes the frame's path, so writing the frame cannot succeed.
		assertTrue(frame(1).delete() && frame(1).mkdir());
		start(1, 1);
		// Done must still finish with RESULT_OK and position 1, and the directory is left in
		// place.
		done(1);
		assertTrue(frame(1).isDirectory());
	}

	@Test
	public void cancelAndBackDropUnappliedEditsAndContrastKeepsColours() {
		start(1, 0);
		// Cancel drops the unapplied brightness of 0 and closes the panel, so no Apply button
		// remains.
		adjust(0, 200).setProgress(0);
		panel("Cancel").performClick();
		assertNull(panel("Apply"));
		click(R.id.ivbtn_draw);
		DrawView draw = canvasLayer(1);
		touch(draw, MotionEvent.ACTION_DOWN, 50, 50);
		touch(draw, MotionEvent.ACTION_UP, 250, 50);
		// Back while drawing removes the unapplied stroke and keeps the editor open.
		click(R.id.ivBtnBack);
		assertFalse(activity.isFinishing());
		assertEquals(0, draw.getPaths().size());
		// Contrast at 100 is applied, and the saved centre must stay red. The row of the cancelled
		// stroke must be red too, the stored brightness 0 and the paths null.
		adjust(1, 200).setProgress(100);
		panel("Apply").performClick();
		Bitmap saved = done(0);
		assertTrue(near(saved.getPixel(150, 150), Color.RED));
		assertTrue(near(saved.getPixel(200, 50), Color.RED));
		assertEquals(0, AppUtils.imageConfigList.get(0).brightness);
		assertNull(AppUtils.imageConfigList.get(0).paths);
	}

	@Test
	public void textIsRemovedWhenEmptiedOrDeletedAndGrowsOnlyBelow24sp() {
		start(1, 0);
		ViewGroup texts = canvasLayer(2);
		click(R.id.ivbtn_text);
		// Edit answered with an empty text removes the layer and closes its panel.
		panel("Edit").performClick();
		// getNextStartedActivity also returns a start made for result, so this intent is matched
		// for the result.
		TEditTextActivity.text = "";
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertEquals(0, texts.getChildCount());
		assertNull(panel("Edit"));
		click(R.id.ivbtn_text);
		TextLayer layer = (TextLayer) texts.getChildAt(0);
		TextView text = textView(layer);
		// Text sizes are in pixels, and dividing by scaledDensity turns them into sp.
		float sp = activity.getResources().getDisplayMetrics().scaledDensity;
		View zoom = layer.getChildAt(2);
		int[] at = new int[2];
		// The handle is dragged with screen coordinates taken from getLocationOnScreen.
		zoom.getLocationOnScreen(at);
		touch(zoom, MotionEvent.ACTION_DOWN, at[0], at[1]);
		// A drag of 60 px must grow the text past 24 sp. A further 30 px must not change it, and
		// dragging back to the start must shrink it.
		touch(zoom, MotionEvent.ACTION_MOVE, at[0] + 60, at[1] + 60);
		float grown = text.getTextSize() / sp;
		assertTrue(grown > 24);
		touch(zoom, MotionEvent.ACTION_MOVE, at[0] + 90, at[1] + 90);
		assertEquals(grown, text.getTextSize() / sp, 1e-3);
		touch(zoom, MotionEvent.ACTION_MOVE, at[0], at[1]);
		assertTrue(text.getTextSize() / sp < grown);
		// Child 1 deletes the layer. Its panel closes, and the edit menu and the title bar show
		// again.
		layer.getChildAt(1).performClick();
		assertEquals(0, texts.getChildCount());
		assertNull(panel("Edit"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_edit_menu).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_title_bar).getVisibility());
	}

	@Test
	public void contentUriPhotoLoadsAndNextStopsAtTheLast() throws Exception {
		// The provider looks up photo 2's id by its file path, and the path is rewritten as the
		// content URI <images>/<id> with isFile false, so the editor loads it through the
		// resolver.
		TestSupport.registerMediaProvider();
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(images,
				new String[] { "_id" }, "_data = ?", new String[] { AppUtils.shownItems.get(2).path }, null)) {
			c.moveToFirst();
			AppUtils.shownItems.get(2).path = images + "/" + c.getLong(0);
		}
		AppUtils.shownItems.get(2).isFile = false;
		start(0, 2);
		assertTrue(shows(COLORS[2]));
		// Next on the last photo leaves the count at "3 of 3", and Done returns position 2.
		click(R.id.ivbtn_next_photo);
		assertEquals("3 of 3", count());
		click(R.id.ivBtnNext);
		assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("position", -1));
	}
}
