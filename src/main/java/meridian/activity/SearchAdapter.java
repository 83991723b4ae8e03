/*
 * Adapts the raw items list, filled by SearchActivity, into list rows; each row is an
 * ItemRowLayout, reused when the list hands one back.
 */
package meridian.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import meridian.model.SearchItem;
import meridian.model.SearchLink;
import meridian.widget.ItemRowLayout;

/**
 * Rows of the search screen: one ItemRowLayout per SearchItem in items.
 */
final class SearchAdapter extends BaseAdapter {
	public final List items = new ArrayList();
	private final Context context;

	SearchAdapter(Context context) {
		this.context = context;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// Ids are positions, so they are not stable when the list is refilled.
		return position;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		// A recycled view is reused only when it is an ItemRowLayout; otherwise a new row is
		// built.
		ItemRowLayout row = view instanceof ItemRowLayout ? (ItemRowLayout) view : new ItemRowLayout(context);
		SearchItem item = (SearchItem) items.get(position);
		row.getTitle().setText(item.getTitle());
		row.getSubTitle().setText(item.subtitle);
		// The subtitle takes no space when it is null or empty.
		row.getSubTitle().setVisibility(item.subtitle != null && item.subtitle.length() > 0 ? View.VISIBLE : View.GONE);
		row.getDisclosure().setImageResource(item.getIconResource(false));
		if (item instanceof SearchLink) {
			SearchLink link = (SearchLink) item;
			row.getImage().setVisibility(link.imageUri != null ? View.VISIBLE : View.GONE);
			if (link.imageUri != null)
				row.getImage().setImageURI(link.imageUri);
			row.getDecorator().setResult(link);
		} else {
			// Rows are recycled, so a non-link row must hide the image and decorator that a link
			// row may have left visible.
			row.getImage().setVisibility(View.GONE);
			row.getDecorator().setVisibility(View.GONE);
		}
		return row;
	}
}
