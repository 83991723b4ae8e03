/*
 * Array adapter over the fragment's links that renders each one as an ItemCellView. It reuses
 * recycled cells and picks the glass style while the fragment is in hero style.
 */
package meridian.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import meridian.model.DisplayMode;
import meridian.model.ListItem;
import meridian.view.ItemCellView;

final class PlaceListAdapter extends ArrayAdapter {
	final HomeFragment fragment;

	public PlaceListAdapter(HomeFragment fragment, Context context) {
		super(context, 0, 0, fragment.links);
		this.fragment = fragment;
	}

	@Override
	public final View getView(int position, View convertView,
			ViewGroup parent) {
		ItemCellView itemCell = (ItemCellView) convertView;
		if (convertView == null) {
			itemCell = new ItemCellView(getContext());
		}
		itemCell.setItem((ListItem) fragment.links.get(position));
		itemCell.setStyle(fragment.isHeroStyle() ? DisplayMode.GLASS
				: DisplayMode.DEFAULT);
		// Only the final position is flagged as last; for example, with 4 links only position 3
		// is.
		itemCell.isLastItem = position == fragment.links.size() - 1;
		return itemCell;
	}
}
