/*
 * A movable, scalable and rotatable text box. A drag on the text sends new layout params to the
 * TextListener, which applies them. The zoom handle resizes the text and rotates the whole layer
 * around its centre, using screen coordinates captured on touch down. Font, italic flag and shader
 * are kept in fields so they can be reapplied together. getTextParams and setTextParams save and
 * restore the size as a text height.
 */
package textlayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A text box the finger moves, with a zoom handle (drag scales and rotates) and a delete handle.
 * Its parts nest as TextLayer > container > TextView; the context must be the TextListener.
 */
public class TextLayer extends FrameLayout implements View.OnTouchListener, View.OnClickListener {
	private final TextListener listener;
	private final FrameLayout container;
	private final TextView textView;
	private final ImageView zoomView;
	private final ImageView deleteView;
	private String fontStyle = "";
	private Typeface typeface;
	private boolean italic;
	private Shader shader;
	private float startX, startY, startDistance, startAngle, startSize, startRotation;
	private float centerX, centerY;
	private FrameLayout.LayoutParams startParams;

	public TextLayer(Context context, String text) {
		super(context);
		// Throws ClassCastException if the context is not a TextListener.
		listener = (TextListener) context;
		container = new FrameLayout(context);
		textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		textView.setOnTouchListener(this);
		container.addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		deleteView = new ImageView(context);
		deleteView.setOnClickListener(this);
		// Both handles start with zero size and get their real size from setStyle.
		addView(deleteView, new LayoutParams(0, 0, Gravity.TOP | Gravity.LEFT));
		zoomView = new ImageView(context);
		zoomView.setOnTouchListener(this);
		addView(zoomView, new LayoutParams(0, 0, Gravity.BOTTOM | Gravity.RIGHT));
		// A new layer is centred in its parent until it is moved.
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// A new layer is selected as soon as it is built.
		listener.setSelectedText(this);
	}

	/**
	 * Sets the handle images and size and shows the layer as selected.
	 */
	public void setStyle(int zoomRes, int deleteRes, int borderRes, int handleSize) {
		zoomView.setImageResource(zoomRes);
		zoomView.setLayoutParams(new LayoutParams(handleSize, handleSize, Gravity.BOTTOM | Gravity.RIGHT));
		deleteView.setImageResource(deleteRes);
		deleteView.setLayoutParams(new LayoutParams(handleSize, handleSize, Gravity.TOP | Gravity.LEFT));
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A margin of half a handle puts each handle's centre on a corner of the border. For a 48
		// px handle, the handle covers 0 to 48 and the container edge sits at 24.
		params.setMargins(handleSize / 2, handleSize / 2, handleSize / 2, handleSize / 2);
		container.setLayoutParams(params);
		container.setPadding(handleSize / 4, handleSize / 4, handleSize / 4, handleSize / 4);
		setBorder(borderRes);
	}

	public void setBorder(int borderRes) {
		container.setBackgroundResource(borderRes);
		// Showing the border also brings back the handles that deselect hid.
		zoomView.setVisibility(VISIBLE);
		deleteView.setVisibility(VISIBLE);
	}

