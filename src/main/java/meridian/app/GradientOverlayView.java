/*
 * Draws a dark-to-clear vertical gradient over the lower half of its own bounds, using the first
 * ColorUtils.gray color at the bottom edge and the second at mid-height. It keeps a reference to
 * the owning SplashView but does not read it in drawing.
 */
package meridian.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import meridian.util.ColorUtils;

final class GradientOverlayView extends View {

    final SplashView splash;
    private GradientDrawable gradient;

    public GradientOverlayView(SplashView splash, Context context) {
        super(context);
        this.splash = splash;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The drawable is built once, on the first draw, and reused on every later draw.
        if (gradient == null) {
            gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{ColorUtils.gray(0, .7f), ColorUtils.gray(0, 0)});
        }
        // Bounds are reset on every draw so the gradient follows size changes; an 800px-tall view
        // gets a gradient from y=400 to y=800.
        gradient.setBounds(0, (int) (getHeight() * 0.5), getWidth(), getHeight());
        gradient.draw(canvas);
    }

}
