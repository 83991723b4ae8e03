/*
 * Shows step-by-step directions from one placemark to the nearest of a set or type of
 * destinations, drawn on either an SVG map view or an image map view inside one MapPanel. onCreate
 * reads the start and destinations from the intent or the fragment arguments and calls
 * calculateDirections. That method either builds the steps locally from RouteGraph or starts a
 * RouteFetchTask that fills them in later, and both ways end in onRouteLoaded, which shows step 0.
 * showStep picks the view that suits the step's map and redraws it, and the two layout listeners
 * call it again once a map view is first laid out. The navigate and compass buttons, the
 * accessible-path toggle and the lifecycle callbacks all feed back into showStep, the tracking
 * flag and the two map views.
 */
package meridian.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import meridian.ViewMarker;
import meridian.PanelListener;
import meridian.PanelLayoutParams;
import meridian.MarkerStyle;
import meridian.app.StringIds;
import meridian.app.DrawableIds;
import meridian.view.HeaderView;
import meridian.view.MapView;
import meridian.view.SVGMapView;
import meridian.view.MapStepRunnable;
import meridian.view.LabelModeMap;
import meridian.view.MapCallbacks;
import meridian.view.CompassListener;
import meridian.view.NavigateListener;
import meridian.view.MapControlsView;
import meridian.widget.MapPanel;
import meridian.model.AppConfig;
import meridian.model.ExitInfo;
import meridian.model.MapInfo;
import meridian.model.Placemark2;
import meridian.model.Site;
import meridian.model.ThemeStyle;
import meridian.gesture.TileOverlay;
import meridian.location.LocationHelper;
import meridian.routing.RouteStep2;
import meridian.routing.RouteGraph;
import meridian.routing.RouteNode;
import meridian.util.Analytics;
import meridian.util.ListJoiner;

public class DirectionsFragment extends Fragment implements ViewMarker, MapCallbacks, CompassListener, NavigateListener {
	static final String TAG = DirectionsFragment.class.getSimpleName();
	
	/**
	 * Route steps as RouteStep2 objects; replaced whole by calculateDirections or by
	 * RouteFetchTask, and set to null after a failed fetch.
	 */
	List steps;
	/**
	 * Index into steps of the step on screen; showStep only stores values inside the range of
	 * steps.
	 */
	int stepIndex = 0;
	/**
	 * Map id to MapInfo from the last fetched route; filled only by RouteFetchTask and read by
	 * findPlace when the site uses the standard UI.
	 */
	Map mapsById;
	private MapInfo currentMap;
	private MapPanel directionsView;
	private HeaderView header;
	private ViewAnimator switcher;
	private MapView imageMap;
	private SVGMapView svgMap;
	
	/**
	 * Each is set once by its layout listener after the view's first global layout; until then
	 * showStep leaves the SVG map alone, and the flags turn later layout passes into no-ops.
	 */
	protected boolean imageMapLaidOut = false;
	protected boolean svgMapLaidOut = false;
	PanelListener destinationMarker;
	private boolean controlsAllowed = true;
	private boolean tracking;
	/**
	 * A map view gets this background only when the value differs from its initial one.
	 */
	private int backgroundColor = 0x80000000;
	LocationHelper locationTracker;
	
	/**
	 * Non-null while a route fetch is running; cleared by the task when it finishes and cancelled
	 * in onDestroy.
	 */
	RouteFetchTask routeTask;
	private Placemark2 fromPlacemark;
	/**
	 * Placemarks to route to; the route ends at whichever one the path reaches, and in the local
	 * path an empty or null set falls back to destinationType.
	 */
	private List destinationSet;
	private String destinationType;


