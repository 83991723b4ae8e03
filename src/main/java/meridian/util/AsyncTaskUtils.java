/*
 * Runs an AsyncTask with the given parameters. It picks the executor from an integer mode and will
 * not start a task that has already left the PENDING state.
 */
package meridian.util;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;

public final class AsyncTaskUtils
{
   public static void executeTask(int executorMode, AsyncTask asyncTask, Object... params)
   {
      Executor executor = null;
      // Below API 11 the executor stays null, so the task falls through to plain execute.
      if (Build.VERSION.SDK_INT >= 11)
      {
         // a mode of 0 also selects the thread pool
         if (executorMode == ExecutorMode.THREAD_POOL || executorMode == 0)
         {
            executor = AsyncTask.THREAD_POOL_EXECUTOR;
         }
         else
         {
            executor = AsyncTask.SERIAL_EXECUTOR;
         }
      }

      // AsyncTask throws IllegalStateException when a task is executed a second time, so a
      // non-pending task is skipped and a stack trace is printed instead.
      if (asyncTask.getStatus() != AsyncTask.Status.PENDING)
      {
         Throwable t = new Throwable(String.format("Tried to re-run an AsyncTask! (%s)", asyncTask.getClass().toString()));
         t.printStackTrace();
      }
      else
      {
         if (Build.VERSION.SDK_INT >= 11 && executor != null)
         {
            asyncTask.executeOnExecutor(executor, params);
         }
         else
         {
            asyncTask.execute(params);
         }
      }
   }
}
