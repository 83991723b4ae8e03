/*
 * Builds a vertical layout with the theme's page texture as background. A tinted fixed-height
 * header sits on top, with a frame below holding a ListView that has no press highlight and no
 * dividers. Getters hand the three views to callers.
 */
package meridian.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import meridian.model.AppConfig;
import meridian.view.HeaderView;

/**
 * LinearLayout containing a header and a ListView. Header is always on top.
 */
public final class HeaderListLayout extends LinearLayout
{
	
	private HeaderView header;
	private FrameLayout frame;
	private ListView list;

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public HeaderListLayout(Context context)
	{
		// AppConfig.getInstance() is dereferenced below without a null check, so the config must
		// be set up before this constructor runs.
		super(context);
		
		// Set the background
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
		{
			// setBackground only exists from Jelly Bean on, so older releases use the deprecated
			// setBackgroundDrawable; the annotations on the constructor silence the matching lint
			// warnings.
			setBackgroundDrawable(AppConfig.getInstance().theme.getPageTexture());
		} 
		else
		{
			setBackground(AppConfig.getInstance().theme.getPageTexture());
		}
		setOrientation(VERTICAL);
		
		LayoutHelper lh = new LayoutHelper(context);
		
		// Setup header.
		LayoutParams params = lh.linearParams(LayoutHelper.matchParentValue(), 44, 0);
		header = new HeaderView(context, null);
		header.setLayoutParams(params);
		header.setTint(AppConfig.getInstance());
		
		// Setup ListView holder.
		LinearLayout.LayoutParams params2 = lh.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue(), 0);
		frame = new FrameLayout(context);
		frame.setLayoutParams(params2);
		
		// Setup empty ListView.
		LinearLayout.LayoutParams params3 = lh.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue(), 0);
		list = new ListView(context);
		// A transparent selector and zero divider height leave rows without a press highlight or
		// separator lines.
		list.setSelector(android.R.color.transparent);
		list.setLayoutParams(params3);
		list.setDividerHeight(0);
		
		addView(header);
		addView(frame);
		frame.addView(list);
	}

	public FrameLayout getFrame() {
		return frame;
	}

	public HeaderView getHeader() {
		return header;
	}

	public ListView getListView() {
		return list;
	}

}