	/**
	 * Moves to step stepIndex and redraws it; an index outside steps is ignored, so navigating
	 * past either end does nothing. The step's map comes from the AppConfig maps: an SVG map gets
	 * the SVG view and the destination marker, any other map gets the image view. The navigate
	 * buttons and the status text are then updated for the step.
	 */
	void showStep(int stepIndex, boolean animate) {
		boolean atEnd = true;
		if (stepIndex >= 0 && stepIndex < (steps != null ? steps.size() : 0)) {
			this.stepIndex = stepIndex;
			if (currentStep() != null) {
				String text = String.format(Locale.getDefault(), getString(StringIds.mr_directions_step_d_of_d), this.stepIndex + 1, steps.size());
				header.setTitle(text);
				// The page path carries the same "step n of m" text that goes into the header.
				Analytics.trackPageView(String.format("/%s/directions/steps/%s", AppConfig.getInstance().site.getUniqueKey(), text));
				
				RouteStep2 step = currentStep();
				if (step != null) {
					MapInfo configMap = AppConfig.getInstance().maps.get(step.getMapId());
					if (configMap != null) {
						currentMap = configMap;
						// The SVG view is created lazily on the first SVG step, and the panel's
						// switcher then flips to it.
						if (configMap.isSvg()) {
							if (svgMap == null) {
								createSvgMap();
							}
	
							if (switcher.getDisplayedChild() != directionsView.getSVGSwitcherID()) {
								switcher.setDisplayedChild(directionsView.getSVGSwitcherID());
							}
	
							// Before the first layout the SVG map is not touched;
							// SvgMapLayoutListener calls showStep again once layout has happened.
							if (svgMapLaidOut) {
								if (!svgMap.mapView.isLoading())
								{
									svgMap.resume();
								}
								
								SVGMapView svgMapView = svgMap;
								if (step != null)
								{
									MapInfo targetMap = svgMapView.listener.findPlace(step.getMapId());
									if (targetMap != null){
										TileOverlay tileOverlay = svgMapView.mapView.getOverlayManager();
										// The marker is removed on every step and added back only
										// on the last one, so it never stays on an earlier step.
										tileOverlay.removeView(svgMapView.destinationMarker);
										// Marker handling runs only on the last step, and only
										// when no map is shown yet or the destination lies on the
										// step's map.
										if (step.isLastStep() && (svgMapView.map == null || step.destination.mapId.equals(targetMap.id))) {
											// Mode 1 always shows the marker at the destination
											// point, mode 2 hides it, and mode 3 shows it only
											// when the destination has a non-empty description; in
											// either showing mode the marker is added to the
											// overlay only if it already has layout params.
											switch (LabelModeMap.modeOrdinalMap[svgMapView.popupMode - 1]) {
											case 1:
												svgMapView.destinationMarker.alwaysShown = true;
												svgMapView.destinationMarker.setDestination(step.destination);
												Placemark2 placemark = svgMapView.destinationMarker.getDestination();
												svgMapView.destinationMarker.setVisibility(View.VISIBLE);
												ViewGroup.LayoutParams layoutParams = svgMapView.destinationMarker.getLayoutParams();
												if (layoutParams != null) {
													PanelLayoutParams panelMarkerParams = new PanelLayoutParams(
														(int) placemark.x, (int) placemark.y, 
														layoutParams.width, layoutParams.height, MarkerStyle.BOTTOM, false);
													tileOverlay.addView(svgMapView.destinationMarker, panelMarkerParams, true);
												}
												break;
											case 2:
												svgMapView.destinationMarker.setVisibility(View.GONE);
												break;
											case 3:
												svgMapView.destinationMarker.alwaysShown = false;
												svgMapView.destinationMarker.setDestination(step.destination);
												if (step.destination.description != null && step.destination.description.length() > 0) {
													Placemark2 placemark2 = svgMapView.destinationMarker.getDestination();
													svgMapView.destinationMarker.setVisibility(View.VISIBLE);
													ViewGroup.LayoutParams layoutParams2 = svgMapView.destinationMarker.getLayoutParams();
													if (layoutParams2 != null) {
														PanelLayoutParams panelMarkerParams = new PanelLayoutParams(
																(int) placemark2.x, (int) placemark2.y, 
																layoutParams2.width, layoutParams2.height, MarkerStyle.BOTTOM, false);
														tileOverlay.addView(svgMapView.destinationMarker, panelMarkerParams, true);
														break;
													}
												} else {
													svgMapView.destinationMarker.setVisibility(View.GONE);
												}
												break;
											default:
												break;
											}
										} else {
											svgMapView.destinationMarker.setVisibility(View.GONE);
										}
										// A step runnable is queued on the SVG view; if the step's
										// map is already shown it runs at once and is cleared,
										// otherwise it stays in pendingAction while setMap
										// switches maps.
										svgMapView.pendingAction = new MapStepRunnable(svgMapView, step);
										if (!targetMap.equals(svgMapView.map)) {
											svgMapView.setMap(targetMap);
										} else {
											svgMapView.pendingAction.run();
											svgMapView.pendingAction = null;
										}
									}
								}
							}
							
						} else {
							// The image map view is fetched and wired up once, with a layout
							// listener that redraws the current step after its first layout.
							if (imageMap == null) {
								imageMap = directionsView.getImageMapView();
								if (backgroundColor != 0x80000000) {
									imageMap.setBackgroundColor(backgroundColor);
								}
	
								imageMap.setMapViewListener(this);
	
								setupMapButtons(imageMap.getMapButtonsLayout());
							
								imageMap.getMapImageView().setHasSteps(true);
								
								ViewTreeObserver viewTreeObserver = imageMap.getViewTreeObserver();
								if (viewTreeObserver != null) {
									viewTreeObserver.addOnGlobalLayoutListener(new ImageMapLayoutListener(this));
								}
							}
							if (switcher.getDisplayedChild() != directionsView.getImageSwitcherID()) {
								switcher.setDisplayedChild(directionsView.getImageSwitcherID());
							}
	
							// Unlike the SVG branch, the image map is given the step directly,
							// without waiting for layout.
							imageMap.showStep(step, animate);
						}
					}
				}
	
				MapControlsView mapControlsView = getMapButtons();
				if (mapControlsView != null) {
					// atEnd never changes, so the right button is enabled exactly when a later
					// step exists; with 3 steps at index 2, left is on and right is off.
					mapControlsView.setNavigateLeftEnabled(this.stepIndex > 0);
					mapControlsView.setNavigateRightEnabled(this.stepIndex >= steps.size() - 1 ? false : atEnd);
				}
	
				// Empty step text falls back to the default status string.
				if (currentStep().text.length() > 0) {
					setStatusText(currentStep().text);
				} else {
					setStatusText(getString(StringIds.mr_directions_text_default));
				}
			} else {
				
				header.setTitle(getString(StringIds.mr_directions_no_route));
				
				MapControlsView mapControlsView = getMapButtons();
				if (mapControlsView != null) {
					mapControlsView.setNavigateLeftEnabled(false);
					mapControlsView.setNavigateRightEnabled(false);
				}
	
				setStatusText(getString(StringIds.mr_directions_no_route_detail));
			}
		}
	}

