/*
 * Edits a sequence of images one at a time on a square canvas, where drag, pinch and two-finger
 * rotation move the photo and separate draw, adjust and text panels open in a shared area below
 * it. The working state of the shown image is held in editState. It is copied to and from the
 * shared AppUtils.imageConfigList by position whenever the user moves to another image, so each
 * image keeps its own matrix, paths, colour values and texts. Panels commit into editState and
 * then call onBackPressed, which closes the open panel and reapplies that state; with no panel
 * open, it finishes with the current position as the result. In view mode 1 the composed canvas is
 * first written to a JPEG, and only then does the pending move or exit run.
 */
package global.smartalbum.com.images.editpack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import textlayer.TextLayer;
import textlayer.TextListener;
import global.smartalbum.R;
import global.smartalbum.ui.utils.AppUtils;
import global.smartalbum.ui.utils.PreferenceManager;
import global.smartalbum.ui.view.CustomTextView;
import global.smartalbum.ui.view.SizedFrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Listens for touches on the photo, and acts as the TextListener that receives tap, select, edit
 * and delete callbacks from the TextLayer views.
 */
@SuppressLint("NewApi")
public class PhotoEditorActivity extends Activity implements View.OnTouchListener,
		TextListener {

	// UI references
	RelativeLayout titleBar;
	/**
	 * Square container whose side comes from PreferenceManager.getSquareWidth(); the draw view and
	 * text layer are sized to match it, and captureEdited renders it into the saved JPEG.
	 */
	SizedFrameLayout canvasContainer;
	ImageView photoView;
	/**
	 * Holds the text views; saveTexts, saveEditState, onTapListener and its Runnable all cast
	 * every child to TextLayer.
	 */
	FrameLayout textLayer;
	DrawView drawView;
	// UI - ImageButton
	ImageButton nextPhotoButton;
	ImageButton previousPhotoButton;
	// UI - ImageButton
	ImageButton textButton;
	ImageButton drawButton;
	ImageButton adjustButton;
	CustomTextView titleText;
	ImageButton backButton;
	ImageButton nextButton;
	LinearLayout bottomView;
	LinearLayout inflateView;
	LinearLayout editMenu;
	// references
	AdjustPanel adjustPanel = null;
	private float startAngle = 0;
	DrawPanel drawPanel = null;
	Handler handler = new Handler();
	// variables
	private float[] touchPoints = null;
	/**
	 * Matrix shown on photoView; onTouch changes it in place and copies it into editState.matrix
	 * after every event.
	 */
	private Matrix imageMatrix = new Matrix();
	ArrayList<Matrix> matrixHistory = new ArrayList<Matrix>();
	private PointF midPoint = new PointF();
	private int touchMode = NONE; // 0 : default, 1 : drag, 2 : zoom
	private float currentAngle = 0;
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * Finger spacing in pixels when the second finger landed; move events divide the new spacing
	 * by it, so a pinch from 200 to 300 scales by 1.5.
	 */
	private float startDistance = 1f;

	/**
	 * Straight-line distance between the first two pointers; it is called only for pointer-down
	 * and move events that belong to a two-finger gesture.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private ImageLoader imageLoader;
	/**
	 * Hides the title bar and edit menu so the panel takes over; onBackPressed shows both again
	 * when the panel closes.
	 */
	View.OnClickListener adjustClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			titleBar.setVisibility(View.GONE);
			editMenu.setVisibility(View.GONE);
			openAdjustPanel();
		}
	};
	int canvasWidth, canvasHeight;
	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	View.OnClickListener drawClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			titleBar.setVisibility(View.GONE);
			editMenu.setVisibility(View.GONE);
			openDrawPanel();
		}
	};
	/**
	 * In view mode 0 the state is stored directly. Otherwise pendingAction 0 makes saveBitmap
	 * store the state and go back once the composed image has been written.
	 */
	View.OnClickListener doneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (viewMode == 0) {
				saveEditState(currentPosition);
				onBackPressed();
			} else {

				pendingAction = 0;
				captureEdited();
				onBackPressed();
			}
		}
	};

	// for 3 bottom button view_mode
	View.OnClickListener nextPhotoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (viewMode == 0) {
				showNextImage();

			} else {
				pendingAction = 2;
				captureEdited();
			}
		}
	};

	View.OnClickListener previousPhotoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (viewMode == 0) {
				showPreviousImage();
			} else {
				pendingAction = 1;
				captureEdited();
			}

		}
	};
	/**
	 * The text panel opens first, and then a placeholder TextLayer is added on top of the existing
	 * texts.
	 */
	View.OnClickListener textClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			titleBar.setVisibility(View.GONE);
			editMenu.setVisibility(View.GONE);
			openTextPanel();
			addNewText();
		}
	};

	/**
	 * The new view starts in state 0; openDrawPanel switches it to 1 and closeDrawPanel switches
	 * it back.
	 */
	private void addDrawView(int w, int h) {
		drawView = new DrawView(this, 0, w, h);
		drawView.setDrawingCacheEnabled(true);
		canvasContainer.addView(drawView);
		setDrawState(0);
	}

	@SuppressWarnings("deprecation")
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@SuppressLint("FloatMath")
	@SuppressWarnings("deprecation")
	private float rotation(MotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	private void createTextLayer(int w, int h) {
		textLayer = new FrameLayout(this);
		textLayer.setLayoutParams(new FrameLayout.LayoutParams(w, h));
		canvasContainer.addView(textLayer);
	}

	/**
	 * Copies the working state into the shared list at pos. Paths are copied only when present, so
	 * a null editState.paths leaves the stored paths unchanged. Texts are read from the live
	 * TextLayer views rather than from editState.texts, so this must run before restoreTexts
	 * replaces those views for another image.
	 */
	private void saveEditState(int pos) {
		AppUtils.imageConfigList.get(pos).matrix = new Matrix(editState.matrix);

		if (editState.paths != null) {
			AppUtils.imageConfigList.get(pos).paths = new ArrayList<DrawPath>();
			AppUtils.imageConfigList.get(pos).paths.addAll(editState.paths);
		}
		AppUtils.imageConfigList.get(pos).brightness = editState.brightness;
		AppUtils.imageConfigList.get(pos).contrast = editState.contrast;
		AppUtils.imageConfigList.get(pos).saturation = editState.saturation;
		// saving text
		if (textLayer != null) {
			int len = textLayer.getChildCount();
			AppUtils.imageConfigList.get(pos).texts = new ArrayList<TextState>();
			for (int i = 0; i < len; i++) {
				TextLayer textLayer = (TextLayer) this.textLayer.getChildAt(i);
				TextState ts = new TextState();
				ts.params = textLayer.getTextParams();
				ts.rotation = textLayer.getTextRotation();
				ts.color = textLayer.getTextColor();
				ts.text = textLayer.getTextString();
				ts.fontStyle = textLayer.getTextFontStyle();
				AppUtils.imageConfigList.get(pos).texts.add(ts);
			}
		}
	}

	private void setDrawState(int state) {
		if (drawView != null) {
			drawView.setViewState(state);
		}
	}

	/**
	 * Resets the draw view to the committed path list, so after navigation or a closed draw panel
	 * it shows exactly what editState holds.
	 */
	private void applyDrawState() {
		if (drawView != null) {
			drawView.clearPaths();
			drawView.setPathArr(editState.paths);
		}
	}

	/**
	 * Chains the committed values in the order brightness, contrast, saturation. With the defaults
	 * 0, 0 and 256, every stage is the identity, so an untouched image is drawn unchanged.
	 */
	private void applyColorFilter() {
		ColorMatrix sumMatrix = new ColorMatrix();
		sumMatrix.postConcat(brightnessMatrix(editState.brightness));
		// contrast / 100f keeps the fraction, so 50 gives 0.5 as in the adjust panel's preview.
		sumMatrix.postConcat(contrastMatrix(editState.contrast / 100f));
		sumMatrix.postConcat(saturationMatrix(editState.saturation));
		photoView.setColorFilter(new ColorMatrixColorFilter(sumMatrix));
	}

	/**
	 * Removes all text views and builds one TextLayer per saved TextState, restoring its text,
	 * colour, font, position and rotation and leaving it deselected. A null texts list leaves the
	 * layer empty.
	 */
	private void restoreTexts() {
		if (textLayer != null) {
			textLayer.removeAllViews();
			if (editState.texts != null) {
				int len = editState.texts.size();
				for (int i = 0; i < len; i++) {
					selectedText = null;
					TextLayer tl = new TextLayer(PhotoEditorActivity.this,
							"Some Text Here...");
					tl.setStyle(R.drawable.ic_photo_tview_zoom, R.drawable.ic_photo_tview_delete, R.drawable.border_textview, AppUtils.dpToPx(24));
							tl.setText(editState.texts.get(i).text);
					tl.setTextColor(editState.texts.get(i).color);
					String fontStyle = editState.texts.get(i).fontStyle;
					// A non-empty fontStyle is used as an asset path for Typeface.createFromAsset;
					// if loading throws, setTypeface is skipped and the layer keeps its current
					// typeface.
					if (!fontStyle.equals("")) {
						try {
							tl.setTypeface(Typeface.createFromAsset(
									getAssets(), fontStyle), fontStyle);
						} catch (Exception e) {
						}
					}
					tl.setTextParams(editState.texts.get(i).params,
							editState.texts.get(i).rotation);
					textLayer.addView(tl);
					selectedText = null;
					tl.deselect();

				}
			}
		}
	}

	/**
	 * Configures the shared loader once, with memory and disk caching, MD5-named cache files,
	 * RGB_565 bitmaps and a 400 ms fade.
	 */
	private void initImageLoader() {
		if (imageLoader == null) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.
					Builder(getApplicationContext()).diskCacheFileNameGenerator(
							new Md5FileNameGenerator()).defaultDisplayImageOptions(
									new DisplayImageOptions.Builder().
											cacheInMemory(true).cacheOnDisk(true)
											.bitmapConfig(Bitmap.Config.RGB_565).
											displayer(new FadeInBitmapDisplayer(400))
											.build()).build();
			// ImageLoader is a process-wide singleton, so this configuration applies to every
			// later loadImage call.
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(config);
		}
	}

	/**
	 * Adds a placeholder text with zoom and delete handles, a border and a 24 dp size value,
	 * stacked above any existing texts.
	 */
	private void addNewText() {
		TextLayer tl = new TextLayer(PhotoEditorActivity.this,
				"Some Text Here...");
		tl.setStyle(R.drawable.ic_photo_tview_zoom, R.drawable.ic_photo_tview_delete, R.drawable.border_textview, AppUtils.dpToPx(24));
				textLayer.addView(tl);
	}

	/**
	 * Adds the brightness value to the red, green and blue channels through the translation
	 * column, on the 0 to 255 channel scale. For example, 40 lifts a channel of 100 to 140, and 0
	 * leaves the image unchanged.
	 */
	public ColorMatrix brightnessMatrix(int brightness) {
		float c = brightness;
		float[] matrix = { 1, 0, 0, 0, c, 0, 1, 0, 0, c, 0, 0, 1, 0, c, 0, 0, 0,
				1, 0 };
		return new ColorMatrix(matrix);
	}

	@Override
	public void onEditDismissed() {

	}

	/**
	 * Working edit state of the image at currentPosition; it is reloaded by loadEditState and
	 * written back by saveEditState.
	 */
	EditItem editState;
	int imageCount;
	int currentPosition = 0;

	/**
	 * Finds the views, wires the listeners and sizes the canvas, grid lines, draw view and text
	 * layer to one square side. The draw view is added before the text layer, so texts sit above
	 * strokes inside the container.
	 */
	void bindViews() {
		titleBar = (RelativeLayout) findViewById(R.id.ll_title_bar);
		titleText = (CustomTextView) findViewById(R.id.toolbar_title);
        showTitle();
		backButton = (ImageButton) findViewById(R.id.ivBtnBack);
		backButton.setOnClickListener(backClickListener);
		nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
		nextButton.setOnClickListener(doneClickListener);
		nextButton.setImageResource(R.drawable.ic_done);
		canvasContainer = (SizedFrameLayout) findViewById(R.id.fl_view);
		IGridLines gridLines = (IGridLines) findViewById(R.id.gridlines);
		photoView = (ImageView) findViewById(R.id.iv_matrix);
		photoView.setOnTouchListener(this);
		previousPhotoButton = (ImageButton) findViewById(R.id.ivbtn_previous_photo);
		previousPhotoButton.setOnClickListener(previousPhotoListener);
		nextPhotoButton = (ImageButton) findViewById(R.id.ivbtn_next_photo);
		nextPhotoButton.setOnClickListener(nextPhotoListener);
		countText = (CustomTextView) findViewById(R.id.tv_no_photos);
		canvasWidth = PreferenceManager.getSquareWidth();
		canvasHeight = PreferenceManager.getSquareWidth();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				canvasWidth, canvasHeight, Gravity.CENTER);
		canvasContainer.setLayoutParams(params);
		gridLines.setLayoutParams(params);
		// The grid bounds reach 32 px past each edge; fresh params have zero margins, so a side of
		// 1080 gives bounds from -32 to 1112.
		gridLines.setGridBounds(new RectF(params.leftMargin - 32, params.topMargin - 32,
				(float) params.width + 32, (float) params.height + 32));
		addDrawView(params.width, params.height);
		createTextLayer(params.width, params.height);
		bottomView = (LinearLayout) findViewById(R.id.ll_bottom_view);
		editMenu = (LinearLayout) findViewById(R.id.ll_edit_menu);
		inflateView = (LinearLayout) findViewById(R.id.ll_inflate_view);
		textButton = (ImageButton) findViewById(R.id.ivbtn_text);
		textButton.setOnClickListener(textClickListener);
		drawButton = (ImageButton) findViewById(R.id.ivbtn_draw);
		drawButton.setOnClickListener(drawClickListener);
		adjustButton = (ImageButton) findViewById(R.id.ivbtn_adjustment);
		adjustButton.setOnClickListener(adjustClickListener);
	}

    public void showTitle() {
        titleText.setText("Edit Photo");
    }

	CustomTextView countText;
	private Matrix savedMatrix = new Matrix();
	TextLayer selectedText = null;
	private PointF startPoint = new PointF();

	void loadCurrentImage() {
		boolean isFile = AppUtils.shownItems.get(currentPosition).isFile;
		String imagePath = AppUtils.shownItems.get(currentPosition).path;
		String fullimagePath;
		if (isFile) {
			fullimagePath = "file://" + imagePath;
		} else {
			fullimagePath = imagePath;
		}
		loadImage(fullimagePath);
	}

	/**
	 * Loading is asynchronous. Failure and cancellation both call displayImage with null, which
	 * then decodes the image itself.
	 */
	void loadImage(final String path) {
		imageLoader.loadImage(path, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {


			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				displayImage(loadedImage, path);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				displayImage(null, path);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				displayImage(null, path);
			}
		});
	}

	/**
	 * Finds the largest power of two that keeps both halved sides above the requested size. For
	 * example, 4000x3000 against 1080x1080 halves to 2000 by 1500: a step of 2 still leaves 2000
	 * and 1500 above 1080, but a step of 4 gives 1000, so the result is 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	void displayImage(Bitmap mainBitmap, final String path) {
		// Fallback path: a bounds-only decode reads the size, inSampleSize is chosen for the
		// canvas, and a second decode loads the reduced bitmap. Content URIs need a fresh stream
		// for each pass.
		if (mainBitmap == null) {
			boolean isFile = AppUtils.shownItems.get(currentPosition).isFile;
			if (isFile) {
				String imagePath = AppUtils.shownItems.get(currentPosition).path;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imagePath, options);
				options.inSampleSize = calculateInSampleSize(options,
						canvasWidth, canvasHeight);
				options.inJustDecodeBounds = false;
				mainBitmap = BitmapFactory.decodeFile(imagePath, options);
			} else {
				String imagePath = AppUtils.shownItems.get(currentPosition).path;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				try (InputStream in = getContentResolver()
						.openInputStream(Uri.parse(imagePath))) {
					BitmapFactory.decodeStream(in, null, options);
				} catch (IOException e) {
					e.printStackTrace();
				}
				options.inSampleSize = calculateInSampleSize(options,
						canvasWidth, canvasHeight);
				options.inJustDecodeBounds = false;
				try (InputStream in = getContentResolver()
						.openInputStream(Uri.parse(imagePath))) {
					mainBitmap = BitmapFactory.decodeStream(in, null, options);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		this.photoView.setImageBitmap(mainBitmap);
		// A null matrix means this image is shown for the first time, so it is scaled to cover the
		// square and centred. For example, 2000x1000 on a 1000 canvas gives sx 0.5 and sy 1.0; the
		// larger scale, 1.0, is chosen and x shifts by -500.
		if (editState.matrix == null) {
			int dwidth = photoView.getDrawable().getIntrinsicWidth();
			int dheight = photoView.getDrawable().getIntrinsicHeight();
			float sx = (float) canvasWidth / dwidth;
			float sy = (float) canvasHeight / dheight;
			float scale;
			if (sx >= sy)
				scale = sx;
			else
				scale = sy;
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			matrix.postTranslate((int) (canvasWidth / 2 - dwidth * scale / 2f),
					(int) (canvasHeight / 2 - dheight * scale / 2f));
			editState.matrix = new Matrix(matrix);
			imageMatrix = new Matrix(editState.matrix);
			photoView.setImageMatrix(imageMatrix);
		} else {
			// A saved matrix is restored as a copy, so touches change imageMatrix without altering
			// editState.matrix until onTouch writes it back.
			imageMatrix = new Matrix(editState.matrix);
			photoView.setImageMatrix(imageMatrix);
		}
	}

	/**
	 * Shows a one-based page, so position 2 of 10 reads "3 of 10".
	 */
	void updatePageCount() {
		String content = (currentPosition + 1) + " of " + imageCount;
		countText.setText(content);
	}
	/**
	 * Action to run after saveBitmap: 1 shows the previous image, 2 the next, and any other value
	 * stores the state and goes back.
	 */
	int pendingAction = 0;

	/**
	 * Renders the whole canvas container, including photo, strokes and texts, into an ARGB bitmap
	 * the size of the square.
	 */
	void captureEdited() {
		Bitmap edited = Bitmap.createBitmap(canvasWidth, canvasHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(edited);
		canvasContainer.draw(canvas);

		saveBitmap(currentPosition, edited);
	}

	/**
	 * Every exit, whether success or either failure, runs exactly one pending action afterwards,
	 * so navigation proceeds even when the file cannot be written.
	 */
	void saveBitmap(int position, Bitmap image) {
		try {
			// The file is named by position, such as 3.jpg, inside a subfolder of the app folder
			// on external storage; FileOutputStream replaces any earlier file for that position.
			File file = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp",
					position + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			try {
				// JPEG quality 70; the alpha channel of the ARGB bitmap is not kept in the JPEG.
				image.compress(Bitmap.CompressFormat.JPEG, 70, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				if (pendingAction == 1) {
					showPreviousImage();
				} else if (pendingAction == 2) {
					showNextImage();
				} else {
					saveEditState(currentPosition);
					onBackPressed();

				}
				return;
			}
		} catch (Exception e) {
			// Exceptions thrown by the fallback navigation itself are swallowed here.
			try {
				e.printStackTrace();
				if (pendingAction == 1) {
					showPreviousImage();
				} else if (pendingAction == 2) {
					showNextImage();
				} else {
					saveEditState(currentPosition);
					onBackPressed();
				}
			} catch (Exception ae) {
			}
			return;
		}
		if (pendingAction == 1) {
			showPreviousImage();
		} else if (pendingAction == 2) {
			showNextImage();
		} else {
			saveEditState(currentPosition);
			onBackPressed();
		}
	}

	/**
	 * The position changes first, so the old image is saved at currentPosition + 1. loadEditState
	 * runs before loadImage because displayImage reads editState.matrix when loading completes.
	 */
	void showPreviousImage() {
		currentPosition--;
		if (currentPosition >= 0) {
			saveEditState(currentPosition + 1);
			loadEditState(currentPosition);
			loadImage((AppUtils.shownItems.get(currentPosition).isFile ? "file://"
					+ AppUtils.shownItems.get(currentPosition).path
					: AppUtils.shownItems.get(currentPosition).path));
			updatePageCount();
			applyDrawState();
			applyColorFilter();
			restoreTexts();
		} else {
			// Already at the first image, so the decrement is undone and nothing else changes.
			currentPosition = 0;
		}

	}

	void showNextImage() {
		currentPosition++;
		if (currentPosition < imageCount) {
			saveEditState(currentPosition - 1);
			loadEditState(currentPosition);
			loadImage((AppUtils.shownItems.get(currentPosition).isFile ? "file://"
					+ AppUtils.shownItems.get(currentPosition).path
					: AppUtils.shownItems.get(currentPosition).path));
			updatePageCount();
			applyDrawState();
			applyColorFilter();
			restoreTexts();
		} else {
			currentPosition = imageCount - 1;
		}
	}

	/**
	 * Builds a fresh working copy from the shared list. The lists are new, but their DrawPath and
	 * TextState elements are shared with the stored item, and a null matrix stays null so
	 * displayImage fits the image.
	 */
	void loadEditState(int position) {
		editState = new EditItem();
		editState.matrix = AppUtils.imageConfigList.get(position).matrix == null ? null : new Matrix(AppUtils.imageConfigList.get(position).matrix);
		editState.brightness = AppUtils.imageConfigList.get(position).brightness;
		editState.contrast = AppUtils.imageConfigList.get(position).contrast;
		editState.saturation = AppUtils.imageConfigList.get(position).saturation;
		if (AppUtils.imageConfigList.get(position).paths != null) {
			editState.paths = new ArrayList<DrawPath>();
			editState.paths.addAll(AppUtils.imageConfigList.get(position).paths);
		}
		if (AppUtils.imageConfigList.get(position).texts != null) {
			editState.texts = new ArrayList<TextState>();
			editState.texts.addAll(AppUtils.imageConfigList.get(position).texts);
		}
	}

	/**
	 * Switches the draw view to state 1 and shows a DrawPanel bound to it in the shared panel
	 * area.
	 */
	void openDrawPanel() {
		setDrawState(1);
		drawPanel = new DrawPanel(this, drawView, currentPosition);
		inflateView.addView(drawPanel.getView());
		inflateView.setVisibility(View.VISIBLE);
	}

	void closeDrawPanel() {
		setDrawState(0);
		inflateView.removeAllViews();
		drawPanel = null;
	}

	/**
	 * The panel starts from the committed brightness, contrast and saturation of this image.
	 */
	void openAdjustPanel() {
		adjustPanel = new AdjustPanel(this);
		adjustPanel.setAdjustments(editState.brightness, editState.contrast,
				editState.saturation);
		inflateView.addView(adjustPanel.getView());
		inflateView.setVisibility(View.VISIBLE);
	}

	void closeAdjustPanel() {
		inflateView.removeAllViews();
		adjustPanel = null;
	}

	/**
	 * Commits the values, then onBackPressed closes the panel and reapplies the filter from them.
	 */
	public void applyAdjustment(int brightness, int contrast, int saturation) {
		editState.brightness = brightness;
		editState.contrast = contrast;
		editState.saturation = saturation;
		onBackPressed();
	}

	/**
	 * Preview only; editState is unchanged, and closing the adjust panel replaces this filter with
	 * applyColorFilter.
	 */
	public void applyColorMatrix(ColorMatrix matrix) {
		photoView.setColorFilter(new ColorMatrixColorFilter(matrix));
	}

	/**
	 * A null list keeps the committed paths, and onBackPressed then redraws whichever list
	 * editState holds.
	 */
	public void applyDrawPaths(ArrayList<DrawPath> paths) {
		if (paths != null) {
			editState.paths = new ArrayList<DrawPath>();
			editState.paths.addAll(paths);
		}
		onBackPressed();
	}

	public void setTextTypeface(Typeface tfe, String style) {
		if (selectedText != null) {
			selectedText.setTypeface(tfe, style);
		}
	}

	@Override
	public void setTextLayoutParams(FrameLayout.LayoutParams params) {
		if (selectedText != null) {
			selectedText.setLayoutParamsExistView(params);
		}
	}

	@Override
	public void setSelectedText(TextLayer tv) {
		selectedText = tv;
	}

	TextPanel textPanel = null;

	void openTextPanel() {
		textPanel = new TextPanel(this);
		inflateView.addView(textPanel.getView());
		inflateView.setVisibility(View.VISIBLE);
	}

	void closeTextPanel() {
		inflateView.removeAllViews();
		textPanel = null;
	}

	public void setSelectedTextColor(int color) {
		if (selectedText != null) {
			selectedText.setTextColor(color);
		}
	}

	/**
	 * Commits a snapshot of every text view into editState and then closes the text panel through
	 * onBackPressed.
	 */
	public void saveTexts() {
		if (textLayer != null) {
			int len = textLayer.getChildCount();
			editState.texts = new ArrayList<TextState>();
			for (int i = 0; i < len; i++) {
				TextLayer textLayer = (TextLayer) this.textLayer.getChildAt(i);
				TextState ts = new TextState();
				ts.params = textLayer.getTextParams();
				ts.rotation = textLayer.getTextRotation();
				ts.color = textLayer.getTextColor();
				ts.text = textLayer.getTextString();
				ts.fontStyle = textLayer.getTextFontStyle();
				editState.texts.add(ts);
			}
		}
		onBackPressed();
	}

	/**
	 * Scales each colour channel by c + 1 and shifts it so that mid-grey stays fixed. For example,
	 * c = 0.5 gives scale 1.5 and shift -63.75, and 127.5 maps to 191.25 - 63.75 = 127.5.
	 */
	public ColorMatrix contrastMatrix(float c) {
		float t = (-0.5f * (c + 1f) + 0.5f) * 255f;
		float[] matrix = { c + 1, 0, 0, 0, t, 0, c + 1, 0, 0, t, 0, 0, c + 1,
				0, t, 0, 0, 0, 1, 0 };
		return new ColorMatrix(matrix);
	}

	/**
	 * Request code 12 is the value onActivityResult checks for; the editor starts with the
	 * selected text, or with an empty string when none is selected.
	 */
	@Override
	public void openTextEditor() {
		Intent intent = new Intent(this, TEditTextActivity.class);
		intent.putExtra(
				"stringtext",
				selectedText != null ? selectedText.getTextString() : "");
		startActivityForResult(intent, 12);
	}

	/**
	 * Divides by 256, so the default 256 keeps full colour, 128 halves saturation and 0 is
	 * greyscale.
	 */
	public ColorMatrix saturationMatrix(int level) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(level / 256f);
		return matrix;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 12) {
			// The edited text and font are read from static fields of TEditTextActivity rather
			// than from the result intent.
			if (selectedText != null) {
				selectedText.setTextAndFont(TEditTextActivity.text.toString(),
						TEditTextActivity.fontStyle.toString());
				// an emptied text is removed when the text panel closes
				if (selectedText.getTextString().equals("")) {
					onBackPressed();
				}
			}
		}
	}

	/**
	 * Deleting a text also closes an open text panel and restores the title bar and edit menu.
	 */
	@Override
	public void removeSelectedText() {
		if (selectedText != null) {
			textLayer.removeView(selectedText);
			selectedText = null;
			if (textPanel != null) {
				titleBar.setVisibility(View.VISIBLE);
				editMenu.setVisibility(View.VISIBLE);
				closeTextPanel();
			}
		}
	}

	@Override
	public void onTapListener(View view) {
		if (drawPanel == null && adjustPanel == null) {
			TextLayer parent = (TextLayer) view.getParent().getParent();
			if (parent != selectedText) {
				selectedText = parent;
				selectedText.setBorder(R.drawable.border_textview);
				// The Runnable runs at once on this thread and deselects every other text, so only
				// the tapped one keeps a border.
				Runnable r = new Runnable() {
					@Override
					public void run() {
						int len = textLayer.getChildCount();
						for (int i = 0; i < len; i++) {
							TextLayer pChild = (TextLayer) textLayer
									.getChildAt(i);
							if (pChild != selectedText) {
								pChild.deselect();
							}
						}
					}

				};
				r.run();
			}
			if (textPanel == null) {
				titleBar.setVisibility(View.GONE);
				editMenu.setVisibility(View.GONE);
				openTextPanel();
			}
		}
	}

	/**
	 * A textured style tiles the texture3 drawable in both directions as the text fill; otherwise
	 * any shader is cleared.
	 */
	public void setTextStyle(boolean isTexture, boolean isItalic) {
		if (selectedText != null) {
			selectedText.setTextStyle(isTexture, isItalic);
			Bitmap bmp = BitmapFactory.decodeResource(
					PhotoEditorActivity.this.getResources(), R.drawable.texture3);
			if (isTexture) {
				selectedText.setFillShader(new BitmapShader(bmp,
						Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			} else {
				selectedText.clearShader();
			}
			selectedText.setShaderEnabled(isTexture);
		}
	}

	@Override
	public void onBackPressed() {
		if (drawPanel != null) {
			titleBar.setVisibility(View.VISIBLE);
			closeDrawPanel();
			editMenu.setVisibility(View.VISIBLE);
			applyDrawState();
		} else if (adjustPanel != null) {
			titleBar.setVisibility(View.VISIBLE);
			closeAdjustPanel();
			editMenu.setVisibility(View.VISIBLE);
			applyColorFilter();
		} else if (textPanel != null) {
			titleBar.setVisibility(View.VISIBLE);
			if (selectedText != null) {
				// A text left empty is removed rather than kept as an invisible view.
				if (!selectedText.getTextString().equals("")) {
					selectedText.deselect();
					selectedText = null;
				} else {
					textLayer.removeView(selectedText);
					selectedText = null;
				}
			}
			closeTextPanel();
			editMenu.setVisibility(View.VISIBLE);
		} else {
			// Returns the position last shown so the caller can act on that image.
			Intent intent = new Intent();
			intent.putExtra("position", currentPosition);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public boolean canEnlargeText(boolean enlarge) {
		return selectedText.getTextSize() < 24;
	}

	/**
	 * Set from the viewsave extra; 1 hides the pager and makes done, next and previous capture the
	 * canvas first.
	 */
	int viewMode = 0;
	LinearLayout pageView;

	/**
	 * The image loader is set up before loading, and views are bound before any state is applied.
	 * A missing or empty shared list is filled with defaults first, as in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_editor);
		if (getIntent().getExtras() != null) {
			currentPosition = getIntent().getIntExtra("position", 0);
			viewMode = getIntent().getIntExtra("viewsave", 0);
		}
		pageView = (LinearLayout) findViewById(R.id.imgpager);
		if (viewMode == 1) {
			pageView.setVisibility(View.GONE);
		}
		initImageLoader();
		bindViews();
		imageCount = AppUtils.shownItems.size();
		if (AppUtils.imageConfigList == null || AppUtils.imageConfigList.size() <= 0) {
			initEditStates();
		}
		// With no shown items the list stays empty, so no state or image is loaded and only the
		// page count is set.
		if (AppUtils.imageConfigList.size() > 0) {
			loadEditState(currentPosition);
			loadCurrentImage();
		    applyDrawState();
			applyColorFilter();
			restoreTexts();
		}
		updatePageCount();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppUtils.imageConfigList == null || AppUtils.imageConfigList.size() <= 0) {
			initEditStates();
		}
	}

	/**
	 * Creates one neutral state per shown item: a null matrix for first-time fitting, no paths,
	 * brightness 0, contrast 0 and saturation 256.
	 */
	void initEditStates() {
		AppUtils.imageConfigList = new ArrayList<EditItem>();
		int size = AppUtils.shownItems.size();
		for (int i = 0; i < size; i++) {
			EditItem eItem = new EditItem();
			eItem.matrix = null;
			eItem.paths = null;
			eItem.brightness = 0;
			eItem.contrast = 0;
			eItem.saturation = 256;
			AppUtils.imageConfigList.add(eItem);
		}
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		ImageView view = (ImageView) v;
		// Handle touch events here...
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:

			// Drag starts from a copy of the current matrix, so each move applies the total offset
			// from startPoint instead of adding up deltas.
			savedMatrix.set(imageMatrix);
			startPoint.set(event.getX(), event.getY());
			touchMode = DRAG;
			touchPoints = null;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:

			// Zoom starts only when the fingers are more than 10 px apart, which avoids dividing
			// by a tiny distance.
			startDistance = spacing(event);
			if (startDistance > 10f) {
				savedMatrix.set(imageMatrix);
				midPoint(midPoint, event);
				touchMode = ZOOM;
			}
			// touchPoints marks that a two-finger gesture began; only its null state is read in
			// this class.
			touchPoints = new float[4];
			touchPoints[0] = event.getX(0);
			touchPoints[1] = event.getX(1);
			touchPoints[2] = event.getY(0);
			touchPoints[3] = event.getY(1);
			startAngle = rotation(event);

			break;
		case MotionEvent.ACTION_UP:

		// ACTION_UP falls through, so lifting any finger ends dragging and zooming alike.
		case MotionEvent.ACTION_POINTER_UP:
			touchMode = NONE;
			touchPoints = null;
			break;

		case MotionEvent.ACTION_MOVE:
			// Scaling restarts from savedMatrix on each move, so for example a spacing of 300
			// against a start of 200 scales by 1.5 about midPoint.
			if (touchMode == ZOOM) {
				float newDistance = spacing(event);
				if (newDistance > 10f) {
					imageMatrix.set(savedMatrix);
					float scale = (newDistance / startDistance);
					imageMatrix
					.postScale(scale, scale, midPoint.x, midPoint.y);

				} if (touchPoints != null && event.getPointerCount() == 2) {
				currentAngle = rotation(event);
				float angle = currentAngle - startAngle;
				float values[] = new float[9];

				imageMatrix.getValues(values);
				float tx = values[Matrix.MTRANS_X];
				float ty = values[Matrix.MTRANS_Y];
				float sx = values[Matrix.MSCALE_X];
				// The pivot is the matrix translation plus half the view size multiplied by the x
				// scale.
				imageMatrix
				.postRotate(angle,
						tx + (view.getWidth() / 2 * sx),
						ty + (sx * (view.getHeight() / 2)));
				break;}
			}
			// dragging only: once a finger of a pinch lifts, touchMode is NONE and the pinch stays
			if (touchMode != DRAG) {
				break;
			}
			imageMatrix.set(savedMatrix);
			imageMatrix.postTranslate(event.getX() - startPoint.x,
					event.getY() - startPoint.y);
			break;
		}

		view.setImageMatrix(imageMatrix);
		editState.matrix = new Matrix(imageMatrix);
		return true;
	}
}
