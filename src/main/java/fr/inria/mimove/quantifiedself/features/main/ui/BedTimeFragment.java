/*
 * Shows one TimePicker preloaded with the bed time stored under the "SleepStart" key in the
 * default shared preferences. Every change is written back to that key as "hours:minutes". The
 * stored value is read once, when the view is built, and the listener then saves on each change.
 * This fragment is one slide of the setup tutorial.
 */
package fr.inria.mimove.quantifiedself.features.main.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TimePicker;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;

public class BedTimeFragment extends Fragment {

    private static final String SleepStart = "SleepStart";

    TabHost tabs;
    TimePicker startTimePicker, endTimePicker;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    int currentapiVersion = android.os.Build.VERSION.SDK_INT;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.bed_time_fragment, container, false);

        startTimePicker = (TimePicker) view.findViewById(R.id.startTimePicker);

        settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        editor = settings.edit();

        // Values are written without zero-padding, so 23:05 is stored as "23:5", and parseInt
        // reads both padded and unpadded forms. The default "00:00" gives midnight when nothing is
        // stored yet.
        String sleepStartS = settings.getString(SleepStart, "00:00");
        String[] startS = sleepStartS.split(":");

        int startHour = 0;
        int startMin = 0;

        // startHour is set only after both parts parse. A value like "12" (no minutes, so an index
        // error) or "ab:30" therefore leaves both hour and minute at 0.
        try {
            int parsedHour = Integer.parseInt(startS[0]);
            startMin = Integer.parseInt(startS[1]);
            startHour = parsedHour;
        } catch (Exception e) {
            // malformed value: fall back to midnight
        }
        // setHour and setMinute exist only from API 23; older versions need the deprecated
        // setCurrentHour and setCurrentMinute.
        if (currentapiVersion >= 23) {
            startTimePicker.setHour(startHour);
            startTimePicker.setMinute(startMin);
        } else {
            startTimePicker.setCurrentHour(startHour);
            startTimePicker.setCurrentMinute(startMin);
        }
        startTimePicker.setIs24HourView(DateUtils.is24HourFormat(getActivity().getApplicationContext()));
        startTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hours, int minutes) {
                // apply writes asynchronously, so saving on every picker change does not wait on
                // disk from the UI thread.
                editor.putString(SleepStart, String.valueOf(hours) + ":" + String.valueOf(minutes));
                editor.apply();
            }
        });


        return view;
    }
}
