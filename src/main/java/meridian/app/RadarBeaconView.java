/*
 * Stacks a beacon image over a radar image in a frame layout and spins the beacon continuously
 * around a fixed point, one full turn every 1.5 seconds at constant speed. The animation is
 * attached in the constructor and needs no start call from the owner. The SplashView reference is
 * stored but not used here.
 */
package meridian.app;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import meridian.widget.LayoutHelper;

final class RadarBeaconView extends FrameLayout {

    final SplashView splash;
    private ImageView beacon;

    public RadarBeaconView(SplashView splash, Context context) {
        super(context);
        this.splash = splash;
        LayoutHelper helper = new LayoutHelper(context);
        LayoutHelper.wrapContentValue();
        LayoutHelper.wrapContentValue();
        // One wrap-content params object is shared by both image views, so both sit at the frame's
        // top-left before the beacon's padding is applied.
        LayoutParams params = helper.frameParams(WRAP_CONTENT, WRAP_CONTENT);

        ImageView radar = new ImageView(context);
        radar.setImageDrawable(getResources().getDrawable(DrawableIds.radar));
        radar.setLayoutParams(params);
        beacon = new ImageView(context);
        beacon.setImageDrawable(getResources().getDrawable(DrawableIds.beacon));
        // The padding shifts the beacon's image 17dp right and 6dp up inside its own view.
        beacon.setPadding(helper.dpToPx(17), helper.dpToPx(-6), 0, 0);
        beacon.setLayoutParams(params);

        // The pivot (17dp, 18dp) is in the beacon view's own coordinates, and the rotation turns
        // from 0 to 360 degrees around it.
        RotateAnimation animation = new RotateAnimation(0, 360,
                helper.dpToPx(17), helper.dpToPx(18));
        animation.setDuration(1500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(RotateAnimation.INFINITE);
        // START_ON_FIRST_FRAME makes the animation begin on the first frame it is drawn, not when
        // it is created.
        animation.setStartTime(Animation.START_ON_FIRST_FRAME);
        beacon.setAnimation(animation);

        // The radar is added first so the beacon is drawn on top of it.
        addView(radar);
        addView(beacon);
    }

}
