/*
 * Layers two image views: a cropped background that fills the header and a fitted logo pinned to
 * the bottom centre. The background URL is read from the owner on each layout pass and loaded only
 * when it changes.
 */
package meridian.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import meridian.view.UriImageView;

/**
 * Header of a PlacesScrollView: the owner's image URL fills the background, and logoView sits at
 * the bottom centre (PlacesScrollView.setLogoURI sizes and fills it).
 */
final class HeaderView2 extends RelativeLayout {
    final PlacesScrollView owner;
    final UriImageView backgroundView;
    final UriImageView logoView;
    private String shownUrl;

    HeaderView2(PlacesScrollView owner, Context context) {
        super(context);
        this.owner = owner;

        backgroundView = new UriImageView(context);
        // CENTER_CROP fills the header and crops the overflow, while the logo below is scaled to
        // fit whole.
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundView.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        addView(backgroundView);

        logoView = new UriImageView(context);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(0, 0);
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        logoView.setLayoutParams(logoParams);
        addView(logoView);
        // ViewGroups skip their own drawing by default; this turns it back on.
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The owner's URL is set with setImageURL after the header exists, so it is picked up here.
        String url = owner.imageUrl;
        // Remembering the last URL keeps repeated layout passes from reloading the same image; a
        // null or empty URL leaves the current image in place.
        if (url != null && url.length() > 0 && !url.equals(shownUrl)) {
            shownUrl = url;
            backgroundView.setImageURI(Uri.parse(url));
        }
    }
}
