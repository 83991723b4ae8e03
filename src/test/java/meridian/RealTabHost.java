/*
 * Two empty Robolectric shadows for TabHost and TabSpec that override nothing, so binding them
 * keeps the stock shadows away and the real widget code runs.
 */
package meridian;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host side of the start: Robolectric's own TabHost shadow keeps the tab indicators out of the
 * TabWidget and never selects a tab. These shadows replace it with nothing, so the real TabHost
 * and TabSpec run as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
