/*
 * Builds a list row with an image on the left, a column of title, subtitle and decorator in the
 * middle, and a small disclosure icon on the right. Views are only created and styled here;
 * callers fill them through the getters.
 */
package meridian.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import meridian.view.DecoratorView;
import meridian.view.UriImageView;

/**
 * Layout for list item rows.
 */
public final class ItemRowLayout extends LinearLayout
{
	private UriImageView image;
	private TextView title;
	private TextView subTitle;
	private DecoratorView decorator;
	private ImageView disclosure;
	
	public ItemRowLayout(Context context)
	{
		super(context);
		
		LayoutHelper lh = new LayoutHelper(context);
		
		// Sizes given to linearParams are in dp, but setPadding and setMargins take pixels, so
		// those values go through dpToPx first.
		int padding = lh.dpToPx(5);
		setPadding(padding, padding, padding, padding);
		setOrientation(LinearLayout.HORIZONTAL);
		
		image = new UriImageView(context);
		image.setLayoutParams(lh.linearParams(60, 60, 0));
		
		LinearLayout labels = new LinearLayout(context);
		LinearLayout.LayoutParams params = lh.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 1);
		params.setMargins(0, 0, lh.dpToPx(10), 0);
		labels.setLayoutParams(params);
		// The minimum height keeps rows with short or empty labels at a steady height, and centre
		// gravity centres the labels within it.
		labels.setMinimumHeight(lh.dpToPx(42));
		labels.setGravity(Gravity.CENTER);
		labels.setOrientation(LinearLayout.VERTICAL);
		title = new TextView(context);
		title.setLayoutParams(lh.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 1));
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setTextSize(18);
		title.setTextColor(Color.WHITE);
		// Single-line text with marquee ellipsizing scrolls a long title instead of wrapping it;
		// Android only runs the marquee while the view is selected or focused.
		title.setLines(1);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		title.setHorizontalFadingEdgeEnabled(true);

		subTitle = new TextView(context);
		subTitle.setLayoutParams(lh.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 1));
		subTitle.setTextSize(14);
		subTitle.setTextColor(Color.WHITE);
		subTitle.setLines(1);
		subTitle.setSingleLine(true);
		subTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		subTitle.setHorizontalFadingEdgeEnabled(true);

		decorator = new DecoratorView(context, null);
		params = lh.linearParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue(), 0);
		params.gravity = Gravity.LEFT;
		// The decorator's top margin uses spToPx, so it scales with the user's font size setting
		// and not only with screen density.
		params.setMargins(0, lh.spToPx(2), 0, 0);
		decorator.setLayoutParams(params);

		disclosure = new ImageView(context);
		// A 20 by 20 dp icon with 8 dp on each side, centred vertically beside the labels.
		params = lh.linearParams(20, 20, 0);
		int dmargin = lh.dpToPx(8);
		params.setMargins(dmargin, 0, dmargin, 0);
		params.gravity = Gravity.CENTER;
		disclosure.setLayoutParams(params);
		
		addView(image);
		labels.addView(title);
		labels.addView(subTitle);
		labels.addView(decorator);
		addView(labels);
		addView(disclosure);
	}

	public DecoratorView getDecorator() {
		return decorator;
	}

	public ImageView getDisclosure() {
		return disclosure;
	}

	public UriImageView getImage() {
		return image;
	}

	public TextView getSubTitle() {
		return subTitle;
	}

	public TextView getTitle() {
		return title;
	}

}
