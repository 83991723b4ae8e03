/*
 * Scroll view that forwards the new vertical offset to an optional listener on every scroll
 * change, after the platform has handled it.
 */
package meridian.support;

import android.content.Context;
import android.widget.ScrollView;

/** A scroll view that reports its vertical scroll position to a listener. */
public class ObservableScrollView extends ScrollView {
    private ScrollViewListener listener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // Only y is passed on. With no listener set, scrolling works as in the plain ScrollView.
        if (this.listener != null) {
            this.listener.onScrollChanged(y);
        }
    }
}
