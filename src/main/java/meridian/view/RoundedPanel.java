/*
 * Vertical container whose background is a rounded, inset panel drawn twice, once level and once
 * turned 2 degrees about the center. Paints are built once from the theme at construction, while
 * onDraw re-reads whether the theme's inner style is textured to choose between a white base and a
 * light highlight ring.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.LinearLayout;

import meridian.model.AppConfig;
import meridian.model.AppTheme;
import meridian.model.ThemeStyle;

public final class RoundedPanel extends LinearLayout {
	private Paint fillPaint;
	private Paint whitePaint;
	private Paint strokePaint;
	private Paint highlightPaint;

	public RoundedPanel(Context context) {
		super(context);
		// Without this the layout skips onDraw, and no panel would be drawn.
		setWillNotDraw(false);
		// Lays out vertically; the padding leaves room for the 15px panel inset
		// and the rotated copy.
		setOrientation(LinearLayout.VERTICAL);
		setPadding(30, 40, 30, 40);
		setClipToPadding(false);
		AppTheme theme = AppConfig.getInstance().theme;
		boolean isTextured = theme.innerStyle == ThemeStyle.TEXTURED;
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);

		if (isTextured) {
			fillPaint.setColor(-16777216);
			// setAlpha replaces the color's alpha: 102 of 255 for textured, 13 of 255 otherwise.
			fillPaint.setAlpha(102);
		} else {
			fillPaint.setColor(theme.secondaryColor);
			fillPaint.setAlpha(13);
		}
		whitePaint = new Paint();
		whitePaint.setAntiAlias(true);
		whitePaint.setStyle(Paint.Style.FILL);
		whitePaint.setColor(-1);
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		if (isTextured) {
			strokePaint.setColor(-16777216);
		} else {
			strokePaint.setColor(Color.argb(51, 0, 0, 0));
		}
		highlightPaint = new Paint();
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setAntiAlias(true);
		highlightPaint.setColor(Color.parseColor("#61ffffff"));
	}

	private void drawPanel(Canvas canvas, boolean isTextured) {
		RectF rect = new RectF(0.0F, 0.0F, getWidth(), getHeight());
		rect.inset(15.0F, 15.0F);

		if (!isTextured) {
			RectF innerRect = new RectF(rect);
			// The white base is inset half a pixel so it stays inside the stroke drawn next.
			innerRect.inset(0.5F, 0.5F);
			canvas.drawRoundRect(innerRect, 15.0F, 15.0F, whitePaint);
		}

		canvas.drawRoundRect(rect, 15.0F, 15.0F, strokePaint);
		canvas.drawRoundRect(rect, 15.0F, 15.0F, fillPaint);

		if (isTextured) {
			rect.inset(1.5F, 1.5F);
			// Drawn 1.5px inside the edge with a radius one less, so the ring follows the corner
			// curve.
			canvas.drawRoundRect(rect, 14.0F, 14.0F, highlightPaint);
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean isTextured = AppConfig.getInstance().theme.innerStyle == ThemeStyle.TEXTURED;
		drawPanel(canvas, isTextured);
		// save and restore keep the rotation from applying to the children drawn after onDraw.
		canvas.save();
		canvas.rotate(2.0F, getWidth() / 2, getHeight() / 2);
		drawPanel(canvas, isTextured);
		canvas.restore();
	}
}
