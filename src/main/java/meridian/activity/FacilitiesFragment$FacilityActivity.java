/*
 * Lists one facility's sub-facilities followed by its placemarks, reading the facility from the
 * "meridian.Facility" extra. items holds that combined list and FacilityAdapter draws it, so list
 * positions index items directly. When the facility has no placemarks, onResume starts a
 * FacilityLoadTask and keeps it in loadTask; onPlacemarksLoaded then sorts the new placemarks,
 * stores them on the facility, rebuilds items and refreshes the adapter, while clearLoadTask only
 * drops the task reference. The "meridian.AppClosed" receiver is registered in onCreate and
 * removed in onDestroy.
 */
package meridian.activity;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import meridian.R;
import meridian.model.AppConfig;
import meridian.model.Facility;
import meridian.model.Placemark2;
import meridian.util.ActivityTracker;
import meridian.util.Analytics;
import meridian.view.HeaderView;

public class FacilitiesFragment$FacilityActivity extends ListActivity {
    public static Intent createIntent(Context context, Facility facility) {
    	return new Intent(context, FacilitiesFragment$FacilityActivity.class).putExtra("meridian.Facility", facility);
	}

    // replaces the facility's placemarks with the loaded ones and refreshes the list
    static void onPlacemarksLoaded(FacilitiesFragment$FacilityActivity activity, List placemarks) {
    	activity.loadTask = null;
    	// Clearing first means a second load replaces the placemarks instead of appending
    	// duplicates.
    	activity.facility.placemarks.clear();
    	// Collections.sort reorders the caller's list in place before it is copied onto the
    	// facility.
    	Collections.sort(placemarks, Placemark2.FACILITY_COMPARATOR);
    	activity.facility.placemarks.addAll(placemarks);
    	// Rebuilt in the same order as onCreate, sub-facilities first, so onListItemClick's
    	// position lookup still matches what the adapter shows.
    	activity.items.clear();
    	activity.items.addAll(activity.facility.subFacilities);
    	activity.items.addAll(activity.facility.placemarks);
    	((ArrayAdapter) activity.getListAdapter()).notifyDataSetChanged();
    }

    static void clearLoadTask(FacilitiesFragment$FacilityActivity activity) {
    	activity.loadTask = null;
    }

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Any configuration change forces portrait orientation again.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	Facility facility;
	List items;
	FacilityLoadTask loadTask;
	private HeaderView header;
	
	// receives app closed broadcasts
    private BroadcastReceiver closeReceiver = new FacilityCloseReceiver(this);
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (meridian.util.AppConfig.activityTracking)
			ActivityTracker.getInstance((Context) this).onActivityCreated(this);
		
		setContentView(R.layout.mr_facility);
		
		ViewGroup layout = (ViewGroup) findViewById(R.id.mr_layout);
		// setBackground only exists from API 16, so older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < 16)
			layout.setBackgroundDrawable(AppConfig.getInstance().theme.getBackground());
		else
			layout.setBackground(AppConfig.getInstance().theme.getBackground());
		
        this.getListView().setDividerHeight(0);
        
        header = (HeaderView) findViewById(R.id.mr_header);
        header.setTint(AppConfig.getInstance());
        
		// The extra must be present: a null facility makes the next lines throw a
		// NullPointerException.
		facility = (Facility) getIntent().getSerializableExtra("meridian.Facility");
		items = new ArrayList();
		items.addAll(facility.subFacilities);
		items.addAll(facility.placemarks);
		
	    // With site key "abc" and category "food" the tracked page is "/abc/facilities/to/food".
	    Analytics.trackPageView(String.format("/%s/facilities/to/%s",
        		AppConfig.getInstance().site.getSiteKey(),
        		facility.category));
		
		header.setTitle(facility.name);
        this.setListAdapter(new FacilityAdapter(this, this));
        
        IntentFilter filter = new IntentFilter();
		filter.addAction("meridian.AppClosed");
		registerReceiver(closeReceiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(closeReceiver);
		super.onDestroy();
		
		if (meridian.util.AppConfig.activityTracking)
			ActivityTracker.getInstance((Context) this).onActivityDestroyed(this);
	}
	
	@Override
	protected void onListItemClick(ListView listView, View listItem, int position, long id) {
		// A Facility row opens directions to its type and a Placemark2 row to that placemark; any
		// other entry is ignored.
		final Object obj = items.get(position);
		if (obj instanceof Facility)
			startActivity(IntentRouter.directionsIntent(AppConfig.getInstance(), ((Facility) obj).type));
		else if (obj instanceof Placemark2)
			startActivity(IntentRouter.directionsIntent(AppConfig.getInstance(), (Placemark2) obj));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A load starts only while the facility has no placemarks, so if a load returns an empty
		// list, every later resume starts another task.
		if (this.facility.placemarks.size() == 0) {
            this.loadTask = new FacilityLoadTask(this);
            this.loadTask.execute(new Void[0]);
		}
		
		if (meridian.util.AppConfig.activityTracking)
			ActivityTracker.getInstance((Context) this).onActivityResumed(this);
	}
	
	@Override
	public boolean onSearchRequested() {
		// Search state is prepared before the base class opens the search UI.
		SearchActivity.prepareSearch();
		return super.onSearchRequested();
	}

	public void searchClick(View view) {
		onSearchRequested();
	}
}
