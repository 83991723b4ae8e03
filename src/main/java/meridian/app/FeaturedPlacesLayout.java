package meridian.app;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import meridian.view.BadgeButton;
import meridian.view.UriImageView;
import meridian.widget.LayoutHelper;

/**
 * ViewGroup to manage the Featured Places view.
 *
 * Holds a glass-style menu container and a container for the tiled menu.
 */
public final class FeaturedPlacesLayout extends FrameLayout {

    /** Width of the side promotional button graphic. */
	private static int promoWidth = 146;

	/** Height of the side promotional button graphic. */
	private static int promoHeight = 109;

	/** Margin to use between the promotional buttons and the edge of the screen. */
	private static int promoMargin = 10;

	/**
	 * Converts dp to pixels and builds layout params for the child views.
	 */
	private LayoutHelper layoutHelper;

	/** Container for glass-style layout. */
	private RelativeLayout menuContainer;
	/** Container for tiled menu. */
	private FrameLayout tiledContainer;

	private PlacesScrollView tiledView;
	private UriImageView backgroundView;
	private ImageView topGradient;
	private ImageView bottomGradient;
	private ImageView topBevel;
	private ImageView topShadow;
	private ImageView bottomShadow;

	private UriImageView logoView;
	private ListView listView;
	private PromoImageView promoLeft;
	private PromoImageView promoRight;

	private BadgeButton inbox;

