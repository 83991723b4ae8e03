/*
 * Builds the loading splash as a RelativeLayout with five stacked children: a full-bleed cropped
 * image, a gradient overlay, a spinning radar beacon, a loading label and a cancel label. The
 * vertical positions form a chain from the bottom. The cancel label is pinned to the bottom, the
 * loading label sits above it, and the radar sits above the loading label. The beacon and gradient
 * views receive this view as their owner.
 */
package meridian.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import meridian.widget.LayoutHelper;

/**
 * Displays a branding splash when Meridian is initially loading
 */
public final class SplashView extends RelativeLayout {

    /**
     * These ids are set on the loading and cancel labels so the ABOVE rules can refer to them. A
     * rule naming an id with no matching child has nothing to anchor to.
     */
    private int loadingTextId = 1;
    private int cancelButtonId = 2;

    public SplashView(Context context) {
        super(context);
        // Children may draw outside their own bounds instead of being clipped.
        setClipChildren(false);
        LayoutHelper helper = new LayoutHelper(context);


        ImageView image = new ImageView(context);
        image.setImageDrawable(getResources().getDrawable(DrawableIds.splash));
        // CENTER_CROP fills the whole view with the image, cutting off whatever overflows.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutHelper.matchParentValue();
        LayoutHelper.matchParentValue();
        image.setLayoutParams(helper.relativeParams(MATCH_PARENT, MATCH_PARENT));

        GradientOverlayView gradient = new GradientOverlayView(this, context);

        LayoutHelper.matchParentValue();
        LayoutHelper.matchParentValue();
        LayoutParams gradParam = helper.relativeParams(MATCH_PARENT, MATCH_PARENT);
        // The gradient view fills the whole splash; GradientOverlayView itself paints only the
        // lower half.
        gradParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        gradient.setLayoutParams(gradParam);

        RadarBeaconView radarBeaconView = new RadarBeaconView(this, context);

        LayoutHelper.wrapContentValue();
        LayoutHelper.wrapContentValue();
        LayoutParams radarParams = helper.relativeParams(WRAP_CONTENT, WRAP_CONTENT);
        // The radar is centred horizontally and kept 8dp above the loading label.
        radarParams.addRule(RelativeLayout.ABOVE, loadingTextId);
        radarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        radarParams.setMargins(0, 0, 0, helper.dpToPx(8));

        radarBeaconView.setLayoutParams(radarParams);

        TextView loading = new TextView(context);
        LayoutHelper.matchParentValue();
        LayoutHelper.wrapContentValue();
        LayoutParams loadingParams = helper.relativeParams(MATCH_PARENT, WRAP_CONTENT);
        // The loading label stacks directly above the cancel label.
        loadingParams.addRule(RelativeLayout.ABOVE, cancelButtonId);

        loading.setLayoutParams(loadingParams);
        loading.setTextSize(20);
        loading.setTextColor(Color.WHITE);
        loading.setShadowLayer(.5f, 0, 2, Color.BLACK);
        loading.setTypeface(Typeface.DEFAULT_BOLD);
        loading.setGravity(Gravity.CENTER);
        loading.setText(getResources().getString(StringIds.spash_loading));
        loading.setId(loadingTextId);
        
        TextView cancel = new TextView(context);
        LayoutHelper.matchParentValue();
        LayoutHelper.wrapContentValue();
        final LayoutParams cancelsParams = helper.relativeParams(MATCH_PARENT, WRAP_CONTENT);
        cancelsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // setMargins takes raw pixels: 15 above the cancel label and 30 below it, unlike the
        // radar's margin, which is converted from dp.
        cancelsParams.setMargins(0,15,0,30);
        cancel.setLayoutParams(cancelsParams);
        cancel.setTextSize(18);
        cancel.setTextColor(Color.WHITE);
        cancel.setShadowLayer(.5f, 0, 2, Color.BLACK);
        cancel.setGravity(Gravity.CENTER);
        cancel.setText(getResources().getString(StringIds.spash_cancel));
        cancel.setId(cancelButtonId);

        // Children are drawn in the order added, so the image is at the back, the gradient darkens
        // it, and the beacon and labels sit on top.
        addView(image);
        addView(gradient);
        addView(radarBeaconView);
        addView(loading);
        addView(cancel);
    }

}
