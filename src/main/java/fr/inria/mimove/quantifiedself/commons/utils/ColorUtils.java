package fr.inria.mimove.quantifiedself.commons.utils;

import android.content.Context;
import android.graphics.Color;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.Noise;

/**
 * Class where we configure the colors used in the application to display
 * noise levels on Maps. Threshold colors are defined as RGB and converted to a hue value
 * for the map markers.
 */
public class ColorUtils {


    public static int getThreshold1Color() {
        return Color.rgb(0, 255, 198);
    }

    public static int getThreshold2Color() {
        return Color.rgb(51, 255, 84);
    }

    public static int getThreshold3Color() {
        return Color.rgb(255, 242, 0);
    }

    public static int getThreshold4Color() {
        return Color.rgb(255, 153, 0);
    }

    public static int getThreshold5Color() {
        return Color.rgb(229, 0, 0);
    }


    /**
     * RGBToHSL fills the array as hue, saturation, lightness, so index 0 is the hue in degrees
     * (0–360) for the map markers.
     */
    public static float getHueValue(int color) {
        float[] hsv = new float[3];
        android.support.v4.graphics.ColorUtils.RGBToHSL(Color.red(color), Color.green(color), Color.blue(color), hsv);
        return hsv[0];
    }

    /**
     * Method to choose the marker hue for the Map, depending on the level of noise detected.
     *
     * @param noise
     * @return
     */
    public static float getMarkerColorForNoiseLevel(float noise, Constants.AVERAGE_TYPE average_type) {
        float color;

        Constants.NOISE_TYPE noise_type = Noise.getNoiseType(noise, average_type);

        if (noise_type == Constants.NOISE_TYPE.EXTREME) {
            color = getHueValue(getThreshold5Color());
        } else if (noise_type == Constants.NOISE_TYPE.VERY_LOUD) {
            color = getHueValue(getThreshold4Color());
        } else if (noise_type == Constants.NOISE_TYPE.LOUD) {
            color = getHueValue(getThreshold3Color());
        } else if (noise_type == Constants.NOISE_TYPE.NORMAL) {
            color = getHueValue(getThreshold2Color());
        } else {
            color = getHueValue(getThreshold1Color());
        }

        return color;
    }

    /**
     * Method to get the bar colors of the air graphs.
     *
     * @return
     */
    public static int[] getAirGraphBarColors(Context context) {

        //simple bicolor
        return new int[]{context.getResources().getColor(R.color.histogram_foreground),
                context.getResources().getColor(R.color.histogram_background)};
    }

}
