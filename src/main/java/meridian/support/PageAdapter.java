/*
 * Base for pagers that remove pages without regard to position: the platform's positional
 * destroyItem is routed to the two-argument form, which subclasses implement.
 */
package meridian.support;

import android.database.DataSetObservable;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

/**
 * Pager adapter whose subclasses announce changes through dataSetObservable and remove pages with
 * the two-argument destroyItem.
 */
public abstract class PageAdapter extends PagerAdapter {
    /**
     * notifyChanged first tells the observable's own observers and then calls this adapter's
     * notifyDataSetChanged, so one call refreshes both.
     */
    protected final DataSetObservable dataSetObservable = new DataSetObservable() {
        @Override
        public void notifyChanged() {
            super.notifyChanged();
            notifyDataSetChanged();
        }
    };

    public abstract void destroyItem(ViewGroup container, Object object);

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        destroyItem(container, object);
    }
}
