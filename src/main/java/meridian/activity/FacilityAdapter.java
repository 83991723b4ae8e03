/*
 * Shows each entry of the activity's items list as an ItemCellView row, giving every row a
 * disclosure accessory.
 */
package meridian.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import meridian.model.AccessoryType;
import meridian.model.ListEntry;
import meridian.view.ItemCellView;

final class FacilityAdapter extends ArrayAdapter<ListEntry> {
	final FacilitiesFragment$FacilityActivity activity;

	public FacilityAdapter(FacilitiesFragment$FacilityActivity fa,
			Context context) {
		super(context, 0, 0, fa.items);
		activity = fa;
	}

	@Override
	public final View getView(int pos, View view, ViewGroup parent) {
		// A null view means no cell is being recycled; a reused cell is reset before it gets this
		// position's entry.
		if (view == null) {
			view = new ItemCellView(this.getContext());
		}
		
		((ItemCellView)view).reset();
		// Rows are read by position from the activity's current items field, and each bind ends by
		// setting the DISCLOSURE accessory.
		ListEntry entry = (ListEntry) activity.items.get(pos);
		((ItemCellView) view).setItem(entry);

		((ItemCellView) view).accessoryType = AccessoryType.DISCLOSURE;
		
		return view;
	}

}
