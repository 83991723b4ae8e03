/*
 * Tapping the splash dismisses it early through the same dismissSplash call the timeout uses.
 */
package meridian.home;

import android.view.View;

final class SplashClickListener implements View.OnClickListener {
    final HomeActivity activity;

    SplashClickListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.dismissSplash();
    }
}
