/*
 * Shows map navigation controls over a map and switches them between a plain map mode and a
 * directions mode. onFinishInflate finds the child views by id and routes their clicks, and
 * callbacks from the levels, callout and directions children, to a MapControlsListener. setMap,
 * setLoading and setMapOptions store state and call updateVisibility, which derives control
 * visibility, label text and label placement from mapInfo, route, routeStep and mapOptions. The
 * directions control and the callout slide by animating a layout margin from its current value to
 * 0 (shown) or minus the view's height (hidden). These setters use the child views, so they depend
 * on onFinishInflate having run.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valrorio.meridian.R;
import com.valrorio.meridian.maps.directions.DirectionsControl;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;

import java.util.HashMap;
import java.util.Map;

/**
 * A View to display various map navigation elements inside of a {@link MapView}.
 */
public class MapControls extends FrameLayout implements LevelsControl.LevelsControlListener, MapCallout.MapCalloutListener, DirectionsControl.DirectionsControlListener {

    DirectionsControl directionsControl;
    MapCallout mapCallout;

    /**
     * May be null; every click and child callback checks it before forwarding.
     */
    MapControlsListener listener;

    private LevelsControl levelsControl;
    private MapInfo mapInfo;

    /**
     * Never null: it starts with the defaults, and setMapOptions swaps a null argument for them.
     */
    private MapOptions mapOptions = MapOptions.getDefaultOptions();

    private MapButton overviewButton;
    private MapButton locationButton;
    private MapButton overflowButton;

    private MapButton accessibilityButton;
    
    private LinearLayout overflowButtonsLayout;
    private Button routeOverviewButton;
    
    private MapLabel mapLabel;

    private Route route;
    private RouteStep routeStep;

    /**
     * These flags hold the target state of the last slide, so a request for the current state
     * returns early and starts no animation.
     */
    private boolean calloutVisible = false;
    private boolean directionsControlVisible = false;

    boolean overflowButtonsVisible = false;

    /**
     * Caches groupKey to groupName, filled by resolveGroupName so levels with an empty group name
     * can still show their group's name.
     */
    private Map groupNames;

