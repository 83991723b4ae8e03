/*
 * Lists the facilities held in AppConfig; tapping one opens FacilitiesFragment$FacilityActivity
 * for it. accept makes the fragment act as a Filter that runs any Actionable it is given. A
 * receiver for the local "meridian.AppLoaded" broadcast is registered in onCreate and removed in
 * onDestroy.
 */
package meridian.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import meridian.model.AppConfig;
import meridian.model.Facility;

public class FacilitiesFragment extends ListFragment implements Filter {
	List facilities;

	// receives app loaded broadcasts
	private BroadcastReceiver appLoadedReceiver = new FacilitiesReloadReceiver(this);
	
	@Override
	public final void onListItemClick(ListView l, View v, int position, long id) {
		Facility facility = (Facility) this.facilities.get(position);
		startActivity(FacilitiesFragment$FacilityActivity.createIntent(getActivity(), facility));
	}
	
	@Override
	public final boolean accept(Object arg) {
		// Returns true only after running an Actionable; any other argument, including null,
		// yields false.
		if (arg instanceof Actionable) {
			((Actionable) arg).perform();
			return true;
		}
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the config's list itself, not a copy, so onListItemClick positions follow whatever
		// that list currently holds.
		this.facilities = AppConfig.getInstance().facilities;
		this.setListAdapter(new FacilitiesAdapter(this, this.getActivity()));
		
		IntentFilter filter = new IntentFilter();
    	filter.addAction("meridian.AppLoaded");
    	LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(appLoadedReceiver, filter);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// setBackground only exists from API 16, so older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < 16)
			view.setBackgroundDrawable(AppConfig.getInstance().theme.getBackground());
		else
			view.setBackground(AppConfig.getInstance().theme.getBackground());
		
		ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setDividerHeight(0);
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		// Uses the same LocalBroadcastManager as the registration in onCreate, since a receiver
		// has to be removed from the manager it was added to.
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(appLoadedReceiver);
		super.onDestroy();
	}
}
