/*
 * Layout parameters for a panel child. They hold float x and y, position, clickability and
 * gravity, which defaults to ScaleMode.NONE, plus offsets, dim alpha, a previous offset and a
 * state listener.
 */
package meridian;

import android.view.ViewGroup;

/**
 * Layout parameters for a panel child.
 */
public final class PanelLayoutParams extends ViewGroup.LayoutParams {

    public int position;

    public float x = 0.0F;

    public float y = 0.0F;

    public float offsetX = 0.0F;
    public float offsetY = 0.0F;
    public boolean slideable = true;
    public boolean clickable = true;

    public int gravity = ScaleMode.NONE;

    public float dimAlpha = 0;

    public float prevOffset = 0;

    public PanelStateListener listener = null;

    public PanelLayoutParams(final int x, final int y, final int w, final int h, final int position, final boolean clickable) {
        // Delegates to the full constructor with gravity ScaleMode.NONE.
        this(x, y, w, h, position, clickable, ScaleMode.NONE);
    }

    /**
     * The first two ints are stored as float x and y, so 3 becomes 3.0F.
     */
    public PanelLayoutParams(final int x, final int y, final int w, final int h, final int position, final boolean clickable, final int gravityIn) {
        super(w, h);

        this.x = x;
        this.y = y;
        this.position = position;
        this.clickable = clickable;

        // Both constructors leave slideable false, although the field itself defaults to true.
        this.slideable = false;

        gravity = gravityIn;
        offsetX = 0;
        offsetY = 0;
    }
}
