/*
 * Builds the home screen from the featured block of the shared app config. applySession parses
 * links, promos and a style string, wires the list and promo click handlers, then calls applyStyle
 * and applyInbox. applyStyle arranges one FeaturedPlacesLayout for the menu, hero or tiled look,
 * placing tiles, background, gradients, logo and promos. Both steps defer when they cannot run
 * yet: with no activity, a runnable built from the config is stored in pendingStartTask for
 * onStart, and with a zero-height layout one is stored in pendingLayoutTask for the global-layout
 * listener. Local receivers registered in onCreateView and removed in onDestroy re-run the session
 * or inbox step on broadcasts.
 */
package meridian.app;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import meridian.analytics.ApiUrls;
import meridian.login.Account;
import meridian.login.LoginManager;
import meridian.login.Session;
import meridian.model.AppConfig;
import meridian.model.ListItem;
import meridian.util.JsonUtils;
import meridian.view.BadgeButton;
import meridian.view.ItemCellView;
import meridian.view.UriImageView;
import meridian.widget.LayoutHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    /**
     * Set by applyStyle when the layout has no height yet; LayoutListener runs it on the UI thread
     * at the next global layout pass.
     */
    Runnable pendingLayoutTask;
    /**
     * Set by applySession when no activity is attached; onStart runs it on the UI thread.
     */
    Runnable pendingStartTask;
    /**
     * Parsed featured links, rebuilt on every applySession; their count sets the menu height and
     * the number of tiles.
     */
    List links;
    /**
     * Created on the first onCreateView and kept for later ones, where it is detached from its old
     * parent before being returned again.
     */
    private FeaturedPlacesLayout homeLayout;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new LayoutListener(this);
    /**
     * Both receivers hold this fragment and call back into applySession or applyInbox.
     */
    private BroadcastReceiver appLoadedReceiver = new AppLoadedReceiver(this);
    private BroadcastReceiver sessionUpdateReceiver = new SessionUpdateReceiver(this);
    /**
     * Falls back to an empty object when parsing fails before it was ever set, so later optString
     * calls still have an object to read.
     */
    private JSONObject featured;
    /**
     * One of the HomeStyle constants chosen in applySession; an unmatched style string leaves the
     * previous value in place.
     */
    private int style;
    private List promos;
    /**
     * Logo box width and height passed to relativeParams, and the side margin in dp; the width is
     * also the size requested from getSizedUri.
     */
    private static int logoHeight = 50;
    private static int logoWidth = 300;
    private static int logoMargin = 10;

    public HomeFragment() {
    }

    private boolean isTiledStyle() {
        return this.style == HomeStyle.TILED;
    }

    final boolean isHeroStyle() {
        return this.style == HomeStyle.HERO || this.style == HomeStyle.HERO_GLASS || this.style == HomeStyle.HERO_GLASS_WHITE;
    }

    private boolean isMenuStyle() {
        return this.style == HomeStyle.MENU || this.style == HomeStyle.MENU_WITH_PROMOS;
    }

    /**
     * Rebuilds links, promos and style from config.json and then rebinds the views; without an
     * activity it only stores a runnable for onStart. The reload flag is used here only when
     * building that runnable.
     */
    final void applySession(AppConfig config, boolean reload) {
        if (getActivity() == null) {
            this.pendingStartTask = new ViewRefreshRunnable(this, config, reload);
        } else {
            // Fresh lists on each call, so a repeated broadcast replaces the items instead of
            // appending to them.
            links = new ArrayList();
            this.promos = new ArrayList();
            try {
                // Throws when config.json has no featured object; the catch below then keeps the
                // earlier featured value or an empty one.
                this.featured = config.json.getJSONObject("featured");
                Object jsonValue = this.featured.optJSONArray("links");
                if (jsonValue != null) {
                    // jsonValue is reused: first the array, then an iterator over its objects,
                    // each wrapped as a ListItem.
                    jsonValue = JsonUtils.toObjectList((JSONArray) jsonValue).iterator();
                    while (((Iterator) jsonValue).hasNext())
                        links.add(new ListItem((JSONObject) ((Iterator) jsonValue).next()));
                }
                jsonValue = this.featured.optJSONArray("promos");
                if (jsonValue != null) {
                    jsonValue = JsonUtils.toObjectList((JSONArray) jsonValue).iterator();
                    while (((Iterator) jsonValue).hasNext())
                        this.promos.add(new ListItem((JSONObject) ((Iterator) jsonValue).next()));
                }
                // A missing style key matches no branch, so style keeps whatever it held before.
                String homeStyle = this.featured.optString("style");
                // home_style_1 becomes MENU_WITH_PROMOS only when at least one promo was parsed,
                // which applyStyle relies on when it reads promos.get(0).
                if ((homeStyle.equals("home_style_1")) && (this.promos.size() > 0)) {
                    this.style = HomeStyle.MENU_WITH_PROMOS;
                } else if (homeStyle.equals("home_style_1")) {
                    this.style = HomeStyle.MENU;
                } else if (homeStyle.equals("home_style_2")) {
                    this.style = HomeStyle.HERO_GLASS;
                } else if (homeStyle.equals("home_style_3")) {
                    this.style = HomeStyle.HERO;
                } else if (homeStyle.equals("home_style_4")) {
                    this.style = HomeStyle.HERO_GLASS_WHITE;
                } else if (homeStyle.equals("home_style_5")) {
                    this.style = HomeStyle.TILED;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (this.featured == null) {
                    this.featured = new JSONObject();
                }
            }

            // Adapter and click listeners are rebuilt on each call, and notifyDataSetChanged
            // redraws the list from the current data.
            this.homeLayout.getListView().setAdapter(new PlaceListAdapter(this, getActivity()));
            this.homeLayout.getListView().setOnItemClickListener(new ListItemClickListener(this));
            PromoClickListener promoClickListener = new PromoClickListener(this);
            this.homeLayout.getPromoLeft().setOnClickListener(promoClickListener);
            this.homeLayout.getPromoRight().setOnClickListener(promoClickListener);
            ((BaseAdapter) this.homeLayout.getListView().getAdapter()).notifyDataSetChanged();
            // applyStyle may defer itself until the layout has height, but applyInbox runs either
            // way.
            applyStyle();
            applyInbox(config.organization);
        }
    }

    /**
     * Shows, hides and badges the inbox button for the current style; the tiled style uses a
     * separate button. SessionUpdateReceiver also calls this on its own.
     */
    final void applyInbox(Account organization) {
        Object inboxButton;
        if (isTiledStyle()) {
            inboxButton = this.homeLayout.getTiledInbox();
        } else {
            inboxButton = this.homeLayout.getInbox();
        }
        // Without an organization or inbox URL the button is hidden, and badge and style setup are
        // skipped.
        if ((organization == null) || (organization.inboxUrl == null)) {
            ((View) inboxButton).setVisibility(View.INVISIBLE);
            return;
        }
        ((View) inboxButton).setVisibility(View.VISIBLE);
        ((View) inboxButton).setOnClickListener(new DeepLinkClickListener(this, organization));
        Session session = organization.getSession(getActivity());
        // With no inbox data yet the badge is cleared, and an inbox update is requested with this
        // fragment's ResultListener when a count URL exists.
        if (session.hasNoInbox()) {
            if (organization.inboxCountUrl != null)
                LoginManager.updateInbox(getActivity(), new ResultListener(this), this);
            ((BadgeButton) inboxButton).setBadgeText(null);
        } else {
            ((View) inboxButton).setVisibility(View.VISIBLE);
            ((BadgeButton) inboxButton).setBadgeText(session.inboxCount);
        }
        // The style rules run last and override what came before: menu styles always hide the
        // button even when an inbox exists. Hero styles start at BadgeButton style 2, and the
        // glass variants switch to 4 or 3.
        if (isMenuStyle()) {
            ((View) inboxButton).setVisibility(View.INVISIBLE);
        } else if (isHeroStyle()) {
            ((BadgeButton) inboxButton).setStyle(2);
            if (this.style == HomeStyle.HERO_GLASS)
                ((BadgeButton) inboxButton).setStyle(4);
            else if (this.style == HomeStyle.HERO_GLASS_WHITE)
                ((BadgeButton) inboxButton).setStyle(3);
        } else if (isTiledStyle())
            ((BadgeButton) inboxButton).setStyle(2);
    }


    /**
     * Needs a measured layout: at zero height it stores a refresh in pendingLayoutTask and
     * returns. Otherwise it toggles the menu and tile containers and builds tiles, background,
     * gradients, logo and promos.
     */
    public final void applyStyle() {
        if (this.homeLayout.getHeight() <= 0) {
            this.pendingLayoutTask = new FragmentRefreshRunnable(this);
        } else {
            // Row height times link count; for example, 4 links at a row height of 60 give 240,
            // and the hero bottom gradient is made 150 taller than that.
            int menuHeight = ItemCellView.rowHeight * this.links.size();
            LayoutHelper layoutHelper = new LayoutHelper(getActivity());
            RelativeLayout.LayoutParams backgroundParams;
            if (isTiledStyle()) {
                System.out.println("applyStyle, hiding menu, showing tiles ");
                this.homeLayout.getMenuContainer().setVisibility(View.GONE);
                this.homeLayout.getTiledContainer().setVisibility(View.VISIBLE);
            } else {
                System.out.println("applyStyle, menuStyle ");
                this.homeLayout.getMenuContainer().setVisibility(View.VISIBLE);
                this.homeLayout.getTiledContainer().setVisibility(View.GONE);
            }
            if (isHeroStyle()) {
                this.homeLayout.getListView().setPadding(15, 0, 15, 0);
            } else {
                this.homeLayout.getListView().setPadding(0, 0, 0, 0);
            }
            if (isTiledStyle()) {

                PlacesScrollView placesScrollView = this.homeLayout.getTiledView();
                placesScrollView.setImageURL(this.featured.optString("image"));

                // Tiles are half the layout width and 28% of its height. A 1080 by 1920 layout
                // gives 540 by 537.6, truncated to 537 in the params. An odd width such as 1081
                // also gives 540 through integer division.
                int width = this.homeLayout.getWidth();
                float tileWidth = width / 2;
                float height = this.homeLayout.getHeight();
                float tileHeight = height * 0.28F;

                // Tiles start below the bottom edge of the header.
                float headerHeight = placesScrollView.getHeaderView().getBottom();

                // Removes the PlaceCardView tiles of an earlier pass, walking backwards so each
                // removal does not shift indexes still to be visited; other children stay.
                for (int i = placesScrollView.contentView.getChildCount() - 1; i >= 0; i--) {
                    View child = placesScrollView.contentView.getChildAt(i);

                    if ((child instanceof PlaceCardView)) {
                        placesScrollView.contentView.removeView(child);
                    }
                }

                Iterator itemIterator = this.links.iterator();
                ListItem listItem;

                // Two tiles per row; an odd last tile spans the full width.
                while (itemIterator.hasNext()) {
                    listItem = (ListItem) itemIterator.next();

                    int i = links.indexOf(listItem);
                    float tileLeft;
                    // Odd indexes go in the right column. With five links, index 3 sits on the
                    // right at headerHeight plus one tileHeight, and index 4, the last of an odd
                    // count, spans both columns on row 2.
                    if (i % 2 > 0) {
                        tileLeft = tileWidth;
                    } else {
                        tileLeft = 0.0F;
                    }
                    // i / 2 is integer division before floor, so the row is half the index rounded
                    // down.
                    float nTileTop = headerHeight + (float) Math.floor(i / 2) * tileHeight;

                    boolean fullWidth = (i + 1) % 2 > 0 && i == links.size() - 1;
                    PlaceCardView placeCardView = new PlaceCardView(getActivity());
                    RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams((int) (fullWidth ? tileWidth * 2.0F : tileWidth), (int) tileHeight);

                    layout.setMargins((int) tileLeft, (int) nTileTop, 0, 0);
                    placeCardView.setLayoutParams(layout);
                    placeCardView.setPadding(0, 0, 0, 0);
                    placeCardView.setItem(listItem);
                    // viewMode tells the card its place: full width, right column or left column.
                    placeCardView.viewMode = fullWidth ? TileAlignment.FULL_WIDTH : tileLeft > 0.0F ? TileAlignment.RIGHT : TileAlignment.LEFT;

                    placeCardView.setOnClickListener(new TileClickListener(this));
                    placesScrollView.getContentView().addView(placeCardView);
                }
            }
            // The featured image is loaded only for non-tiled styles other than menu-with-promos.
            loadBackgroundImage();
            LayoutHelper.matchParentValue();
            LayoutHelper.matchParentValue();

            // Fresh params fill the parent. The tiled style keeps them unchanged, and hero styles
            // reset the height to matchParentValue.
            backgroundParams = layoutHelper.relativeParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (isMenuStyle()) {
                // Menu styles anchor the background above view id 1.
                backgroundParams.addRule(RelativeLayout.ABOVE, 1);
            } else if (isHeroStyle()) {

                backgroundParams.height = LayoutHelper.matchParentValue();
            }
            this.homeLayout.getBackgroundView().setLayoutParams(backgroundParams);
            // Menu styles use shadows and no logo view, and hero styles switch to gradients, show
            // the logo and stretch the bottom gradient over the menu. The tiled style changes none
            // of these views, so their earlier visibility stays.
            if (isMenuStyle()) {
                this.homeLayout.getTopShadow().setVisibility(View.VISIBLE);
                this.homeLayout.getBottomShadow().setVisibility(View.VISIBLE);

                this.homeLayout.getTopGradient().setVisibility(View.GONE);
                this.homeLayout.getBottomGradient().setVisibility(View.GONE);
                this.homeLayout.getLogoView().setVisibility(View.GONE);
            } else if (isHeroStyle()) {

                this.homeLayout.getTopShadow().setVisibility(View.GONE);
                this.homeLayout.getBottomShadow().setVisibility(View.GONE);

                this.homeLayout.getTopGradient().setVisibility(View.VISIBLE);
                this.homeLayout.getBottomGradient().setVisibility(View.VISIBLE);
                this.homeLayout.getLogoView().setVisibility(View.VISIBLE);
                this.homeLayout.getBottomGradient().getLayoutParams().height = (menuHeight + 150);
                if (this.style == HomeStyle.HERO_GLASS) {
                    this.homeLayout.getTopGradient().setImageResource(DrawableIds.glass_top_gradient);
                } else if (this.style == HomeStyle.HERO_GLASS_WHITE) {
                    this.homeLayout.getTopGradient().setImageResource(DrawableIds.glass_top_gradient_white);
                } else {
                    // Plain hero clears the top gradient image by passing resource 0.
                    this.homeLayout.getTopGradient().setImageResource(0);
                }
            }

            // An empty logo URL skips the logo setup entirely. The tiled style hands the sized URI
            // to its scroll view instead of the logo view.
            String logoUrl = AppConfig.getInstance().theme.logoUrl;
            if (logoUrl.length() > 0) {
                Uri logoUri = ApiUrls.getSizedUri(logoUrl, logoWidth);
                if (this.isTiledStyle()) {
                    this.homeLayout.getTiledView().setLogoURI(logoUri);
                } else {
                    UriImageView logoView = this.homeLayout.getLogoView();

                    // logo_alignment defaults to left, and any value other than right or center is
                    // treated as left too.
                    String logoAlignment = this.featured.optString("logo_alignment", "left");
                    RelativeLayout.LayoutParams param = layoutHelper.relativeParams(HomeFragment.logoWidth, HomeFragment.logoHeight);
                    // Side margins are logoMargin dp and the top margin is 15 dp, each converted
                    // with dpToPx.
                    param.setMargins(layoutHelper.dpToPx(HomeFragment.logoMargin), layoutHelper.dpToPx(15.0F), layoutHelper.dpToPx(HomeFragment.logoMargin), 0);
                    if (logoAlignment.equals("right")) {
                        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        logoView.setScaleType(ImageView.ScaleType.FIT_END);
                    } else if (logoAlignment.equals("center")) {
                        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    } else {
                        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        logoView.setScaleType(ImageView.ScaleType.FIT_START);
                    }
                    logoView.setLayoutParams(param);
                    logoView.setImageURI(logoUri);
                }
            }

            if (style == HomeStyle.MENU_WITH_PROMOS) {
                homeLayout.getPromoLeft().setVisibility(View.VISIBLE);
                homeLayout.getPromoRight().setVisibility(View.VISIBLE);
                // Menu-with-promos needs only one promo; the right promo is hidden when only one
                // exists.
                homeLayout.getPromoLeft().setListItem((ListItem) promos.get(0));
                if (promos.size() > 1) {
                    homeLayout.getPromoRight().setListItem((ListItem) promos.get(1));
                } else {
                    homeLayout.getPromoRight().setVisibility(View.GONE);
                }
                // In this style the theme's background drawable takes the place of the featured
                // image, which loadBackgroundImage skipped.
                homeLayout.getBackgroundView().setImageDrawable(AppConfig.getInstance().theme.getBackgroundDrawable());
            } else {
                homeLayout.getPromoLeft().setVisibility(View.GONE);
                homeLayout.getPromoRight().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requests the featured image sized to the layout height; a 1920-pixel-tall layout asks for
     * size 1920. An empty image key, the tiled style or menu-with-promos leaves the background
     * untouched.
     */
    public final void loadBackgroundImage() {
        String imageUrl = this.featured.optString("image");
        if ((imageUrl.length() > 0) && (this.style != HomeStyle.MENU_WITH_PROMOS) && (!isTiledStyle())) {
            this.homeLayout.getBackgroundView().setImageURI(ApiUrls.getSizedUri(imageUrl, this.homeLayout.getHeight()));
        }
    }


    /**
     * Registers the two local receivers, builds the layout on first use and reuses it afterwards,
     * and renders at once when the config JSON is already loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IntentFilter appLoadedFilter = new IntentFilter();
        appLoadedFilter.addAction("meridian.AppLoaded");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.appLoadedReceiver, appLoadedFilter);

        IntentFilter sessionUpdateFilter = new IntentFilter();
        sessionUpdateFilter.addAction("com.meridian.session_update");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.sessionUpdateReceiver, sessionUpdateFilter);

        if (this.homeLayout == null) {
            this.homeLayout = new FeaturedPlacesLayout(getActivity());
        } else {
            // removeOnGlobalLayoutListener exists from API 16; the listener is added again below
            // in either case.
            if (Build.VERSION.SDK_INT >= 16) {
                this.homeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
            }
            // A reused layout must leave its old parent before the framework attaches it to the
            // new container, because adding a view that still has a parent throws.
            if (this.homeLayout.getParent() != null && (this.homeLayout.getParent() instanceof ViewGroup)) {
                ViewGroup parent = (ViewGroup) this.homeLayout.getParent();
                parent.removeView(this.homeLayout);
            }
        }
        this.homeLayout.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        // reload is false here, while the app-load broadcast passes true.
        if ((AppConfig.getInstance() != null) && (AppConfig.getInstance().json != null)) {
            applySession(AppConfig.getInstance(), false);
        }
        return this.homeLayout;
    }


    @Override
    public void onDestroy() {
        // Unregistered here instead of in onDestroyView, so broadcasts still reach the fragment
        // between view recreations.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.sessionUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.appLoadedReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs a refresh parked while the activity was detached. The task clears itself when it
        // runs, so a later start does not run it again.
        if (this.pendingStartTask != null) {
            getActivity().runOnUiThread(this.pendingStartTask);
        }
    }
}
