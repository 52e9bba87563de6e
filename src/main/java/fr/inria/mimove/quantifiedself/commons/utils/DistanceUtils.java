package fr.inria.mimove.quantifiedself.commons.utils;

/**
 * Class to manage the conversion of distance measurements from meters to kilometers.
 */
public class DistanceUtils {

    private static final String Tag = "DistanceUtils";

    public static String distanceToString(long meters) {
        if (meters < 1000) {
            return String.format(meters + "%s", " m");
        }
        // For example 1,550 m gives 1.550 rounded to one decimal, shown as km.
        return String.format(NumberUtils.round((float) (meters * 0.001), 1) + "%s", " km");
    }
}
