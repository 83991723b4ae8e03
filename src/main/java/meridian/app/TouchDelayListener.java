/*
 * Press-and-hold timer: touch down schedules the activity's refreshRunnable 3000 ms later, and
 * touch up removes it, so only a hold longer than 3 s runs it.
 */
package meridian.app;

import android.view.MotionEvent;
import android.view.View;

final class TouchDelayListener implements View.OnTouchListener {
    final MeridianActivity activity;

    TouchDelayListener(MeridianActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activity.handler.postDelayed(activity.refreshRunnable, 3000L);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            activity.handler.removeCallbacks(activity.refreshRunnable);
        }
        // Returns false so the view's other touch handling still gets the event.
        return false;
    }
}
