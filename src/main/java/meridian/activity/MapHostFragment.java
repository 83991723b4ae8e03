/*
 * Hosts two map renderers, a tiled MapView and an SVGMapView, inside one ViewAnimator and switches
 * between them by the type of the map being shown. A stack of MapInfo records the navigation path:
 * its top is the map the user is on, placemark and locate taps replace or push entries, and back
 * handling pops them. The field currentMap tracks what was last rendered and can differ from the
 * stack top, which onResume reconciles. Map groups are loaded through ApiHelper with this fragment
 * as cache callback and registered in the shared AppConfig. The animator and receiver are built in
 * onCreate, the locator in onStart, and location or Wi-Fi prompts appear in onResume.
 */
package meridian.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import meridian.PanelContent;
import meridian.cache.ApiHelper;
import meridian.cache.ApiResponse;
import meridian.cache.CacheCallback;
import meridian.cache.ResponseParseException;
import meridian.cache.RequestInProgressException;
import meridian.location.LocationEstimate;
import meridian.location.LocationHelper;
import meridian.model.AppConfig;
import meridian.model.MapGroup;
import meridian.model.MapInfo;
import meridian.model.Placemark2;
import meridian.app.StringIds;
import meridian.util.Analytics;
import meridian.util.DeviceInfo;
import meridian.util.JsonUtils;
import meridian.util.LocationPromptListener;
import meridian.util.OpenPreferencesListener;
import meridian.util.OpenWifiSettingsListener;
import meridian.util.WifiPromptListener;
import meridian.util.WifiPromptState;
import meridian.view.LocateListener;
import meridian.view.MapCallbacks;
import meridian.view.MapControlsView;
import meridian.view.MapView;
import meridian.view.NavigateListener;
import meridian.view.SVGMapView;

import org.json.JSONException;
import org.json.JSONObject;

