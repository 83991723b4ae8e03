package meridian.app;

import android.net.Uri;
import android.view.View;

import meridian.activity.IntentRouter;
import meridian.login.Account;
import meridian.model.AppConfig;
import meridian.model.ListItem;
import meridian.util.DeviceInfo;

final class DeepLinkClickListener implements View.OnClickListener {
	final HomeFragment fragment;
	final Account link;

	DeepLinkClickListener(HomeFragment fragment, Account link) {
		this.fragment = fragment;
		this.link = link;
	}

	/**
	 * Nothing happens when the account has no inbox URL.
	 */
	@Override
	public final void onClick(View v) {
		if (link.inboxUrl != null) {
			// Add the app and device ids to the inbox URL.
			Uri.Builder builder = link.inboxUrl.buildUpon();
			builder.appendQueryParameter("app_id", AppConfig.getInstance().site.siteId);
			// Both ids are appended as query parameters, so the inbox page can tell which app and
			// device asked.
			builder.appendQueryParameter("device_id", DeviceInfo.getDeviceId(v.getContext()).toString());
			Uri messageUrl = builder.build();

			// Wrap the URI in a ListItem to open it as a page.
			ListItem messageItem = new ListItem(messageUrl);

			fragment.startActivity(IntentRouter.pageIntent(fragment.getActivity(), messageItem));
		}
	}
}
