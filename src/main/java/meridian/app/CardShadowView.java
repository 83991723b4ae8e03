/*
 * Overlay laid over a place card that shades its lower part and draws thin separator lines. The
 * background depends on state: pressed and enabled gives a flat tint, and any other state gives a
 * top-to-bottom gradient. onDraw adds a line along the top and, when the parent card's viewMode is
 * TileAlignment.RIGHT, one along the right edge.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

import meridian.util.ColorUtils;

@SuppressLint("NewApi")
final class CardShadowView extends View {

  private Rect lineRect = new Rect();
  private Rect edgeRect = new Rect();
  private Paint blackPaint = new Paint();
  private Paint linePaint;
  final PlaceCardView parent;

  public CardShadowView(PlaceCardView parent, Context context) {
    super(context);
    this.parent = parent;

    blackPaint.setColor(Color.BLACK);
    linePaint = new Paint();
    linePaint.setColor(ColorUtils.gray(1.0f, 0.1f));

    StateListDrawable background = new StateListDrawable();
    // Four evenly spaced stops, at 0, 1/3, 2/3 and 1: the first two and the last two are equal, so
    // the top third stays clear, the middle third fades, and the bottom third keeps the same tint
    // as the pressed state.
    GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
            ColorUtils.gray(0.0f, 0.0f), ColorUtils.gray(0.0f, 0.0f), ColorUtils.gray(0.0f, 0.6f),
            ColorUtils.gray(0.0f, 0.6f)});
    ColorDrawable pressed = new ColorDrawable(ColorUtils.gray(0.0f, 0.6f));

    // StateListDrawable uses the first entry that matches, and EMPTY_STATE_SET matches every
    // state, so the pressed entry must be added first.
    background.addState(PRESSED_ENABLED_STATE_SET, pressed);
    background.addState(EMPTY_STATE_SET, normal);
    // setBackground exists only from API 16, so older devices fall back to the deprecated setter.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) //noinspection deprecation
      setBackgroundDrawable(background);
    else
      setBackground(background);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int border = parent.dimens.dpToPx(1);
    lineRect.set(0, 0, getWidth(), border);
    // A black band border pixels tall, then the lighter band shifted down one pixel over it; with
    // border 3, black covers rows 0 to 2 and the lighter band rows 1 to 3, so only row 0 stays
    // black.
    canvas.drawRect(lineRect, blackPaint);
    lineRect.offset(0, 1);
    canvas.drawRect(lineRect, linePaint);
    if (parent.viewMode == TileAlignment.RIGHT) {
      // The same pairing on the right edge, with the lighter band shifted one pixel left so a thin
      // black line stays on the outer side.
      edgeRect.set(getWidth() - border, 0, getWidth(), getHeight());
      canvas.drawRect(edgeRect, blackPaint);
      edgeRect.offset(-1, 0);
      canvas.drawRect(edgeRect, linePaint);
    }
  }
}