public class MapHostFragment extends Fragment
		implements CacheCallback,
				   Filter,
				   MapCallbacks,
				   LocateListener,
				   NavigateListener {

	private static final String LOG_TAG = MapHostFragment.class.getSimpleName();
	
	/**
	 * Twenty minutes normally, one minute in debug builds: 20 * 60000 = 1,200,000 ms.
	 */
	private static final long MAX_AGE_MS = ((meridian.util.AppConfig.debug) ? 1 : 20) * 60000L;
	
	MapView mapView;
	SVGMapView svgMapView;
	LocationHelper locator;
	
	private PanelContent overlay;
	private ApiHelper loader; 
	/**
	 * Map most recently handed to showMap, which can differ from the top of mapStack.
	 */
	MapInfo currentMap;
	private boolean controlsAllowed = true;
	private boolean touchAllowed = true;
	/**
	 * Integer.MIN_VALUE means no background color was set, so views created in showMap keep their
	 * default.
	 */
	private int backgroundColor = Integer.MIN_VALUE;
	
	Stack<MapInfo> mapStack;
	ViewAnimator animator;
	
	/**
	 * Child positions in animator, fixed when each view is first added and used to switch the
	 * displayed view.
	 */
	int mapViewIndex;
	int svgMapViewIndex;

	/**
	 * Pushes only when the map's key differs from the top's, ignoring case, so repeated requests
	 * for one map do not grow the stack; a top keyed "L1" blocks a push of "l1". Null maps are
	 * ignored and the stack is created on demand.
	 */
	private void pushMap(MapInfo map) {
		if (map != null) {
			if (mapStack == null) {
				mapStack = new Stack<MapInfo>();
			}
			if (mapStack.size() > 0 && !mapStack.peek().key.equalsIgnoreCase(map.key)) {
				new StringBuilder("Map Pushed: ").append(map.key);
				mapStack.push(map);
			} else if (mapStack.size() == 0) {
				new StringBuilder("Map Pushed: ").append(map.key);
				mapStack.push(map);
			}
		}
	}
	
	/**
	 * Parses a map group response, registers the group and its maps in the shared config, and
	 * returns the maps. A missing body or bad JSON becomes ResponseParseException, and nothing is
	 * registered then.
	 */
	private static List<MapInfo> parseMapGroup(ApiResponse resp) throws ResponseParseException {
		final JSONObject json = resp.getJson();
		if (json == null) throw new ResponseParseException();
		
		MapGroup mapGroup;
		List<MapInfo> mapList;
		try {
			mapGroup = new MapGroup(json);
			mapList = new ArrayList<MapInfo>();
			for (JSONObject jsonMap : (List<JSONObject>) JsonUtils.toObjectList(json.getJSONArray("maps"))) {
				mapList.add(new MapInfo(jsonMap));
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Error parsing JSON", e);
			throw new ResponseParseException();
		}
		
		// Stored under the group's id, which is the lookup showMap uses to decide whether the
		// group still needs requesting.
		AppConfig.getInstance().mapGroups.put(mapGroup.id, mapGroup);
		AppConfig.getInstance().addMaps(mapList);
		
		return mapList;
	}
	
	@Override
	public final View decorate(View view) {
		if (overlay != null) {
			return overlay.getPanelView();
		}
		return view;
	}

	@Override
	public final Object parse(ApiResponse resp) throws ResponseParseException {
		return parseMapGroup(resp);
	}
	
	@Override
	public final MapInfo findPlace(String placeId) {
		return null;
	}

	@Override
	public final void onReady() {
	}
	
	@Override
	public final void onScroll(float x, float y) {
		if (overlay != null) {
			new PointF(x, y);
		}
	}
	
	/**
	 * Renders the map in the matching view, creating that view and adding it to the animator on
	 * first use, then updates title and arrows. Does nothing for a null map or a detached
	 * fragment. If the map's group is not yet in AppConfig it is requested first; the response
	 * later reaches parse and isValid, and isValid reruns updateTitleAndNavigation.
	 */
	public final void showMap(final MapInfo map, final boolean animated) {
		if (map != null && getActivity() != null) {
			final boolean usePlacemarkList = (map.groupId != null && map.groupId.length() > 0);
			if (usePlacemarkList && AppConfig.getInstance().mapGroups.get(map.groupId) == null) {
				final String requestUri = String.format("maps?id=%s&group_id=%s", AppConfig.getInstance().site.siteId, map.groupId);
				// The pending check avoids duplicate requests; a request that races in anyway
				// throws RequestInProgressException, which is ignored.
				if (!loader.isPending(requestUri)) try {
					loader.request(requestUri, this);
				} catch (RequestInProgressException e) { /* No-op. */ }
			}
			
			if (map.isSvg()) {
				if (svgMapView == null) {
					svgMapView = new SVGMapView(getActivity(), null);
					if (backgroundColor != Integer.MIN_VALUE) {
						svgMapView.setBackgroundColor(backgroundColor);
					}
					svgMapView.setMapViewListener(this);
					svgMapView.getMapButtonsLayout().setOnNavigateListener(this);
					svgMapView.getMapButtonsLayout().setOnLocateListener(this);
					svgMapView.setAllowTouch(touchAllowed);
					svgMapView.setMapViewListener(this);					
					// The index is the current child count, so the view goes at the end and the
					// index stays valid while no child is removed.
					svgMapViewIndex = animator.getChildCount();
					animator.addView(svgMapView, svgMapViewIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				currentMap = map;
				// Pushes only when the stack top is a different object; pushMap still drops a map
				// whose key matches the top.
				if (currentMap() != currentMap && mapStack != null) {
					pushMap(currentMap);
				}
				
				svgMapView.setAllowControls(controlsAllowed);
				svgMapView.setMap(map);
				
				// Hides the tiled view's buttons so only the SVG view's controls show.
				if (mapView != null && mapView.getMapButtonsLayout() != null) {
					mapView.getMapButtonsLayout().setControlsVisible(false);
				}
				
				animator.setDisplayedChild(svgMapViewIndex);
			}
			else {
				if (mapView == null) {
					mapView = new MapView(getActivity(), null);
					if (backgroundColor != Integer.MIN_VALUE) {
						mapView.setBackgroundColor(backgroundColor);
					}
					mapView.setMapViewListener(this);
					mapView.getMapButtonsLayout().setOnNavigateListener(this);
					mapView.getMapButtonsLayout().setOnLocateListener(this);
					mapViewIndex = animator.getChildCount();
					animator.addView(mapView, mapViewIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				
				// Turns off the SVG view's controls while the tiled view is in front.
				if (svgMapView != null && svgMapView.getMapButtonsLayout() != null) {
					svgMapView.setAllowControls(false);
				}
				mapView.getMapButtonsLayout().setControlsVisible(true);
				
				currentMap = map;
				if (currentMap() != currentMap && mapStack != null) {
					pushMap(currentMap);
				}
				
				animator.setDisplayedChild(mapViewIndex);
				mapView.showMap(map, animated);
			}
			Analytics.trackPageView(String.format("/%s/maps/%s", 
					AppConfig.getInstance().site.getName(), map.name));
			updateTitleAndNavigation();
		}
	}

	@Override
	public final void onNavigate(boolean right) {
		MapInfo map = currentMap();
		int direction = right ? 1 : -1;
		List<MapInfo> maps = AppConfig.getInstance().getMapsByType(map.groupId);
		int newIndex = maps.indexOf(map) + direction;
		MapInfo newMap = maps.get(newIndex);
		mapStack.pop();
		pushMap(newMap);
		
		showMap(newMap, true);
	}
	
	@Override
	public final boolean accept(Object obj) {
		if (mapStack.size() > 1) {
			mapStack.pop();
			showMap(mapStack.peek(), true);
			return true;
		}
		if (obj instanceof Actionable) {
			((Actionable)obj).perform();
			return true;
		}
		return false;
	}

	@Override
	public final boolean isValid(ApiResponse resp, Object tag) {
		if (resp.isSuccess()) {
			updateTitleAndNavigation();
		} else {
			Toast.makeText(getActivity(), "Map group failed to load.", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	
	@Override
	public final boolean accept(Placemark2 placemark) {
		boolean handled = false;
		MapInfo newMap = null;
		if (AppConfig.getInstance().site.embedsPlacemarkMaps) {
			newMap = placemark.linkedMap;
		} else if (placemark.linkedMapKey != null) {
			newMap = AppConfig.getInstance().maps.get(placemark.linkedMapKey);
		}
		
		if (overlay != null && overlay.isPanelOpen()) {
			handled = true;
		} else if (newMap != null) {
			if (mapStack.size() > 1) {
				mapStack.pop();
			}
			pushMap(newMap);
			showMap(newMap, true);
			handled = true;
		} else {
			Analytics.trackPageView(String.format("/%s/tap_placemark/%s", 
					AppConfig.getInstance().site.getName(), placemark.name));
			Intent activityView = IntentRouter.placemarkControllerIntent(getActivity(), placemark);
			if (activityView != null) {
				if (getActivity().getPackageManager().queryIntentActivities(activityView, 0).size()>0) {
					startActivity(activityView);
					handled = true;
				}
			}
		}
		return handled;
	}
	
	@Override
	public final void onClick() {
	}

	@Override
	public final boolean isStale(ApiResponse resp, Object tag) {
		long age = resp.getAgeMillis();
		return (age < MAX_AGE_MS);
	}
	
	@Override
	public final void onClose() {
	}
	
	@Override
	public final void onLocateTap() {
		final LocationEstimate loc = LocationHelper.getCurrentFix(getActivity());
		if (loc != null) { 
			MapInfo nextMap = loc.getFloor();
			if (nextMap.equals(currentMap())) 	{
				if (currentMap().isSvg()) {
					final LocationEstimate fix = LocationHelper.getCurrentFix(null);
					if (fix != null) {
						// Projects the fix into map coordinates and zooms at the current rotation;
						// an empty rectangle skips the zoom.
						final RectF bounds = fix.projectTo(svgMapView.map);
						if (!bounds.isEmpty()) {
							new RectF(bounds).offset(0.0f, 30.0f / svgMapView.mapView.getCurrentScale());
							svgMapView.mapView.zoomToRect(bounds, svgMapView.mapView.getCurrentRotation());
						}
					}
				} else if (mapView != null) {
					final LocationEstimate fix = LocationHelper.getCurrentFix(null);
					if (fix != null) {
						final RectF bounds = fix.projectTo(mapView.map);
						if (!bounds.isEmpty()) {
							// Shifts the target by the view's padding, plus 30 more on y, then
							// grows it 20 on every side, so a 100 by 50 rectangle becomes 140 by
							// 90.
							final RectF target = new RectF(bounds);
							target.offset(mapView.padding, mapView.padding + 30);
							target.inset(-20.0f, -20.0f);
							mapView.zoomView.zoomToRect(target, true, mapView.baseSize, mapView.fitSize);
						}
					}
				}
			} else {
				if (mapStack.size() > 1) mapStack.pop();
				if (mapStack.size() > 0) pushMap(nextMap);
				showMap(nextMap, true);
			}
		} else {
			final Context context = AppConfig.getInstance().context;
			Toast.makeText(context, StringIds.mr_map_no_location, Toast.LENGTH_LONG).show();
		}
	}

	private static final long ANIM_DURATION = 400;
	
	/**
	 * Shows the default map when the app-loaded broadcast arrives; registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver appLoadedReceiver = new MapAppLoadedReceiver(this);

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final IntentFilter filter = new IntentFilter();
		filter.addAction("meridian.AppLoaded");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(appLoadedReceiver , filter);
		
		loader = new ApiHelper(getActivity());
		// Each creation starts a fresh history, with the default map as its root.
		mapStack = new Stack<MapInfo>();
		
		MapInfo mapInfo = AppConfig.getInstance().getDefaultMap();
		if (mapInfo != null) {
			pushMap(mapInfo);
		}
		
		// Check for optional arguments.
		final Bundle args = getArguments();
		// A map key in the arguments that names a known map replaces the default as the only stack
		// entry.
		if (args != null) {
			final String mapKey = args.getString("meridian.activity.MapFragment.mapkey");
			if (mapKey != null) {
				mapInfo = AppConfig.getInstance().maps.get(mapKey);
				if (mapInfo != null) {
					mapStack.clear();
					pushMap(mapInfo);
				}
			}
		}
		
		// Built once here and handed out again by onCreateView on each view recreation; fades run
		// 400 ms each way.
		animator = new MapViewAnimator(this, getActivity());
		animator.setAnimateFirstView(false);
		
		final AlphaAnimation in = new AlphaAnimation(0.0f, 1.0f);
		in.setDuration(ANIM_DURATION);
		animator.setInAnimation(in);
		
		final AlphaAnimation out = new AlphaAnimation(1.0f, 0.0f);
		out.setDuration(ANIM_DURATION);
		animator.setOutAnimation(out);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		if (animator == null) return null;
		
		// A View can have only one parent, so the animator is detached from any previous container
		// before being returned.
		final ViewParent parent = animator.getParent();
		if (parent != null && parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(animator);
		}
		return animator;
	}

	@Override
	public void onDestroy () {
		
		if (svgMapView != null) {
			svgMapView.destroy();
			svgMapView = null;
		}
		if (mapView != null) {
			mapView.release();
			mapView = null;
		}
		// Balances the registration made in onCreate.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appLoadedReceiver);
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		if (svgMapView != null) {
			svgMapView.refreshMap();
		}
		super.onLowMemory();
	}
	
	/**
	 * Top of the navigation stack, or null when it is empty.
	 */
	private MapInfo currentMap() {
		if (mapStack.size() > 0) {
			return mapStack.peek();
		}
		return null;
	}
	
	/**
	 * Sets the title and enables each arrow only when a neighbour exists in the group: in a group
	 * of three, index 0 enables right only and index 2 left only. Maps without a group, or whose
	 * group has no registered maps yet, get setNavigateButtons(0). getMapButtons returns null for
	 * an empty stack, so map is non-null inside the branch.
	 */
	private void updateTitleAndNavigation() {
		MapControlsView mapControls = getMapButtons();
		final MapInfo map = currentMap();
		if (mapControls != null) {
			mapControls.setTitle(map.name);
			if (map.groupId != null && map.groupId.length() > 0) {
				final List<MapInfo> maps = AppConfig.getInstance().getMapsByType(map.groupId);
				if (maps.size() > 0) { 
					final int index = maps.indexOf(map);
					mapControls.setNavigateRightEnabled(index < maps.size() - 1);
					mapControls.setNavigateLeftEnabled(index > 0);
					mapControls.setNavigateButtons(1);
				} else {
					mapControls.setNavigateButtons(0);
				}
			} else {
				mapControls.setNavigateButtons(0);
			}
		}
	}
	
	/**
	 * Picks the button layout of the view matching the stack top's type; null when the stack is
	 * empty or that view does not exist yet.
	 */
	private MapControlsView getMapButtons() {
		MapControlsView mapButtons = null;
		if (currentMap() != null) {
			if (currentMap().isSvg()) {
				if (svgMapView != null) {
					mapButtons = svgMapView.getMapButtonsLayout();
				}
			} else {
				if (mapView != null) {
					mapButtons = mapView.getMapButtonsLayout();
				}
			}
		}
		return mapButtons;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (svgMapView != null) {
			svgMapView.pause();
		}
		setControlsVisibleDelayed(false);
		// The locator created in onStart is released here and again in onStop.
		locator.release();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		final MapInfo mapInfo = currentMap();
		// Reference comparison: if the stack top changed since the last render, it is shown
		// without animation.
		if (currentMap != mapInfo) { 
			showMap(mapInfo, false);
		}
		if (mapInfo != null && mapInfo.isSvg() && svgMapView != null) {
			svgMapView.resume();
		}
		final boolean promptsEnabled = (AppConfig.getInstance() != null && 
								 AppConfig.getInstance().site != null &&
								 !AppConfig.getInstance().site.disableLocationPrompts);
		if (promptsEnabled) {
			final Context context = getActivity();
			boolean promptLocation = false;
			if (!DeviceInfo.isLocationEnabled(context)) {
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				final Date now = new Date();
				// With no stored time the default is one second ago, which is before now, so the
				// first resume prompts; a stored time in the future suppresses the prompt until it
				// passes.
				final long lastPromptTime = pref.getLong("MeridianLocationUserDataLastPrompt", System.currentTimeMillis() - 1000);
				final Date promptDate = new Date(lastPromptTime);
				promptLocation = promptDate.before(now);
			}
			if (promptLocation) {		
				AlertDialog.Builder promptBuilder;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					promptBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
				} else {
					promptBuilder = new AlertDialog.Builder(context);
				}
				promptBuilder.setCancelable(true);
				promptBuilder.setTitle(StringIds.mr_prompt_enable_location_title);
				promptBuilder.setMessage(StringIds.mr_prompt_enable_location_message);
				promptBuilder.setNeutralButton(StringIds.mr_prompt_enable_location_negative, new LocationPromptListener(context));
				promptBuilder.setPositiveButton(StringIds.mr_prompt_enable_location_settings, new OpenPreferencesListener(context));
				promptBuilder.create().show();
			}
			// Wi-Fi is prompted only when no location prompt was shown, location services are on
			// and Wi-Fi is off, using the same stored-time rule under its own key.
			if (!promptLocation) {	
				final Context appContext = getActivity();
				final WifiManager wifiMgr = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				boolean promptWifi = false;
				if (!wifiMgr.isWifiEnabled() && DeviceInfo.isLocationEnabled(appContext)) {
					final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());					
					final Date now = new Date();
					final long lastPromptTime = pref.getLong("MeridianWifiUserDataLastPrompt", System.currentTimeMillis() - 1000);
					final Date promptDate = new Date(lastPromptTime);
					promptWifi = promptDate.before(now);
				}
				if (promptWifi) {
					AlertDialog.Builder promptBuilder;
					WifiPromptState listener = new WifiPromptState();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						promptBuilder = new AlertDialog.Builder(appContext, AlertDialog.THEME_HOLO_LIGHT);
					} else {
						promptBuilder = new AlertDialog.Builder(appContext);
					}
					promptBuilder.setCancelable(true);
					promptBuilder.setTitle(StringIds.mr_prompt_enable_wifi_title);
					promptBuilder.setMessage(StringIds.mr_prompt_enable_wifi_message);
					promptBuilder.setNeutralButton(StringIds.mr_prompt_enable_wifi_negative, new WifiPromptListener(appContext));
					promptBuilder.setPositiveButton(StringIds.mr_prompt_enable_wifi_settings, new OpenWifiSettingsListener(appContext, listener));
					promptBuilder.create().show();
				}
			}
		}
		
		// Needs the locator from onStart, which the lifecycle runs before onResume.
		locator.requestLocation(getActivity(), 20000L, -1L);
		setControlsVisibleDelayed(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Created once and kept across stop and start; onStop only releases it, so the same helper
		// is reused.
		if (locator == null) {
			locator = new LocationHelper(getActivity());
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		locator.release();
	}
	
	/**
	 * Applies only to the tiled view; SVG maps return early. Showing is posted 200 ms later on
	 * mapView through ShowControlsRunnable, only when controls are allowed; otherwise the buttons
	 * are hidden at once.
	 */
	private void setControlsVisibleDelayed(boolean visible) {
		if (currentMap() == null || currentMap().isSvg()) {
			return;
		}
		final MapControlsView mapButtons = getMapButtons();
		if (mapButtons != null) {
			if (visible && controlsAllowed) {
				final Runnable showControls = new ShowControlsRunnable(this);
				mapView.postDelayed(showControls, 200);
			} else {
				mapButtons.setControlsVisible(false);
			}
		}
	}
}
