/*
 * Home pager adapter whose first page takes 0.85 of the width once there are two or more pages;
 * all other pages are full width.
 */
package meridian.home;

final class FeaturedPagerAdapter extends HomePagerAdapter {
    final HomeActivity activity;

    FeaturedPagerAdapter(HomeActivity homeActivity) {
        super(homeActivity);
        this.activity = homeActivity;
    }

    @Override
    public final float getPageWidth(int position) {
        return (position != 0 || this.pageViews.size() <= 1) ? 1.0f : 0.85f;
    }
}
