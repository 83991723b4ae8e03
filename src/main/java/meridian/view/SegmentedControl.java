/*
 * Row of equal-width buttons, one per added title, with one index marked selected. Each addSegment
 * call rebuilds every button from the segments list and gives each its position as an index and a
 * shared click listener. SegmentClickListener writes selectedIndex, notifies the listener and
 * calls updateSelection, which marks the button whose index matches.
 */
package meridian.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import meridian.model.AppTheme;
import meridian.app.DrawableIds;
import meridian.widget.LayoutHelper;

/**
 * Segmented control - a row of buttons of which one is selected.
 *
 */

public final class SegmentedControl extends LinearLayout {

	private List<String> segments;
	Context context;

	/**
	 * Starts at 0, so the first button added shows as selected.
	 */
	int selectedIndex = 0;

	private AppTheme segmentSource;

	SegmentListener listener;

	/**
	 * One listener instance serves every button and tells them apart by their stored index.
	 */
	private OnClickListener clickListener = new SegmentClickListener(this);

	/**
	 * Constructor.
	 */
	public SegmentedControl(Context context, AppTheme segmentSource) {
		super(context);
		this.context = context;
		this.segmentSource = segmentSource;
		this.segments = new ArrayList<String>();
	}

	/**
	 * Set the selection based on the selected index - useful when creating or
	 * changing the panel elements to maintain selection by using the index of
	 * the selected element.
	 */

	final void updateSelection() {
		// Skips non-button children; if no button carries selectedIndex, all of them end up
		// unselected.
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			if (view instanceof IndexedTabButton) {
				int index = ((IndexedTabButton) view).getIndex();
				if (index == selectedIndex) {
					view.setSelected(true);
				} else {
					view.setSelected(false);
				}
			}
		}
	}

	public final void addSegment(String item) {
		this.segments.add(item);
		// Each add discards and recreates all buttons, so a button that was last becomes a middle
		// button, with the middle background, once another segment follows.
		removeAllViews();
		int index = 0;
		for (String segment : this.segments) {
			IndexedTabButton button =
				new IndexedTabButton(
					this,
					this.context,
					segment,
					index);
			button.setOnClickListener(clickListener);

			// Compute button layout
			LayoutHelper lh = new LayoutHelper(this.context);
			LayoutHelper.matchParentValue();
			// Width MATCH_PARENT with weight 1.0 for every button splits the row evenly; 36 is
			// passed to LayoutHelper as the height.
			LayoutParams layoutParams =
				lh.linearParams(LayoutParams.MATCH_PARENT, 36, 1.0f);
			button.setLayoutParams(layoutParams);

			// Set the button background; drawables are created lazily
			Drawable selectedDrawable, unselectedDrawable;
			// Position picks the background shape: index 0 gets left, the last index gets right
			// and the rest get middle. A single segment therefore gets the left shape, and two
			// segments get left and right. Each drawable is built once on the shared AppTheme and
			// reused by later buttons and by any control using that theme.
			if (index == 0) {
				// First button in segment
				if (segmentSource.segmentInactiveBackgroundLeft == null) {
					segmentSource.segmentInactiveBackgroundLeft = segmentSource.tintedDrawable(
						DrawableIds.mro_segment_left, segmentSource.tint);
				}
				unselectedDrawable = segmentSource.segmentInactiveBackgroundLeft;
				if (segmentSource.segmentActiveBackgroundLeft == null) {
					segmentSource.segmentActiveBackgroundLeft = segmentSource.tintedDrawable(
						DrawableIds.mro_segment_left_selected, segmentSource.tint);
				}
				selectedDrawable = segmentSource.segmentActiveBackgroundLeft;
			} else if (index == segments.size() - 1) {
				// Last button in segment
				if (segmentSource.segmentInactiveBackgroundRight == null) {
					segmentSource.segmentInactiveBackgroundRight = segmentSource.tintedDrawable(
						DrawableIds.mro_segment_right, segmentSource.tint);
				}
				unselectedDrawable = segmentSource.segmentInactiveBackgroundRight;
				if (segmentSource.segmentActiveBackgroundRight == null) {
					segmentSource.segmentActiveBackgroundRight = segmentSource.tintedDrawable(
						DrawableIds.mro_segment_right_selected, segmentSource.tint);
				}
				selectedDrawable = segmentSource.segmentActiveBackgroundRight;
			} else {
				// Button is in the middle of the segment
				if (segmentSource.segmentInactiveBackgroundMiddle == null) {
					segmentSource.segmentInactiveBackgroundMiddle = segmentSource.tintedDrawable(
						DrawableIds.mro_segment_center, segmentSource.tint);
				}
				unselectedDrawable = segmentSource.segmentInactiveBackgroundMiddle;
				if (segmentSource.segmentActiveBackgroundMiddle == null) {
					segmentSource.segmentActiveBackgroundMiddle = segmentSource.tintedDrawable(
						DrawableIds.mro_segment_center_selected, segmentSource.tint);
				}
				selectedDrawable = segmentSource.segmentActiveBackgroundMiddle;
			}
			// StateListDrawable uses the first matching state, so the catch-all EMPTY_STATE_SET
			// must come last; enabled buttons that are pressed or selected show the selected
			// image.
			StateListDrawable background = new StateListDrawable();
			background.addState(
				PRESSED_ENABLED_STATE_SET,
				selectedDrawable);
			background.addState(
				ENABLED_SELECTED_STATE_SET,
				selectedDrawable);
			background.addState(
				EMPTY_STATE_SET,
				unselectedDrawable);
			// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < 16) {
				button.setBackgroundDrawable(background);
			} else {
				button.setBackground(background);
			}

			// Add to layout
			this.addView(button);
			index++;
		}
		updateSelection();
	}

	public final void setListener(SegmentListener listener) {
		this.listener = listener;
	}
}
