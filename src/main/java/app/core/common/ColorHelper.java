/*
 * Colour helpers for Android colour ints: choosing a readable text colour over a parsed
 * background, and darkening a colour in HSV space while keeping its alpha.
 */
package app.core.common;

import android.graphics.Color;

public final class ColorHelper {
    private ColorHelper() {
    }

    /** White or black, whichever reads better on the given background colour ("#RRGGBB"). */
    public static int getForegroundColor(String backgroundColor) {
        int color = Color.parseColor(backgroundColor);
        // Weighted brightness from 0 to 1, and the weights sum to 1. For "#808080" each channel is
        // 128, so the value is 128/255 ≈ 0.502, just over 0.5, which gives black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The colour with its brightness lowered by the fraction (0.2: a fifth darker). */
    public static int darken(int color, double fraction) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the HSV value channel is scaled. For example, a value of 0.8 with a fraction of 0.2
        // becomes 0.64, while hue and saturation stay unchanged.
        hsv[2] *= (float) (1 - fraction);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
