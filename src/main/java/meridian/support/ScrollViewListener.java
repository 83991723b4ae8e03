/*
 * Callback that ObservableScrollView calls after each scroll change, with the new vertical offset.
 */
package meridian.support;

/** Told the new vertical scroll position. */
public interface ScrollViewListener {
    void onScrollChanged(int y);
}
