/*
 * Click handler for segment buttons. It casts the clicked view to IndexedTabButton, records its
 * index, notifies any listener, then refreshes the selection states.
 */
package meridian.view;

import android.view.View;

final class SegmentClickListener implements View.OnClickListener {

	final SegmentedControl owner;

	SegmentClickListener(SegmentedControl panel) {
		this.owner = panel;
	}

	@Override
	public void onClick(View v) {
		IndexedTabButton button = (IndexedTabButton) v;
		owner.selectedIndex = button.getIndex();
		if (owner.listener != null) {
			owner.listener.onSegmentSelected(owner.selectedIndex);
		}
		owner.updateSelection();
	}
}
