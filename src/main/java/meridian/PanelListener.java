/*
 * Callbacks for a panel opening and closing, plus a hook that returns a transformed view.
 */
package meridian;

import android.view.View;

public interface PanelListener {
    public void onPanelOpened();

    public void onPanelClosed();

    public View transformView(View view);
}