    public MapControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaches the mr_map_controls children to this view; onFinishInflate later looks them up
        // by id.
        inflater.inflate(R.layout.mr_map_controls, this);
        groupNames = new HashMap<String, String>();
    }

    /**
     * A non-empty groupName wins and is cached under its key; otherwise the cached name for that
     * key is used, else "". Example: a level with key "g" and name "Tower" stores g→Tower, and a
     * later level with key "g" and an empty name shows "Tower".
     */
    private String resolveGroupName(MapInfo mapInfo) {
        String text = "";
        if (mapInfo.groupName.length() > 0) {
            text = mapInfo.groupName;
            groupNames.put(mapInfo.groupKey, mapInfo.groupName);
        }
        else if (groupNames.containsKey(mapInfo.groupKey)) {
            text = (String) groupNames.get(mapInfo.groupKey);
        }
        return text;
    }

    /**
     * Reapplies all state-driven UI, so each setter that changes mapInfo, route, routeStep or
     * mapOptions calls it afterward.
     */
    private void updateVisibility() {
        // Map data is loaded
        if (mapInfo != null) {
            // Selected map has an overview
            if ((mapInfo.overviewKey != null) && (!mapOptions.HIDE_OVERVIEW_BUTTON)) {
                overviewButton.setVisibility(View.VISIBLE);
            }
            else {
                overviewButton.setVisibility(View.GONE);
            }

            // Selected map has levels
            if (mapInfo.groupKey == null) {
                levelsControl.setVisibility(View.GONE);
            }
            else {
                // The group is set before the selected level so the level is looked up within the
                // right group.
                levelsControl.setMapGroupKey(mapInfo.groupKey);
                levelsControl.setSelectedLevel(mapInfo.key);
                if (mapOptions.HIDE_LEVELS_CONTROL) {
                    levelsControl.setVisibility(View.GONE);
                }
                else {
                    levelsControl.setVisibility(View.VISIBLE);
                }
            }

            // Map is ready to display
            setVisibility(View.VISIBLE);
        }
        // No data is loaded
        else {
            setVisibility(View.INVISIBLE);
        }

        // In Directions mode...
        if ((route != null) && (routeStep != null)) {
            // Example: the third of five steps gives index 2 and the label "Step 3 of 5". A step
            // not in the list gives -1, so "Step 0 of 5".
            int stepIndex = route.getSteps().indexOf(routeStep);

            // In directions mode the label's left button shows a close icon; its click ends
            // directions through onEndButtonClick.
            mapLabel.getLeftButton().setIconResource(R.drawable.mr_ic_action_close);
            mapLabel.setText(String.format("Step %s of %s", stepIndex + 1, route.getSteps().size()), null);
            ((RelativeLayout.LayoutParams) mapLabel.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            ((RelativeLayout.LayoutParams) mapLabel.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

            accessibilityButton.setVisibility(mapOptions.HIDE_ACCESSIBILITY_BUTTON ? View.GONE : View.VISIBLE);
            overflowButton.setVisibility(mapOptions.HIDE_MENU_BUTTON ? View.GONE : View.VISIBLE);

            directionsControl.setRoute(route);
            directionsControl.setStepIndex(stepIndex);

            // Passing false when the option hides the controls slides them out instead.
            animateDirectionsControl(!mapOptions.HIDE_DIRECTIONS_CONTROLS, true);
            mapLabel.setVisibility(mapOptions.HIDE_STEP_LABEL ? View.GONE : View.VISIBLE);
        }
        // In non-Directions mode
        else {
            // Icon resource 0 clears the close icon in plain mode.
            mapLabel.getLeftButton().setIconResource(0);
            // With no mapInfo the label keeps whatever text it last had, such as the loading text.
            if (mapInfo != null) {
                mapLabel.setText(resolveGroupName(mapInfo), mapInfo.name);
            }
            ((RelativeLayout.LayoutParams) mapLabel.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            ((RelativeLayout.LayoutParams) mapLabel.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            accessibilityButton.setVisibility(View.GONE);
            overflowButton.setVisibility(View.GONE);
            animateDirectionsControl(false, true);
            mapLabel.setVisibility(mapOptions.HIDE_MAP_LABEL ? View.GONE : View.VISIBLE);
        }

        locationButton.setVisibility(mapOptions.HIDE_LOCATION_BUTTON ? View.GONE : View.VISIBLE);
    }


    /**
     * Slides the directions control down into view or up out of it by animating its top margin.
     */
    private void animateDirectionsControl(boolean enable, boolean animate) {
        if (directionsControlVisible == enable) {
            // Returning here keeps repeated updateVisibility calls from restarting the slide.
            return;
        }
        directionsControlVisible = enable;

        // The levels list is collapsed whenever directions appear or disappear.
        levelsControl.setExpanded(false);

        final RelativeLayout.LayoutParams directionsControlParams = (RelativeLayout.LayoutParams) directionsControl.getLayoutParams();
        if (enable) {
            // Before showing, the control is placed fully above its final spot so it slides down.
            // Before layout its height is 0, so start and end margins are both 0.
            directionsControlParams.topMargin = directionsControl.getHeight() * -1;
            directionsControl.setVisibility(View.VISIBLE);
        }

        final int endMargin = (enable) ? 0 : directionsControl.getHeight() * -1;
        // Starting from the current margin lets an interrupted slide reverse from where it is.
        // Example: height 120, showing from -120 to 0, gives -60 at interpolated time 0.5.
        final int startMargin = directionsControlParams.topMargin;
        Animation mapControlsBarAnimation = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ((RelativeLayout.LayoutParams)directionsControl.getLayoutParams()).topMargin = (int) (startMargin + (endMargin - startMargin) * interpolatedTime);
                directionsControl.requestLayout();
            }
        };
        // A duration of 0 still runs the animation, so the final margin is applied the same way.
        mapControlsBarAnimation.setDuration(animate ? 250 : 0);
        // Cancels any slide in progress so two animations never write the margin at once.
        directionsControl.clearAnimation();
        directionsControl.startAnimation(mapControlsBarAnimation);
    }

    /**
     * Set whether the overflow buttons are displayed or not.
     *
     * @param visible True if the overflow buttons should be visible
     */
    final void setOverflowButtonsVisible(boolean visible) {
        // The flag is updated at once rather than when the fade ends, so a quick second toggle
        // cancels the running fade and starts the opposite one.
        if (overflowButtonsVisible != visible) {
            Animation animation;
            if (visible) {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.mr_fade_in);
                // Fade-in makes the layout visible at its start; fade-out hides it only at its end
                // so the fade can be seen.
                animation.setAnimationListener(new OverflowAnimationListener(overflowButtonsLayout, false));
            } else {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.mr_fade_out);
                animation.setAnimationListener(new OverflowAnimationListener(overflowButtonsLayout, true));
            }

            overflowButtonsLayout.clearAnimation();
            overflowButtonsLayout.startAnimation(animation);
            overflowButtonsVisible = visible;
        }
    }

    public MapButton getAccessibilityButton() {
        return accessibilityButton;
    }

    public float getDirectionsControlHeight() {
        // Uses the measured height, which is 0 before measuring, and 0 when the control is absent.
        return directionsControl == null ? 0 : directionsControl.getMeasuredHeight();
    }

    @Override
    public void onCalloutClicked() {
        if (listener != null) listener.onCalloutClick();
    }

    @Override
    public void onDirectionsButtonClick() {
        if (listener != null) listener.onDirectionsButtonClick();
    }

    @Override
    public void onDirectionsStepChanged(int newIndex) {
        // newIndex indexes the stored route's step list directly; nothing is sent when there is no
        // route or no step list.
        if (listener != null && route != null && route.getSteps() != null) listener.onRouteStepChange(route.getSteps().get(newIndex));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each button gets its icon and click handler here; most handlers only forward to the
        // listener when one is set.
        overviewButton = (MapButton) findViewById(R.id.mr_overview_button);
        overviewButton.setIconResource(R.drawable.mr_ic_action_overview);
        overviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onOverviewMapButtonClick();
            }
        });
        levelsControl = (LevelsControl) findViewById(R.id.mr_levels_control);
        levelsControl.setListener(this);

        mapLabel = (MapLabel) findViewById(R.id.mr_map_label);
        mapLabel.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onEndButtonClick();
            }
        });

        overflowButtonsLayout = (LinearLayout) findViewById(R.id.mr_overflow_map_buttons);
        routeOverviewButton = (Button) findViewById(R.id.mr_route_overview_button);
        routeOverviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onRouteOverviewButtonClick();
                // Choosing the route overview also fades out the overflow menu it was opened from.
                setOverflowButtonsVisible(false);
            }
        });

        locationButton = (MapButton) findViewById(R.id.mr_location_button);
        locationButton.setIconResource(R.drawable.mr_ic_action_locate);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onLocationButtonClick();
            }
        });

        overflowButton = (MapButton) findViewById(R.id.mr_overflow_button);
        overflowButton.setIconResource(R.drawable.mr_ic_action_overflow);
        overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setOverflowButtonsVisible(!overflowButtonsVisible);
            }
        });

        accessibilityButton = (MapButton) findViewById(R.id.mr_accessible_button);
        accessibilityButton.setIconResource(R.drawable.mr_ic_action_accessible);
        accessibilityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            if (listener != null) listener.onAccessibilityButtonClick();
            }
        });
        // The selected state reflects MapView.isAccessible only as read at this point.
        accessibilityButton.setSelected(MapView.isAccessible(getContext()));

        mapCallout = (MapCallout) findViewById(R.id.mr_map_callout);
        mapCallout.setListener(this);

        directionsControl = (DirectionsControl) findViewById(R.id.mr_directions_control);
        directionsControl.setListener(this);

        // Any touch on the overlay closes the overflow menu; returning false leaves the touch
        // unconsumed.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                setOverflowButtonsVisible(false);
                return false;
            }
        });
    }

    @Override
    public void onLevelSelected(MapInfo info) {
        // The current route and step are kept, so picking a level during directions stays in
        // directions mode.
        setMap(info, route, routeStep);
        if (listener != null) listener.onMapChange(info);
    }

    @Override
    public void onLevelsLoaded() {
        // Once the levels list loads, the current map's level is selected again; this reads
        // mapInfo.key, so map data must already be set.
        levelsControl.setSelectedLevel(mapInfo.key);
    }

    /**
     * Uses the same margin technique as the directions control, on the bottom margin: 0 shows the
     * callout, minus its height hides it below.
     */
    public void setCalloutVisible(boolean visible, boolean animate) {
        if (calloutVisible == visible) return;
        calloutVisible = visible;

        final RelativeLayout.LayoutParams calloutParams = (RelativeLayout.LayoutParams) mapCallout.getLayoutParams();
        final int endMargin = (visible) ? 0 : mapCallout.getHeight() * -1;
        final int startMargin = calloutParams.bottomMargin;

        Animation mapCalloutAnimation = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ((RelativeLayout.LayoutParams)mapCallout.getLayoutParams()).bottomMargin = (int) (startMargin + (endMargin - startMargin) * interpolatedTime);
                mapCallout.requestLayout();
            }
        };
        mapCalloutAnimation.setDuration(animate ? 250 : 0);
        mapCallout.clearAnimation();
        mapCallout.startAnimation(mapCalloutAnimation);
    }

    public void setCalloutVisible(boolean visible, boolean animate, String calloutTitle, boolean showDirectionsArrow) {
        if (mapCallout != null) {
            // Title and arrow are applied even when visibility is unchanged, so an open callout
            // can be relabeled in place.
            mapCallout.setTitle(calloutTitle);
            mapCallout.setDirectionsButtonEnabled(showDirectionsArrow);
            setCalloutVisible(visible, animate);
        }
    }

    public void setListener(MapControlsListener listener) {
        this.listener = listener;
    }
    
    public void setLoading(boolean loading) {
    	if (loading) {
    		// Loading only replaces the label text; ending it reruns setMap with the stored state,
    		// which restores the normal label.
    		mapLabel.setText("Loading...", null);
    	}
    	else {
    		setMap(mapInfo, route, routeStep);
    	}
    }
    
    public void setMap(MapInfo mapInfo, Route route, RouteStep routeStep) {
        this.mapInfo = mapInfo;
        this.route = route;
        this.routeStep = routeStep;
        updateVisibility();
    }
    
    public void setMapOptions(MapOptions options) {
        // A null argument restores the default options instead of keeping the old ones.
        mapOptions = (options == null) ? MapOptions.getDefaultOptions() : options;
        updateVisibility();
    }

    /**
     * Shows the overflow buttons when a fade-in starts and hides them when a fade-out ends.
     */
    class OverflowAnimationListener implements Animation.AnimationListener {

        /**
         * The same layout passed in by setOverflowButtonsVisible, whose visibility this listener
         * changes.
         */
        private View overflowLayout;
        /**
         * True for a fade-out, false for a fade-in.
         */
        private boolean hideOnEnd;

        public OverflowAnimationListener(View overflowLayout, boolean hideOnEnd) {
            this.overflowLayout = overflowLayout;
            this.hideOnEnd = hideOnEnd;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (hideOnEnd) {
                // INVISIBLE rather than GONE keeps the layout's space reserved while hidden.
                overflowLayout.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (!hideOnEnd) {
                // Made visible at the start so the fade-in itself can be seen.
                overflowLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * An interface definition for a callback used with {@link MapControls}.
     */
    public interface MapControlsListener {
        /**
         * Called when the Accessible button is tapped.
         */
        void onAccessibilityButtonClick();

        /** Called when the Callout is pressed. */
        void onCalloutClick();

        /** Called when the Directions button is tapped. */
        void onDirectionsButtonClick();

        /** Called when the end button is pressed. */
        void onEndButtonClick();

        /** Called when the Location button is pressed. */
        void onLocationButtonClick();

        /** Called when a new map is selected. */
        void onMapChange(MapInfo mapInfo);

        /** Called when the Overview button is pressed. */
        void onOverviewMapButtonClick();

        /** Called when the route overview button is pressed */
        void onRouteOverviewButtonClick();

        /** Called when a direction step changes. */
        void onRouteStepChange(RouteStep routeStep);
    }
}
