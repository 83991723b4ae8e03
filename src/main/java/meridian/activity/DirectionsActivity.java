/*
 * Shows walking directions in one of two ways: with the new SDK feature on, a map fragment routes
 * from an optional origin placemark to a destination set or placemark type read from the launch
 * intent; otherwise a DirectionsFragment list is shown. onAttachFragment wires listeners into
 * whichever fragment gets attached, including ones the fragment manager rebuilds after a restart.
 * The PanelListener callbacks end the activity, onPanelOpened with RESULT_OK and onPanelClosed
 * with RESULT_CANCELED plus an error string. A receiver for "meridian.AppClosed" is registered in
 * onCreate and unregistered in onDestroy, and lifecycle steps go to ActivityTracker when tracking
 * is on.
 */
package meridian.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.maps.MapFragment;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.maps.directions.MapItem;

import java.io.Serializable;
import java.util.List;

import meridian.PanelListener;
import meridian.app.MapLoadListener;
import meridian.model.AppConfig;
import meridian.model.Placemark2;
import meridian.util.ActivityTracker;

public class DirectionsActivity extends FragmentActivity implements PanelListener {
	
	private static final String TAG = DirectionsActivity.class.getSimpleName();

    private DirectionsFragment listFragment;
    private MapFragment mapFragment;
    
    // receives app closed broadcasts
    private BroadcastReceiver appClosedReceiver = new FinishReceiver(this);
	
	/**
	 * Builds the launch intent read back in onCreate under the same three extra keys. The list is
	 * cast to Serializable, so a caller's list type that is not serializable fails here with a
	 * ClassCastException.
	 */
	public static Intent createIntent(AppConfig config, Placemark2 from, List<Placemark2> destinationSet, String destinationType){
	    return new Intent(config.context, DirectionsActivity.class)
	    	    .putExtra("meridian.FromPlacemark", from)
	    	    .putExtra("meridian.ToNearestPlacemark", (Serializable) destinationSet)
	    	    .putExtra("meridian.ToNearestOfType", destinationType);
	}
	 
    @Override
    public final View transformView(View contentView) {
		return contentView;
	}
		
