/*
 * Builds a black vertical layout with a fixed-height header over a frame that holds a ListView.
 * Getters expose the three views for callers to fill.
 */
package meridian.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import meridian.view.HeaderView;

/**
 * Layout with a header above a frame that holds a ListView.
 */
public final class FrameListLayout extends LinearLayout
{
	private HeaderView header;
	
	private ListView list;

	private FrameLayout frame;

	public FrameListLayout(Context context)
	{
		super(context);
		
		LayoutHelper lh = new LayoutHelper(context);
		
		setLayoutParams(lh.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue(), 0));
		setOrientation(LinearLayout.VERTICAL);
		
		// Header
		header = new HeaderView(context, null);
		// The 44 is in dp and linearParams converts it to pixels, while MATCH_PARENT passes
		// through unchanged because it is negative.
		header.setLayoutParams(lh.linearParams(LayoutHelper.matchParentValue(), 44, 0));

		// FrameLayout
		frame = new FrameLayout(context);
		// Zero height with weight 1 makes the frame take all the height left under the header.
		frame.setLayoutParams(lh.linearParams(LayoutHelper.matchParentValue(), 0, 1));
		
		// ListView
		list = new ListView(context);
		list.setLayoutParams(lh.frameParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue()));
		list.setDrawSelectorOnTop(false);
		// The framework list id lets code that looks up android.R.id.list find this ListView.
		list.setId(android.R.id.list);
		
		setBackgroundColor(Color.BLACK);
		addView(header);
		frame.addView(list);
		addView(frame);
	}
	
	public FrameLayout getFrame() {
		return frame;
	}

	public HeaderView getHeader() {
		return header;
	}

	public ListView getList() {
		return list;
	}
}
