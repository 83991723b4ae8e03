/*
 * Support pager with a switch that, when off, makes it ignore touches while page 0 is current, and
 * with an adapter that forwards only page selection to a PageChangeCallback.
 */
package meridian.support;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The support library's pager with two additions the home screen uses: a page-change callback
 * that only reports the selected page, and a switch that keeps the pager from taking touches
 * while its first page is shown, so that page's content gets them and it is left only in code.
 */
public class ViewPager extends android.support.v4.view.ViewPager {
    /**
     * On by default, so the pager behaves like the stock one until told otherwise.
     */
    private boolean allowFirstPageTouches = true;

    public ViewPager(Context context) {
        super(context);
    }

    public void setAllowFirstPageTouches(boolean allow) {
        this.allowFirstPageTouches = allow;
    }

    public void setOnPageChangeListener(final PageChangeCallback callback) {
        super.setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                callback.onPageSelected(position);
            }
        });
    }

    private boolean takesTouches() {
        return this.allowFirstPageTouches || getCurrentItem() != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When takesTouches is false neither method calls the superclass, so the pager neither
        // intercepts nor consumes events. Page 0's children get them and a swipe cannot leave it;
        // setCurrentItem still can.
        return takesTouches() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return takesTouches() && super.onTouchEvent(event);
    }
}
