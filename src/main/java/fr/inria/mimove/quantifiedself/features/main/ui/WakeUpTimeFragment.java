package fr.inria.mimove.quantifiedself.features.main.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;

/**
 * Setup page where the user picks the time they wake up, the counterpart of BedTimeFragment. The
 * hour is stored under "SleepEnd" as a whole number, the form User.isSleeping parses.
 */
public class WakeUpTimeFragment extends Fragment {

    private static final String SleepEnd = "SleepEnd";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wake_up_time_fragment, container, false);
        TimePicker endTimePicker = (TimePicker) view.findViewById(R.id.endTimePicker);
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // The hour is what comes before any ":"; a value that is not a number shows 8:00, the
        // default wake-up hour.
        int endHour = 8;
        try {
            endHour = Integer.parseInt(settings.getString(SleepEnd, "8").split(":")[0]);
        } catch (NumberFormatException e) {
            // keep the default
        }
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            endTimePicker.setHour(endHour);
            endTimePicker.setMinute(0);
        } else {
            endTimePicker.setCurrentHour(endHour);
            endTimePicker.setCurrentMinute(0);
        }
        endTimePicker.setIs24HourView(DateUtils.is24HourFormat(getActivity().getApplicationContext()));
        endTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hours, int minutes) {
                settings.edit().putString(SleepEnd, String.valueOf(hours)).apply();
            }
        });
        return view;
    }
}
