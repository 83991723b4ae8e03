/*
 * Hosts a template view in either TemplateViewFragment or TemplateViewFragmentLegacy, chosen by
 * the site's useTemplateFragment flag. The fragment is added only when there is no saved state, so
 * a recreated activity keeps the restored one. Lifecycle calls are passed to ActivityTracker when
 * tracking is on, a "meridian.AppClosed" receiver is registered for the activity's lifetime, and
 * search requests first run SearchActivity.prepareSearch.
 */
package meridian.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import meridian.model.AppConfig;
import meridian.util.ActivityTracker;

public class TemplateViewActivity extends FragmentActivity {
    /**
     * Public, static and non-final, so other code can both read and reassign this key.
     */
    public static String queryExtraKey = "meridian.TemplateQuery";
    private TemplateViewFragment fragment;
    /**
     * At most one of these two fields is set, and both stay null after recreation from saved
     * state.
     */
    private TemplateViewFragmentLegacy legacyFragment;
    private BroadcastReceiver closeReceiver = new FinishReceiver(this);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keep the activity in portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (meridian.util.AppConfig.activityTracking)
            ActivityTracker.getInstance(this).onActivityCreated(this);
        
        if (savedInstanceState == null) {
            if (AppConfig.getInstance().site.useTemplateFragment) {
                fragment = new TemplateViewFragment(); 
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
            } else {
                legacyFragment = new TemplateViewFragmentLegacy(); 
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, legacyFragment).commit();
            }
        }
        
        final IntentFilter filter = new IntentFilter();
        filter.addAction("meridian.AppClosed");
        registerReceiver(closeReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super so the receiver does not outlive this activity.
        unregisterReceiver(closeReceiver);
        super.onDestroy();
        if (meridian.util.AppConfig.activityTracking)
            ActivityTracker.getInstance(this).onActivityDestroyed(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (meridian.util.AppConfig.activityTracking)
            ActivityTracker.getInstance(this).onActivityResumed(this);
    }
    
    @Override
    public boolean onSearchRequested() {
        SearchActivity.prepareSearch();
        return super.onSearchRequested();
    }
}
