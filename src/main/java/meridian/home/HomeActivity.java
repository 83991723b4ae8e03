/*
 * Builds the home screen in code and places fragments into its containers. The main pager shows
 * the featured adapter, whose first page is a splash pager unless an auto-launch app id is set.
 * The splash pager's first page stacks the search, featured, tab and list frames under a splash
 * view. showFragment and showListFragment put fragments into those frames by view id, and the
 * main-pager and detail ids also get a second pager page, which is then selected. Calls made
 * before the first layout pass are queued and replayed, and the splash leaves on a tap or after a
 * timeout.
 */
package meridian.home;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import meridian.activity.Filter;
import meridian.app.AppConfig;
import meridian.app.SplashView;
import meridian.support.ViewPager;

public class HomeActivity extends FragmentActivity {
    /**
     * A splashTimeout of 0 means 10000 ms; any other value is used as it is.
     */
    private static final long splashDelayMs = AppConfig.splashTimeout == 0 ? 10000L : AppConfig.splashTimeout;
    private static final AtomicInteger idCounter = new AtomicInteger(1);
    /**
     * Static initialisers run in declaration order, so with idCounter starting at 1 the ids are
     * splash 1, search 2, featured 3, tab 4, list 5, detail 6 and main pager 7.
     */
    public static final int splashViewId = nextViewId();
    public static final int searchViewId = nextViewId();
    private static final int featuredViewId = nextViewId();
    public static final int tabViewId = nextViewId();
    private static final int listViewId = nextViewId();
    public static final int detailViewId = nextViewId();
    public static final int mainPagerId = nextViewId();
    private final String tabTag = "tab_container";
    private final String splashTag = "splash_container";
    private final String listTag = "list_container";
    private final String detailTag = "detail_container";
    private final String searchTag = "search_container";
    private final String featuredTag = "featured_container";
    private Handler handler;
    private Runnable autoLoadRunnable;
    private LinearLayout contentLayout;
    ViewPager mainPager;
    private HomePagerAdapter pageAdapter;
    SplashView splashView;
    private ViewPager splashPager;
    public boolean splashDismissed = false;
    /**
     * Fragments shown through showListFragment, kept in first-shown order; only the current one
     * stays attached.
     */
    private ArrayList fragmentStack = new ArrayList(3);
    FeaturedPagerAdapter featuredAdapter;
    /** Fragments shown before the pagers built their pages; null once they have. */
    private ArrayList pendingFragments = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.splashPager = new ViewPager(this);
        this.mainPager = new ViewPager(this);
        this.mainPager.setAllowFirstPageTouches(false);
        this.mainPager.setOnPageChangeListener(new HomePageChangeListener(this));
        FrameLayout contentPage = new FrameLayout(this);
        ViewGroup.LayoutParams contentPageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentPage.setLayoutParams(contentPageParams);
        this.contentLayout = new LinearLayout(this);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        android.widget.FrameLayout.LayoutParams contentParams = new android.widget.FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.splashView = new SplashView(this);
        this.splashView.setId(splashViewId);
        android.widget.FrameLayout.LayoutParams splashParams = new android.widget.FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.splashView.setOnClickListener(new SplashClickListener(this));
        FrameLayout searchFrame = new FrameLayout(this);
        searchFrame.setId(searchViewId);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The search, featured and tab frames wrap their content, while the list frame's weight of
        // 1 gives it the remaining height.
        searchParams.weight = 0.0f;
        FrameLayout featuredFrame = new FrameLayout(this);
        featuredFrame.setId(featuredViewId);
        LinearLayout.LayoutParams featuredParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        featuredParams.weight = 0.0f;
        FrameLayout tabFrame = new FrameLayout(this);
        tabFrame.setId(tabViewId);
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tabParams.weight = 0.0f;
        FrameLayout listFrame = new FrameLayout(this);
        listFrame.setId(listViewId);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        listParams.weight = 1.0f;
        this.contentLayout.addView(searchFrame, searchParams);
        this.contentLayout.addView(featuredFrame, featuredParams);
        this.contentLayout.addView(tabFrame, tabParams);
        this.contentLayout.addView(listFrame, listParams);
        // Hidden until dismissSplash makes it visible.
        this.contentLayout.setVisibility(View.GONE);
        contentPage.addView(this.contentLayout, contentParams);
        // Added after the content, so the splash is drawn above it.
        contentPage.addView(this.splashView, splashParams);
        this.pageAdapter = new HomePagerAdapter(this);
        this.featuredAdapter = new FeaturedPagerAdapter(this);
        this.pageAdapter.addOverlay(contentPage);
        this.splashPager.setAdapter(this.pageAdapter);
        // With an auto-launch app the featured adapter starts empty, so the main pager has no
        // pages until showFragment adds one.
        if (AppConfig.autoLaunchAppId.length() <= 0) {
            this.featuredAdapter.addOverlay(this.splashPager);
        }
        this.mainPager.setAdapter(this.featuredAdapter);
        setContentView(this.mainPager);
        // The pagers build their pages in the first layout pass once attached to the window;
        // fragments shown before that wait for it, since their containers are on those pages.
        this.mainPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The queue flushes once: after the main pager has children, or straight away when
                // the featured adapter is empty and no child will come. The list is nulled before
                // replaying so that the replayed calls run instead of queueing again.
                if ((mainPager.getChildCount() > 0 || featuredAdapter.getCount() == 0) && pendingFragments != null) {
                    ArrayList pending = pendingFragments;
                    pendingFragments = null;
                    for (Object task : pending) {
                        ((Runnable) task).run();
                    }
                }
            }
        });
        this.autoLoadRunnable = new AutoLoadRunnable(this);
        this.handler = new Handler();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the timeout on pause and reposting it on resume restarts the full delay each
        // time. For example, the splash waits another 10 s after returning even if 8 s had passed
        // before leaving.
        this.handler.removeCallbacks(this.autoLoadRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!this.splashDismissed) {
            this.handler.postDelayed(this.autoLoadRunnable, splashDelayMs);
        }
    }

    public void dismissSplash() {
        // Cancels the timeout so that a tap and the timer cannot both dismiss the splash.
        this.handler.removeCallbacks(this.autoLoadRunnable);
        this.splashDismissed = true;
        this.contentLayout.setVisibility(View.VISIBLE);
        // Slides the splash down by its own height over 500 ms; SplashAnimationListener removes it
        // when the slide ends.
        Animation slideDown = new TranslateAnimation(0, 0, 0, this.splashView.getHeight());
        slideDown.setDuration(500);
        slideDown.setAnimationListener(new SplashAnimationListener(this));
        this.splashView.startAnimation(slideDown);
    }

    public final void showFeatured(Fragment fragment) {
        showFragment(fragment, featuredViewId, "featured_container");
    }

    /**
     * Adds fragment to the container with viewId under existingTag, first removing any fragment
     * holding that tag. A null fragment is ignored, and one already added or detached throws.
     * commitAllowingStateLoss lets this run after state is saved, but the change can then be lost
     * on restore.
     */
    public final void showFragment(final Fragment fragment, final int viewId, final String existingTag) {
        if (pendingFragments != null) {
            pendingFragments.add(new Runnable() {
                @Override
                public void run() {
                    showFragment(fragment, viewId, existingTag);
                }
            });
            return;
        }
        if (fragment != null) {
            if (!fragment.isAdded() && !fragment.isDetached()) {
                Fragment existing = getSupportFragmentManager().findFragmentByTag(existingTag);
                if (existing != null) {
                    getSupportFragmentManager().beginTransaction().remove(existing).commitAllowingStateLoss();
                }
                // The main-pager and detail ids have no container until this point, so page 1 of
                // the matching pager is replaced by a fresh full-size frame with that id. For
                // example, the first main-pager call finds one featured page, adds a second and
                // selects it. The next call removes that page before adding its own, so the count
                // stays at 2.
                if (viewId == mainPagerId) {
                    if (this.featuredAdapter.getCount() > 1) {
                        this.featuredAdapter.removeOverlay();
                    }
                    FrameLayout newLayout = new FrameLayout(this);
                    newLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    newLayout.setId(mainPagerId);
                    this.featuredAdapter.addOverlay(newLayout);
                }
                if (viewId == detailViewId) {
                    if (this.pageAdapter.getCount() > 1) {
                        this.pageAdapter.removeOverlay();
                    }
                    FrameLayout detailLayout = new FrameLayout(this);
                    detailLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    detailLayout.setId(detailViewId);
                    this.pageAdapter.addOverlay(detailLayout);
                }
                getSupportFragmentManager().beginTransaction().add(viewId, fragment, existingTag).commitAllowingStateLoss();
                if (viewId == mainPagerId) {
                    this.mainPager.setCurrentItem(1);
                }
                if (viewId == detailViewId) {
                    this.splashPager.setCurrentItem(1);
                    return;
                }
                return;
            }
            throw new RuntimeException("Fragment already Added!");
        }
    }

    /**
     * Shows fragment in the list frame and detaches every other stacked fragment; a fragment comes
     * back by attach, not by a second add. Fragments declared in a layout are ignored. Unlike
     * showFragment, commit here throws IllegalStateException once the activity has saved its
     * state.
     */
    public final void showListFragment(final Fragment fragment) {
        if (pendingFragments != null) {
            pendingFragments.add(new Runnable() {
                @Override
                public void run() {
                    showListFragment(fragment);
                }
            });
            return;
        }
        if (fragment != null && !fragment.isInLayout()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Iterator it = this.fragmentStack.iterator();
            while (it.hasNext()) {
                Fragment f = (Fragment) it.next();
                if (f != fragment && !f.isDetached()) {
                    transaction.detach(f);
                }
            }
            // Each fragment enters the stack once and is never removed, so the stack grows with
            // each distinct list fragment.
            if (!this.fragmentStack.contains(fragment)) {
                this.fragmentStack.add(fragment);
            }
            if (fragment.isDetached()) {
                transaction.attach(fragment);
            } else if (!fragment.isAdded()) {
                transaction.add(listViewId, fragment, "list_container");
            }
            transaction.commit();
            this.splashPager.requestLayout();
        }
    }

    /**
     * With auto-launch, the "app_container" fragment's Filter gets back first. Otherwise, on the
     * featured page, back first returns the splash pager to page 0 and only then leaves. On the
     * app page, the app fragment may consume back; if not, the main pager returns to page 0.
     */
    @Override
    public void onBackPressed() {
        if (AppConfig.autoLaunchAppId.length() > 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("app_container");
            if (!(fragment instanceof Filter) || !((Filter) fragment).accept(this)) {
                super.onBackPressed();
            }
        } else if (this.mainPager.getCurrentItem() == 0) {
            if (this.splashPager.getCurrentItem() == 0) {
                super.onBackPressed();
            } else {
                this.splashPager.setCurrentItem(0);
            }
        } else {
            Fragment appFragment = getSupportFragmentManager().findFragmentByTag("app_container");
            if (!(appFragment instanceof Filter) || !((Filter) appFragment).accept(this)) {
                this.mainPager.setCurrentItem(0);
            }
        }
    }

    public final Fragment getAppFragment() {
        return getSupportFragmentManager().findFragmentByTag("app_container");
    }

    // Returns a unique view id, wrapping back to 1 after 0xFFFFFF.
    private static int nextViewId() {
        // Returns the value from before the increment. The compare-and-set retries when another
        // thread has moved the counter, so no two callers get the same id. The bound matches
        // View.generateViewId and keeps ids below those with a nonzero top byte, which resources
        // use.
        while (true) {
            int count = idCounter.get();
            int result = count + 1;
            if (result > 16777215) {
                result = 1;
            }
            if (idCounter.compareAndSet(count, result)) {
                return count;
            }
        }
    }
}
