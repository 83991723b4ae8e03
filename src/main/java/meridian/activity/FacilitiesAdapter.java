/*
 * Binds each entry of the fragment's facilities list to an ItemCellView row, reusing recycled
 * cells.
 */
package meridian.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import meridian.model.ListEntry;
import meridian.view.ItemCellView;

final class FacilitiesAdapter extends ArrayAdapter<ListEntry> {
	final FacilitiesFragment fragment;

	public FacilitiesAdapter(FacilitiesFragment fragment, Context context) {
		super(context, 0, 0, fragment.facilities);
		this.fragment = fragment;
	}

	@Override
	public final View getView(int pos, View view, ViewGroup parent) {
		// A null view means no cell is being recycled, so a new one is built; a reused cell is
		// cleared with reset before setItem fills it.
		if (view == null) {
			view = new ItemCellView(this.getContext());
		}
		
		((ItemCellView)view).reset();
		final ListEntry entry = (ListEntry) fragment.facilities.get(pos);
		((ItemCellView) view).setItem(entry);
		
		return view;
	}

}
