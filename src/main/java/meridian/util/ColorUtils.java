/*
 * Small colour helpers working on packed ARGB ints, with inputs clamped or blended per channel.
 */
package meridian.util;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * A grey of the given level (0 black .. 1 white) with the given alpha (0 .. 1), as ARGB.
     */
    public static int gray(float level, float alpha) {
        // Level 0.5 gives round(127.5) = 128; out-of-range inputs are clamped first, so -1 acts as
        // 0.
        int l = Math.round(clamp(level) * 255);
        return Color.argb(Math.round(clamp(alpha) * 255), l, l, l);
    }

    /**
     * Tints a grey by screening it with the tint colour: black leaves the grey as it is, lighter
     * tints lift each channel toward the tint. The grey's alpha is kept.
     */
    public static int applyTint(int baseColor, int tint) {
        return Color.argb(Color.alpha(baseColor),
                screen(Color.red(baseColor), Color.red(tint)),
                screen(Color.green(baseColor), Color.green(tint)),
                screen(Color.blue(baseColor), Color.blue(tint)));
    }

    private static int screen(int a, int b) {
        // Screen blend of one channel: a = 128 with b = 128 gives 255 - 127 * 127 / 255 = 192,
        // with b = 0 stays 128, and with b = 255 gives 255.
        return 255 - (255 - a) * (255 - b) / 255;
    }

    private static float clamp(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