	public void deselect() {
		container.setBackground(null);
		zoomView.setVisibility(INVISIBLE);
		deleteView.setVisibility(INVISIBLE);
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public String getTextString() {
		return textView.getText().toString();
	}

	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	public int getTextColor() {
		return textView.getCurrentTextColor();
	}

	/**
	 * style is the font's asset path, kept so the font can be loaded again.
	 */
	public void setTypeface(Typeface typeface, String style) {
		this.typeface = typeface;
		fontStyle = style;
		// The italic flag chooses the style. A null typeface leaves the TextView on its default
		// family with that style.
		textView.setTypeface(typeface, italic ? Typeface.ITALIC : Typeface.NORMAL);
	}

	public String getTextFontStyle() {
		return fontStyle;
	}

	/**
	 * An empty font path keeps the current font; a font that fails to load is ignored.
	 */
	public void setTextAndFont(String text, String fontStyle) {
		setText(text);
		if (fontStyle != null && !fontStyle.equals("")) {
			try {
				setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontStyle), fontStyle);
			} catch (Exception e) {
			}
		}
	}

	public void setTextStyle(boolean isTexture, boolean isItalic) {
		italic = isItalic;
		// Reapplies the current font with the new italic flag.
		setTypeface(typeface, fontStyle);
	}

	public void setFillShader(Shader shader) {
		// The shader is only stored here, and setShaderEnabled(true) puts it on the paint.
		this.shader = shader;
	}

	public void clearShader() {
		shader = null;
		setShaderEnabled(false);
	}

	public void setShaderEnabled(boolean enabled) {
		textView.getPaint().setShader(enabled ? shader : null);
		textView.invalidate();
	}

	/**
	 * In sp.
	 */
	public float getTextSize() {
		// TextView reports the size in pixels, so dividing by scaledDensity gives sp. For example,
		// 60 px at a scaledDensity of 3 is 20 sp.
		return textView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
	}

	public float getTextRotation() {
		return getRotation();
	}

	/**
	 * A copy of the layer's params whose height is the text's height, which setTextParams turns
	 * back into the text size.
	 */
	public FrameLayout.LayoutParams getTextParams() {
		// Works on a copy, so changing the result does not move the layer. Before the first layout
		// the text height is 0, so the layer's own height is kept.
		LayoutParams params = new LayoutParams((LayoutParams) getLayoutParams());
		if (textView.getHeight() > 0) {
			params.height = textView.getHeight();
		}
		return params;
	}

	/**
	 * Text height grows in proportion to text size, so the size is scaled by the saved height over
	 * the height measured now.
	 */
	public void setTextParams(FrameLayout.LayoutParams params, float rotation) {
		LayoutParams layerParams = new LayoutParams(params);
		// Wrap content lets the layer resize itself around the rescaled text.
		layerParams.width = LayoutParams.WRAP_CONTENT;
		layerParams.height = LayoutParams.WRAP_CONTENT;
		if (params.height > 0) {
			// For example, a saved height of 120 px with a measured height of 60 px at a 40 px
			// size gives a new size of 80 px.
			int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			textView.measure(unspecified, unspecified);
			if (textView.getMeasuredHeight() > 0) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						textView.getTextSize() * params.height / textView.getMeasuredHeight());
			}
		}
		setLayoutParams(layerParams);
		setRotation(rotation);
	}

	public void setLayoutParamsExistView(FrameLayout.LayoutParams params) {
		setLayoutParams(params);
	}

	/**
	 * Measured without the parent's limits, so moving the box near an edge does not wrap the text.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// Both specs are replaced with UNSPECIFIED, so the layer takes its natural size whatever
		// room the parent offers.
		super.onMeasure(unspecified, unspecified);
	}

	@Override
	public void onClick(View v) {
		// Selecting this layer first makes removeSelectedText delete this one, even if another
		// layer was selected.
		listener.setSelectedText(this);
		listener.removeSelectedText();
	}

	/**
	 * The text moves the box through the listener; the zoom handle scales the text by the finger's
	 * distance from the box centre and rotates the box by its angle. Screen coordinates are used,
	 * as the box itself turns.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getRawX();
		float y = event.getRawY();
		int action = event.getActionMasked();
		if (v == textView) {
			if (action == MotionEvent.ACTION_DOWN) {
				listener.onTapListener(textView);
				startX = x;
				startY = y;
				// The drag starts from a copy of the params at touch down, so every move is an
				// offset from the start and rounding does not build up.
				startParams = new LayoutParams((LayoutParams) getLayoutParams());
			} else if (action == MotionEvent.ACTION_MOVE && startParams != null) {
				LayoutParams params = new LayoutParams(startParams);
				// A finger that has moved 30 px right and 10 px down adds 30 to leftMargin and 10
				// to topMargin.
				params.leftMargin += (int) (x - startX);
				params.topMargin += (int) (y - startY);
				listener.setTextLayoutParams(params);
			}
			// Consuming the down event is what makes the later move events of the gesture arrive
			// here.
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			listener.setSelectedText(this);
			int[] location = new int[2];
			((View) getParent()).getLocationOnScreen(location);
			centerX = location[0] + getLeft() + getWidth() / 2f;
			centerY = location[1] + getTop() + getHeight() / 2f;
			// The distance is 0 when the touch lands exactly on the centre, and the move branch
			// then does nothing, which avoids a division by zero.
			startDistance = (float) Math.hypot(x - centerX, y - centerY);
			startAngle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
			startSize = textView.getTextSize();
			startRotation = getRotation();
		} else if (action == MotionEvent.ACTION_MOVE && startDistance > 0) {
			// For a 40 px start size, a finger that started 100 px from the centre and is now 150
			// px away gives 60 px.
			float size = startSize * (float) Math.hypot(x - centerX, y - centerY) / startDistance;
			// Shrinking is always allowed, while growing also needs the listener's approval.
			if (size <= textView.getTextSize() || listener.canEnlargeText(true)) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
			float angle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
			// The rotation changes by the angle the finger has swept. A start angle of 45° and a
			// current angle of 90° adds 45° to startRotation.
			setRotation(startRotation + angle - startAngle);
		}
		return true;
	}
}
