/*
 * Handles the OK button of the load-error alert shown by AppFragment. Nothing happens once an
 * AppView exists. Otherwise, under an AutoLaunchActivity, the "app_container" fragment is removed
 * and the featured pager's overlay page is dropped.
 */
package meridian.home;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import meridian.app.AutoLaunchActivity;

final class AppLoadDialogListener implements DialogInterface.OnClickListener {
    final AppFragment fragment;

    AppLoadDialogListener(AppFragment appFragment) {
        this.fragment = appFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.fragment.appView == null) {
            FragmentActivity activity = this.fragment.getActivity();
            if (activity != null && (activity instanceof AutoLaunchActivity)) {
                HomeActivity autoLaunch = (AutoLaunchActivity) activity;
                Fragment activityFragment = autoLaunch.getSupportFragmentManager().findFragmentByTag("app_container");
                if (activityFragment != null) {
                    autoLaunch.getSupportFragmentManager().beginTransaction().remove(activityFragment).commit();
                }
                // removeOverlay drops page 1, so the adapter needs at least two pages.
                if (autoLaunch.featuredAdapter.getCount() > 1) {
                    autoLaunch.featuredAdapter.removeOverlay();
                }
            }
        }
    }
}
