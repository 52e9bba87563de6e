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
 * time is stored under "SleepEnd" as an "H:M" string, as the sleep-hours setting stores it.
 */
public class WakeUpTimeFragment extends Fragment {

    private static final String SleepEnd = "SleepEnd";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wake_up_time_fragment, container, false);
        TimePicker endTimePicker = (TimePicker) view.findViewById(R.id.endTimePicker);
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // A value that is not "H:M" shows 8:00, the default wake-up time.
        int endHour = 8;
        int endMin = 0;
        try {
            String[] endS = settings.getString(SleepEnd, "8:0").split(":");
            // The minute is parsed before the hour, and the catch resets it, so any failure shows
            // exactly 8:00. For example, "x:30" gives 8:00, not 8:30.
            endMin = Integer.parseInt(endS[1]);
            endHour = Integer.parseInt(endS[0]);
        } catch (RuntimeException e) {
            endMin = 0;
        }
        // setHour and setMinute exist from API 23 on. Older devices use the deprecated setters.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            endTimePicker.setHour(endHour);
            endTimePicker.setMinute(endMin);
        } else {
            endTimePicker.setCurrentHour(endHour);
            endTimePicker.setCurrentMinute(endMin);
        }
        // This changes only the display. The stored value is 24-hour either way.
        endTimePicker.setIs24HourView(DateUtils.is24HourFormat(getActivity().getApplicationContext()));
        endTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hours, int minutes) {
                // Hours run 0 to 23 and minutes are unpadded, so 7:05 pm is stored as "19:5". The
                // listener is set last, so filling the picker above stores nothing.
                settings.edit().putString(SleepEnd, hours + ":" + minutes).apply();
            }
        });
        return view;
    }
}
