/*
 * Sends calibration readings saved in a JSON file on external storage to the server, but only on
 * devices whose first start fell on one fixed calendar day. isFromNewComersMeeting decides this
 * from the first-start timestamp kept in default shared preferences. sendMissingCalibrationData
 * uses that check as its gate, then reads the file and turns each entry into a calibration
 * Measurement. It hands each one to the SendDataHelper singleton and then writes false to the
 * from_newcomers_meeting preference.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage sending the calibration data stored during the new comers meeting.
 */
public class CalibrationUtils {


    private static final String Tag = "CalibrationUtils";
    Context context;
    SharedPreferences settings;

    /**
     * File name looked up inside the app storage directory on external storage.
     */
    private static String NEWFILE_NAME = "calibration.json";

    public CalibrationUtils(Context context) {
        this.context = context;
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Method to know if the app was first started on the day of the new comers meeting.
     *
     * @return
     */
    public boolean isFromNewComersMeeting() {
        // A missing timestamp reads as 0, and in that case the value returned by
        // MeasurementManager.setFirstEntryTimestamp(null) is used instead.
        long timestampFirstStart = settings.getLong("first_start_timestamp", 0);
        if (timestampFirstStart == 0) {
            timestampFirstStart = MeasurementManager.getInstance().setFirstEntryTimestamp(null);
        }
        Date firstStart = new Date(timestampFirstStart);
        // Starts from the current moment and overwrites year, month and day. The leftover time of
        // day does not matter because only those three fields are compared below, all in the
        // default time zone.
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.set(Calendar.YEAR, 2015);
        calendarStart.set(Calendar.MONTH, 11);
        calendarStart.set(Calendar.DAY_OF_MONTH, 10);

        Calendar firstStartCalendar = Calendar.getInstance();
        firstStartCalendar.setTime(firstStart);

        // Matching all three fields means the first start happened at any hour within that day.
        if ((calendarStart.get(Calendar.YEAR) == firstStartCalendar.get(Calendar.YEAR)) &&
                (calendarStart.get(Calendar.MONTH) == firstStartCalendar.get(Calendar.MONTH)) &&
                (calendarStart.get(Calendar.DAY_OF_MONTH) == firstStartCalendar.get(Calendar.DAY_OF_MONTH))){
            return true;
        }

        return false;

    }

    /**
     * If the measurements of the new comers meeting were stored in a json file, we send them
     * and clear the flag in the preferences.
     */
    public void sendMissingCalibrationData(){
        if (isFromNewComersMeeting()) {
            FileUtils.createDirs();
            File dir = new File(Environment.getExternalStorageDirectory(), FileUtils.AMBICITI_STORAGE_DIR);
            // If the directory or the file is absent, the method returns quietly and the
            // preference is left unchanged.
            if (dir.exists()) {
                File file = new File(dir.getPath(), NEWFILE_NAME);
                if (file.exists()) {
                    FileInputStream is = null;
                    try {
                        is = new FileInputStream(file);
                        String inputLine = "";
                        try {
                            // Lines are joined without their line breaks, so the whole file
                            // becomes one string for the JSON parser.
                            BufferedReader r = new BufferedReader(new InputStreamReader(is));
                            String line = null;
                            while ((line = r.readLine()) != null) {
                                inputLine += line;
                            }
                            r.close();
                        } finally {
                            is.close();
                        }
                        JSONObject jsonRootObject = new JSONObject(inputLine);
                        // Expects a root object holding a measurements array whose items carry
                        // noise and reference values.
                        JSONArray jsonArray = jsonRootObject.getJSONArray("measurements");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            float noise = Float.valueOf(jsonObject.getString("noise"));
                            float reference = Float.valueOf(jsonObject.getString("reference"));
                            // Every measurement sent gets this same fixed start time string, not a
                            // time read from the file.
                            String time = "2015-12-10T18:00:00+0100";

                            Measurement measurement = new Measurement();
                            measurement.set_startTime(time);
                            measurement.set_volumeAverage(noise);
                            measurement.setMeasurementType("calibration");
                            measurement.set_referenceAverage(reference);
                            measurement.setUnit("dB(A)");
                            SendDataHelper.getInstance().sendMeasurementToServer(measurement);
                        }
                        // Reached only after the whole array has been handed over; an IOException
                        // or JSONException skips it and is only printed.
                        settings.edit().putBoolean("from_newcomers_meeting", false).commit();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