	@Override
	public final void onPanelOpened() {
		// Paired with onPanelClosed: this path reports success and closes the screen.
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	@Override
	public final void onPanelClosed() {
		Intent intent = new Intent();
		// The message names the routing mode from the "Directions" preferences, where
		// "UseAccessiblePaths" defaults to false, so with no stored value the text ends
		// "(mode=not-accessible)". Callers launched for a result, such as FindLocationActivity,
		// can read it from the result intent.
		String err = String.format("Failed to find route (mode=%s)", getSharedPreferences("Directions", Context.MODE_PRIVATE).getBoolean("UseAccessiblePaths", false) ? "accesible" : "not-accessible");
		intent.putExtra("meridian.activity.string_result_error", err);
		Log.w("MeridianSDK", err);
        setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Runs for fresh and restored fragments alike, so listeners are attached even when
		// onCreate skipped building fragments because state was saved. The mapFragment field is
		// not set here, only in onCreate.
		if (fragment instanceof MapFragment) {
			MapFragment attachedFragment = (MapFragment) fragment;
			attachedFragment.setListener(new MapLoadListener(this, attachedFragment));
			attachedFragment.setDirectionsListener(new DirectionsMapListener(this));
		} else if (fragment instanceof DirectionsFragment) {
			this.listFragment = (DirectionsFragment) fragment;
			// The list fragment reports back to this activity through destinationMarker.
			this.listFragment.destinationMarker = this;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default result, so finishing by any route other than onPanelClosed reports RESULT_OK.
		setResult(Activity.RESULT_OK);
		
		if (meridian.util.AppConfig.activityTracking)
			ActivityTracker.getInstance((Context) this).onActivityCreated(this);
		
		// On a restart the fragment manager restores the fragments itself; adding new ones here
		// would stack a second copy.
		if (savedInstanceState == null) {
	        if (AppConfig.getInstance().hasNewSdkFeature()) {
	        	
	        	Placemark2 useFrom = (Placemark2) getIntent().getSerializableExtra("meridian.FromPlacemark");
	        	@SuppressWarnings("unchecked")
				List<Placemark2> destinationSet = (List<Placemark2>) getIntent().getSerializableExtra("meridian.ToNearestPlacemark");
	        	String destinationType = getIntent().getStringExtra("meridian.ToNearestOfType");
	        	
	        	Placemark toPlacemark = null;

	        	// a concrete destination set takes precedence over a destination type
	        	if (destinationSet != null && !destinationSet.isEmpty()) {
	        		// Only the first entry of the set becomes the destination; with three
	        		// placemarks in the set, entries 1 and 2 are ignored.
	        		toPlacemark = destinationSet.get(0).toPlacemark();
	        		// An origin counts only when it is non-null with a non-empty key; otherwise
	        		// the route has just a destination.
	        		if (useFrom != null && !Strings.isNullOrEmpty(useFrom.key)) {
		        		this.mapFragment = MapFragment.newInstance(AppConfig.getInstance().getEditorKey(),
		                        	useFrom.toPlacemark(),
		                            toPlacemark);
	        		} else {
	        			this.mapFragment = MapFragment.newInstance(AppConfig.getInstance().getEditorKey(),
		                            toPlacemark);
	        		}
	        	} else if (!Strings.isNullOrEmpty(destinationType)) {
	        		// No concrete set was given, so the route targets the nearest placemark of
	        		// this type instead.
	        		MapItem toPlacemarkType = MapItem.forPlacemarkType(destinationType);
	        		if (useFrom != null && !Strings.isNullOrEmpty(useFrom.key)) {
		        		this.mapFragment = MapFragment.newInstance(AppConfig.getInstance().getEditorKey(),
		                        	MapItem.forPlacemarkKey(useFrom.toPlacemark().getKey()),
		                        	toPlacemarkType,
		                        	MapOptions.getDefaultOptions());
	        		} else {
	        			// A null start is passed, leaving the map to choose where the route
	        			// begins.
	        			this.mapFragment = MapFragment.newInstance(AppConfig.getInstance().getEditorKey(),
	        					null,
	        					toPlacemarkType,
	        					MapOptions.getDefaultOptions());
	        		}
	        	}
	        	
                // mapFragment stays null when neither a non-empty set nor a non-empty type was
                // supplied; nothing is added and the screen has no content.
                if (mapFragment != null) {
                	getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, this.mapFragment)
                    .commit();
                }
	        } else {
	        	listFragment = new DirectionsFragment();
	            getSupportFragmentManager()
	                .beginTransaction()
	                .add(android.R.id.content, this.listFragment)
	                .commit();
	            
	            // Set directly because commit runs asynchronously, so onAttachFragment may not
	            // have run yet at this point.
	            this.listFragment.destinationMarker = this;
	        }
		}
		
		// listen for app closed events
		IntentFilter filter = new IntentFilter();
		filter.addAction("meridian.AppClosed");
		registerReceiver(appClosedReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (meridian.util.AppConfig.activityTracking)
			ActivityTracker.getInstance((Context) this).onActivityDestroyed(this);
		
		unregisterReceiver(appClosedReceiver);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (meridian.util.AppConfig.activityTracking)
			ActivityTracker.getInstance((Context) this).onActivityPaused(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (meridian.util.AppConfig.activityTracking)
			ActivityTracker.getInstance((Context) this).onActivityResumed(this);
	}

	@Override
	public boolean onSearchRequested() {
		// Search is only started in list mode. The base implementation is never called, and true
		// is returned whether or not a search was launched.
		if (listFragment != null) {
			DirectionsFragment fragment = listFragment;
			SearchManager searchManager = (SearchManager) fragment.getActivity().getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				searchManager.startSearch(null, false, new ComponentName(fragment.getActivity(), SearchActivity.class), null, false);
			}
		}
		return true;
	}
}
