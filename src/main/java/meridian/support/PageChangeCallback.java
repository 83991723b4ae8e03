/*
 * Callback that ViewPager calls with each newly selected page index.
 */
package meridian.support;

/** Told which page a pager has selected. */
public interface PageChangeCallback {
    void onPageSelected(int position);
}
