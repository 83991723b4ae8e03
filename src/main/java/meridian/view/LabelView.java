/*
 * Draws a placemark's icon with its name centered beneath it, the text painted twice: an outline
 * copy offset one pixel down and right, then the fill on top. The constructor sizes the label from
 * the icon: text width is twice the icon's width and height is the icon plus the wrapped text.
 * onMeasure fits these sizes to the parent's limits and, when it has to shrink or force them,
 * rebuilds the text layouts and icon bounds from the final size before onDraw uses them.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import meridian.model.Placemark2;
import meridian.util.AppConfig;

public final class LabelView extends View
{
  private int totalHeight;
  public Placemark2 place;
  private TextPaint titlePaint;
  private TextPaint outlinePaint;
  private int textWidth;
  private StaticLayout titleLayout;
  private StaticLayout outlineLayout;
  private Drawable icon;
  private Rect bounds = new Rect();
  private boolean truncated = false;

  public LabelView(Context context, Placemark2 place, Drawable icon)
  {
    super(context);
    this.icon = icon;
    this.place = place;
    // Flag 1 turns on anti-aliasing, as for outlinePaint below.
    this.titlePaint = new TextPaint(1);
    this.titlePaint.setColor(-13421773);
    this.titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
    this.outlinePaint = new TextPaint(1);
    this.outlinePaint.setColor(-1426063361);
    this.outlinePaint.setStyle(Paint.Style.STROKE);
    // The outline stroke is one density unit wide, so it scales with screen density.
    this.outlinePaint.setStrokeWidth(AppConfig.density);
    this.outlinePaint.setTypeface(Typeface.DEFAULT_BOLD);
    this.titlePaint.setTextSize(12.0F * AppConfig.density);
    this.outlinePaint.setTextSize(12.0F * AppConfig.density);
    this.textWidth = (2 * this.icon.getIntrinsicWidth());
    // Skipped when place.text is null, as onMeasure also checks for it.
    if (this.place.text != null)
    {
      // Both layouts wrap within textWidth and ellipsize at the end; they must match so the
      // outline lines up under the fill.
      this.titleLayout = new StaticLayout(this.place.text, 0, this.place.text.length(), this.titlePaint, this.textWidth, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true, TextUtils.TruncateAt.END, this.textWidth);
      this.outlineLayout = new StaticLayout(this.place.text, 0, this.place.text.length(), this.outlinePaint, this.textWidth, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true, TextUtils.TruncateAt.END, this.textWidth);
    }
    this.totalHeight = (this.icon.getIntrinsicHeight() + (this.titleLayout != null ? this.titleLayout.getHeight() : 0));
    int inset = this.textWidth / 4;
    // Insets the icon by a quarter of textWidth on each side, so it spans the middle half: with a
    // 40px icon, textWidth 80 gives bounds 20 to 60.
    this.bounds.set(inset, 0, this.textWidth - inset, this.icon.getIntrinsicHeight());
    this.icon.setBounds(this.bounds);
  }

  protected final void onDraw(Canvas canvas)
  {
    this.icon.draw(canvas);
    if (this.titleLayout != null)
    {
      canvas.save();
      // Moves below the icon, since the text sits under it.
      canvas.translate(0.0F, this.bounds.bottom);
      canvas.translate(1.0F, 1.0F);
      this.outlineLayout.draw(canvas);
      canvas.translate(-1.0F, -1.0F);
      this.titleLayout.draw(canvas);
      canvas.restore();
    }
  }

  protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    switch (widthMode)
    {
    // MeasureSpec.AT_MOST: keep the natural width if it fits, otherwise take the limit and mark
    // the label truncated.
    case -2147483648:
      if (this.textWidth > width)
      {
        this.textWidth = width;
        this.truncated = true;
        break;
      }
      width = (int)Math.ceil(this.textWidth);
      break;
    // UNSPECIFIED uses the natural width.
    case 0:
      width = (int)Math.ceil(this.textWidth);
      break;
    // EXACTLY always takes the given size and marks truncation, even when it equals the natural
    // size.
    case 1073741824:
      this.textWidth = width;
      this.truncated = true;
      break;
    default:
      break;
    }
    int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
    int height = View.MeasureSpec.getSize(heightMeasureSpec);
    switch (heightMode)
    {
    case -2147483648:
      if (this.totalHeight > height)
      {
        this.totalHeight = height;
        this.truncated = true;
        break;
      }
      height = (int)Math.ceil(this.totalHeight);
      break;
    case 0:
      height = (int)Math.ceil(this.totalHeight);
      break;
    case 1073741824:
      this.totalHeight = height;
      this.truncated = true;
      break;
    default:
      break;
    }
    // When truncated, text size and icon bounds are rebuilt from the final size. For example, with
    // height 60 the text size is 10.
    if (this.truncated)
    {
      // truncated is never reset, so once set every later measure rebuilds the layouts from the
      // final size.
      int iconHeight;
      if (this.place.text != null && this.place.text.length() > 0)
      {
        this.titlePaint.setTextSize(height / 6.0F);
        this.outlinePaint.setTextSize(height / 6.0F);
        this.titleLayout = new StaticLayout(this.place.text, 0, this.place.text.length(), this.titlePaint, width, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true, TextUtils.TruncateAt.END, width);
        this.outlineLayout = new StaticLayout(this.place.text, 0, this.place.text.length(), this.outlinePaint, width, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true, TextUtils.TruncateAt.END, width);
        // The icon gets whatever height the text leaves.
        iconHeight = height - this.titleLayout.getHeight();
      }
      else
      {
        iconHeight = height;
      }
      int inset = width / 4;
      this.bounds.set(inset, 0, width - inset, iconHeight);
      this.icon.setBounds(this.bounds);
    }
    setMeasuredDimension(width, height);
  }
}
