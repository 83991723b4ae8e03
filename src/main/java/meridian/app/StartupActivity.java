/*
 * Activity that passes the launch intent's data URI to AutoLaunchActivity.launch and finishes at
 * once. It reports lifecycle events to ActivityTracker only in debug builds.
 */
package meridian.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import meridian.util.ActivityTracker;
import meridian.util.AppConfig;

public class StartupActivity extends Activity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppConfig.debug) {
			ActivityTracker.getInstance((Context) this).onActivityCreated(this);
		}
		AutoLaunchActivity.launch(this, this.getIntent().getData());
		// Finishing in onCreate removes this activity right away, so pressing back does not return
		// to it.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (AppConfig.debug) {
			ActivityTracker.getInstance((Context) this).onActivityDestroyed(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppConfig.debug) {
			ActivityTracker.getInstance((Context) this).onActivityResumed(this);
		}
	}

}
