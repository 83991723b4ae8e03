/*
 * Hosts an SVG map inside a frame, together with a watermark, a fade cover and zoom controls, and
 * places location, destination and placemark markers on the map's overlay manager. It serves as
 * the map view's responder, as the controls' zoom listener and as the cache callback for placemark
 * queries. setMap swaps the map and may request placemarks; parse and isValid then turn the reply
 * into placemarks and rebuild the overlays. Orientation readings are buffered and averaged into a
 * heading that rotates the map. resume and pause must be called in pairs, since they start and
 * stop loading and register and unregister the location receiver; destroy releases the views and
 * cached bitmaps.
 */
package meridian.view;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import meridian.ScaleMode;
import meridian.DisplayMode;
import meridian.MarkerStyle;
import meridian.PanelLayoutParams;
import meridian.cache.ApiHelper;
import meridian.cache.ApiResponse;
import meridian.cache.CacheCallback;
import meridian.cache.ResponseParseException;
import meridian.cache.RequestInProgressException;
import meridian.gesture.TileOverlay;
import meridian.location.LocationEstimate;
import meridian.location.LocationHelper;
import meridian.model.AppConfig;
import meridian.model.MapInfo;
import meridian.model.Placemark2;
import meridian.app.DrawableIds;
import meridian.app.StringIds;
import meridian.routing.RouteStep2;
import meridian.util.DeviceInfo;
import meridian.util.JsonUtils;
import meridian.util.ResourceUtils;
import meridian.widget.LayoutHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SVGMapView extends FrameLayout implements SensorEventListener, CacheCallback, MapResponder, ZoomListener {
  // ----- CONSTRUCTOR --------------------------------------------------------

  public SVGMapView(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutHelper layout = new LayoutHelper(context);
    placemarkLoader = new ApiHelper(context);

    mapView = new SVGMapView2(context);
    mapView.setResponder(this);

    fadeView = new View(context);
    fadeView.setVisibility(View.VISIBLE);
    // setBackgroundColor is overridden to forward to mapView, so this call has to come after
    // mapView is created above.
    setBackgroundColor(AppConfig.getInstance().theme.getBackgroundColor());

    destinationMarker = new PopupPointerImageView(this.getContext());
    destinationMarker.setOnClickListener(new ResponderClickListener(this));
    destinationMarker.setVisibility(GONE);

    mapButtonsLayout = new MapControlsView(context);
    mapButtonsLayout.setOnZoomListener(this);

    locationMarker = new LocationMarkerView(context);

    ImageView watermark = new ImageView(context);
    watermark.setImageDrawable(context.getResources().getDrawable(DrawableIds.mro_map_watermark));
    watermark.setPadding(layout.dpToPx(8), layout.dpToPx(8), layout.dpToPx(8), layout.dpToPx(8));
    // Bounds are set directly before any measuring, so the getWidth and getHeight calls below
    // return the size given here.
    watermark.layout(0, 0, LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue());

    TextView testVersionLabel = null;

    if (DeviceInfo.isTestBuild(context)) {
      testVersionLabel = new TextView(context);
      // The label appears only in test builds and shows a fixed string.
      testVersionLabel.setText("1.1.0.1");
      testVersionLabel.layout(0, 0, LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue());
    }

    // The order of addView calls sets the stacking: the map at the bottom, then the watermark and
    // optional label, then the fade cover, with the controls on top so they stay reachable while
    // the cover is showing.
    addView(mapView,
        layout.frameParams(LayoutHelper.matchParentValue(),
            LayoutHelper.matchParentValue()));

    addView(watermark, new LayoutParams(watermark.getWidth(), watermark.getHeight(), Gravity.TOP | Gravity.RIGHT));

    if (testVersionLabel != null) {
      addView(testVersionLabel, new LayoutParams(testVersionLabel.getWidth(),
          testVersionLabel.getHeight(), Gravity.TOP | Gravity.LEFT));
    }

    addView(fadeView,
        layout.frameParams(LayoutHelper.matchParentValue(),
            LayoutHelper.matchParentValue()));

    addView(mapButtonsLayout,
        layout.frameParams(LayoutHelper.matchParentValue(),
            LayoutHelper.matchParentValue()));

    // The receiver is only created here; resume registers it and pause unregisters it.
    locationReceiver = new MapReceiver2(this);
  }


  // ----- PRIVATE FIELDS -----------------------------------------------------

  private static final String LOG_TAG = SVGMapView.class.getSimpleName();

  static String getLogTag() {
    return LOG_TAG;
  }

  /**
   * Heading in degrees last applied to the map. onSensorChanged compares new headings against it,
   * and turning the sensors off resets it to 0.
   */
  private float lastHeading = 0;

  View fadeView;
  public SVGMapView2 mapView;
  private LocationMarkerView locationMarker;
  public PopupPointerImageView destinationMarker;
  /**
   * Read by onLoading, so controls stay hidden while this is false, whatever the loading state.
   */
  boolean controlsAllowed = true;
  public MapInfo map;
  private MapControlsView mapButtonsLayout;
  /**
   * Set by setStep. It runs at once when the step's map is already shown, and otherwise stays set
   * while the map changes.
   */
  public Runnable pendingAction;
  public MapCallbacks listener;
  /**
   * 1-based index into LabelModeMap.modeOrdinalMap, used in setStep.
   */
  public int popupMode = DisplayMode.DEFAULT;

  /**
   * Holds up to ten (timestamp, azimuth) pairs. onSensorChanged drops the oldest before adding
   * once the queue is full.
   */
  private ArrayBlockingQueue sensorEvents = new ArrayBlockingQueue(10);

  private boolean sensorsRegistered;
  private Map drawableCache;
  private BroadcastReceiver locationReceiver;
  private boolean receiverRegistered = false;
  private boolean locationOverlayShown;
  private ProgressDialog progressDialog;
  private ApiHelper placemarkLoader;
  /**
   * Maximum response age for isStale: 30000 ms (30 s) in debug builds and 1200000 ms (20 min)
   * otherwise.
   */
  private static final long CACHE_MAX_AGE = meridian.util.AppConfig.debug ? 30000
      : 1200000;
  /**
   * Set by resume only when mapView exists and cleared by pause. onSvgReady starts loading only
   * while it is set.
   */
  private boolean resumed;


  // ----- METHODS ------------------------------------------------------------

  private void showProgress(int titleId, boolean update) {
    // -1 is the value setSpinner(-1) uses to dismiss the dialog.
    if (titleId == -1) {
      if (progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    } else {
      Context context = getContext();

      if (context != null) {
        // The dialog is created once and reused. With update set, a newly created dialog is set up
        // but not shown, yet isSpinnerShowing still reports it.
        if (progressDialog == null) {
          progressDialog = new ProgressDialog(context);
        } else {
          // Without update, an existing dialog is dismissed here and shown again below with the
          // new message.
          if (!update) {
            progressDialog.dismiss();
          }
        }

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (context.getText(titleId) != null) {
          progressDialog.setMessage(context.getText(titleId));
        }
        if (!update) {
          progressDialog.show();
        }
      }
    }
  }

  private static boolean isRemoteQueryEnabled() {
    return AppConfig.getInstance().site.remotePlacemarks;
  }

  /**
   * Averages the azimuth readings from the last second, each corrected by magnetic declination and
   * map rotation. Example: declination 2 and rotation 90 give a deviation of -2 + 270 = 268, so a
   * reading of 300 contributes 32.
   */
  private float computeHeading() {
    float heading = 0;
    if (sensorEvents != null) {
      float[] mapCenter = new float[]{map.width / 2,
          map.height / 2};
      // Converts the map centre in place. If there is no last location, the converted pair is then
      // used as latitude and longitude.
      LocationHelper.fromMapCoordinates(mapCenter, map);

      Location loc = LocationHelper
          .getLastLocation(getContext());

      if (loc == null) {
        loc = new Location("");
        loc.setLatitude(mapCenter[0]);
        loc.setLongitude(mapCenter[1]);
      }

      // Declination is looked up at altitude 0 for the current time and negated. This makes an
      // eastward declination lower the corrected heading.
      float deviationDegrees = -new GeomagneticField(
          (float) loc.getLatitude(),
          (float) loc.getLongitude(),
          0, System.currentTimeMillis()).getDeclination();

      if (map != null) {
        // (360 - rotation) % 360 maps a rotation of 0 to 0 and a rotation of 90 to 270.
        deviationDegrees = deviationDegrees + ((360 - map.rotation) % 360);
      }

      long now = SystemClock.elapsedRealtime();
      int max = 0;

      for (Pair<Long, Float> reading : (ArrayBlockingQueue<Pair<Long, Float>>) sensorEvents) {
        // A reading's timestamp is in nanoseconds since boot, the time base of elapsedRealtime.
        if (now - reading.first / 1000000 <= 1000) {
          max++;
          heading += reading.second - deviationDegrees;
        }
      }
      // Division is needed only for several readings: one reading's sum is already its value, and
      // with none the heading stays 0.
      if (max > 1) {
        heading = heading / max;
      }
    }
    return heading;
  }

  public final void setSensorListening(boolean sensorListeningEnabled, boolean removeRotation) {
    // Acts only when the requested state differs from the current one. The flag also changes only
    // when a context is available.
    if (sensorsRegistered != sensorListeningEnabled) {
      if (getContext() != null) {
        sensorsRegistered = sensorListeningEnabled;
        SensorManager mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor's values[0] is the azimuth in degrees, which is what
        // onSensorChanged buffers.
        Sensor sOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        if (sensorListeningEnabled) {
          mSensorManager.registerListener(this, sOrientation, SensorManager.SENSOR_DELAY_GAME);
        } else {
          mSensorManager.unregisterListener(this);
          lastHeading = 0;
          // When listening stops, the map can be turned back to the current route step's rotation
          // over a duration of 1000.
          if (removeRotation) {
            RouteStep2 stepView = mapView.getStep();
            if (stepView != null) {
              mapView.rotateTo(stepView.getRotation(), 1000);
            }
          }
        }
      }
    }
  }

  public MapControlsView getMapButtonsLayout() {
    return mapButtonsLayout;
  }

  final boolean isSpinnerShowing() {
    // True whenever a dialog object exists, including one created with update set that was never
    // shown.
    return progressDialog != null;
  }

  final void setLocation(boolean lockPosition) {
    LocationEstimate mLastFix = LocationHelper.getCurrentFix(getContext());
    TileOverlay overlays = mapView.getOverlayManager();

    // Without a fix, a marker already on the map is removed and nothing is added.
    if (mLastFix == null) {
      if (locationOverlayShown) {
        locationOverlayShown = false;
        overlays.removeView(locationMarker);
      }
      return;
    }

    // The marker is centred on the rectangle this projection returns. An empty rectangle counts as
    // off-map.
    RectF overlayPosition = mLastFix.projectTo(map);

    // Only fixes younger than five minutes are shown
    if (!LocationHelper.debug && !overlayPosition.isEmpty()
        && mLastFix.getAge() < 300000L) {
      locationMarker.x = overlayPosition.centerX();
      locationMarker.y = overlayPosition.centerY();

      ViewGroup.LayoutParams layoutParams = locationMarker.getLayoutParams();
      // A marker without layout params is never added, and locationOverlayShown stays false.
      if (layoutParams != null) {
        PanelLayoutParams params = new PanelLayoutParams((int) locationMarker.x,
            (int) locationMarker.y, layoutParams.width,
            layoutParams.height, MarkerStyle.CENTER,
            false);
        locationMarker.setLayoutParams(params);

        // locationOverlayShown prevents adding the marker twice. Later calls only replace its
        // layout params.
        if (!locationOverlayShown) {
          locationOverlayShown = true;
          locationMarker.setDrawingCacheEnabled(true);
          locationMarker.buildDrawingCache();
          overlays.addView(locationMarker, params, false);
        }
      }
    } else if (locationOverlayShown) {
      locationOverlayShown = false;
      overlays.removeView(locationMarker);
    }
  }

  final void setSpinner(int message) {
    showProgress(message, false);
  }

  final boolean onPlacemarkClicked(Placemark2 placemark) {
    // Returns false when no listener is set, or when the listener does not accept the placemark.
    return listener != null && listener.accept(placemark);
  }

  @Override
  public final Object parse(ApiResponse response) throws ResponseParseException {
    return parsePlacemarks(response);
  }

  @Override
  public final void onMapChanged() {
    mapView.stopThreads();
    // The cover fades in and the download spinner appears only while the view is shown. onSvgReady
    // fades the cover out again.
    if (isShown()) {
      AlphaAnimation animation = new AlphaAnimation(0f, 1f);
      fadeView.startAnimation(animation);
      fadeView.setVisibility(View.VISIBLE);
      setSpinner(StringIds.mr_downloading_map);
    }
  }

  @Override
  public final void onPan(float distanceX, float distanceY) {
    if (listener != null) {
      listener.onScroll(distanceX, distanceY);
    }
  }

  @Override
  public final void onZoom(boolean zoomIn) {
    // Each step multiplies the current scale, so zooming in then out does not return to the start:
    // 2.0 becomes 3.2, and then 1.92.
    if (zoomIn) {
      mapView.animateScale(mapView.getCurrentScale() * 1.6F, 800);
    } else {
      mapView.animateScale(mapView.getCurrentScale() * 0.6F, 800);
    }
  }

  @Override
  public final void onAccuracyChanged(Sensor sensor, int i) {
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent motionEvent) {
    if (listener != null) {
      // onClose fires on every event that has exactly two pointers, moves included. The event is
      // still dispatched normally afterwards.
      if (motionEvent.getPointerCount() == 2) {
        listener.onClose();
      }
    }
    return super.dispatchTouchEvent(motionEvent);
  }

  /**
   * Walks every ancestor up to the root and calls a public setDisableCustomTouchHandling(boolean)
   * on each one that has it. Ancestors without it are skipped, and the walk continues past any
   * match.
   */
  private void setParentTouchDisabled(boolean state) {
    ViewParent curParent = getParent();

    while (curParent != null) {
      try {
        curParent.getClass().getMethod("setDisableCustomTouchHandling",
            boolean.class).invoke(curParent, state);
      } catch (NoSuchMethodException e) {
        //will keep looking
      } catch (InvocationTargetException e) {
        //will keep looking
      } catch (IllegalAccessException e) {
        //will keep looking
      }
      curParent = curParent.getParent();
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // Readings are ignored until a map is set and mapView exists.
    if (map != null && mapView != null) {
      if (sensorEvents == null) {
        sensorEvents = new ArrayBlockingQueue(10);
      }
      // add throws on a full ArrayBlockingQueue, so the oldest reading is removed first to keep
      // capacity for the new one.
      if (sensorEvents.size() >= 10) {
        sensorEvents.poll();
      }

      // The event object may be reused by the system after this call, so only its time and
      // azimuth are kept.
      sensorEvents.add(Pair.create(event.timestamp, event.values[0]));

      float heading = computeHeading();

      // Only changes larger than 3 degrees rotate the map. For example, going from 10 to 12 is
      // ignored, while 14 rotates to about -0.244 radians and becomes the new lastHeading.
      if (Math.abs(heading - lastHeading) > 3) {
        mapView.rotateTo((float) Math.toRadians(-heading), 300);
        lastHeading = heading;
      }
    }
  }

  public void setAllowControls(boolean controlsAllowed) {
    // Also stored so that onLoading honours it later.
    this.controlsAllowed = controlsAllowed;

    if (mapButtonsLayout != null) {
      mapButtonsLayout.setControlsVisible(controlsAllowed);
    }
  }

  public void setAllowTouch(boolean allowTouch) {
    mapView.setShouldHandleTouch(allowTouch);
  }

  @Override
  public void setBackgroundColor(int color) {
    // Only the map view's colour changes; this frame's own background stays as it is.
    mapView.setBackgroundColor(color);
  }

  public void setMap(MapInfo map) {
    // Null maps, and maps whose id matches the current one ignoring case, are ignored. Overlays
    // are cleared before the swap so markers from the old map are dropped.
    if (map != null && (this.map == null || !this.map.id.equalsIgnoreCase(map.id))) {

      mapView.getOverlayManager().clearViews();

      this.map = map;

      mapView.setMap(map);

      // Update the set of shown placemarks
      if (isRemoteQueryEnabled()) {
        List mapPlacemarks = getMapPlacemarks();
        // Placemarks are requested only when none are known for this map. The reply arrives
        // through parse and isValid.
        if (mapPlacemarks.size() == 0) {
          String query = String.format("placemarks?id=%s&map_id=%s&related=true",
              AppConfig.getInstance().site.siteId, map.id);

          // isPending avoids queueing the same query twice. A RequestInProgressException is
          // swallowed, since the request is already running.
          if (!placemarkLoader.isPending(query)) {
            try {
              placemarkLoader.request(query, this);
            } catch (RequestInProgressException e) {
            }
          }
        }
      }
    }
  }

  public void setMapRotation(float rotation) {
    mapView.viewport.rotateTo(rotation, true);
  }

  @Override
  public final void onTap() {
    // Passing update only changes the message of an existing spinner, without showing or
    // dismissing it.
    showProgress(StringIds.mr_parsing_map, true);
  }

  public final void setMapViewListener(MapCallbacks listener) {
    this.listener = listener;
  }

  public void setPopupMode(int popupMode) {
    this.popupMode = popupMode;
  }

  @Override
  public final void onLoading(boolean loading) {
    if (mapButtonsLayout != null) {
      // Controls are shown only when loading is true and controls are allowed. Every other
      // combination hides them.
      if (!loading || !controlsAllowed) {
        mapButtonsLayout.setControlsVisible(false);
      } else {
        mapButtonsLayout.setControlsVisible(true);
      }
    }
  }

  private List parsePlacemarks(ApiResponse response) throws ResponseParseException {
    JSONArray json = response.getJsonArray();

    // A reply without a JSON array is rejected before any placemark is built.
    if (json == null) {
      throw new ResponseParseException();
    }

    try {
      List placemarks = new ArrayList();

      for (JSONObject jsonObj : (List<JSONObject>) JsonUtils.toObjectList(json)) {
        Placemark2 placemark = new Placemark2(jsonObj);
        placemarks.add(placemark);
      }

      // When remote placemarks are enabled, the parsed list is added to the shared config so
      // getMapPlacemarks can find it.
      if (isRemoteQueryEnabled()) {
        AppConfig.getInstance().addPlacemarks(placemarks);
      }

      if (AppConfig.getInstance() != null && AppConfig.getInstance().mapMode == 1) {
        map.getLabelLayer();
      }

      return placemarks;
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Error parsing JSON", e);
      // JSON errors are logged and rethrown as ResponseParseException, so callers see a single
      // failure type.
      throw new ResponseParseException();
    }
  }

  @Override
  public final boolean isStale(ApiResponse response, Object arg) {
    // Returns true for a response no older than CACHE_MAX_AGE. A 10-minute-old response gives true
    // in a release build and false in a debug build.
    return response.getAgeMillis() <= CACHE_MAX_AGE;
  }

  @Override
  public final boolean isValid(ApiResponse response, Object arg) {
    // Overlays are rebuilt and layout requested before success is checked, so both happen even for
    // failed responses.
    refreshOverlays();
    requestLayout();

    return response.isSuccess();
  }

  @Override
  public final void onInteractionChanged(boolean scrolling) {
    if (scrolling) {
      showProgress(StringIds.mr_parsing_map, true);
    } else {
      // When scrolling stops, an existing dialog is dismissed, and a refresh is posted to run
      // after the current message.
      if (isSpinnerShowing()) {
        setSpinner(-1);
        post(new RefreshRunnable(this));
      }
    }
  }

  @Override
  public final void onSvgReady(boolean ready) {
    if (ready) {
      if (sensorEvents != null) {
        // Old readings are dropped so the new map's heading is not averaged with readings taken
        // before it loaded.
        sensorEvents.clear();
      }
      if (resumed) {
        mapView.startLoading();
      }

      new MapLoadTask(this).execute();

      // end the fade to show the map, in case it started
      float endAlpha = 1.0f;

      Animation anim = fadeView.getAnimation();

      if (anim != null && !anim.hasEnded() && anim.getDuration() > 0) {
        // If a fade-in is in progress, fade out from the current alpha
        Interpolator interpolator = anim.getInterpolator();
        long elapsed = AnimationUtils.currentAnimationTimeMillis() - anim.getStartTime();

        // Example: 50 ms into a 200 ms linear fade-in, the interpolation is 0.25, so the fade-out
        // starts at alpha 0.25 instead of jumping to 1.
        endAlpha = interpolator.getInterpolation(elapsed / (float) anim.getDuration());
        fadeView.clearAnimation();
      }

      AlphaAnimation alphaAnimation = new AlphaAnimation(endAlpha, 0);
      alphaAnimation.setAnimationListener(new HideAnimationListener(this));

      fadeView.startAnimation(alphaAnimation);
    }
  }

  /* ------------------------------------------------------------------------
   * View lifecycle methods
   * ------------------------------------------------------------------------ */

  public final void destroy() {
    // The listener is cleared first, so callbacks made during teardown no longer reach it. mapView
    // is nulled below, so methods that use it without a null check, such as onZoom, setAllowTouch
    // and getMapRotation, must not be called afterwards.
    listener = null;

    setSensorListening(false, false);

    if (mapButtonsLayout != null) {
      mapButtonsLayout.reset();
      mapButtonsLayout = null;
    }

    setSpinner(-1);

    if (mapView != null) {
      mapView.setResponder(null);
      mapView.stopThreads();
      mapView.getOverlayManager().clearViews();
      mapView.clearCache();
      removeView(mapView);
      mapView = null;
    }

    if (drawableCache != null) {
      // Only BitmapDrawables are put into the cache, in refreshOverlays, so the cast holds for
      // every entry.
      for (Object o : drawableCache.values()) {
        Bitmap bitmap = ((BitmapDrawable) o).getBitmap();
        // recycle the bitmap to free up bitmap memory immediately, instead of waiting for the gc to do it
        if (!bitmap.isRecycled()) {
          bitmap.recycle();
        }
      }
      drawableCache = null;
    }
  }

  public final void pause() {
    // Undoes the ancestor touch setting made in resume.
    setParentTouchDisabled(false);
    resumed = false;
    setSpinner(-1);

    if (mapView != null) {
      mapView.stopThreads();
      mapView.clearCache();
    }

    // unregisterReceiver throws for a receiver that is not registered, so the flag keeps this to
    // once per registration. The flag is cleared even when there is no context.
    if (locationReceiver != null && receiverRegistered) {
      receiverRegistered = false;
      if (getContext() != null) {
        getContext().unregisterReceiver(locationReceiver);
      }
    }
  }

  /**
   * Removes every overlay view except the location and destination markers and rebuilds the
   * placemark views. isValid calls it after each placemark reply.
   */
  public final void refreshOverlays() {
    if (mapView != null) {
      TileOverlay overlayManager = mapView.getOverlayManager();

      overlayManager.removeViewsExcept(locationMarker, destinationMarker);
      List placemarks = getMapPlacemarks();

      if (AppConfig.getInstance().standardUi) {
        // The minimum and maximum scales are passed to the label layer in the order max, min.
        float hScale = mapView.getTouchOptions().getMinScale();
        float vScale = mapView.getTouchOptions().getMaxScale();

        // Uses the measured size, which is 0 by 0 before the first measure pass.
        RectF mapArea = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());

        if (AppConfig.getInstance() != null && placemarks != null && placemarks.size() > 0) {
          switch (AppConfig.getInstance().mapMode) {
            case 0: { // Dots -----------------------------------
              for (Placemark2 placemark : (List<Placemark2>) placemarks) {
                // Hidden placemarks and those of type "generic" get no dot.
                if (placemark.hidden || placemark.type.equals("generic")) {
                  continue;
                }

                String icon = placemark.type;

                if (drawableCache == null) {
                  drawableCache = new HashMap();
                }
                // Dots are cached per placemark type, so each icon is loaded and shaded once until
                // destroy recycles it.
                Drawable dotDrawable = (Drawable) drawableCache.get(icon);

                if (dotDrawable == null) {
                  Bitmap dotBitmap = ResourceUtils.loadIconBitmap(getContext(), icon);

                  if (dotBitmap != null) {
                    // Add a shadow by drawing the original bitmap in white, offset by (0,1)
                    Bitmap bitmap = Bitmap.createBitmap(dotBitmap.getWidth(), dotBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bitmap);

                    Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                    p.setAlpha(166); // about 65% opacity
                    c.drawBitmap(dotBitmap, 0.0f, 1.0f,
                        new Paint(Paint.FILTER_BITMAP_FLAG));
                    // SRC_IN with opaque white keeps each pixel's alpha and sets its colour to
                    // white. This leaves a white silhouette one pixel lower beneath the
                    // translucent icon drawn next.
                    c.drawColor(0xffffffff, PorterDuff.Mode.SRC_IN);
                    c.drawBitmap(dotBitmap, 0, 0, p);
                    // Convert bitmap to drawable
                    dotDrawable = new BitmapDrawable(getResources(), bitmap);
                    // Only the composited copy is kept, so the loaded source is recycled at once.
                    dotBitmap.recycle();
                    drawableCache.put(icon, dotDrawable);
                  }
                }

                if (dotDrawable != null) {
                  View labelView;
                  if (AppConfig.getInstance().mapMode == 0) {
                    labelView = new LabelView(getContext(), placemark, dotDrawable);
                  } else {
                    int textColor = AppConfig.getInstance().theme.labelTextColor;
                    String label = placemark.name != null ? placemark.name : placemark.type;

                    labelView = new MapLabelView(getContext(), label, dotDrawable, textColor);
                  }

                  int placemarkX = Math.round(placemark.x);
                  int placemarkY = Math.round(placemark.y);

                  // Integer.MIN_VALUE marks values that are filled in below
                  PanelLayoutParams layoutParams = new PanelLayoutParams(
                      Integer.MIN_VALUE,
                      Integer.MIN_VALUE,
                      Integer.MIN_VALUE,
                      Integer.MIN_VALUE,
                      MarkerStyle.CENTER,
                      true,
                      ScaleMode.NONE);

                  // decorate may return a replacement view, or null, in which case this placemark
                  // is skipped.
                  if (listener != null) {
                    labelView = listener.decorate(labelView);
                  }

                  if (labelView != null) {
                    // Each marked value becomes wrap-content for size, or the placemark's rounded
                    // position; for example, x 10.5 becomes 11.
                    if (layoutParams.width == Integer.MIN_VALUE) {
                      layoutParams.width = LayoutParams.WRAP_CONTENT;
                    }

                    if (layoutParams.height == Integer.MIN_VALUE) {
                      layoutParams.height = LayoutParams.WRAP_CONTENT;
                    }

                    if (layoutParams.x == Integer.MIN_VALUE) {
                      layoutParams.x = placemarkX;
                    }

                    if (layoutParams.y == Integer.MIN_VALUE) {
                      layoutParams.y = placemarkY;
                    }

                    labelView.setOnClickListener(new PlacemarkClickListener(this, placemark));

                    overlayManager.addView(labelView, layoutParams, false);
                  }
                }
              }

              break;
            }

            case 1: { // Map labels ----------------------------
              // The label layer adds its own markers and click handling, using the visible area
              // and the scale bounds.
              map.getLabelLayer().addMarkersTo(overlayManager, getContext(), mapArea, vScale, hScale, new MarkerClickListener(this), listener);
            }
          }
        }
      } else {
        // Outside the standard UI, every placemark with content on this map gets an anchored
        // MarkerView, whatever mapMode is.
        List<Placemark2> placemark2s = AppConfig.getInstance().getPlacemarksWithContent(map.id);

        for (Placemark2 placemark : placemark2s) {
          MarkerView markerView = new MarkerView(getContext());
          markerView.setOnClickListener(new ItemClickListener(this));

          markerView.setPlacemark(placemark);
          ViewGroup.LayoutParams layoutParams = markerView.getLayoutParams();

          // A marker without layout params is skipped.
          if (layoutParams != null) {
            PanelLayoutParams params = new PanelLayoutParams((int) placemark.x,
                (int) placemark.y,
                layoutParams.width,
                layoutParams.height,
                MarkerStyle.ANCHOR, false);

            float markerX = markerView.getCenterX();
            float markerY = markerView.getCenterY();

            // The marker's centre x and y are stored in the params' dimAlpha and prevOffset fields
            // respectively.
            params.dimAlpha = markerX;
            params.prevOffset = markerY;

            overlayManager.addView(markerView, params, false);
          }
        }
      }
    }
  }

  public final void resume() {
    // The flag passed here is reset to false by pause.
    setParentTouchDisabled(true);

    if (mapView != null) {
      mapView.startLoading();
      resumed = true;
    }

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("meridian.LocationUpdated");

    Context context = getContext();
    // Registers only once per resume and pause cycle, and only when a receiver and a context
    // exist.
    if (!receiverRegistered && locationReceiver != null && context != null) {
      receiverRegistered = true;
      context.registerReceiver(locationReceiver, intentFilter);
    }

    // Update the location marker
    setLocation(false);
  }

  public final void refreshMap() {
    if (mapView != null) {
      // The flag tells reinitialize whether an SVG is already loaded.
      mapView.reinitialize(mapView.svg != null);
    }
  }

  public float getMapRotation() {
    return mapView.getCurrentRotation();
  }

  public TileOverlay getOverlayManager() {
    return mapView.getOverlayManager();
  }

  public final void setStep(RouteStep2 routeStep) {
    if (routeStep != null) {
      // listener must be set, since it is used here without a check. A step whose map it cannot
      // find is ignored.
      MapInfo map = listener.findPlace(routeStep.getMapId());

      if (map != null) {
        TileOverlay tileOverlay = mapView.getOverlayManager();
        // The destination marker is always removed. It is added back only for the last step on the
        // matching map, in modes that show it.
        tileOverlay.removeView(destinationMarker);

        PanelLayoutParams layoutParams;

        if (routeStep.isLastStep() &&
            (this.map == null || routeStep.destination.mapId.equals(map.id))) {
          // popupMode is 1-based. Values outside the range of LabelModeMap.modeOrdinalMap throw.
          switch (LabelModeMap.modeOrdinalMap[popupMode - 1]) {
            case 1:
              destinationMarker.alwaysShown = true;
              destinationMarker.setDestination(routeStep.destination);

              Placemark2 destination = destinationMarker.getDestination();

              destinationMarker.setVisibility(View.VISIBLE);

              ViewGroup.LayoutParams lp = destinationMarker.getLayoutParams();

              if (lp != null) {
                layoutParams = new PanelLayoutParams(
                    (int) destination.x,
                    (int) destination.y,
                    lp.width,
                    lp.height,
                    MarkerStyle.BOTTOM,
                    false);

                tileOverlay.addView(destinationMarker, layoutParams, true);
              }

              break;
            case 3:
              destinationMarker.alwaysShown = false;
              destinationMarker.setDestination(routeStep.destination);

              // In this mode the marker is shown only when the destination has a non-empty
              // description.
              if (routeStep.destination.description != null && routeStep.destination.description.length() > 0) {
                Placemark2 placemark2 = destinationMarker.getDestination();

                destinationMarker.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams lpFull = destinationMarker.getLayoutParams();

                if (lpFull != null) {
                  layoutParams = new PanelLayoutParams(
                      (int) placemark2.x,
                      (int) placemark2.y,
                      lpFull.width,
                      lpFull.height,
                      MarkerStyle.BOTTOM,
                      false);

                  tileOverlay.addView(destinationMarker, layoutParams, true);
                }
              } else {
                destinationMarker.setVisibility(View.GONE);
              }

              break;
            case 2:
              destinationMarker.setVisibility(View.GONE);
              break;
            default:
              break;
          }
        } else {
          destinationMarker.setVisibility(View.GONE);
        }

        // If the map must change, the step action stays pending. Otherwise it runs at once and is
        // cleared.
        pendingAction = new MapStepRunnable(this, routeStep);

        if (!map.equals(this.map)) {
          setMap(map);
        } else {
          pendingAction.run();
          pendingAction = null;
        }
      }
    }
  }

  private List getMapPlacemarks() {
    // map must be set before this is called, since its id picks the placemark group.
    return AppConfig.getInstance().getPlacemarksByGroup(map.id);
  }
}
