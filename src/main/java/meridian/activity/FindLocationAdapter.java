/*
 * Lists the activity's displayList placemarks by name in the platform's one-line list layout, and
 * colours each row by state: selected, pinned or other.
 */
package meridian.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import meridian.model.Placemark2;

final class FindLocationAdapter extends ArrayAdapter<Placemark2> {
	final FindLocationActivity activity;
	public FindLocationAdapter(FindLocationActivity fla, Context context) {
		super(context, android.R.layout.simple_list_item_1, fla.displayList);
		activity = fla;
	}

	@Override
	public final View getView(int pos, View view, ViewGroup parent) {
		if (view == null) {
				
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}

		Placemark2 placemark = (Placemark2) activity.displayList.get(pos);
		
		TextView textview = (TextView) view
				.findViewById(android.R.id.text1);
		textview.setText(placemark.name);
		
		// The selected test uses identity, so only that same object matches, while the pinned test
		// uses contains and so equals. A placemark that is both selected and pinned gets the
		// selected colour, because this check comes first.
		if (placemark == FindLocationActivity.selectedPlacemark) {
			textview.setTextColor(FindLocationActivity.lightColors);
		} else if (activity.pinnedList.contains(placemark)) {
			textview.setTextColor(FindLocationActivity.mediumColors);
		} else {
			textview.setTextColor(FindLocationActivity.whiteColors);
		}
				
		return view;
	}

}
