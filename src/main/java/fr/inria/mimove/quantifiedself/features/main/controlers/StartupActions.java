/*
 * Runs one-time work when the app starts: execute looks up the measurements recorded in a fixed
 * time window and sends them again in the background. A flag in the default shared preferences
 * keeps this from running more than once.
 */
package fr.inria.mimove.quantifiedself.features.main.controlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;

import java.util.Date;
import java.util.List;

public class StartupActions {

    /**
     * Preference key for the flag that records that the resend has already been done.
     */
    public static final String JSV2016_DATA_RESEND = "jsv2016resend";

    public static void execute(Context context){
        resendJSVData(context);
    }

    // Resends, only once, the measurements taken in a fixed time window
    private static void resendJSVData(final Context context){

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as false, so the resend runs on the first start after install.
        boolean resent = sharedPreferences.getBoolean(JSV2016_DATA_RESEND, false);

        if (!resent){
            Date startTime = DateUtils.parseDateInDBFormat("2016-09-25T14:00:00+0200");
            Date endTime = DateUtils.parseDateInDBFormat("2016-09-25T16:00:00+0200");
            final List<Measurement> resendmeasurements = MeasurementManager.getInstance().loadMeasuremntsForExperiment(startTime, endTime);
            // With no measurements in the window, no task starts, but the flag below is still set.
            if (resendmeasurements != null && resendmeasurements.size() > 0){

                AsyncTask<String, Void, Boolean> continuousSendTask = new AsyncTask<String, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {

                    }

                    @Override
                    protected Boolean doInBackground(String... arg0) {
                        // The progress callback ignores progress, and the task always returns
                        // true, whatever happens during the send.
                        SendDataHelper.getInstance().sendContinuousSendTask(resendmeasurements, new SendDataHelper.ContinuousProgressCallback(){
                            @Override
                            public void processed(int processed) {

                            }
                        });

                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {

                    }
                };

                continuousSendTask.execute("");
            }


            // The flag is written right after the task starts, not after it ends, so a send that
            // fails is not tried again.
            sharedPreferences.edit().putBoolean(JSV2016_DATA_RESEND, true).commit();
        }
    }
}
