/*
 * Shows a small bold badge label for a search result, with a background chosen from the badge
 * type. setResult reads a SearchLink and hands its decorator to setDecorator, which styles the
 * label and makes it visible. Without a decorator the view is hidden: a decorator URI alone keeps
 * its layout space, and no URI removes it from layout. setDownloadTask keeps at most one load task
 * per view, cancelling the earlier one when replaced.
 */
package meridian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import meridian.app.DrawableIds;
import meridian.model.SearchLink;
import meridian.util.AppConfig;

public class DecoratorView extends TextView
{
	static final String TAG = DecoratorView.class.getSimpleName();

	/**
	 * State sets are matched in order and the empty set matches every state, so the pressed entry
	 * must come first: pressed text is black, all other states light gray.
	 */
	private final static ColorStateList TEXT_COLORS = new ColorStateList(new int[][] {
		new int[] { android.R.attr.state_pressed },
		new int[0]
	}, new int[] { 0xff000000, 0xffcccccc });
	
	private DecoratorLoadTask downloadTask;

	public DecoratorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setTypeface(getTypeface(), Typeface.BOLD);
		setShadowLayer(0.1f, 0, -1, 0x55000000);
		setTextSize(11f);
		setText("Sample");
		setBackgroundResource(DrawableIds.mro_badge_normal);
	}
	
	@SuppressLint("NewApi")
	private void setViewBackground(Drawable background)
	{
	    // setBackground exists only from API 16; older releases need the deprecated
	    // setBackgroundDrawable.
	    if (android.os.Build.VERSION.SDK_INT < 16)
	    {
	        setBackgroundDrawable(background);
	    }
	    else
	    {
	        setBackground(background);
	    }
	}

	void setDecorator(meridian.model.Badge decorator)
	{
		if (decorator != null)
		{
			setTextColor(Color.WHITE);

			// Types 1 to 5 each pick a badge drawable with white text; any other value drops the
			// background, uses the pressed-aware colors and adds 1dp vertical padding, e.g. 2px
			// top and bottom at density 2.0.
			if (decorator.badgeType == 1)
				setBackgroundResource(DrawableIds.mro_badge_normal);
			else if (decorator.badgeType == 2)
				setBackgroundResource(DrawableIds.mro_badge_good);
			else if (decorator.badgeType == 3)
				setBackgroundResource(DrawableIds.mro_badge_bad);
			else if (decorator.badgeType == 4)
				setBackgroundResource(DrawableIds.mro_badge_promo);
			else if (decorator.badgeType == 5)
				setBackgroundResource(DrawableIds.mro_badge_featured);
			else
			{
				setViewBackground(null);
				setTextColor(TEXT_COLORS);
				setPadding(0, (int)(AppConfig.density * 1f), 0,
					(int)(AppConfig.density * 1f));
			}

			setText(decorator.text);
			setVisibility(VISIBLE);
		}
		else
		{
			setVisibility(INVISIBLE);
		}
	}

	/** Cancels any previous download task and keeps the new one. */
	void setDownloadTask(DecoratorLoadTask downloadTask)
	{
		if (this.downloadTask != null)
			this.downloadTask.cancel(true);

		this.downloadTask = downloadTask;
	}

	/**
	 * entry must not be null.
	 */
	public void setResult(SearchLink entry)
	{
		if (entry.decorator != null)
		{
			setDecorator(entry.decorator);
		}
		else if (entry.decoratorUri != null)
		{
			// A decorator URI without a decorator hides the label (INVISIBLE) but keeps its space
			// in the layout.
			setDecorator(null);
		}
		else
		{
			setDecorator(null);
			// Neither decorator nor URI: GONE also removes the view's space from the layout.
			setVisibility(ViewGroup.GONE);
		}
	}
}
