/*
 * Shows one map image inside a zoomable, rotatable container, with placemark markers, route
 * destination and current-location markers layered over it, and animates between maps behind a
 * colored curtain. showMap and showStep choose the map and size every layer to the map plus
 * padding on each side. onLayout then sets the minimum zoom and, if asked, centers the whole map.
 * Location broadcasts, the orientation sensor and the zoom view's scroll and zoom callbacks feed
 * setLocation, applyHeading and updateOverlays. The static helpers take the view as an argument so
 * helper classes can drive each step of a transition. release() must be called to unregister the
 * receiver and the sensor listener.
 */
package meridian.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import meridian.routing.RouteStep2;
import meridian.location.LocationEstimate;
import meridian.location.LocationHelper;
import meridian.model.AppConfig;
import meridian.model.MapInfo;
import meridian.model.Placemark2;
import meridian.util.RectUtils;
import meridian.util.ResourceUtils;

public class MapView extends FrameLayout
implements SensorEventListener, ScrollZoomListener, ZoomListener {

    static final String TAG = MapView.class.getSimpleName();

    /**
     * Both are set in onLayout to the smaller side of zoomView and passed to every zoomToRect
     * call.
     */
    public int baseSize, fitSize;
    /**
     * needsCenter asks onLayout to zoom to the full map once and is then cleared; needsLayout
     * forces the onLayout work even when the bounds did not change.
     */
    private boolean needsCenter, needsLayout;
    private boolean useHeading;
    /**
     * Heading in radians as last applied to rotatingContainer; setStepHeading animates from this
     * value.
     */
    private float heading;
    private RouteStep2 step;

    /**
     * Pixels of margin on each side of the map content, so map coordinates are shifted by this
     * much; a 1000x800 map gives 1150x950 content.
     */
    public int padding = 75;

    static final float[] tmpPoint = new float[2];

    public MapInfo map;

    /**
     * Receives accept(placemark) when a touch ends on a marker, otherwise onReady.
     */
    MapCallbacks listener;
    /**
     * Placemark load in flight; onPlacemarksLoaded and clearPendingTask reset it to null.
     */
    LoadPlacesTask pendingTask;
    /**
     * Set by animateToMap and cleared by finishTransition; while set, dispatchTouchEvent passes no
     * touches on.
     */
    boolean interactionBlocked;
    private BroadcastReceiver locationReceiver;
    private Runnable layoutCallback;
    /**
     * Icon name to tinted drawable, built once per name in updatePlacemarks and kept for the life
     * of the view.
     */
    private Map drawableCache;

    private OnClickListener clickListener;
    /**
     * Chosen by animateToMap and read by setCurtainAlpha.
     */
    private int curtainColor;

    private MapImageView mapImage;
    AnnotationLayout placemarkLayer;
    ControlsLayout overlayLayer;
    private DotMarkerView locationMarker;
    private LocationMarkerView locationCenterMarker;
    private PopupPointerImageView destinationMarker;

    MapControlsView buttonsLayout;

    RotatableFrameLayout rotatingContainer;
    public ZoomScrollView zoomView;
    View curtain;

    /**
     * Overlay layer, both location markers and the destination marker start hidden until a map,
     * fix or step makes them visible.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        layoutCallback = new MapViewRefresher(this);
        locationReceiver = new MapReceiver(this);
        clickListener = new MapClickListener(this);

        rotatingContainer = new RotatableFrameLayout(context);
        rotatingContainer.setClipChildren(false);

        zoomView = new ZoomScrollView(context);
        zoomView.setClipChildren(false);
        zoomView.setMaxZoom(meridian.util.AppConfig.maxZoom);
        zoomView.setScrollZoomViewListener(this);

        mapImage = new MapImageView(context);

        placemarkLayer = new AnnotationLayout(this, context);
        overlayLayer = new ControlsLayout(this, context);
        overlayLayer.setVisibility(View.INVISIBLE);

        locationMarker = new DotMarkerView(context);
        locationMarker.setVisibility(View.INVISIBLE);

        locationCenterMarker = new LocationMarkerView(context);
        locationCenterMarker.setVisibility(View.INVISIBLE);

        destinationMarker = new PopupPointerImageView(this.getContext());
        destinationMarker.setOnClickListener(clickListener);
        destinationMarker.setVisibility(View.GONE);

        curtain = new View(context);
        curtain.setVisibility(View.GONE);

        // Later children draw above earlier ones, so the accuracy marker sits over the icon
        // overlay, which sits over the image; all three scroll and zoom together.
        zoomView.addView(mapImage);
        zoomView.addView(overlayLayer);
        zoomView.addView(locationMarker);

        rotatingContainer.addView(zoomView);

        // placemarkLayer and curtain sit outside rotatingContainer, so they neither rotate nor
        // scale with the map; the curtain covers everything except the buttons added after it.
        this.addView(rotatingContainer);
        this.addView(placemarkLayer);
        this.addView(curtain);

        buttonsLayout = new MapControlsView(context);
        buttonsLayout.setOnZoomListener(this);
        this.addView(buttonsLayout);

        drawableCache = new HashMap();

        final IntentFilter filter = new IntentFilter();
        filter.addAction("meridian.LocationUpdated");
        // This registration lasts until release() unregisters it.
        context.registerReceiver(locationReceiver, filter);
    }

    @SuppressLint("NewApi")
    private void applyHeading(float headingRad, boolean relative) {
        if (map != null) {
            if (relative)
                headingRad += Math.toRadians(360f - map.heading);
            heading = headingRad;
            rotatingContainer.setRotation(headingRad);
        }
    }

    /**
     * Picks a transition and curtain color. Maps in the same non-empty group zoom by zoomLevel, so
     * going from level 2 to 3 gives "zoomOut" and the current map shrinks to half size while the
     * curtain fades in over 500 ms. A floor change gives "zoomIn" when the new floor is higher, on
     * a black curtain. Every other case fades.
     */
    private void animateToMap(MapInfo newMap, Runnable callback) {
        String transition;
        // An empty groupId never matches, so such maps fall through to the floor or fade cases.
        if ((map != null && map.groupId.length() > 0) && (newMap.groupId.equals(map.groupId))) {
            curtainColor = map.backgroundColor.length() > 0 ? Color.parseColor(map.backgroundColor) : Color.BLACK;
            if (newMap.zoomLevel > map.zoomLevel)
                transition = "zoomOut";
            else if (newMap.zoomLevel < map.zoomLevel)
                transition = "zoomIn";
            else
                transition = "fade";
        } else if ((map != null) && (newMap.floor != map.floor)) {
            curtainColor = Color.BLACK;
            transition = (newMap.floor > map.floor) ? "zoomIn" : "zoomOut";
        } else if (map != null) {
            curtainColor = map.backgroundColor.length() > 0 ? Color.parseColor(map.backgroundColor) : Color.BLACK;
            transition = "fade";
        } else {
            curtainColor = Color.BLACK;
            transition = "fade";
        }
        // Touches and the buttons stay blocked until finishTransition.
        interactionBlocked = true;
        buttonsLayout.setIgnoringInteractionEvents(true);
        // Comparing with == works because transition only ever holds the string literals assigned
        // above, which are interned.
        float endScale = transition == "zoomOut" ? 0.5f : (transition == "zoomIn" ? 1.5f : 1.0f);
        // The curtain is made transparent before it becomes visible, so it does not flash at the
        // previous alpha.
        setCurtainAlpha(0f);
        curtain.setVisibility(View.VISIBLE);
        this.clearAnimation();
        CurtainScaleAnimation show = new CurtainScaleAnimation(this);
        show.startAlpha = 0.0f;
        show.endAlpha = 1.0f;
        show.startScale = 1.0f;
        show.endScale = endScale;
        show.setDuration(500);
        Log.d("TESTING", "Starting animation");
        show.setAnimationListener(new AnimationEndCallback(this, transition, callback, endScale));
        this.startAnimation(show);
    }

    /**
     * Applies an absolute heading in radians, without the map's heading offset.
     */
    static void rotateTo(MapView view, float headingRad) {
        view.applyHeading(headingRad, false);
    }

    // Called once the curtain covers the map: switches the map and starts revealing it.
    static void completeTransition(MapView view, String transition, Runnable callback) {
        // The start scale mirrors the end scale of the covering animation: a zoomOut that shrank
        // to 0.5 reveals the new map growing from 1.5 back to 1, so the motion keeps its
        // direction.
        float startScale;
        if (transition == "zoomOut")
            startScale = 1.5f;
        else if (transition == "zoomIn")
            startScale = 0.5f;
        else
            startScale = 1.0f;
        view.setMapScale(startScale);
        // The scale is set before the callback switches maps, so the new map first appears at the
        // start scale. The reveal begins 250 ms later on a Handler bound to the calling thread's
        // looper.
        callback.run();
        new Handler().postDelayed(new CurtainHideRunnable(view, startScale), 250);
    }

    /**
     * Loaded placemarks reach the shared config only when autoLoadPlaces is on; the rebuild then
     * reads whatever the config holds for this map.
     */
    static void onPlacemarksLoaded(MapView view, List placemarks) {
        if (AppConfig.getInstance().site.autoLoadPlaces)
            AppConfig.getInstance().addPlacemarks(placemarks);
        view.updatePlacemarks();
        view.requestLayout();
        view.pendingTask = null;
    }

    static void refreshLocation(MapView view) {
        view.setLocation(false);
    }

    /**
     * Reverses the covering animation: alpha 1 to 0 and scale from startScale back to 1 over 500
     * ms. clearAnimation stops any animation still running on the view.
     */
    static void hideCurtain(MapView view, float startScale) {
        CurtainScaleAnimation hide = new CurtainScaleAnimation(view);
        hide.startAlpha = 1.0f;
        hide.endAlpha = 0.0f;
        hide.startScale = startScale;
        hide.endScale = 1.0f;
        hide.setDuration(500);
        hide.setAnimationListener(new CurtainHiddenListener(view));
        view.clearAnimation();
        view.startAnimation(hide);
    }

    static void showLocation(MapView view) {
        view.setLocation(true);
    }

    static void clearPendingTask(MapView view) {
        view.pendingTask = null;
    }

    /**
     * Two passes over the map's placemarks. The first adds a MarkerView to placemarkLayer for each
     * visible placemark with a count or a label. The second, only in the standard UI, adds an icon
     * ImageView to overlayLayer for each visible placemark whose icon is not "generic". Only
     * placemarkLayer is cleared here; showMap clears overlayLayer before calling this.
     */
    final void updatePlacemarks() {
        placemarkLayer.removeAllViews();
        List placemarks = getMapPlacemarks();
        Iterator labelIterator = placemarks.iterator();
        do {
            if (!labelIterator.hasNext())
                break;
            Placemark2 placemark = (Placemark2) labelIterator.next();
            if (!placemark.hidden && (placemark.count > 0 || placemark.label.length() > 0)) {
                MarkerView marker = new MarkerView(this.getContext());
                android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(marker.getLayoutParams());
                marker.setLayoutParams(params);
                marker.setPlacemark(placemark);
                placemarkLayer.addView(marker);
            }
        } while (true);
        if (AppConfig.getInstance().standardUi) {
            Iterator iconIterator = placemarks.iterator();
            do {
                if (!iconIterator.hasNext())
                    break;
                Placemark2 placemark = (Placemark2) iconIterator.next();
                if (!placemark.hidden && !placemark.iconName.equals("generic")) {
                    String iconName = placemark.iconName;
                    Drawable drawable = (Drawable) drawableCache.get(iconName);
                    // A failed icon load is not cached, so it is tried again on the next rebuild.
                    if (drawable == null) {
                        Bitmap bitmap = ResourceUtils.loadIconBitmap(this.getContext(), iconName);
                        if (bitmap != null) {
                            // ac is the icon filled with the accent color, since SRC_IN keeps only
                            // the icon's alpha. sh is the icon shifted down 1 pixel and filled
                            // white, with ac drawn on top, leaving a white one-pixel edge under
                            // the tinted icon. Only sh is kept, in the drawable.
                            Bitmap sh = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                            Bitmap ac = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                            Canvas canvasTinted = new Canvas(ac);
                            Paint paint = new Paint();
                            canvasTinted.drawBitmap(bitmap, 0.0F, 0.0F, paint);
                            canvasTinted.drawColor(AppConfig.getInstance().theme.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                            Canvas canvasShadow = new Canvas(sh);
                            canvasShadow.drawBitmap(bitmap, 0.0F, 1.0F, paint);
                            canvasShadow.drawColor(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
                            canvasShadow.drawBitmap(ac, 0.0F, 0.0F, paint);
                            drawable = new BitmapDrawable(this.getResources(), sh);
                            bitmap.recycle();
                            ac.recycle();
                            drawableCache.put(iconName, drawable);
                        }
                    }
                    if (drawable != null) {
                        ImageView marker = new ImageView(this.getContext());
                        marker.setImageDrawable(drawable);
                        int width = drawable.getIntrinsicWidth();
                        int height = drawable.getIntrinsicHeight();
                        // Centers the icon on the padded placemark point: padding 75, x 200 and
                        // width 31 give 75 + 200 - 15 = 260, since width / 2 truncates.
                        int offsetX = Math.round(((float) padding + placemark.x) - (float) (width / 2));
                        int offsetY = Math.round(((float) padding + placemark.y) - (float) (height / 2));
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                        params.leftMargin = offsetX;
                        params.topMargin = offsetY;
                        marker.setLayoutParams(params);
                        overlayLayer.addView(marker);
                    }
                }
            } while (true);
        }
        // removeAllViews above also removed these two markers; re-adding them last puts them above
        // the placemark markers.
        placemarkLayer.addView(locationCenterMarker);
        placemarkLayer.addView(destinationMarker);
    }

    /**
     * Requires map to be set, because it reads map.id.
     */
    private List getMapPlacemarks() {
        return AppConfig.getInstance().getPlacemarksByGroup(map.id);
    }

    /**
     * Undoes the blocking started in animateToMap and removes the curtain from layout.
     */
    static void finishTransition(MapView view) {
        view.curtain.setVisibility(View.GONE);
        view.interactionBlocked = false;
        view.buttonsLayout.setIgnoringInteractionEvents(false);
    }

    final void setCurtainAlpha(float alpha) {
        // Alpha 0 to 1 maps to 0 to 254, so 0.5 gives 127 and a full curtain stays 254.
        curtain.setBackgroundColor(Color.argb((int) (254f * alpha), Color.red(curtainColor), Color.green(curtainColor), Color.blue(curtainColor)));
    }

    /**
     * With no current fix, both markers keep their state. A debug fix or an empty projected rect
     * hides both.
     */
    final void setLocation(boolean showLocation) {
        LocationEstimate estimate = LocationHelper.getCurrentFix(null);
        if (estimate != null) {
            RectF mapRect = estimate.projectTo(this.map);
            if (!LocationHelper.debug && !mapRect.isEmpty()) {
                locationCenterMarker.setVisibility(View.VISIBLE);
                // The center marker takes unpadded map coordinates; the accuracy marker below
                // lives in zoomView content, so its rect is shifted by padding.
                locationCenterMarker.x = mapRect.centerX();
                locationCenterMarker.y = mapRect.centerY();
                updateOverlays();
                RectF rect = new RectF(mapRect);
                rect.offset(padding, padding);
                // The accuracy marker shows only when the rect's smaller side exceeds 60 pixels: a
                // 100x80 rect at (10,20) becomes (85,95), size 80, and is shown.
                int size = Math.round(Math.min(rect.width(), rect.height()));
                if (size > 60) {
                    android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) locationMarker.getLayoutParams();
                    params.height = size;
                    params.width = size;
                    params.leftMargin = Math.round(rect.left);
                    params.topMargin = Math.round(rect.top);
                    params.gravity = Gravity.LEFT | Gravity.TOP;
                    locationMarker.setVisibility(View.VISIBLE);
                } else {
                    locationMarker.setVisibility(View.INVISIBLE);
                }
                locationMarker.requestLayout();
                zoomView.invalidate();
                return;
            } else {
                locationMarker.setVisibility(View.INVISIBLE);
                locationCenterMarker.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Scales the rotating container and then rechecks whether overlays should show.
     */
    final void setMapScale(float zoom) {
        rotatingContainer.setScale(zoom);
        updateOverlays();
    }

    /**
     * With animation the target is moved by whole turns to within half a turn of the current
     * heading: heading 0.2 and target 6.0 give 6.0 - 6.283 = -0.283, a turn of 0.483 instead of
     * 5.8. The move runs over 333 ms. Nothing happens when no step is set.
     */
    private void setStepHeading(boolean animate) {
        if (step != null) {
            float targetHeading = step.getRotation();
            if (animate) {
                double direction = targetHeading > this.heading ? -Math.PI * 2d : Math.PI * 2d;
                // Bring the target within half a turn of the current heading
                for (; Math.abs(heading - targetHeading) > Math.PI; targetHeading = (float) ((double) targetHeading + direction))
                    ;
                ValueAnimation anim = new ValueAnimation(this);
                anim.startValue = heading;
                anim.endValue = targetHeading;
                anim.setDuration(333);
                this.startAnimation(anim);
            } else {
                applyHeading(targetHeading, false);
            }
        }
    }

    /**
     * Leaves buttonsLayout null, so the view must not be shown or animated again afterwards.
     */
    public final void release() {
        setUseHeading(false);
        if (buttonsLayout != null)
            buttonsLayout.reset();
        buttonsLayout = null;
        if (mapImage != null) {
            MapImageView image = mapImage;
            // The drawable is cleared before its bitmaps are recycled, so the ImageView does not
            // draw a recycled bitmap.
            image.setImageDrawable(null);
            if (image.bitmap != null)
                image.bitmap.recycle();
            if (image.renderedBitmap != null)
                image.renderedBitmap.recycle();
        }
        try {
            // unregisterReceiver throws if the receiver is not registered, for example on a second
            // release.
            this.getContext().unregisterReceiver(locationReceiver);
        } catch (Exception err) {
            Log.e(TAG, "Error", err);
        }
    }

    /**
     * Does nothing for a null map or for one whose id matches the current one ignoring case,
     * unless that id is empty. With animation, the switch is deferred to animateToMap with a
     * runnable for the new map.
     */
    public final void showMap(MapInfo newMap, boolean withAnimation) {
        if (newMap != null) {
            if (map == null || !newMap.id.equalsIgnoreCase(map.id) || newMap.id.length() <= 0) {
                Log.d("TESTING", "Set map: " + newMap.name + " animate: " + withAnimation);
                if (withAnimation) {
                    animateToMap(newMap, new MapPlacementRunnable(this, newMap));
                    return;
                }
                map = newMap;
                // Places are loaded only with autoLoadPlaces on, a non-empty id, and no placemarks
                // for this map in the config yet.
                if (AppConfig.getInstance().site.autoLoadPlaces && map.id.length() > 0 && getMapPlacemarks().size() == 0) {
                    pendingTask = new LoadPlacesTask(this);
                    pendingTask.execute(new MapInfo[]{map});
                }
                android.widget.FrameLayout.LayoutParams fill = new android.widget.FrameLayout.LayoutParams(map.width + padding * 2, map.height + padding * 2);
                setBackgroundColor(map.backgroundColor.length() > 0 ? meridian.util.AppConfig.shade(Color.parseColor(map.backgroundColor)) : Color.BLACK);
                mapImage.setMap(map);
                mapImage.setLayoutParams(fill);
                mapImage.setScaleType(ImageView.ScaleType.CENTER);
                overlayLayer.setLayoutParams(new android.widget.FrameLayout.LayoutParams(fill.width, fill.height, fill.gravity));
                overlayLayer.removeAllViews();
                zoomView.setContentWidth(map.width + padding * 2);
                zoomView.setContentHeight(map.height + padding * 2);
                updatePlacemarks();
                // Centering is skipped when a step is shown, so it does not override the zoom
                // showStep sets.
                needsCenter = map != null && step == null;
                needsLayout = true;
                super.requestLayout();
                placemarkLayer.setVisibility(View.GONE);
                return;
            }
        }
    }

    /**
     * step is assigned before setMap, so showMap sees it and skips centering. Step bounds grow by
     * a quarter of their size on each side and then by padding: 200x100 at (100,100) becomes
     * (50,75)-(350,225), then (125,150)-(425,300).
     */
    public final void showStep(RouteStep2 newStep, boolean withAnimation) {
        this.step = newStep;
        MapInfo targetMap = AppConfig.getInstance().maps.get(this.step.getMapId());
        destinationMarker.setDestination(this.step.destination);
        if (!withAnimation || map == null || targetMap.id.equals(map.id)) {
            setMap(targetMap);
            RectF rect = this.step.getBounds();
            rect.inset(-rect.width() / 4f, -rect.height() / 4f);
            rect.offset(padding, padding);
            zoomView.zoomToRect(rect, withAnimation, baseSize, fitSize);
            if (!useHeading)
                setStepHeading(withAnimation);
            updateOverlays();
            mapImage.setStep(step);
            // The destination marker shows only for a valid step whose destination lies on the
            // current map.
            destinationMarker.setVisibility(step.isValid() && step.destination.mapId.equals(map.id) ? View.VISIBLE : View.GONE);
        } else {
            animateToMap(targetMap, new MapTargetRunnable(this, newStep));
        }
    }

    @Override
    public final void onZoom(boolean zoomIn) {
        ZoomScrollView zv = zoomView;
        float startZoom = zv.zoom;
        float startX = zv.scrollOffsetX;
        float startY = zv.scrollOffsetY;
        float targetZoom = zv.clampZoom(zv.zoom * (zoomIn ? ZoomScrollView.ZOOM_STEP : 1.0f / ZoomScrollView.ZOOM_STEP));
        // Apply the target zoom temporarily to find the matching scroll position
        zv.zoom = targetZoom;
        float factor = targetZoom / startZoom;
        float centerX = (float) (zv.getWidth() / 2) + zv.scrollOffsetX;
        float centerY = (float) (zv.getHeight() / 2) + zv.scrollOffsetY;
        zv.scrollToClamped((factor * centerX) - centerX + zv.scrollOffsetX, (factor * centerY) - centerY + zv.scrollOffsetY);
        float endZoom = zv.zoom;
        float endX = zv.scrollOffsetX;
        float endY = zv.scrollOffsetY;
        zv.zoom = startZoom;
        zv.scrollToClamped(startX, startY);
        zv.clearAnimation();
        ZoomAnimation anim = new ZoomAnimation(zv);
        anim.fromZoom = startZoom;
        anim.toZoom = endZoom;
        anim.fromScrollX = startX;
        anim.toScrollX = endX;
        anim.fromScrollY = startY;
        anim.toScrollY = endY;
        anim.setDuration(333);
        zv.startAnimation(anim);
    }

    /**
     * Overlays show above zoom 0.7. The fade starts only when the wanted state differs from
     * overlayLayer.enabled and no fade is running. Clearing lastTouched means any scroll or zoom
     * cancels a pending marker tap.
     */
    public final void updateOverlays() {
        Boolean visible = zoomView.getZoom() > 0.7d;
        if (!visible.equals(!overlayLayer.enabled) && overlayLayer.getAnimation() == null) {
            Animation anim = new AlphaAnimation(visible.booleanValue() ? 0.0f : 1.0f, visible.booleanValue() ? 1.0f : 0.0f);
            anim.setDuration(500);
            anim.setAnimationListener(new OverlayAnimationListener(this));
            overlayLayer.setAnimation(anim);
            anim.start();
        }
        placemarkLayer.requestLayout();
        locationMarker.setScale(zoomView.getZoom());
        MarkerView.lastTouched = null;
    }

    @Override
    public final void onScrolled() {
        invalidate();
        updateOverlays();
    }

    @Override
    public final void onZoomChanged() {
        invalidate();
        updateOverlays();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled;
        // Returning false during a transition leaves the gesture unconsumed, and no child receives
        // it.
        if (interactionBlocked)
            handled = false;
        else {
            // A new touch clears the previously touched marker before children handle the event,
            // and a drag that starts on the map pans it: the views holding it (the home pager) leave it be.
            if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                MarkerView.lastTouched = null;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            handled = super.dispatchTouchEvent(ev);
        }
        return handled;
    }

    @Override
    public final void onTouchEnd() {
        Log.d(TAG, "onScrollZoomViewClick");
        if (listener != null && MarkerView.lastTouched != null)
            listener.accept(MarkerView.lastTouched.getPlacemark());
        else if (listener != null)
            listener.onReady();
    }

    public MapControlsView getMapButtonsLayout() {
        return buttonsLayout;
    }

    public MapImageView getMapImageView() {
        return mapImage;
    }

    public MapCallbacks getMapViewListener() {
        return listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (needsLayout || changed) {
            needsLayout = false;
            baseSize = fitSize = Math.min(zoomView.getWidth(), zoomView.getHeight());
            if (map != null) {
                RectF mapRect = map.getBounds();
                RectUtils.fit(mapRect, new RectF(0.0F, 0.0F, (float) zoomView.getWidth(), (float) zoomView.getHeight()));
                float scale = mapRect.width() / (float) map.width;
                zoomView.setMinZoom(Math.min(1.0F, scale));
                if (needsCenter) {
                    RectF rect = map.getBounds();
                    rect.offset(padding, padding);
                    zoomView.zoomToRect(rect, false, baseSize, fitSize);
                    needsCenter = false;
                }
            }
            // layoutCallback runs after this layout pass completes.
            post(layoutCallback);
            if (ZoomScrollView.DEBUG) {
                int width = right - left;
                Log.d(TAG, (new StringBuilder()).append("MAP VIEW LAYOUT at ").append(width).toString());
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        applyHeading((float) Math.toRadians(-event.values[0]), true);
        invalidate();
        updateOverlays();
    }

    public void setMap(MapInfo newMap) {
        showMap(newMap, false);
    }

    public void setMapViewListener(MapCallbacks listener) {
        this.listener = listener;
    }

    public void setStep(RouteStep2 newStep) {
        showStep(newStep, false);
    }

    /**
     * Acts only on a change. Switching on registers for orientation updates at game rate;
     * switching off unregisters and animates back to the step's heading.
     */
    public void setUseHeading(boolean newUseHeading) {
        if (useHeading != newUseHeading) {
            useHeading = newUseHeading;
            SensorManager sensorService = (SensorManager) this.getContext().getSystemService(Context.SENSOR_SERVICE);
            Sensor magnetic = sensorService.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            if (newUseHeading)
                sensorService.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_GAME);
            else {
                sensorService.unregisterListener(this);
                setStepHeading(true);
            }
        }
    }
}
