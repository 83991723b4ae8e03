/*
 * Finishes HomeActivity's splash slide-out. When the animation ends, the splash view is hidden,
 * taken out of its parent when it has one, and the activity's reference to it is cleared; start
 * and repeat events are ignored.
 */
package meridian.home;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

final class SplashAnimationListener implements Animation.AnimationListener {
    final HomeActivity activity;

    SplashAnimationListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.activity.splashView.setVisibility(View.GONE);
        if (this.activity.splashView.getParent() != null && (this.activity.splashView.getParent() instanceof ViewGroup)) {
            ((ViewGroup) this.activity.splashView.getParent()).removeView(this.activity.splashView);
        }
        // Clearing the field drops the activity's last hold on a view that has already left the
        // layout.
        this.activity.splashView = null;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
