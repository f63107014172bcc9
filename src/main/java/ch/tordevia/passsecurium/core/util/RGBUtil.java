package ch.tordevia.passsecurium.core.util;

import android.graphics.Color;

public class RGBUtil {

    /**
     * @param percentage the input percentage for the color.
     * @param max The max percentage.
     * @return A RGB color that has the same value as: on the border is a RGB color (0, 255, 0) and on the other
     * border is a RGB color (255, 0, 0). And all values between on the straight line.
     */
    public static int getGreenToRedGradientByValue(int percentage, int max) {
        int g = percentage * 255 / max;
        int r = (max - percentage) * 255 / max;
        int b = 0;
        return Color.rgb(r, g, b);
    }

    /**
     * @param color The input color for that we want to get the hex string.
     * @return The hex string of the given color.
     * Example:
     * Input red:= Color.RED -> Output red:= #FF0000
     */
    public static String getHexColorString(int color) {
        // Set the mask of alpha to 0, so we have only RGB values in the resulted integer.
        int maskedColor = color & 0xFFFFFF;
        return String.format("#%06X", (maskedColor));
    }
}
