/*
 * Integer codes for the thread-pool and serial executors read by AsyncTaskUtils.
 */
package meridian.util;

public final class ExecutorMode
{
   public static final int THREAD_POOL = 1;
   public static final int SERIAL = 2;
   private static final int[] values = new int[]{THREAD_POOL, SERIAL};

   protected ExecutorMode()
   {
   }
}
