package meridian.app;

import android.view.ViewTreeObserver;

/**
 * Relays each global layout pass to the fragment's parked layout task, if there is one.
 */
final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    LayoutListener(HomeFragment homeFragment) {
        fragment = homeFragment;
    }

    @Override
    public final void onGlobalLayout() {
        // The task clears itself when it runs, so a later layout pass does not run it again.
        if (this.fragment.pendingLayoutTask != null)
            fragment.getActivity().runOnUiThread(this.fragment.pendingLayoutTask);
    }

    final HomeFragment fragment;
}
