/*
 * Stateless colour maths built on android.graphics.Color. Most public methods are one-line
 * forwards: the int-and-float ones go to withBrightness, the float getters to getBrightness, the
 * rgb getters to getBrightness(r, g, b), and the kelvin ones to kelvinToColor. Behaviour changes
 * therefore belong in those few bodies. kelvinToColor rounds and bounds each channel through the
 * private clamp.
 */
package app.util;

import android.graphics.Color;

/**
 * Colour helpers. "Brightness" is the HSV value (0..1): the setters keep hue, saturation and
 * alpha and replace the value, the getters return it. mapRange is a plain linear map.
 */
public class ColorUtils {

    public static int withBrightness(int color, float brightness) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Out-of-range brightness is pinned, so 1.5 acts as 1 and -0.2 as 0; hue and saturation
        // come back unchanged from colorToHSV.
        hsv[2] = Math.max(0f, Math.min(1f, brightness));
        // The input's alpha is passed back in, since the HSV array carries no alpha.
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static int applyBrightness(int color, float brightness) {
        return withBrightness(color, brightness);
    }

    public static int adjustBrightness(int color, float brightness) {
        return withBrightness(color, brightness);
    }

    public static int scaleBrightness(int color, float brightness) {
        return withBrightness(color, brightness);
    }

    public static int scaleColor(int color, float brightness) {
        return withBrightness(color, brightness);
    }

    public static int scale(int color, float brightness) {
        return withBrightness(color, brightness);
    }

    /**
     * Forwards to withBrightness: the float becomes the HSV value, and the colour's own alpha
     * stays as it was.
     */
    public static int withAlpha(int color, float brightness) {
        return withBrightness(color, brightness);
    }

    public static int colorWithAlpha(int color, float brightness) {
        return withBrightness(color, brightness);
    }

    /**
     * Also only sets the HSV value through withBrightness; no second colour takes part.
     */
    public static int mix(int color, float brightness) {
        return withBrightness(color, brightness);
    }

    public static float getBrightness(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // The HSV value is the largest of red, green and blue over 255: rgb(51, 204, 102) gives
        // 204 / 255 = 0.8.
        return hsv[2];
    }

    public static float brightnessOf(int color) {
        return getBrightness(color);
    }

    public static float getBrightnessOf(int color) {
        return getBrightness(color);
    }

    public static float getColorBrightness(int color) {
        return getBrightness(color);
    }

    public static float getColorValue(int color) {
        return getBrightness(color);
    }

    public static float getAlpha(int color) {
        // Returns the HSV value from getBrightness; the alpha channel does not enter the result.
        return getBrightness(color);
    }

    public static float alphaFraction(int color) {
        return getBrightness(color);
    }

    public static float getBrightness(int r, int g, int b) {
        // Color.rgb builds an opaque colour, and the channels are expected in 0..255.
        return getBrightness(Color.rgb(r, g, b));
    }

    public static float getRgbBrightness(int r, int g, int b) {
        return getBrightness(r, g, b);
    }

    public static float brightnessOfRgb(int r, int g, int b) {
        return getBrightness(r, g, b);
    }

    public static float getRgbValue(int r, int g, int b) {
        return getBrightness(r, g, b);
    }

    public static float getLightness(int r, int g, int b) {
        return getBrightness(r, g, b);
    }

    public static int rgbToColor(int r, int g, int b) {
        return Color.rgb(r, g, b);
    }

    /** Hue in degrees, saturation and value 0..1. */
    public static int hsvToColor(double hue, double saturation, double value) {
        // The one-array form of HSVToColor makes the result fully opaque.
        return Color.HSVToColor(new float[]{(float) hue, (float) saturation, (float) value});
    }

    public static int fromHsv(double hue, double saturation, double value) {
        return hsvToColor(hue, saturation, value);
    }

    /** Maps value from inMin..inMax onto outMin..outMax (no clamping; reversed ranges work). */
    public static float mapRange(float inMin, float inMax, float outMin, float outMax, float value) {
        // Example: 50 on 0..100 onto 0..255 gives 127.5, and onto the reversed 255..0 also gives
        // 127.5, while 25 gives 191.25. Equal inMin and inMax divide by zero and give an infinite
        // or NaN float.
        return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
    }

    public static float map(float inMin, float inMax, float outMin, float outMax, float value) {
        return mapRange(inMin, inMax, outMin, outMax, value);
    }

    /** ratio 0 gives from, 1 gives to; each ARGB channel is interpolated. */
    public static int blendColors(int from, int to, float ratio) {
        // Each channel is a weighted sum, rounded: from opaque black to opaque white at ratio
        // 0.25, red is 0 * 0.75 + 255 * 0.25 = 63.75, rounded to 64.
        float inverse = 1f - ratio;
        int a = Math.round(Color.alpha(from) * inverse + Color.alpha(to) * ratio);
        int r = Math.round(Color.red(from) * inverse + Color.red(to) * ratio);
        int g = Math.round(Color.green(from) * inverse + Color.green(to) * ratio);
        int b = Math.round(Color.blue(from) * inverse + Color.blue(to) * ratio);
        return Color.argb(a, r, g, b);
    }

    /** The colour of a black body at the given temperature in kelvin (1000..40000). */
    public static int kelvinToColor(int kelvin) {
        // The input is first held to 1000..40000 K and then counted in hundreds, so 6500 K gives t
        // = 65 and 500 K is treated as t = 10.
        double t = Math.max(1000, Math.min(40000, kelvin)) / 100.0;
        double r;
        double g;
        double b;
        // Up to t = 66, red is full and green grows with the logarithm; above it, red and green
        // fall off as powers of t - 60.
        if (t <= 66) {
            r = 255;
            g = 99.4708025861 * Math.log(t) - 161.1195681661;
        } else {
            r = 329.698727446 * Math.pow(t - 60, -0.1332047592);
            g = 288.1221695283 * Math.pow(t - 60, -0.0755148492);
        }
        // Blue is full from t = 66, zero up to t = 19, and rises logarithmically in between; at t
        // = 66 the result is white, since green works out to about 255.6.
        if (t >= 66) {
            b = 255;
        } else if (t <= 19) {
            b = 0;
        } else {
            b = 138.5177312231 * Math.log(t - 10) - 305.0447927307;
        }
        // Example: 500 K becomes t = 10, giving red 255, green 99.47 * ln 10 - 161.12 ≈ 67.9
        // (rounded to 68), and blue 0.
        return Color.rgb(clamp(r), clamp(g), clamp(b));
    }

    public static int colorFromKelvin(int kelvin) {
        return kelvinToColor(kelvin);
    }

    public static int kelvinToRgb(int kelvin) {
        return kelvinToColor(kelvin);
    }

    public static int temperatureToColor(int kelvin) {
        return kelvinToColor(kelvin);
    }

    private static int clamp(double channel) {
        // Math.round happens before the bounds, so 255.6 rounds to 256 and is cut to 255, and a
        // negative curve value becomes 0.
        return (int) Math.max(0, Math.min(255, Math.round(channel)));
    }
}
