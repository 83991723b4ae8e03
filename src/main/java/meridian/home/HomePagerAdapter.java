/*
 * Pager adapter over a list of pages, each a FadeOverlay wrapped around a caller's view, with page
 * order equal to list order. addOverlay appends a page and removeOverlay drops the one at index 1,
 * and each notifies the pager to refresh.
 */
package meridian.home;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import meridian.support.PageAdapter;

class HomePagerAdapter extends PageAdapter {
    protected ArrayList pageViews = new ArrayList();
    final HomeActivity activity;

    HomePagerAdapter(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public final int getItemPosition(Object object) {
        View page = (View) object;
        int position = this.pageViews.indexOf(page);
        // A view no longer in the list reports -2, while one still listed reports its current
        // index.
        return position < 0 ? -2 : position;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        View page = (View) this.pageViews.get(position);
        container.addView(page);
        Log.d("ViewPager", "added View!");
        return page;
    }

    @Override
    public final void destroyItem(ViewGroup container, Object view) {
        container.removeView((View) view);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public final int getCount() {
        return this.pageViews.size();
    }

    public final View getPageView(int position) {
        return (View) this.pageViews.get(position);
    }

    public final void removeOverlay() {
        // Always removes index 1, so callers check for at least two pages first.
        this.pageViews.remove(1);
        this.dataSetObservable.notifyChanged();
    }

    public final void addOverlay(View view) {
        int index = this.pageViews.size();
        // A null view, or one that already has a parent, is ignored and nothing is notified.
        if (view != null && view.getParent() == null) {
            FadeOverlay overlay = new FadeOverlay(this, view.getContext(), Color.argb(100, 0, 0, 0));
            overlay.addView(view);
            this.pageViews.add(index, overlay);
            this.dataSetObservable.notifyChanged();
        }
    }
}
