/*
 * Builds a vertical layout on the theme's page texture with a tinted 44 dp header, a
 * SegmentedControl tab bar styled from the app theme, and a transparent content frame below. The
 * frame has no getter and can only be reached by looking up its android.R.id.list id.
 */
package meridian.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import meridian.model.AppConfig;
import meridian.view.HeaderView;
import meridian.view.SegmentedControl;

public final class TabBarLayout extends LinearLayout
{
	private Context context;
	private HeaderView header;
	private SegmentedControl tabBar;
	private View content;
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public TabBarLayout(Context context)
	{
		super(context);
		this.context = context;
		
		// Jelly Bean added setBackground, so earlier releases need the deprecated
		// setBackgroundDrawable. AppConfig.getInstance() is used without a null check, so it must
		// be set up first.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
		{
			setBackgroundDrawable(AppConfig.getInstance().theme.getPageTexture());
		} 
		else
		{
			setBackground(AppConfig.getInstance().theme.getPageTexture());
		}
		setOrientation(VERTICAL);
		LayoutHelper lh = new LayoutHelper(this.context);
		
		LayoutParams params = lh.linearParams(LayoutHelper.matchParentValue(), 44, 0);
		header = new HeaderView(this.context, null);
		header.setLayoutParams(params);
		header.setTint(AppConfig.getInstance());

		LinearLayout.LayoutParams params2 = lh.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0);
		tabBar = new SegmentedControl(context, AppConfig.getInstance().theme);
		// These padding values are raw pixels, since they are not passed through dpToPx.
		tabBar.setPadding(10, 10, 10, 10);
		tabBar.setLayoutParams(params2);
		
		// FrameLayout
		LinearLayout.LayoutParams params3 = lh.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue(), 0);
		content = new FrameLayout(this.context);
		// As the last child with match-parent height, the frame fills the height left under the
		// header and tab bar.
		content.setLayoutParams(params3);
		content.setId(android.R.id.list);
		content.setBackgroundColor(Color.TRANSPARENT);

		addView(header);
		addView(tabBar);
		addView(content);
	}

	public HeaderView getHeader() {
		return header;
	}

	public SegmentedControl getTabBar() {
		return tabBar;
	}

}
