/*
 * Builds a scrolling screen whose single child is a RelativeLayout holding a fixed-height header
 * pinned to the top and an inbox badge button in the top-right corner. Callers reach these
 * children through the getters. setImageURL only records a URL and requests a redraw. setLogoURI
 * sizes and places the header's logo view from the header's current size, so it gives useful sizes
 * only after the header has been laid out.
 */
package meridian.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.net.Uri;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import meridian.widget.LayoutHelper;

public final class PlacesScrollView extends ScrollView {

    String imageUrl;
    RelativeLayout contentView;
    private meridian.view.BadgeButton inbox;
    private HeaderView2 headerView;

    public PlacesScrollView(final Context context) {
        super(context);

        LayoutHelper params = new LayoutHelper(context);

        contentView = new RelativeLayout(context);
        LayoutHelper.matchParentValue();
        LayoutHelper.matchParentValue();
        // The content layout gets FrameLayout parameters because ScrollView lays out its child as
        // a frame.
        contentView.setLayoutParams(params.frameParams(MATCH_PARENT, MATCH_PARENT));

        inbox = new meridian.view.BadgeButton(context);
        LayoutHelper.wrapContentValue();
        LayoutHelper.wrapContentValue();
        RelativeLayout.LayoutParams inboxParams = params.relativeParams(WRAP_CONTENT, WRAP_CONTENT);
        // The inbox margins come from LayoutHelper, and the two alignment rules below then pin the
        // inbox to the top-right corner of the content layout.
        inboxParams = params.withRelativeMargins(inboxParams, 0, 6, 6);
        inboxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        inboxParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        inbox.setLayoutParams(inboxParams);

        headerView = new HeaderView2(this, context);

        LayoutHelper.matchParentValue();
        // The header spans the full width with a height of 160, converted by LayoutHelper.
        RelativeLayout.LayoutParams headerParams = params.relativeParams(MATCH_PARENT, 160);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerView.setLayoutParams(headerParams);

        // The header is added before the inbox, so the inbox is drawn on top of it where they
        // overlap.
        contentView.addView(headerView);
        contentView.addView(inbox);

        // ScrollView accepts only one direct child, so every other view goes inside contentView.
        addView(contentView);
    }

    public RelativeLayout getContentView() {
        return contentView;
    }

    public RelativeLayout getHeaderView() {
        return headerView;
    }

    public meridian.view.BadgeButton getInbox() {
        return inbox;
    }

    public void setImageURL(String imageUrl) {
        // The URL is stored and a redraw requested when either URL is null or the two differ
        // ignoring case; "A.png" after "a.png" is treated as no change and skipped.
        if (imageUrl == null || this.imageUrl == null || !this.imageUrl.equalsIgnoreCase(imageUrl)) {
            this.imageUrl = imageUrl;
            invalidate();
        }
    }

    public void setLogoURI(Uri logoUri) {
        HeaderView2 headerLogoView = headerView;
        // The logo is 60% of the header's width and 50% of its height; a 1000x400 header gives a
        // 600x200 logo. An unmeasured header reports 0x0, so the logo is sized 0x0.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(headerLogoView.getWidth() * 0.6f), Math.round(headerLogoView.getHeight() * 0.5f));
        // The 10-pixel bottom margin keeps the logo just above the header's bottom edge, where the
        // rules below anchor it.
        params.setMargins(0, 0, 0, 10);

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        headerLogoView.logoView.setLayoutParams(params);
        headerLogoView.logoView.setImageURI(logoUri);
    }
}