	public FeaturedPlacesLayout(Context context) {
		super(context);

		layoutHelper = new LayoutHelper(context);

		// Initialize the menu container element with fill_parent
		menuContainer = new RelativeLayout(context);
		// These calls return values that are not used; the params are built from the platform
		// constants below.
		LayoutHelper.matchParentValue();
		LayoutHelper.matchParentValue();
		menuContainer.setLayoutParams(layoutHelper.frameParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// Initialize the tiled menu container element with fill_parent
		tiledContainer = new FrameLayout(context);
		LayoutHelper.matchParentValue();
		LayoutHelper.matchParentValue();
		tiledContainer.setLayoutParams(layoutHelper.frameParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// Initialize the tiled menu with fill_parent for width and wrap_content
		// for height
		tiledView = new PlacesScrollView(context);
		LayoutHelper.matchParentValue();
		LayoutHelper.wrapContentValue();
		tiledView.setLayoutParams(layoutHelper.frameParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Add the tile view to the tiled menu container FrameLayout
		tiledContainer.addView(tiledView);

		// The list uses fill_parent for width and wrap_content for height
		LayoutHelper.matchParentValue();
		LayoutHelper.wrapContentValue();
		RelativeLayout.LayoutParams listParams = layoutHelper.relativeParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		// Align the list to the bottom of the parent
		listParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		listView = new ListView(context);
		listView.setSelector(android.R.color.transparent);
		listView.setLayoutParams(listParams);
		listView.setDividerHeight(0);
		// Id 1 lets the bottom shadow place itself above the list; the id and that rule must
		// change together.
		listView.setId(1);

		logoView = new UriImageView(context);
		logoView.setScaleType(ImageView.ScaleType.FIT_START);

		// Initialize the gradients
		topGradient = new ImageView(context);
		topGradient.setImageResource(DrawableIds.glass_top_gradient);
		topGradient.setScaleType(ImageView.ScaleType.FIT_XY);

		LayoutHelper.matchParentValue();
		LayoutHelper.wrapContentValue();
		RelativeLayout.LayoutParams gradientParams = layoutHelper.relativeParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		gradientParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		topGradient.setLayoutParams(gradientParams);

		bottomGradient = new ImageView(context);
		bottomGradient.setImageResource(DrawableIds.glass_bottom_gradient);
		bottomGradient.setScaleType(ImageView.ScaleType.FIT_XY);

		LayoutHelper.matchParentValue();
		LayoutHelper.wrapContentValue();
		gradientParams = layoutHelper.relativeParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		gradientParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomGradient.setLayoutParams(gradientParams);

		topBevel = new ImageView(context);
		topBevel.setImageResource(DrawableIds.glass_top_bevel);

		// Initialize the top shadow
		topShadow = new ImageView(context);
		topShadow.setImageResource(DrawableIds.featured_top_shadow);
		topShadow.setScaleType(ImageView.ScaleType.FIT_XY);

		// Apply fill parent to the top shadow layout
		LayoutHelper.matchParentValue();
		LayoutHelper.wrapContentValue();
		RelativeLayout.LayoutParams topShadowParams = layoutHelper.relativeParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		// Set top alignment
		topShadowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		topShadow.setLayoutParams(topShadowParams);

		// Initialize the bottom shadow
		bottomShadow = new ImageView(context);
		bottomShadow.setImageResource(DrawableIds.featured_bottom_shadow);
		bottomShadow.setScaleType(ImageView.ScaleType.FIT_XY);

		// Apply constraining layout parameters to the bottom shadow element
		LayoutHelper.matchParentValue();
		LayoutHelper.wrapContentValue();
		RelativeLayout.LayoutParams bottomShadowParams = layoutHelper.relativeParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		// Place the bottom shadow above the list information aligned to the top
		// of the list
		bottomShadowParams.addRule(RelativeLayout.ABOVE, 1);

		// Apply the params to the element.
		bottomShadow.setLayoutParams(bottomShadowParams);

		// Initialize the inbox button
		inbox = new BadgeButton(context);

		LayoutHelper.wrapContentValue();
		LayoutHelper.wrapContentValue();
		RelativeLayout.LayoutParams inboxParams = layoutHelper.relativeParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Gives the inbox a 13 margin from the top and right corners.
		inboxParams = layoutHelper.withRelativeMargins(inboxParams, 0, 13, 13);
		inboxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		inboxParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

		inbox.setLayoutParams(inboxParams);

		backgroundView = new UriImageView(context);
		backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		LayoutHelper.matchParentValue();
		LayoutHelper.matchParentValue();
		backgroundView.setLayoutParams(layoutHelper.relativeParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// Initialize the promotion images with the context
		promoLeft = new PromoImageView(this, context);

		promoRight = new PromoImageView(this, context);

		// Add order sets drawing order: the background first, gradients and shadows over it, then
		// logo, promos, inbox and list on top.
		addView(menuContainer);
		addView(tiledContainer);
		// Added first so every other menu child draws over the background.
		menuContainer.addView(backgroundView);

		menuContainer.addView(topGradient);
		menuContainer.addView(bottomGradient);

		menuContainer.addView(topShadow);
		menuContainer.addView(bottomShadow);

		menuContainer.addView(logoView);

		menuContainer.addView(promoLeft);
		menuContainer.addView(promoRight);

		menuContainer.addView(inbox);
		// The list is added last so it draws above everything else in the menu container.
		menuContainer.addView(listView);
	}


	public final UriImageView getBackgroundView() {
        return backgroundView;
    }


    public final ImageView getBottomGradient() {
        return bottomGradient;
    }


    public final ImageView getBottomShadow() {
        return bottomShadow;
    }


    public final BadgeButton getInbox() {
        return inbox;
    }


    public final ListView getListView() {
        return listView;
    }


    public final UriImageView getLogoView() {
        return logoView;
    }


    public final RelativeLayout getMenuContainer() {
        return menuContainer;
    }


    public final PromoImageView getPromoLeft() {
        return promoLeft;
    }


    public final PromoImageView getPromoRight() {
        return promoRight;
    }


    public final FrameLayout getTiledContainer() {
        return tiledContainer;
    }


    public final BadgeButton getTiledInbox() {
        return getTiledView().getInbox();
    }


    public final PlacesScrollView getTiledView() {
        return tiledView;
    }


    public final ImageView getTopGradient() {
        return topGradient;
    }


    public final ImageView getTopShadow() {
        return topShadow;
    }


    /**
     * Promo buttons are placed only after layout, since their vertical offset needs the measured
     * heights.
     */
    @Override
    protected final void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        // If changed, adjust layout parameters for the promotional buttons.
    	super.onLayout(changed, left, top, right, bottom);

    	if (changed) {
    		// Calculate available space between the top and the list.
    		int gutterSpace = (getHeight() - listView.getHeight()) / 2;
    		// Centres the promos in that space: with 109dp at density 1, 250 minus 54.5 rounds to
    		// 196.
    		int buttonOffset = Math.round(gutterSpace - layoutHelper.dpToPx(promoHeight) / 2);

    		RelativeLayout.LayoutParams promoParams = layoutHelper.relativeParams(promoWidth, promoHeight);

    		// The first params object above is replaced here and never used.
    		promoParams = layoutHelper.relativeParams(promoWidth, promoHeight);
    		promoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		promoParams.setMargins(promoMargin, buttonOffset, 0, 0);

    		promoLeft.setLayoutParams(promoParams);

    		promoParams = layoutHelper.relativeParams(promoWidth, promoHeight);
    		promoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		promoParams.setMargins(0, buttonOffset, promoMargin, 0);

    		promoRight.setLayoutParams(promoParams);
    	}
    }
}
