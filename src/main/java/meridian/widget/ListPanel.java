/*
 * Builds a black vertical panel with a header, a hidden help text block, and a ListView below
 * them. The help text starts GONE and takes no space until a caller makes it visible through
 * getSearchHelp.
 */
package meridian.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import meridian.view.HeaderView;

public final class ListPanel extends LinearLayout
{
	private ListView list;
	private TextView searchHelp;
	private HeaderView header;
	
	public ListPanel(Context context)
	{
		super(context);
		
		LayoutHelper lh = new LayoutHelper(context);
				
		setLayoutParams(lh.frameParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue()));
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.BLACK);
		
		// Header
		header = new HeaderView(context, null);
		header.setLayoutParams(lh.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0));
		addView(header);
		
		// Search help text.
		searchHelp = new TextView(context);
		LinearLayout.LayoutParams params = lh.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0);
		params.setMargins(0, lh.dpToPx(40), 0, 0);
		searchHelp.setLayoutParams(params);
		int helpPadding = lh.dpToPx(7);
		searchHelp.setPadding(helpPadding, helpPadding, helpPadding, helpPadding);
		searchHelp.setGravity(Gravity.CENTER);
		searchHelp.setTextColor(Color.WHITE);
		searchHelp.setTypeface(Typeface.DEFAULT_BOLD);
		searchHelp.setTextSize(13);
		// setLineSpacing adds pixels, so the 2 sp of extra spacing is converted with spToPx; the
		// multiplier of 1 keeps the normal line height.
		searchHelp.setLineSpacing((float)lh.spToPx(2), 1);
		searchHelp.setSingleLine(false);
		// It is GONE rather than INVISIBLE so the list sits directly under the header while the
		// help is hidden.
		searchHelp.setVisibility(View.GONE);
		addView(searchHelp);
		
		// ListView
		list = new ListView(context);
		// As the last child with match-parent height, the list fills whatever height the header
		// and help text leave.
		list.setLayoutParams(lh.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue(), 0));
		list.setId(android.R.id.list);
		addView(list);
	}

	public HeaderView getHeader() {
		return header;
	}

	public ListView getList() {
		return list;
	}

	public TextView getSearchHelp() {
		return searchHelp;
	}
	
}
