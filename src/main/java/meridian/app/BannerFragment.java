/*
 * Shows the places list as a full-width horizontal pager that pages forward on its own every six
 * seconds while the fragment is resumed. onResume posts the shared AutoAdvanceTask on the handler,
 * each run reposts itself, and onPause or a fling removes it through stopAutoScroll. Touches reach
 * the gesture detector through BannerTouchListener, and the adapter and item views read places,
 * pager and screenMetrics from here.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import meridian.model.Site;
import meridian.widget.LayoutHelper;

@SuppressLint("ValidFragment")
public final class BannerFragment extends Fragment {
	/**
	 * Shared by every item view of every banner and built lazily by BannerItemView.onDraw on first
	 * draw.
	 */
	static GradientDrawable scrimDrawable;
	static Paint titlePaint;
	List<Site> places = new ArrayList();
	ViewPager pager;
	GestureDetector gestureDetector;
	LayoutHelper screenMetrics;
	PlaceSelectionListener listener;
	Handler handler = new Handler();
	/**
	 * One task instance, so removeCallbacks cancels exactly the runnable that postDelayed queued.
	 */
	Runnable autoAdvanceTask = new AutoAdvanceTask(this);

	public BannerFragment() {
		this(null);
	}

	public BannerFragment(PlaceSelectionListener listener) {
		this.listener = listener;
	}

	final void stopAutoScroll() {
		if (this.handler != null) {
			this.handler.removeCallbacks(this.autoAdvanceTask);
		}
	}

	@SuppressLint("NewApi")
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.screenMetrics = new LayoutHelper(getActivity());

		this.pager = new ViewPager(getActivity());
		this.pager.setAdapter(new BannerPagerAdapter(this));
		// The banner spans the full width at a fixed height of 180 dp.
		this.pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.screenMetrics.dpToPx(180.0f)));
		this.gestureDetector = new GestureDetector(new BannerGestureListener(this));
		this.pager.setOnTouchListener(new BannerTouchListener(this));
		return this.pager;
	}

	public final void onPause() {
		super.onPause();
		stopAutoScroll();
	}

	public final void onResume() {
		super.onResume();
		this.handler.postDelayed(this.autoAdvanceTask, 6000L);
	}
}
