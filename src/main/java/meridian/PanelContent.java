/*
 * Interface for panel content that supplies its view and its open state.
 */
package meridian;

import android.view.View;

public interface PanelContent {
    public View getPanelView();

    public boolean isPanelOpen();
}
