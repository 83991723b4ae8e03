/*
 * When the main pager selects a page, that page's view is enabled and every other page of the
 * featured adapter is disabled.
 */
package meridian.home;

import android.view.View;

import java.util.Iterator;

import meridian.support.PageChangeCallback;

final class HomePageChangeListener implements PageChangeCallback {
    final HomeActivity activity;

    HomePageChangeListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public final void onPageSelected(int position) {
        FeaturedPagerAdapter adapter = (FeaturedPagerAdapter) this.activity.mainPager.getAdapter();
        View pageView = adapter.getPageView(position);
        Iterator it = adapter.pageViews.iterator();
        while (it.hasNext()) {
            View view = (View) it.next();
            view.setEnabled(view == pageView);
        }
    }
}
