/*
 * Builds the map screen: an optional tinted header above a ViewAnimator that cross-fades between
 * an image map and an SVG map, each with a directions label. Callers choose the map by passing
 * getImageSwitcherID or getSVGSwitcherID, the child indices 0 and 1, to the switcher.
 * setControlsVisible hides or shows the header and both labels together.
 */
package meridian.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import meridian.model.AppConfig;
import meridian.app.StringIds;
import meridian.view.HeaderView;
import meridian.view.MapView;
import meridian.view.SVGMapView;

public final class MapPanel extends LinearLayout
{
	private ViewAnimator switcher;
	private SVGMapView svgMapView;
	private TextView svgMapLabel;
	private MapView imageMapView;
	private TextView imageMapLabel;
	private HeaderView header;
	
	public MapPanel(Context context)
	{
		super(context);
		
		LayoutHelper lh = new LayoutHelper(context);
		
		setBackgroundColor(0x666666);
		setOrientation(LinearLayout.VERTICAL);
		
		// header
		header = new HeaderView(context, null);
		header.setLayoutParams(lh.linearParams(LayoutHelper.matchParentValue(), 44, 0));
		// The header is tinted only when an AppConfig instance exists; without one it keeps its
		// default look.
		if (AppConfig.getInstance() != null)
		{
			header.setTint(AppConfig.getInstance());
		}
		addView(header);
		

		// View Switcher
		switcher = new ViewAnimator(context);
		// Zero height with weight 1 gives the switcher all the height below the header.
		switcher.setLayoutParams(lh.linearParams(LayoutHelper.matchParentValue(), 0, 1));
		
		// don't animate on first
		switcher.setAnimateFirstView(false);
		
		// Set up fade animations
		Animation in = new AlphaAnimation(0.0f, 1.0f);
		// Both fades last 400 ms, so on a switch the old map fades out while the new one fades in
		// over the same time.
		in.setDuration(400);
		switcher.setInAnimation(in);
		Animation out = new AlphaAnimation(1.0f, 0.0f);
		out.setDuration(400);
		switcher.setOutAnimation(out);
		
		// Image map
		imageMapView = new MapView(context, null);
		imageMapView.setLayoutParams(lh.frameParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue()));
		imageMapLabel = createLabel();
		imageMapLabel.setLayoutParams(lh.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0));
		imageMapView.addView(imageMapLabel);
		
		// Add image map
		switcher.addView(imageMapView);
		
		// Create placeholder frame layout for switching to (must be index 1)
		FrameLayout placeholder = new FrameLayout(context);
		placeholder.setLayoutParams(lh.frameParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue()));
		svgMapLabel = createLabel();
		// The SVG label gets a fixed 56 dp height, set in pixels through dpToPx, while the image
		// map label wraps its text.
		svgMapLabel.setHeight(lh.dpToPx(56));
		svgMapLabel.setLayoutParams(lh.frameParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue()));
		
		svgMapView = new SVGMapView(context, null);
		svgMapView.setLayoutParams(lh.frameParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue()));
		// SVG view is on the first layer
		placeholder.addView(svgMapView);
		// Directions text is on the second
		placeholder.addView(svgMapLabel);
		// Added second, this frame is child 1, the index getSVGSwitcherID returns; adding the
		// views in another order would break that mapping.
		switcher.addView(placeholder);
		
		addView(switcher);
	}
	
	/**
	 * Holds the styling shared by both map labels: padded, translucent black, centred bold white
	 * text of up to three lines, at least 50 sp tall, starting with the default directions string.
	 */
	private TextView createLabel() 
	{
		TextView tv = new TextView(getContext());
		LayoutHelper lh = new LayoutHelper(getContext());
		int padding = lh.dpToPx(10);
		int vPadding = lh.dpToPx(7);
		tv.setPadding(padding, vPadding, padding, vPadding);
		tv.setBackgroundColor(0x80000000);
		tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tv.setGravity(Gravity.CENTER);
		tv.setLineSpacing((float)lh.spToPx(2), 1);
		tv.setMaxLines(3);
		tv.setMinHeight(lh.spToPx(50));
		tv.setSingleLine(false);
		tv.setText(StringIds.mr_default_directions_text);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(13);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		return tv;
	}

	public HeaderView getHeader() 
	{
		return header;
	}
	
	public MapView getImageMapView() 
	{
		return imageMapView;
	}
	
	public int getImageSwitcherID()
	{
		return 0;
	}
	
	public SVGMapView getSVGMapView()
	{
		return svgMapView;
	}
	
	public int getSVGSwitcherID()
	{
		return 1;
	}
	
	public ViewAnimator getSwitcher() 
	{
		return switcher;
	}
	
	public void setControlsVisible(boolean visible) 
	{
		// GONE takes the header out of layout, so the switcher's weight lets the maps use the full
		// height.
		int visibility = visible ? View.VISIBLE : View.GONE;
		svgMapLabel.setVisibility(visibility);
		imageMapLabel.setVisibility(visibility);
		header.setVisibility(visibility);
	}
	
	public void setImageMapText(String text)
	{
		imageMapLabel.setText(text);
	}
	
	public void setSVGMapText(String text)
	{
		svgMapLabel.setText(text);
		// Clearing the animation stops any animation still running on the label when its text
		// changes.
		svgMapLabel.clearAnimation();
	}
}