	/**
	 * Sets up the navigate and compass buttons on a map's controls and routes their events back to
	 * this fragment; the compass mode is 2 while tracking and 1 otherwise.
	 */
	private void setupMapButtons(MapControlsView mapControlsView) {
		if (mapControlsView != null) {
			mapControlsView.setNavigateButtons(2);
			mapControlsView.setOnNavigateListener(this);
			mapControlsView.setCompassButton(tracking ? 2 : 1);
			mapControlsView.setOnCompassListener(this);
		}
	}
	/**
	 * Heading goes to the SVG view when the current map is SVG and to the image view otherwise;
	 * nothing happens before a current map is known.
	 */
	private void setUseHeading(boolean useHeading, boolean animate) {
		if (svgMap != null && currentMap != null && currentMap.isSvg()) {
			svgMap.setSensorListening(useHeading, animate);
		} else if (imageMap != null && currentMap != null) {
			imageMap.setUseHeading(useHeading);
		}
	}
	/**
	 * Status text goes to the SVG or the image side of the panel, chosen the same way as in
	 * setUseHeading; with no current map it goes to the image side.
	 */
	private void setStatusText(String statusText) {
		if (directionsView != null && currentMap != null && currentMap.isSvg()) {
			directionsView.setSVGMapText(statusText);
		} else if (directionsView != null) {
			directionsView.setImageMapText(statusText);
		}
	}
	/**
	 * Tracking changes only when the current map's controls exist, so a call made before any map
	 * view is set up leaves tracking as it was.
	 */
	private void setTracking(boolean tracking, boolean animate) {
		MapControlsView mapControlsView = getMapButtons();
		if (mapControlsView != null) {
			this.tracking = tracking;
			setUseHeading(tracking, animate);
			mapControlsView.setCompassButton(tracking ? 2 : 1);
		}
	}
	/**
	 * Fetches the panel's SVG view, wires it to this fragment and its buttons, and adds the
	 * listener that sets svgMapLaidOut and redraws after the first layout.
	 */
	private void createSvgMap() {
		svgMap = directionsView.getSVGMapView();
		if (backgroundColor != 0x80000000) {
			svgMap.setBackgroundColor(backgroundColor);
		}
		svgMap.setMapViewListener(this);
		svgMap.setAllowControls(controlsAllowed);
		setupMapButtons(svgMap.getMapButtonsLayout());
		
		ViewTreeObserver viewTreeObserver = svgMap.getViewTreeObserver();
		if (viewTreeObserver != null) {
			viewTreeObserver.addOnGlobalLayoutListener(new SvgMapLayoutListener(this));
		}
	}
	/**
	 * Returns the controls of the view showing the current map, or null when there is no current
	 * map or that view has not been created yet.
	 */
	private MapControlsView getMapButtons() {
		if (currentMap != null && currentMap.isSvg()) {
			if (svgMap != null) {
				return svgMap.getMapButtonsLayout();
			}
		} else if (currentMap != null && imageMap != null) {
			return imageMap.getMapButtonsLayout();
		}
		return null;
	}
	/**
	 * Builds the route for the current start, destinations and accessible-path setting. Without
	 * the standard UI it runs the path search on the local RouteGraph and returns false only when
	 * no path is found. With the standard UI it starts a RouteFetchTask and returns true at once,
	 * before any result exists.
	 */
	final boolean calculateDirections() {
		boolean result;
		Site site = AppConfig.getInstance().site;
		if (!site.standardUi) {
			
			List list;
			Log.d(TAG, "recalculateDirectionsLocally");

			// An empty or missing set falls back to all placemarks of destinationType taken from
			// AppConfig.
			if ((this.destinationSet == null || this.destinationSet.size() <= 0) && this.destinationType != null && this.destinationType.length() > 0) {
				this.destinationSet = (List) AppConfig.getInstance().placemarksByType.get(this.destinationType);
			}
			
			boolean accessiblePaths = getActivity().getApplication().getSharedPreferences("Directions", Context.MODE_PRIVATE).getBoolean("UseAccessiblePaths", false);
			RouteGraph routeGraph = RouteGraph.getInstance();
			RouteNode startNode = routeGraph.findNode(this.fromPlacemark);
			List destinations = this.destinationSet;
			list = new ArrayList();
			// matchedDestinations stays index-aligned with list, so the node where the path ends
			// can be mapped back to its placemark.
			List matchedDestinations = new ArrayList();
			// destinations without a node in the route graph are left out
			for (Object destination : destinations) {
				RouteNode destinationNode = routeGraph.findNode((Placemark2) destination);
				if (destinationNode != null) {
					list.add(destinationNode);
					matchedDestinations.add(destination);
				}
			}
			List path = routeGraph.pathFinder.findPath(startNode, list, accessiblePaths);
			if (path == null) {
				list = null;
			} else {
				// The last path node is the destination that was reached, and its index in list
				// picks the matching placemark; for example, with list [n1, n2] and a path ending
				// at n2, the placemark is matchedDestinations[1].
				RouteNode nodeClosestToDestination = path.size() > 0 ? (RouteNode) path.get(path.size() - 1) : null;
				Placemark2 nearestDestination = list.size() > 0 && nodeClosestToDestination != null ? 
					(Placemark2) matchedDestinations.get(list.indexOf(nodeClosestToDestination)) : null;
				
				
				// list is reused from here on to collect the RouteStep2 objects.
				list = new ArrayList();
				int stepNumber = 0;
				
				// indexInSteps counts the nodes since the last emitted step, so each step covers
				// nodeCount nodes from startIndex. For a 5-node path with an exit pair at nodes 1
				// and 2, a step is emitted at i = 1 (start 0, count 2) and another at the last
				// node (start 2, count 3).
				int indexInSteps = 0;
				for (int i = 0; i < path.size(); ++i) {
					RouteNode nodeCurr = (RouteNode) path.get(i);
					RouteNode nodeNext = i < path.size() - 1 ? (RouteNode) path.get(i + 1) : null;
					
					String text = null;
					boolean add = false;
					++indexInSteps;
					
					// Two consecutive exit nodes mark a change of map; the node's own instruction
					// is used unless both nodes share an exit type, in which case the text is
					// built from a template.
					if (nodeCurr.isExit() && nodeNext != null && nodeNext.isExit()) {
						add = true;
						text = nodeCurr.instruction;
						if (nodeCurr.exitType.length() > 0 && nodeCurr.exitType.equals(nodeNext.exitType)) {
							ExitInfo mExpPathData = routeGraph.graphData.exitInfos.get(nodeCurr.exitType);
							// The template is the node's instruction, or the exit type's text when
							// that is empty, and {type}, {direction}, {map} and {level} are filled
							// in; going from a level 1 map to a level 2 map makes {direction} the
							// mr_up string, and equal levels leave it empty.
							String replaceFragment = nodeCurr.instruction.length() > 0 ? nodeCurr.instruction : mExpPathData.exitText;
							MapInfo currMap = AppConfig.getInstance().maps.get(nodeCurr.mapId);
							MapInfo nextMap = AppConfig.getInstance().maps.get(nodeNext.mapId);
							Context context = AppConfig.getInstance().context;
							String directionFragment = currMap.level < nextMap.level ? context.getString(StringIds.mr_up) : 
								(currMap.level > nextMap.level ? context.getString(StringIds.mr_down) : "");
									
							// The level text prefers the node's level name, then the map's, then
							// the numeric level as a string.
							String levelFragment;
							if (nodeNext.levelName.length() > 0) {
								levelFragment = nodeNext.levelName;
							} else if (nextMap.levelName.length() > 0) {
								levelFragment = nextMap.levelName;
							} else {
								levelFragment = Float.toString(nextMap.level);
							}
							text = replaceFragment.replaceAll("\\{type\\}", mExpPathData.type)
									.replaceAll("\\{direction\\}", directionFragment)
									.replaceAll("\\{map\\}", nextMap.name)
									.replaceAll("\\{level\\}", levelFragment);
						}						
					} else if (nodeNext == null) {
						// On the last node the destination's own arrive text wins; otherwise a
						// default sentence is formatted with its name, and the English literals
						// are used only when AppConfig or its context is missing.
						if (nearestDestination.arriveText.length() > 0) {
							text = nearestDestination.arriveText;
						} else {
							String destinationName = nearestDestination.name;
							if (destinationName.length() <= 0) {
								destinationName = "your destination";
								if (AppConfig.getInstance() != null && AppConfig.getInstance().context != null)
									destinationName = AppConfig.getInstance().context.getString(StringIds.mr_placemark_default_arrive_name);
							}

							String resultStringFormat = "Arrived at %s.";
							if (AppConfig.getInstance() != null && AppConfig.getInstance().context != null)
								resultStringFormat = AppConfig.getInstance().context.getString(StringIds.mr_placemark_default_arrive);
							text = String.format(resultStringFormat, destinationName);
						}
						add = true;
					}
				
					if (add) {
						RouteStep2 newStep = new RouteStep2();
						// Every step shares the full path node list and the same destination.
						newStep.nodes = path;
						newStep.text = text;
						newStep.startIndex = stepNumber;
						newStep.nodeCount = indexInSteps;
						newStep.destination = nearestDestination;
						list.add(newStep);
						stepNumber += indexInSteps;
						indexInSteps = 0;
					}
				}	
			}

			// With no path the destination panel is told to close, and steps keep their old value.
			if (list == null) {
				if (destinationMarker != null) {
					destinationMarker.onPanelClosed();
				}
				result = false;
			} else {
				// On success the steps are replaced and the first one is shown through
				// onRouteLoaded.
				steps = list;
				onRouteLoaded();
				result = true;
			}

		} else {

			boolean accesiblePaths = getActivity().getApplication().getSharedPreferences("Directions", Context.MODE_PRIVATE).getBoolean("UseAccessiblePaths", false);
			// Query for the route service; for example, site id S with accessible paths on gives
			// route?id=S&accessible_only=1.
			String url = String.format(Locale.US, "route?id=%s&accessible_only=%d", site.siteId, accesiblePaths ? 1 : 0);

			// Explicit destinations are sent as a comma-joined list of ids in to; the type is sent
			// only when there is no set.
			if (this.destinationSet != null) {
				List placemarks = new ArrayList();
				for (Iterator i = this.destinationSet.iterator(); i.hasNext();) {
					placemarks.add(((Placemark2) i.next()).id);
				}
				url += String.format("&to=%s",ListJoiner.join(placemarks, ","));
			} else if (this.destinationType != null) {
				url += String.format("&nearest_type=%s",Uri.encode(this.destinationType));
			}

			// The start is sent as a map point when the placemark has a map id, with coordinates
			// formatted in Locale.US to six decimals, and as its placemark id otherwise.
			if (this.fromPlacemark.mapId != null && this.fromPlacemark.mapId.length() > 0) {
				url += String.format(Locale.US, "&from_map=%s&from_point=%f,%f", this.fromPlacemark.mapId, Float.valueOf(this.fromPlacemark.x), Float.valueOf(this.fromPlacemark.y));
			} else if (this.fromPlacemark.id != null && this.fromPlacemark.id.length() > 0) {
				url += String.format("&from_id=%s", this.fromPlacemark.id);
			}
				
			// The status shows the loading text until RouteFetchTask calls onRouteLoaded or takes
			// its failure path.
			setStatusText(getString(StringIds.mr_loading_directions));
			routeTask = (RouteFetchTask) new RouteFetchTask(this).execute(new String[] { url });
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns the step at stepIndex, or null when there are no steps; callers keep stepIndex
	 * inside the list.
	 */
	private RouteStep2 currentStep() {
		return steps != null && steps.size() > 0 ? (RouteStep2) steps.get(stepIndex) : null;
	}

	/**
	 * Builds the panel and header and hooks the header menu button to the accessible-path toggle.
	 * It then reads the start and destinations from one of three sources: a VIEW intent, a
	 * GetDirections intent, or the intent extras overridden by any non-null fragment arguments.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setHasOptionsMenu(true);
		directionsView = new MapPanel(this.getActivity());
		directionsView.setControlsVisible(controlsAllowed);
		header = directionsView.getHeader();
		header.getMenuButton().setImageResource(
			AppConfig.getInstance().theme.style == ThemeStyle.DARK ? DrawableIds.mro_header_icon_accessible_dark
					: DrawableIds.mro_header_icon_accessible_light);
		header.setMenuButtonCallback(new AccessiblePathToggleListener(this));
		switcher = directionsView.getSwitcher();
		Intent intent = this.getActivity().getIntent();

		// For a VIEW intent the placemark named by the to query parameter becomes the start, and
		// the app_data bundle supplies the destinations.
		if (intent != null && "android.intent.action.VIEW".equals(intent.getAction())) {
			String toPlacemarkId = intent.getData().getQueryParameter("to");
			Bundle extras = intent.getExtras();
			Bundle appData = extras != null ? extras.getBundle("app_data") : null;
			this.fromPlacemark = AppConfig.getInstance().placemarks.get(toPlacemarkId);
			if (appData != null) {
				this.destinationSet = (List) appData.get("destinationSet");
				this.destinationType = appData.getString("destinationType");
			}
		}  else if (intent != null && "meridian.GetDirections".equals(intent.getAction())) {
			this.destinationType = (String) intent.getSerializableExtra("meridian.ToNearestOfType");
			this.fromPlacemark = (Placemark2) intent.getSerializableExtra("meridian.FromPlacemark");
			this.destinationSet = (List) intent.getSerializableExtra("meridian.ToNearestPlacemark");
			// In a GetDirections intent an app_data bundle overrides the extras read just above.
			Bundle appData = intent.getExtras().getBundle("app_data");
			if (appData != null) {
				this.destinationSet = (List) appData.get("destinationSet");
				this.destinationType = appData.getString("destinationType");
			}
		} else {
			if (intent != null) {
				this.fromPlacemark = (Placemark2) intent.getSerializableExtra("meridian.FromPlacemark");
				this.destinationSet = (List) intent.getSerializableExtra("meridian.ToNearestPlacemark");
				this.destinationType = (String) intent.getSerializableExtra("meridian.ToNearestOfType");
			}
			Bundle bundleArguments = getArguments();
			if (bundleArguments != null) {
				Placemark2 placemark = (Placemark2) bundleArguments.getSerializable("meridian.FromPlacemark");
				if (placemark != null) {
					this.fromPlacemark = placemark;
				}
				List placemarks = (List) bundleArguments.getSerializable("meridian.ToNearestPlacemark");
				if (placemarks != null) {
					this.destinationSet = placemarks;
				}
				String str = (String) bundleArguments.getSerializable("meridian.ToNearestOfType");
				if (str != null) {
					this.destinationType = str;
				}
			}
		}
		// Directions need a start plus either a destination set or a type, and a set that is given
		// must not be empty; otherwise the hosting activity is finished.
		if (this.fromPlacemark != null && (this.destinationSet != null || this.destinationType != null) && (this.destinationSet == null || this.destinationSet.size() > 0)) {
			calculateDirections();
		} else {
			this.getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
		// The single panel built in onCreate is reused; it is detached from any old parent first
		// so it can be returned again when the view is recreated.
		if (directionsView == null) {
			return directionsView;
		} else {
			if ((directionsView.getParent() != null) && ((directionsView.getParent() instanceof ViewGroup))) {
				((ViewGroup) directionsView.getParent()).removeView(directionsView);
			}
			return directionsView;
		}
	}

	@Override
	public void onDestroy() {
		// Both the kept references and the panel's own views are torn down, which also covers
		// views the panel created that this fragment never fetched; a running fetch is cancelled
		// so its result is not delivered to this fragment.
		if (svgMap != null) {
			svgMap.destroy();
			svgMap = null;
		}
		if (directionsView != null && directionsView.getSVGMapView() != null) {
			directionsView.getSVGMapView().destroy();
		}
		if (imageMap != null) {
			imageMap.release();
			imageMap = null;
		}
		if(directionsView != null && directionsView.getImageMapView() != null) {
			directionsView.getImageMapView().release();
		}
		if (routeTask != null) {
			routeTask.cancel(true);
			routeTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		if (svgMap != null) {
			svgMap.refreshMap();
		}
		super.onLowMemory();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (currentMap != null && currentMap.isSvg()) {
			if (svgMap == null) {
				createSvgMap();
			}
			svgMap.pause();
		} else if (svgMap != null) {
			svgMap.pause();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		setUseHeading(tracking, false);
		if (currentMap != null && currentMap.isSvg()) {
			if (svgMap == null) {
				createSvgMap();
			}
			if (svgMapLaidOut) {
				svgMap.resume();
			}
		} else if (svgMap != null) {
			svgMap.pause();
		}
	}

	@Override
	public void onStart() {
		if (locationTracker == null) {	
			locationTracker = new LocationHelper(getActivity());
		}
		locationTracker.requestLocation(getActivity(), 20000L, -1L);
		super.onStart();
	}

	@Override
	public void onStop() {
		if (locationTracker != null) {
			locationTracker.release();
		}		
		// The heading sensor is switched off while stopped; onResume turns it back on if tracking
		// is set.
		setUseHeading(false, false);
		super.onStop();
	}

	/**
	 * Lets the destination panel transform the view when one is set; otherwise the view is
	 * returned unchanged.
	 */
	@Override
	public final View decorate(View view) {
		if (destinationMarker != null) {
			view = destinationMarker.transformView(view);
		}
		return view;
	}
	
	/**
	 * Under the standard UI the maps from the fetched route are used, otherwise the global
	 * AppConfig maps.
	 */
	@Override
	public final MapInfo findPlace(String key) {
		MapInfo mapInfo;
		if (AppConfig.getInstance().site.standardUi) {
			mapInfo = (MapInfo) mapsById.get(key);
		} else {
			mapInfo = AppConfig.getInstance().maps.get(key);
		}
		return mapInfo;
	}

	@Override
	public final void onReady() {
	}

	@Override
	public final void onScroll(float x, float y) {
		if (destinationMarker != null) {
			new PointF(x, y);
		}
	}

	/**
	 * Steps one forward or back; showStep ignores moves past either end.
	 */
	@Override
	public final void onNavigate(boolean next) {
		showStep(stepIndex + (next ? 1 : -1), true);
	}

	@Override
	public final boolean accept(Placemark2 placemark) {
		return false;
	}

	/**
	 * Records the finish page view and opens the destination panel when one is set.
	 */
	@Override
	public final void onClick() {
		Analytics.trackPageView(String.format("/%s/directions/finish", AppConfig.getInstance().site.getUniqueKey()));
		if (destinationMarker != null) {
			destinationMarker.onPanelOpened();
		}
	}

	/**
	 * Closing stops tracking without animation.
	 */
	@Override
	public final void onClose() {
		setTracking(false, false);
	}

	/**
	 * Toggles tracking and stores the inverse as TrackingDisabled, which onRouteLoaded reads to
	 * decide whether to start tracking on the next route.
	 */
	@Override
	public final void onCompassTap() {
		setTracking(!tracking, true);
		SharedPreferences.Editor editor = getActivity().getApplication().getSharedPreferences("Directions", Context.MODE_PRIVATE).edit();
		editor.putBoolean("TrackingDisabled", !tracking);
		editor.commit();
	}
	
	/**
	 * Common end of both routing paths: it logs the route, takes the first step's map as the
	 * current map so map lookups made before showStep match, and shows step 0. It then turns
	 * tracking on unless the compass was used to turn it off.
	 */
	final void onRouteLoaded() {
		Analytics.trackPageView(String.format("/%s/directions/from/%s", AppConfig.getInstance().site.getUniqueKey(), this.fromPlacemark.name));
		if (steps != null && steps.size() > 0) {
			RouteStep2 firstStep = (RouteStep2) steps.get(0);
			currentMap = findPlace(firstStep.getMapId());
			Analytics.trackPageView(String.format("/%s/directions/to/%s", AppConfig.getInstance().site.getUniqueKey(), firstStep.destination.name));
		}
		showStep(0, false);
		if (!getActivity().getApplication().getSharedPreferences("Directions", Context.MODE_PRIVATE).getBoolean("TrackingDisabled", false)) {
			setTracking(true, true);
		}
	}
}
