/*
 * Handles push notifications. When the intent carries the notification flag, it launches the app
 * named in the extras and closes at once. Otherwise it logs the request and shows the pushed
 * message in a dialog with accept and decline buttons. Launching builds a Site from the app id,
 * name and domain extras and, when there is a path, a URI under the app's URL scheme, then hands
 * both to AutoLaunchActivity.
 */
package meridian.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import meridian.model.AppConfig;
import meridian.model.Site;
import meridian.util.ActivityTracker;
import meridian.util.Analytics;
import meridian.util.ResourceUtils;

public class NotificationActivity extends Activity {

	public static Intent createIntent(Context context) {
		return new Intent(context, NotificationActivity.class);
	}

	final void launchNotifiedApp() {
		String appId = getIntent().getStringExtra("appid");
		String appName = getIntent().getStringExtra("appname");
		String appDomain = getIntent().getStringExtra("appdomain");
		String appPath = getIntent().getStringExtra("apppath");
		String appUrl = getIntent().getStringExtra("appurl");
		// An empty or missing app URL falls back to the app path extra, which may itself be null.
		if (appUrl == null || appUrl.length() <= 0) {
			appUrl = appPath;
		}

		boolean keepCurrentApp = AppConfig.getInstance() != null && AppConfig.getInstance().site.siteId
				.equals(appId);

		// Don't hijack the app if we don't need to
		if (appId == null || (appUrl == null && keepCurrentApp)) {
			return;
		}

		Site site = new Site();
		site.siteId = appId;

		if (appName != null) {
			site.name = appName;
		}
		if (appDomain != null) {
			site.domain = appDomain;
		}

		site.standardUi = true;

		Uri uri = null;
		if (appUrl != null) {
			// Strip off the leading slash.
			if (appUrl.startsWith("/")) {
				appUrl = appUrl.substring(1);
			}
			uri = Uri.parse(ResourceUtils.loadString(this, "url_scheme")
					+ "://fakedomain/" + appUrl);
		}

		startActivity(AutoLaunchActivity.createIntent(this, site, uri));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isUaAction = getIntent().getBooleanExtra("notification", false);
		if (isUaAction) {
			launchNotifiedApp();
			finish();
		} else {
			if (meridian.util.AppConfig.debug) {
				ActivityTracker.getInstance((Context) this).onActivityCreated(this);
			}

			// The home shows no site yet when no config is loaded.
			Analytics.logEvent("Application", "Requesting Notified App", AppConfig.getInstance() != null
					? AppConfig.getInstance().site.getUniqueKey() : null);

			showDialog(getIntent());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (meridian.util.AppConfig.debug) {
			ActivityTracker.getInstance((Context) this).onActivityDestroyed(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (meridian.util.AppConfig.debug) {
			ActivityTracker.getInstance((Context) this).onActivityResumed(this);
		}
	}

	private void showDialog(Intent intent) {
		// The message comes from the push-library alert extra first and the plain message extra
		// second; both may be null.
		String msg = intent.getStringExtra("com.urbanairship.push.ALERT");
		if (msg == null) {
			msg = intent.getStringExtra("message");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		DialogInterface.OnClickListener accept = new AcceptNotifyClickListener(
				this);
		DialogInterface.OnClickListener decline = new DeclineNotifyClickListener(
				this);
		builder.setPositiveButton(StringIds.positive_notification, accept)
				.setNegativeButton(StringIds.negative_notification, decline);

		AlertDialog alert = builder.create();
		alert.show();
	}

}
