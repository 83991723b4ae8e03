/*
 * Reloads the fragment's list through loadList, but only while it has a URL and is attached to an
 * activity.
 */
package meridian.activity;

final class RefreshRunnable implements Runnable {
	final ListViewFragment fragment;
	
	RefreshRunnable(ListViewFragment listFragment) {
		fragment = listFragment;
	}
	
	@Override
	public final void run() {
		if (fragment.url != null && fragment.getActivity() != null) {
			fragment.loadList();
		}
	}
	
}
