/*
 * Draws a placemark as a small square with its label centered beneath it, in a fixed 86 by 60 dp
 * view. The square and the label are each drawn twice: first with a translucent white stroke paint
 * as a halo, then with dark bold text paint. The anchor point is shared by all markers, and the
 * last marker touched is kept in a static field.
 */
package meridian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import meridian.model.Placemark2;
import meridian.model.Positioned;
import meridian.util.AppConfig;

/**
 * Draws centered placemarks.
 */
public final class MarkerView extends View implements Positioned
{
  /**
   * Set on every touch before the default handling, and never cleared here.
   */
  public static MarkerView lastTouched;
  static TextPaint textPaint;
  static TextPaint strokePaint;
  /**
   * Set once by the first constructor and shared by all markers; with a density of 2 it is (86,
   * 8), the horizontal middle, 4 dp from the top.
   */
  private static PointF center;

  private Placemark2 placemark;

  public MarkerView(Context context)
  {
    super(context);

    setLayoutParams(new ViewGroup.LayoutParams(
        (int)(86 * AppConfig.density), (int)(60 * AppConfig.density)));

    if(center == null)
    {
      center = new PointF(
          86 * AppConfig.density / 2,
          4 * AppConfig.density);
    }
  }

  @Override
  public final float getCenterX() { return center.x; }
  @Override
  public final float getCenterY() { return center.y; }
  public final Placemark2 getPlacemark() { return placemark; }
  /**
   * Position comes from the placemark, so setPlacemark must be called before these or onDraw, or
   * they throw NullPointerException.
   */
  @Override
  public final float getX() { return placemark.x; }
  @Override
  public final float getY() { return placemark.y; }

  @SuppressLint("DrawAllocation")
  @Override
  protected final void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    // Both paints are created on the first draw by any marker and reused by all of them.
    if(textPaint == null)
    {
      textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      textPaint.setColor(0xFF333333);
      textPaint.setTextSize(12 * AppConfig.density);
      textPaint.setTypeface(Typeface.DEFAULT_BOLD);

      strokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      strokePaint.setColor(0xAAFFFFFF);
      strokePaint.setTextSize(12 * AppConfig.density);
      strokePaint.setStyle(Paint.Style.STROKE);
      strokePaint.setStrokeWidth(3 * AppConfig.density);
      strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    final float w = getWidth(),
        dx = 3 * AppConfig.density,
        dy = 3 * AppConfig.density;
    canvas.drawRect(
        center.x - dx, center.y - dy, center.x + dx, center.y + dy,
        strokePaint);
    canvas.drawRect(
        center.x - dx, center.y - dy, center.x + dx, center.y + dy,
        textPaint);

    // The label gets a trailing ellipsis once it is wider than three times the view width.
    final CharSequence label = TextUtils.ellipsize(
        placemark.label, textPaint, 3 * w, TextUtils.TruncateAt.END);
    canvas.save();
    // Moves the text 10 dp down so it starts below the square, which reaches 7 dp from the top.
    canvas.translate(0F, 10 * AppConfig.density);
    new StaticLayout(
        label,
        strokePaint,
        (int)w,
        Layout.Alignment.ALIGN_CENTER,
        1.0F,
        0.0F,
        false).draw(canvas);
    new StaticLayout(
        label,
        textPaint,
        (int)w,
        Layout.Alignment.ALIGN_CENTER,
        1.0F,
        0.0F,
        false).draw(canvas);
    canvas.restore();
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event)
  {
    lastTouched = this;
    return super.onTouchEvent(event);
  }

  public final void setPlacemark(Placemark2 placemark)
  {
    this.placemark = placemark;
  }
}
