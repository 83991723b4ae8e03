/*
 * Converts dp and sp sizes to pixels for the current display and builds Frame, Linear and Relative
 * layout params from dp values. Negative inputs pass through unchanged, so MATCH_PARENT and
 * WRAP_CONTENT can be mixed with real sizes in the same calls. It also hands out view ids from a
 * shared atomic counter.
 */
package meridian.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicInteger;

public final class LayoutHelper
{
	private Context context;
	
	public LayoutHelper(Context context)
	{
		this.context = context;
	}
	
	public int dpToPx(float dp)
	{
		// Adding 0.5 before the int cast rounds to the nearest pixel: 9 dp at density 1.5 gives
		// 13.5 + 0.5 = 14. Negative values skip scaling so that layout constants keep their value.
		return !(dp < 0)
				? (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f) : (int) dp;
	}
	
	public int spToPx(float sp) {
		return !(sp < 0)
				? (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f) : (int) sp;
	}
	
	public FrameLayout.LayoutParams frameParams(float width, float height)
	{
		// Both sizes go through dpToPixels, which rounds with Math.round and also returns the raw
		// value when there is no context.
		return new FrameLayout.LayoutParams(dpToPixels(context, width), dpToPixels(context, height));
	}
	
	public LinearLayout.LayoutParams linearParams(float width, float height, float weight)
	{
		return new LinearLayout.LayoutParams(dpToPixels(context, width), dpToPixels(context, height), weight);
	}
	
	public RelativeLayout.LayoutParams relativeParams(float width, float height)
	{
		return new RelativeLayout.LayoutParams(dpToPixels(context, width), dpToPixels(context, height));
	}
	
	public LinearLayout.LayoutParams withMargins(LinearLayout.LayoutParams params, int left, int top, int right, int bottom)
	{
		params.setMargins(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom));
		return params;
	}
	
	public RelativeLayout.LayoutParams withRelativeMargins(RelativeLayout.LayoutParams params, int left, int top, int right)
	{
		// The bottom margin is always zero.
		params.setMargins(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(0));
		return params;
	}
	
	public static LinearLayout.LayoutParams alignRight(LinearLayout.LayoutParams params)
	{
		params.gravity = Gravity.RIGHT;
		return params;
	}
	
	private static final AtomicInteger idCounter = new AtomicInteger(1);
	
	/**
	 * Generate a unique ID for a view.
	 * 
	 * @return A unique ID in the range 1 to 0x00ffffff.
	 */
	public static int generateViewId()
	{
		// This is a compare-and-set loop. If another thread moves the counter between get and set,
		// the attempt repeats with the new value, so no id is handed out twice within one pass
		// through the range. When the counter holds 0x00ffffff, that value is returned and the
		// counter restarts at 1.
		for (;;)
		{
			final int result = idCounter.get();
			int newValue = result + 1;
			if (newValue > 0x00ffffff)
			{
				// Wrap around to the start of the range
				newValue = 1;
			}
			if (idCounter.compareAndSet(result, newValue))
			{
				return result;
			}
		}
	}
	
	public static int dpToPixels(final Context context, final float dp)
	{
		if (dp < 0 || context == null)
		{
			return (int) dp;
		}

		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
	}
	
	public static FrameLayout.LayoutParams matchParentParams(Context context)
	{
		return new FrameLayout.LayoutParams(dpToPixels(context, ViewGroup.LayoutParams.MATCH_PARENT),
				dpToPixels(context, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	public static FrameLayout.LayoutParams withGravity(FrameLayout.LayoutParams params, int gravity)
	{
		params.gravity = gravity;
		return params;
	}
	
	public static int matchParentValue()
	{
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}
	
	public static int wrapContentValue()
	{
		return ViewGroup.LayoutParams.WRAP_CONTENT;
	}
}
