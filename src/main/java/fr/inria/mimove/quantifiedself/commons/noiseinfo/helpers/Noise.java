/*
 * Sorts sound levels into five noise categories, turns a category into a display label, decides
 * whether an instant level disturbs a user, and converts between raw amplitude and decibels. The
 * disturbance check and the label lookup both rely on getNoiseType, whose four ascending
 * thresholds differ for instant, hourly and daily averages. Every method is static and the class
 * keeps no state of its own.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers;

import android.content.Context;
import android.view.View;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.helpers.User;

/**
 * @brief Class handling the transformations of noise from sound pressure and categories describing its importance to humans
 * and statistical handling.
 * */
public class Noise {


    /**
     * A noise value is disturbing if its instant category is :
     *  - LOUD or above while the user is sleeping,
     *  - EXTREME otherwise.
     */
    public static boolean isDisturbingNoise(View v, float pcm, int userid)
    {
        // The sample is always classified against the instant thresholds, whatever period it came
        // from; the float argument widens to double.
        Constants.NOISE_TYPE t = getNoiseType(pcm, Constants.AVERAGE_TYPE.INSTANT);

        // When User.isSleeping reports the user asleep, the threshold drops from EXTREME to LOUD,
        // so a VERY_LOUD sample disturbs a sleeping user but not an awake one.
        if(User.isSleeping(v, userid))
        {
            if(t == Constants.NOISE_TYPE.LOUD || t == Constants.NOISE_TYPE.VERY_LOUD || t == Constants.NOISE_TYPE.EXTREME)
                return true;

        }else
            if(t == Constants.NOISE_TYPE.EXTREME)
                return true;

        // Reached for QUIET or NORMAL samples, and for any category below EXTREME while the user
        // is awake.
        return false;
    }


    /**
     * Each period's four thresholds split values into half-open bands: below T1 is QUIET, [T1,T2)
     * is NORMAL, [T2,T3) is LOUD, [T3,T4) is VERY_LOUD, and T4 or above is EXTREME, so a value
     * exactly on a threshold takes the higher category.
     */
    public static Constants.NOISE_TYPE getNoiseType(double pcm, Constants.AVERAGE_TYPE type)
    {
        // Any type other than INSTANT or HOURLY, null included, falls through to the daily
        // thresholds.
        if(type == Constants.AVERAGE_TYPE.INSTANT) {
            // A NaN fails every comparison in these chains and ends up as EXTREME.
            if (pcm < Constants.NOISE_THRESHOLD_1_INSTANT)
                return Constants.NOISE_TYPE.QUIET;
            else if (pcm >= Constants.NOISE_THRESHOLD_1_INSTANT && pcm < Constants.NOISE_THRESHOLD_2_INSTANT)
                return Constants.NOISE_TYPE.NORMAL;
            else if (pcm >= Constants.NOISE_THRESHOLD_2_INSTANT && pcm < Constants.NOISE_THRESHOLD_3_INSTANT)
                return Constants.NOISE_TYPE.LOUD;
            else if (pcm >= Constants.NOISE_THRESHOLD_3_INSTANT && pcm < Constants.NOISE_THRESHOLD_4_INSTANT)
                return Constants.NOISE_TYPE.VERY_LOUD;
            else
                return Constants.NOISE_TYPE.EXTREME;

        }else if(type == Constants.AVERAGE_TYPE.HOURLY)
        {
            if (pcm < Constants.NOISE_THRESHOLD_1_HOUR)
                return Constants.NOISE_TYPE.QUIET;
            else if (pcm >= Constants.NOISE_THRESHOLD_1_HOUR && pcm < Constants.NOISE_THRESHOLD_2_HOUR)
                return Constants.NOISE_TYPE.NORMAL;
            else if (pcm >= Constants.NOISE_THRESHOLD_2_HOUR && pcm < Constants.NOISE_THRESHOLD_3_HOUR)
                return Constants.NOISE_TYPE.LOUD;
            else if (pcm >= Constants.NOISE_THRESHOLD_3_HOUR && pcm < Constants.NOISE_THRESHOLD_4_HOUR)
                return Constants.NOISE_TYPE.VERY_LOUD;
            else
                return Constants.NOISE_TYPE.EXTREME;
        }else {
            if (pcm < Constants.NOISE_THRESHOLD_1_DAY)
                return Constants.NOISE_TYPE.QUIET;
            else if (pcm >= Constants.NOISE_THRESHOLD_1_DAY && pcm < Constants.NOISE_THRESHOLD_2_DAY)
                return Constants.NOISE_TYPE.NORMAL;
            else if (pcm >= Constants.NOISE_THRESHOLD_2_DAY && pcm < Constants.NOISE_THRESHOLD_3_DAY)
                return Constants.NOISE_TYPE.LOUD;
            else if (pcm >= Constants.NOISE_THRESHOLD_3_DAY && pcm < Constants.NOISE_THRESHOLD_4_DAY)
                return Constants.NOISE_TYPE.VERY_LOUD;
            else
                return Constants.NOISE_TYPE.EXTREME;
        }
    }

    /**
     * The label is read from the context's string resources, so its text follows the app's
     * localized resources.
     */
    public static String getNoiseStringFromLevel(Context c, double pcm, Constants.AVERAGE_TYPE type)
    {
        Constants.NOISE_TYPE t = getNoiseType(pcm, type);

        if(t == Constants.NOISE_TYPE.EXTREME)
            return c.getResources().getString(R.string.extreme);
        else if(t == Constants.NOISE_TYPE.VERY_LOUD)
            return c.getResources().getString(R.string.very_loud);
        else if(t == Constants.NOISE_TYPE.LOUD)
            return c.getResources().getString(R.string.loud);
        else if(t == Constants.NOISE_TYPE.NORMAL)
            return c.getResources().getString(R.string.normal);
        else
            return c.getResources().getString(R.string.quiet);
    }


    /**
     * Get raw PCM value and return it as dB value (20 times its base-10 logarithm).
     * 0 dB is the reference level, matching PCM 1.
     * */
    public static float pcmToDB(float pcm)
    {
        // For example, pcm 10 gives 20 dB and pcm 100 gives 40 dB; pcm 0 gives negative infinity
        // and a negative pcm gives NaN.
        return (float)Math.log10(pcm/1.0f)*20.0f;
    }


    /**
     * Get pcm raw volume from dB value.
     * */
    public static float DBToPcm(float dB)
    {
        // This reverses pcmToDB: 40 dB gives 100 and -20 dB gives 0.1.
        return (float)Math.pow(10, dB/20.0f);
    }


    /**
     * Get the difference between two dB noise values, expressed as a pcm ratio.
     * */
    public static float getDistBetweenNoise(float pcm1, float pcm2)
    {
        // With inputs 46 and 26 the difference is 20, giving 10; equal inputs give 1, and swapping
        // the arguments gives the reciprocal.
        return (float)Math.pow(10, (pcm1-pcm2)/20.0f);
    }

}
