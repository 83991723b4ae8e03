/*
 * Lets the user pick a starting point for directions, in one of two modes chosen in onCreate.
 * Search mode opens SearchActivityPlacemarkOnly through SearchManager, passing the destination set
 * and type as app data, and shows help text built from the configured search examples. Landmark
 * mode lists pinned placemarks from local user data, then the remaining landmarks, and a tap
 * starts DirectionsActivity with the chosen placemark as origin. When search is enabled that
 * launch waits for a result, and onActivityResult passes a canceled result with data back to this
 * activity's own caller.
 */
package meridian.activity;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import meridian.R;
import meridian.model.AppConfig;
import meridian.model.LocalServerBridge;
import meridian.model.Placemark2;
import meridian.util.ActivityTracker;
import meridian.util.Analytics;
import meridian.util.JsonUtils;
import meridian.view.HeaderView;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindLocationActivity extends ListActivity {
    private static final String TAG = FindLocationActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; onCreate reloads it from resources each time.
     */
    private static String searchHelpText;

	public static Intent createIntent(AppConfig config, List<Placemark2> destinationSet, String destinationType) {
	       return new Intent(config.context, FindLocationActivity.class)
	       			.putExtra("meridian.ToNearestPlacemark", (Serializable) destinationSet)
	       			.putExtra("meridian.ToNearestOfType", destinationType);
	 }
	
    static meridian.model.Placemark2 selectedPlacemark;
    private meridian.widget.ListPanel contentView;
    private HeaderView header;
	private TextView searchHelpView;
	
	// receives app closed broadcasts
	private BroadcastReceiver appClosedReceiver = new FindLocationCloseReceiver(this);
	
    /**
     * Each list pairs a pressed-state color with a default one; the first matching state set wins,
     * and the empty set matches every other state.
     */
    static final ColorStateList lightColors = new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed}, new int[0]}, new int[]{-16777216, -6836999});
    static final ColorStateList mediumColors = new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed}, new int[0]}, new int[]{-16777216, -4748582});
    static final ColorStateList whiteColors = new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed}, new int[0]}, new int[]{-16777216, -1});
    
    List pinnedList;
    private List landmarkList;
    private List nearestPlacemarks;
    private String nearestType;
    List displayList;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (AppConfig.getInstance().site.searchEnabled)
    		if ((0xffff & requestCode) == (0xffff & 290983460)) {
	    		if (resultCode == RESULT_CANCELED) {
	    			// A cancel with no data, such as a plain back press, leaves this screen open
	    			// so the user can pick another start.
	    			if (data != null) {
		    			setResult(RESULT_CANCELED, data);
		    			finish();
	    			}
	    		}
	    	}
    }
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The default result is OK, so only a forwarded cancel from DirectionsActivity reports
		// failure.
		super.setResult(RESULT_OK);
		super.onCreate(savedInstanceState);
		
		if (meridian.util.AppConfig.activityTracking)
			ActivityTracker.getInstance((Context) this).onActivityCreated(this);
		
        this.contentView = new meridian.widget.ListPanel(this);
		setContentView(contentView);
		
        this.header = this.contentView.getHeader();
        header.setTint(AppConfig.getInstance());
        header.setTitle(getString(R.string.mr_find_location_start_from));
        
        searchHelpText = getString(R.string.mr_find_location_search_help);
		
		List searchExamples = AppConfig.getInstance().searchExamples;
		
		{
			final AppConfig config = AppConfig.getInstance();
			List placemark2s;
			// Landmarks are used as they stand only when landmarks are enabled and search is off.
			// Otherwise every placemark with a positive visibleCount is collected and sorted. Both
			// paths build a new list, so removeAll further down never changes the config's own
			// collections.
			if (config.site.landmarksEnabled && !config.site.searchEnabled)
				placemark2s = new ArrayList(config.landmarks);
			else {
		        placemark2s = new ArrayList();
		        for (Placemark2 placemark2 : config.placemarks.values())
		            if (placemark2.visibleCount > 0)
		                placemark2s.add(placemark2);
		        Collections.sort(placemark2s, Placemark2.DEFAULT_COMPARATOR);
			}
			this.landmarkList = placemark2s;
		}
		
		this.nearestPlacemarks = (List) getIntent().getSerializableExtra("meridian.ToNearestPlacemark");
		// Read as a serializable extra and cast; createIntent stores a String under this key.
		this.nearestType = (String) getIntent().getSerializableExtra("meridian.ToNearestOfType");
		
		// Examples force search mode even when landmarks exist: with 2 examples search is used,
		// while with 0 examples and 5 landmarks the landmark list is shown.
		if (searchExamples.size() > 0 || this.landmarkList.size() <= 0)
		{
			Log.d("TESTING", "In Search Mode!");
		    Analytics.trackPageView(String.format("/%s/location_select",
            		AppConfig.getInstance().site.getSiteKey()));
			 
			SearchManager searchManager = (SearchManager) this.getSystemService(SEARCH_SERVICE);

	        if (searchManager != null) {	        	 
				 Bundle searchData = new Bundle();
				 Log.d(TAG, "putting " + this.nearestType);
			     // Passed as search app data so the search screen can carry the destination on to
			     // directions.
			     searchData.putSerializable("destinationSet", (Serializable) this.nearestPlacemarks);
			     searchData.putSerializable("destinationType", this.nearestType);
	        	 
	        	 searchManager.startSearch(null, false, new ComponentName(this, SearchActivityPlacemarkOnly.class), searchData, false);
			     // Cancelling the search UI also closes this screen.
			     searchManager.setOnCancelListener(new android.app.SearchManager.OnCancelListener() {		
			    	@Override
			    	public void onCancel() {
			    		finish();
			    	}
			     });
	        }
	        else
	        	Log.d("TESTING", "Failed to get search service");
			
            // Each example is trimmed and quoted after the prefix, so examples "Cafe " and "Gate"
            // append  "Cafe" "Gate". Every entry must be a String, or the cast throws.
            final StringBuilder builder = new StringBuilder(searchHelpText);
            builder.append(this.getString(R.string.mr_find_examples_prefix));
            for (Object example : searchExamples) {
            	String examplePlacemarkName = (String) example;
            	builder.append(" \"" + examplePlacemarkName.trim() + "\"");
            }
            this.searchHelpView = contentView.getSearchHelp();
            this.searchHelpView.setText(builder.toString());
            this.searchHelpView.setVisibility(View.VISIBLE);
			
		}
        else {
            Log.d("TESTING", "In Landmark Mode!");
            Analytics.trackPageView(String.format("/%s/location_select",
            		AppConfig.getInstance().site.getSiteKey()));
           
            this.displayList = new ArrayList();
            this.pinnedList = new ArrayList();
            try {
            	// Any failure while reading pinned placemarks is logged and the list goes on with
            	// landmarks only.
            	JSONObject data = LocalServerBridge.getInstance().getUserData(null);
            	JSONArray pinnedPlacemarkJSONArray = data.optJSONArray("pinned_placemarks");
            	if (pinnedPlacemarkJSONArray != null) {
	            	Object array = JsonUtils.toObjectList(pinnedPlacemarkJSONArray);
	                List pinnedPlacemarks = ((List) array);
	                for (Object pinnedPlacemark : pinnedPlacemarks) {
	                    pinnedList.add(new Placemark2((JSONObject) pinnedPlacemark));
	                }
            	}
            	displayList.addAll(pinnedList);
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
            }
            // Pinned entries are removed from the landmarks through equals, so none appears twice:
            // pinned [A] and landmarks [A, B] give the display list [A, B].
            this.landmarkList.removeAll(this.pinnedList);
            this.displayList.addAll(this.landmarkList);
            this.setListAdapter(new FindLocationAdapter(this, this));
        }
		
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
	protected void onListItemClick(ListView listView, View listItem, int position, long id) {

		// displayList holds pinned placemarks first and then landmarks, matching the adapter's
		// rows.
		final Placemark2 activatedPlacemark = (Placemark2) this.displayList.get(position);
	    Analytics.trackPageView(String.format("/%s/location_select/landmark/%s",
        		AppConfig.getInstance().site.getSiteKey(),
        		activatedPlacemark.slug));
	      
        // With search off, directions start without a result; with search on, the result comes
        // back to onActivityResult, which forwards a canceled route failure.
        if (!AppConfig.getInstance().site.searchEnabled) {
        	startActivity(DirectionsActivity.createIntent(AppConfig.getInstance(), activatedPlacemark, nearestPlacemarks, nearestType));
        } else {
        	startActivityForResult(DirectionsActivity.createIntent(AppConfig.getInstance(), activatedPlacemark, nearestPlacemarks, nearestType),
        							290983460);
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (meridian.util.AppConfig.activityTracking)
			ActivityTracker.getInstance((Context) this).onActivityResumed(this);
	}
}
