/*
 * Builds an overlay on a FrameLayout with two children: a full-width row pinned to the bottom, and
 * a title bar at the top that may overlap it. The row holds compass, locate and a centred pair of
 * navigate buttons on its weighted left side, and the zoom widget on the right. Clicks on the
 * navigate, compass and locate buttons go through onClick to whichever listener is set at that
 * moment. The zoom buttons use ZoomInListener and ZoomOutListener instead, and these read the
 * package-visible zoomListener field. The constructor ends with every optional button hidden
 * except locate, click handling on, and no title.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomButton;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import meridian.app.DrawableIds;
import meridian.model.AppConfig;
import meridian.model.MapInfo;
import meridian.widget.LayoutHelper;

/**
 * Map overlay holding the zoom, navigate, compass and locate buttons and an optional title.
 */
public final class MapControlsView extends FrameLayout implements View.OnClickListener  {
	/**
	 * Taken from a ZoomButtonsController or made directly, and shown or hidden only through
	 * setControlsVisible.
	 */
	private final ZoomControls zoomControls;
	/**
	 * Holds the compass, locate and navigate buttons, so hiding it hides them all apart from the
	 * zoom widget.
	 */
	private LinearLayout extraControls;
	private ImageButton navigateLeftButton;
	private ImageButton navigateRightButton;
	private ImageButton compassButton;
	private ImageButton locateButton;
	private TextView titleView;

	/**
	 * Each listener is checked for null on every click, so a null listener makes its button do
	 * nothing.
	 */
	private NavigateListener navigateListener;
	private CompassListener compassListener;
	private LocateListener locateListener;

	/**
	 * Package-visible so the zoom click handlers can read it at click time; a listener set later
	 * is seen by handlers that are already attached.
	 */
	ZoomListener zoomListener;

	public MapControlsView(Context context) {
		super(context);

		LayoutHelper helper = new LayoutHelper(context);
		LayoutParams params;

		// This layout contains everything but the title.
		// Controls and the title are both children of this FrameLayout so that they overlap.
		LinearLayout controls = new LinearLayout(context);
		params = LayoutHelper.withGravity(helper.frameParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue()), Gravity.BOTTOM);
		controls.setLayoutParams(params);
		// With extraControls weighted 1 and the zoom widget weighted 0, the extras take all spare
		// width and push the zoom widget to the right edge.
		controls.setWeightSum(1.0f);

		// Use the ZoomButtonsController only to obtain its zoom widget
		ZoomButtonsController zoomButtonsController = new ZoomButtonsController(this);
		// The controller is kept only long enough to take its ZoomControls; it is never shown, so
		// the zoom buttons live in this layout instead.
		// (A host whose controller has no widget, as under Robolectric, gets the same widget made directly.)
		zoomControls = zoomButtonsController.getZoomControls() != null
				? (ZoomControls) zoomButtonsController.getZoomControls() : new ZoomControls(getContext());

		if (zoomControls != null) {
			// Unparent the zoom widget so it can be placed in this layout
			ViewParent parent = zoomControls.getParent();
			// A view that still has a parent cannot be added to another ViewGroup, because addView
			// throws, so it is detached first.
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(zoomControls);
			}

			// The casts assume the first child is zoom-out and the second is zoom-in; a child that
			// is not a ZoomButton throws ClassCastException here.
			ZoomButton zoomOut = (ZoomButton) zoomControls.getChildAt(0);
			ZoomButton zoomIn = (ZoomButton) zoomControls.getChildAt(1);

			// getChildAt returns null for a missing index, so a widget with fewer than two
			// children makes construction fail.
			if ((zoomIn != null) && (zoomOut != null)) {
				// Replacing the click listeners sends zoom clicks to this view's zoomListener
				// rather than to the controller.
				zoomIn.setOnClickListener(new ZoomInListener(this));
				zoomOut.setOnClickListener(new ZoomOutListener(this));
			} else {
				throw new RuntimeException("No zoom buttons something went horribly wrong!");
			}

