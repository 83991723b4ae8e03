/*
 * Draws a map label made of an optional icon and an optional title, each on its own tinted rounded
 * box. getMode picks one of four layouts from which of the two are present. onMeasure sizes the
 * view for that layout and fills iconRect and textRect, and onDraw then paints into those boxes.
 * setTint derives the stroke and gradient colors from one tint.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;

import meridian.util.AppConfig;
import meridian.util.ColorUtils;

/**
 * Map label view.
 *
 */
public final class MapLabelView extends View {

	/**
	 * The constructor stores an empty title as null so getMode treats it as absent; setTitle
	 * stores its argument unchanged.
	 */
	private String title = null;
	private Drawable icon = null;
	/**
	 * Never transparent after setTint, because a transparent tint is replaced by opaque black.
	 */
	private int tintColor = Color.TRANSPARENT;
	private int cachedWidth = 0;
	private int cachedHeight = 0;

	private RectF iconRect = new RectF();
	private RectF textRect = new RectF();

	private TextPaint textPaint = new TextPaint();
	private Paint strokePaint = new Paint();
	private Paint fillPaint = new Paint();

	/**
	 * Constructor.
	 */
	public MapLabelView(Context context, String title, Drawable icon, int tint) {
		super(context);
		this.title = title == null || title.length() <= 0 ? null : title;
		setFontSize(AppConfig.getDefaultFontSize());
		setFontColor(Color.WHITE);
		this.icon = icon;
		setTint(tint);
		updateLayout();
	}

	private void updateLayout() {
		int width = cachedWidth;
		int height = cachedHeight;
		if (width == 0 || height == 0) {
			return;
		}
		cachedWidth = width;
		cachedHeight = height;
		switch (getMode()) {
			case LabelMode.NONE:
				break;
			case LabelMode.ICON_AND_TITLE:
				break;
			case LabelMode.ICON:
				break;
			case LabelMode.TITLE:
				break;
		}
	}

	/**
	 * Fills the box, rounded to whole pixels, with a vertical gradient from a tinted light grey to
	 * a tinted darker grey, using corner radius 5. It then draws the edge inset by one pixel so
	 * the stroke stays inside the fill.
	 */
	private void drawBackground(RectF bounds, Canvas canvas) {
		int colorTop = ColorUtils.applyTint(
			0xff949494,
			tintColor);
		int colorBottom = ColorUtils.applyTint(
			0xff707070,
			tintColor);
		fillPaint.setShader(
			new LinearGradient(
				0, bounds.top,
				0, bounds.bottom,
				colorTop, colorBottom, Shader.TileMode.CLAMP));
		bounds.round(tmpRect);
		tmpRectF.set(tmpRect);
		canvas.drawRoundRect(tmpRectF, 5, 5, fillPaint);
		tmpRectF.inset(1, 1);  // Stroke.
		canvas.drawRoundRect(tmpRectF, 5, 5, strokePaint);
	}

	private void drawText(RectF bounds, Canvas canvas) {
		float x = 6 + bounds.left;
		// Ascent is negative, so subtracting it puts the baseline one ascent below a 6 px top
		// margin; with ascent -12 and top 40, the baseline lands at y 58.
		float y = 6 - textPaint.ascent() + bounds.top;
		canvas.drawText(this.title, x, y, textPaint);
	}

	private void drawIcon(RectF bounds, Canvas canvas) {
		bounds.round(tmpRect);
		tmpRect.inset(4, 4);
		icon.setBounds(tmpRect);
		icon.draw(canvas);
	}

	private int getMode() {
		return (
			icon == null && title == null ? LabelMode.NONE :
			(icon != null && title != null ? LabelMode.ICON_AND_TITLE :
			(icon != null ? LabelMode.ICON :
			LabelMode.TITLE
		)));
	}

