/*
 * Runnable that starts a FetchTask through AsyncTaskUtils in serial mode, so the task can run at
 * once or be posted to a Handler with a delay.
 */
package meridian.cache;

import meridian.util.AsyncTaskUtils;
import meridian.util.ExecutorMode;

final class RequestRunnable implements Runnable {
    final FetchTask task;
    final ApiHelper outer;

    RequestRunnable(final ApiHelper outerIn, final FetchTask taskIn) {
        outer = outerIn;
        task = taskIn;
    }

    @Override
    public final void run() {
        AsyncTaskUtils.executeTask(ExecutorMode.SERIAL, task);
    }
}