			// A weight of 0 keeps the zoom widget at its natural width inside the row.
			zoomControls.setLayoutParams(LayoutHelper.alignRight(helper.linearParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue(), 0f)));
			zoomControls.setPadding(0, 0, 0, 0);

			// Remove the bottom padding of the zoom-in button
			zoomIn.setPadding(zoomIn.getPaddingLeft(), zoomIn.getPaddingTop(), zoomIn.getPaddingRight(), 0);

			zoomOut.setBackgroundResource(DrawableIds.mro_btn_zoom_down);
			zoomIn.setBackgroundResource(DrawableIds.mro_btn_zoom_up);

			// Make some buttons
			navigateLeftButton = new ImageButton(context);
			navigateRightButton = new ImageButton(context);
			compassButton = new ImageButton(context);
			locateButton = new ImageButton(context);

			locateButton.setBackgroundResource(DrawableIds.mro_btn_location);

			// Holds the navigate buttons, centred
			FrameLayout navigateLayout = new FrameLayout(context);
			// A weight of 1 lets the navigate area fill the space that compass and locate leave,
			// so the centred buttons sit in the middle of that space.
			navigateLayout.setLayoutParams(helper.linearParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue(), 1f));

			LinearLayout navigateButtons = new LinearLayout(context);
			params = helper.frameParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue());
			params = LayoutHelper.withGravity(params, Gravity.CENTER);
			navigateButtons.setLayoutParams(params);

			navigateLayout.setForegroundGravity(Gravity.CENTER);
			navigateLayout.addView(navigateButtons);

			navigateRightButton.setLayoutParams(helper.linearParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue(), 0f));
			navigateLeftButton.setLayoutParams(helper.linearParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue(), 0f));
			// The explicit indices put the left button before the right one.
			navigateButtons.addView(navigateLeftButton, 0);
			navigateButtons.addView(navigateRightButton, 1);

			// Everything but the zoom buttons
			extraControls = new LinearLayout(context);
			extraControls.setLayoutParams(helper.linearParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue(), 1f));
			// The 5 dp right padding keeps a gap between the extras and the zoom widget.
			extraControls.setPadding(0, 0, helper.dpToPx(5f), 0);

			// add controls to view and add view to container, then add title to container
			controls.addView(extraControls);
			// The order in which views are added sets the left-to-right order: extras first, zoom
			// last.
			controls.addView(zoomControls);
			addView(controls);

			// add starting controls
			LinearLayout.LayoutParams buttonParams = helper.linearParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue(), 0f);
			buttonParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			buttonParams.leftMargin = meridian.util.AppConfig.dpToPx(1);
			buttonParams.bottomMargin = meridian.util.AppConfig.dpToPx(1);
			compassButton.setLayoutParams(buttonParams);
			locateButton.setLayoutParams(buttonParams);

			extraControls.addView(compassButton);
			extraControls.addView(locateButton);
			extraControls.addView(navigateLayout);

			// Title at the top, controls at the bottom, overlap intentional
			titleView = new TextView(context);
			// The title is added after the controls, so it is drawn above them where they overlap.
			params = LayoutHelper.withGravity(helper.frameParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue()), Gravity.TOP | Gravity.CENTER_HORIZONTAL);

			titleView.setLayoutParams(params);
			titleView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, meridian.util.AppConfig.getDefaultFontSize());
			// An alpha of 0xc0 gives a white background about 75% opaque behind dark gray text.
			titleView.setBackgroundColor(0xc0ffffff);
			titleView.setTextColor(0xff333333);
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
			titleView.setPadding(meridian.util.AppConfig.dpToPx(7), meridian.util.AppConfig.dpToPx(3), meridian.util.AppConfig.dpToPx(7), meridian.util.AppConfig.dpToPx(3));
			// The title is kept to a single line, and overflow is cut with an ellipsis at the end.
			titleView.setSingleLine();
			titleView.setMaxLines(1);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			addView(titleView);

			// Reset everything
			setNavigateButtons(0);
			setCompassButton(0);
			setIgnoringInteractionEvents(false);
			setTitle(null);
		}
	}

	/**
	 * Clears all four listeners and hides the zoom widget and the extras; the button modes, title
	 * and click wiring stay as they are.
	 */
	public final void reset() {
		setOnZoomListener(null);
		setOnCompassListener(null);
		setOnLocateListener(null);
		setOnNavigateListener(null);
		setControlsVisible(false);
	}

	@Override
	public final void onClick(View v) {
		// A navigate click with no navigateListener set falls through to the later branches, whose
		// identity checks fail, so nothing happens.
		if ((navigateListener != null) && ((v == navigateRightButton) || (v == navigateLeftButton))) {
			navigateListener.onNavigate(v == navigateRightButton);
		} else if ((compassListener != null) && (v == compassButton)) {
			compassListener.onCompassTap();
		} else if ((locateListener != null) && (v == locateButton)) {
			locateListener.onLocateTap();
		}
	}

	/**
	 * Mode 0 hides the compass; mode 1 shows it with the compass image; any other value shows it
	 * with the tilt image. For example, mode 2 gives a visible tilted compass and a hidden locate
	 * button.
	 */
	public final void setCompassButton(int mode) {
		compassButton.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
		compassButton.setBackgroundResource(mode == 1 ? DrawableIds.mro_btn_compass : DrawableIds.mro_btn_compass_tilt);

		// The locate button is only offered when some location source is configured
		boolean gps = false;
		
		AppConfig config = AppConfig.getInstance();
		
		// Location sources are checked in order: any access point, then a non-empty location
		// server, then any map with location enabled and a non-identity transform. The first match
		// ends the search.
		if (config.accessPoints.size() > 0) {
			gps = true;
		} else if ((config.locationServer != null) && (config.locationServer.length() > 0)) {
			gps = true;
		} else {
			for (MapInfo map : config.maps.values()) {
				if (map.locationEnabled && !map.transform.isIdentity()) {
					gps = true;
					break;
				}
			}
		}

		// Locate and compass never show together: locate appears only in mode 0, and only if a
		// source was found.
		if (gps) {
			locateButton.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
		} else {
			locateButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the zoom widget and the extras together; setExtraControlsVisible can show the extras
	 * again on their own.
	 */
	public final void setControlsVisible(boolean controlsVisible) {
		zoomControls.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
		setExtraControlsVisible(controlsVisible);
	}

	public final void setExtraControlsVisible(boolean extraControlsVisible) {
		extraControls.setVisibility(extraControlsVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only these four buttons lose their handler; the zoom buttons keep their listeners and stay
	 * active.
	 */
	public final void setIgnoringInteractionEvents(boolean ignoring) {
		navigateLeftButton.setOnClickListener(ignoring ? null : this);
		navigateRightButton.setOnClickListener(ignoring ? null : this);
		compassButton.setOnClickListener(ignoring ? null : this);
		locateButton.setOnClickListener(ignoring ? null : this);
	}

	/**
	 * Mode 0 hides both buttons and any other value shows them. Mode 2 uses the prev/next images
	 * and other modes use down/up; mode 1, for example, gives visible down/up buttons.
	 */
	public final void setNavigateButtons(int mode) {
		navigateLeftButton.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
		navigateRightButton.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
		navigateLeftButton.setBackgroundResource(mode == 2 ? DrawableIds.mro_btn_prev_down : DrawableIds.mro_btn_down);
		navigateRightButton.setBackgroundResource(mode == 2 ? DrawableIds.mro_btn_next_up : DrawableIds.mro_btn_up);
	}

	/**
	 * A disabled button does not deliver clicks, so onClick never sees it.
	 */
	public final void setNavigateLeftEnabled(boolean enabled) {
		navigateLeftButton.setEnabled(enabled);
	}

	public final void setNavigateRightEnabled(boolean enabled) {
		navigateRightButton.setEnabled(enabled);
	}

	public final void setOnCompassListener(CompassListener compassListener) {
		this.compassListener = compassListener;
	}

	public final void setOnLocateListener(LocateListener locateListener) {
		this.locateListener = locateListener;
	}

	public final void setOnNavigateListener(NavigateListener navigateListener) {
		this.navigateListener = navigateListener;
	}

	public final void setOnZoomListener(ZoomListener zoomListener) {
		this.zoomListener = zoomListener;
	}

	/**
	 * Null hides the title bar, while an empty string still shows its padded, tinted background.
	 */
	public final void setTitle(String title) {
		if (title != null) {
			titleView.setText(title);
			titleView.setVisibility(VISIBLE);
		} else {
			titleView.setVisibility(GONE);
		}
	}
}