	@Override protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		switch (getMode()) {
			case LabelMode.NONE:
				return;
			case LabelMode.ICON_AND_TITLE:
				drawBackground(iconRect, canvas);
				drawBackground(textRect, canvas);
				drawIcon(iconRect, canvas);
				drawText(textRect, canvas);
				return;
			case LabelMode.ICON:
				drawBackground(iconRect, canvas);
				drawIcon(iconRect, canvas);
				return;
			case LabelMode.TITLE:
				drawBackground(textRect, canvas);
				drawText(textRect, canvas);
				return;
		}
	}

	@Override protected final void onMeasure(int widthSpec, int heightSpec) {

		// Decode specs.
		int widthMode = MeasureSpec.getMode(widthSpec);
		int widthSize = MeasureSpec.getSize(widthSpec);
		int heightMode = MeasureSpec.getMode(heightSpec);
		int heightSize = MeasureSpec.getSize(heightSpec);

		// Compute preferred icon size.
		int iconHeight = 0;
		int iconWidth = 0;
		if (icon != null) {
			// The icon box is 1.5 times the drawable's intrinsic size, rounded up, so a 20x20 icon
			// gives 30x30; without an icon both stay 0.
			iconHeight = (int) Math.ceil(icon.getIntrinsicHeight() * 1.5);
			iconWidth = (int) Math.ceil(icon.getIntrinsicWidth() * 1.5);
		}

		// Create layout.
		int height = 0, width = 0;
		switch (getMode()) {

			// No data to display.
			case LabelMode.NONE:
				height = 0;
				width = 0;
				break;

			// Title+Icon X layout.
			case LabelMode.ICON_AND_TITLE:
				// Centers the icon above the title. With a 30x30 icon, text 50 px wide, stroke 1
				// and ascent -12: width = ceil(max(34, 12+2+50)) = 64, textTop = 4+30+6 = 40 and
				// height = ceil(40+12+10+2) = 64. The title box then spans y 40..64 and the icon
				// box x 17..47.
				width = (int) Math.ceil(
					Math.max(
						iconWidth + 4,
						12 + strokePaint.getStrokeWidth() * 2 +
						textPaint.measureText(title)));
				float textTop = 4 + iconHeight + iconHeight * 0.2f;
				height = (int) Math.ceil(
					textTop
					- textPaint.ascent()
					+ 10
					+ strokePaint.getStrokeWidth() * 2);
				textRect.set(0, textTop, width, height);
				iconRect.set(
					(width - iconWidth) / 2,
					0,
					iconWidth + (width - iconWidth) / 2,
					iconHeight);
				break;

			// Icon only.
			case LabelMode.ICON:
				width = (int) Math.ceil(
					iconWidth
					+ strokePaint.getStrokeWidth() * 0.5
					+ 4);
				height = (int) Math.ceil(
					iconHeight
					+ strokePaint.getStrokeWidth() * 0.5
					+ 4);
				iconRect.set(0, 0, width, height);
				textRect.set(0, 0, 0, 0);
				break;

			// Title only.
			case LabelMode.TITLE:
				// iconHeight is 0 in this mode because no icon is set, so the height comes only
				// from the font ascent and fixed padding.
				width = (int) Math.ceil(
					textPaint.measureText(title)
					+ 12
					+ strokePaint.getStrokeWidth() * 2.5);
				height = (int) Math.ceil(
					iconHeight
					- textPaint.ascent()
					+ 10
					+ strokePaint.getStrokeWidth() * 2.5);
				textRect.set(0, 0, width, height);
				iconRect.set(0, 0, 0, 0);
				break;
		}

		// Account for stroke width.
		width += 2;
		height += 2;

		setMeasuredDimension(width, height);
	}

	public final void setFontColor(int color) {
		textPaint.setColor(color);
	}

	public final void setFontSize(float fontSize) {
		textPaint.setTextSize(fontSize);
		updateLayout();
	}

	public final void setTitle(String title) {
		this.title = title;
		updateLayout();
	}

	public final void setIcon(Drawable icon) {
		this.icon = icon;
		updateLayout();
	}

	public final void setTint(int tint) {
		// The edge stroke and its shadow use the same tinted dark grey; the shadow is offset one
		// pixel down with blur radius 1. The bold typeface is set here too.
		this.tintColor = tint == Color.TRANSPARENT ? 0xff000000 : tint;
		int edgeColor = ColorUtils.applyTint(
			0xff3d3d3d,
			tintColor);
		strokePaint.setColor(edgeColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1);
		strokePaint.setShadowLayer(
			1,
			0,
			1,
			ColorUtils.applyTint(
				0xff3d3d3d,
				tintColor));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	/**
	 * Scratch rectangles shared by drawBackground and drawIcon; each call overwrites them, so
	 * their contents hold only within one helper call.
	 */
	Rect tmpRect = new Rect();
	RectF tmpRectF = new RectF();
}
