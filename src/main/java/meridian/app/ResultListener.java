/*
 * Inbox-update callback that passes the updated session's account to the fragment's applyInbox.
 */
package meridian.app;

import meridian.login.InboxUpdateListener;
import meridian.login.Session;

final class ResultListener implements InboxUpdateListener {
	final HomeFragment fragment;

	ResultListener(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onInboxUpdated(Session session) {
		// Apply the account of the updated session.
		fragment.applyInbox(session.account);
	}
}
