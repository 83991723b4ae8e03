package meridian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import meridian.app.DrawableIds;
import meridian.app.IdResources;
import meridian.app.LayoutResources;

/**
 * Loading indicator shown over a target ViewGroup. Showing a new
 * indicator removes the existing indicators in that target.
 */
public class LoadingOverlayView extends RelativeLayout
{
	/**
	 * Used to display just spinner
	 */
	public static int MODE_SPINNER = 0;

	/**
	 * Used to display spinner and label
	 */
	public static int MODE_LABEL = 1;

	/**
	 * Used to display spinner and label, moved towards the bottom
	 */
	public static int MODE_LABEL_BOTTOM = 2;

	/**
	 * Mode without any special setup
	 */
	public static int MODE_OTHER = 3;

	private LoadingOverlayView(Context context) {
		super(context, null);
		LayoutInflater.from(context).inflate(LayoutResources.mr_loading, this);
	}

	/**
	 * Displays the loading indicator over the specified view
	 */
	public static LoadingOverlayView show(ViewGroup view, int mode) {
		return showWithBezel(view, mode, false); // No bezel
	}

	/**
	 * Displays the loading indicator over the specified view with optional bezel
	 * background.
	 * 
	 * @param view		- The view to be displayed over
	 * @param bezel 	- Whether a bezel should be displayed
	 * 
	 * @return The LoadingOverlayView that was created
	 */
	@SuppressLint("NewApi")
	public static LoadingOverlayView showWithBezel(ViewGroup view, int mode, boolean bezel) {

		// Removes InfoViews that are shown over target view
		if (view == null) return null;
		// Any info views and earlier loading overlays in the target are removed first, so only one
		// overlay is shown.
		InfoView.removeInfoViews(view);
		removeExisting(view);

		LoadingOverlayView overlayView = new LoadingOverlayView(view.getContext());

		final LinearLayout bezelView = (LinearLayout) overlayView.findViewById(IdResources.mr_bezel);
		final ProgressBar progressLarge = (ProgressBar) overlayView.findViewById(IdResources.mr_progressLarge),
		                   progressSmall = (ProgressBar) overlayView.findViewById(IdResources.mr_progressSmall);
		final TextView    labelView = (TextView) overlayView.findViewById(IdResources.mr_label);

		// Set parent relative layout so that it properly positions based on style
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bezelView.getLayoutParams());
		// Centres the bezel; the bottom mode below overrides the vertical placement.
		params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		params.setMargins(0,0,0,0);

		if (mode == MODE_LABEL_BOTTOM) {
			// Clear the top alignment rule and pull to bottom
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);

			// Offset from the bottom by 1/4 of the height
			int heightOffset = 0;

			// Before the target is measured its height is 0 or 1, so a quarter of the display
			// height is used instead.
			if (view.getMeasuredHeight() <= 1) {
				WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
				if (Build.VERSION.SDK_INT > 12) {
					Point p = new Point();
					wm.getDefaultDisplay().getSize(p);
					heightOffset = Math.round(p.y * 0.25f);
				} else {
					// Deprecated but needed for backwards compatibility
					heightOffset = Math.round(wm.getDefaultDisplay().getHeight() * 0.25f);
				}
			} else {
				heightOffset = Math.round(view.getMeasuredHeight() * 0.25f);
			}

			// In bottom mode the bezel sits a quarter of the height above the bottom, e.g. 200px
			// for an 800px target.
			params.setMargins(0, 0, 0, heightOffset);

		}
		bezelView.setLayoutParams(params);

		// Add the bezel if necessary
		if (bezel) {
			Drawable background = overlayView.getResources().getDrawable(DrawableIds.mro_bezel);

			// Back compat
			if (Build.VERSION.SDK_INT < 16) {
				bezelView.setBackgroundDrawable(background);
			} else {
				bezelView.setBackground(background);
			}
		}

		// MODE_OTHER changes nothing here and keeps the inflated layout's defaults.
		if (mode == MODE_LABEL || mode == MODE_LABEL_BOTTOM) {
			labelView.setTextColor(Color.WHITE);
		} else if (mode == MODE_SPINNER) {
			labelView.setVisibility(View.GONE);
			progressSmall.setVisibility(View.GONE);
			progressLarge.setVisibility(View.VISIBLE);
		}

		// Add shadow to white loading labels
		if (bezel) labelView.setShadowLayer(0.1f, 0, 1, Color.argb(128, 0, 0, 0));

		// Render the final view
		view.addView(overlayView);

		return overlayView;
	}

	/**
	 * Removes existing loading overlay views that are already present
	 * in the specified ViewGroup.
	 */
	public static void removeExisting(ViewGroup viewGroup) {

		if (viewGroup == null) return;

		// Removes all loading overlay views present
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);
			// Exact class match; subclasses are not removed. The index steps back because removal
			// shifts later children down.
			if (view.getClass().equals(LoadingOverlayView.class)) {
				viewGroup.removeViewAt(i);
				i--;
			}
		}
	}

	/**
	 * @return The TextView associated with this LoadingOverlayView
	 */
	public TextView getLabel() {
		return (TextView) findViewById(IdResources.mr_label);
	}

	@SuppressLint("NewApi")
	public void setViewBackground(Drawable background) {
		// Back compat issue
		if (Build.VERSION.SDK_INT < 16) {
			this.setBackgroundDrawable(background);
		} else {
			this.setBackground(background);
		}
	}


}
