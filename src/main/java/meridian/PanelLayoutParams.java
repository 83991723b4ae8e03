package meridian;

import android.view.ViewGroup;

/**
 * Layout parameters for a panel child.
 */
public final class PanelLayoutParams extends ViewGroup.LayoutParams {

    public int position;

    public float slideOffset = 0.0F;

    public float slideRange = 0.0F;

    public float offsetX = 0.0F;
    public float offsetY = 0.0F;
    public boolean slideable = true;
    public boolean clickable = true;

    public int gravity = ScaleMode.NONE;

    public float dimAlpha = 0;

    public float prevOffset = 0;

    public PanelStateListener listener = null;

    /**
     * Delegates with the default gravity; the slideable rule of the longer constructor applies.
     */
    public PanelLayoutParams(final int p0, final int p1, final int w, final int h, final int p, final boolean clickable) {
        this(p0, p1, w, h, p, clickable, ScaleMode.NONE);
    }

    /**
     * The first two ints are stored as float slideOffset and slideRange, so 3 becomes 3.0F.
     */
    public PanelLayoutParams(final int p0, final int p1, final int w, final int h, final int p, final boolean clickable, final int gravityIn) {
        super(w, h);

        slideOffset = p0;
        slideRange = p1;
        position = p;
        this.clickable = clickable;

        // Every instance built through these constructors ends up not slideable, overriding the
        // field default of true.
        this.slideable = false;

        gravity = gravityIn;
        offsetX = 0;
        offsetY = 0;
    }
}
