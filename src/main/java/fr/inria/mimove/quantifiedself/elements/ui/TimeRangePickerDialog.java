/*
 * A settings preference that shows two time pickers in tabs, one for going to bed and one for
 * waking up. It stores them as hour:minute strings under SleepStart and SleepEnd in the default
 * shared preferences. onBindDialogView loads the saved values into the pickers and opens the
 * editor. onClick writes the pickers back only for the positive button, so it relies on that
 * binding having run first. Every picker read or write goes through the API 23 methods or their
 * older equivalents, depending on the platform version.
 */
package fr.inria.mimove.quantifiedself.elements.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;

public class TimeRangePickerDialog extends DialogPreference {

    private static final String SleepStart = "SleepStart";
    private static final String SleepEnd = "SleepEnd";
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    TimePicker startTimePicker;
    TimePicker endTimePicker;
    TabHost tabs;
    Context context;
    /**
     * Read once when the preference is created; it selects between the hour/minute methods and the
     * older current-hour ones.
     */
    int currentapiVersion = Build.VERSION.SDK_INT;

    public TimeRangePickerDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setDialogLayoutResource(R.layout.timerange_picker_dialog);
        setDialogTitle(null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // getHour/getMinute are only available from API 23 on

            int startHour;
            int startMinute;
            int endHour;
            int endMinute;
            if (currentapiVersion >= Build.VERSION_CODES.M) {
                startHour = startTimePicker.getHour();
                startMinute = startTimePicker.getMinute();
                endHour = endTimePicker.getHour();
                endMinute = endTimePicker.getMinute();
            } else {
                startHour = startTimePicker.getCurrentHour();
                startMinute = startTimePicker.getCurrentMinute();
                endHour = endTimePicker.getCurrentHour();
                endMinute = endTimePicker.getCurrentMinute();
            }
            // Values are not zero-padded: 7:05 is stored as "7:5", which the parsing in
            // onBindDialogView reads back as 7 and 5.
            editor.putString(SleepStart, String.valueOf(startHour) + ":" + String.valueOf(startMinute));
            editor.putString(SleepEnd, String.valueOf(endHour) + ":" + String.valueOf(endMinute));
            editor.apply();
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        tabs = (TabHost) view.findViewById(R.id.tabHost);
        startTimePicker = (TimePicker) view.findViewById(R.id.startTimePicker);
        endTimePicker = (TimePicker) view.findViewById(R.id.endTimePicker);
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        editor = settings.edit();

        // A stored "22:30" splits into 22 and 30; with nothing stored, the start defaults to
        // midnight.
        String defaultStart = settings.getString(SleepStart, "00:00");
        Log.d("sleepStart", "sleepStart=" + defaultStart);
        String[] sleepStart = defaultStart.split(":");
        int startHour = 0;
        int startMinute = 0;
        // A missing minute part or a non-number throws; the minute keeps its 0 default, so any
        // failure yields 00:00.
        try {
            startHour = Integer.parseInt(sleepStart[0]);
            startMinute = Integer.parseInt(sleepStart[1]);
        } catch (Exception ignored) {
            startHour = 0;
        }
        // setHour/setMinute are only available from API 23 on
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            startTimePicker.setHour(startHour);
            startTimePicker.setMinute(startMinute);
        } else {
            startTimePicker.setCurrentHour(startHour);
            startTimePicker.setCurrentMinute(startMinute);
        }
        // The 12 or 24 hour display follows DateUtils.is24HourFormat for this context.
        startTimePicker.setIs24HourView(DateUtils.is24HourFormat(context));

        String defaultEnd = settings.getString(SleepEnd, "08:00");
        Log.d("sleepEnd", "sleepEnd=" + defaultEnd);
        String[] sleepEnd = defaultEnd.split(":");
        int endHour = 8;
        int endMinute = 0;
        // Same parsing as the start time, but any failure falls back to 08:00.
        try {
            endHour = Integer.parseInt(sleepEnd[0]);
            endMinute = Integer.parseInt(sleepEnd[1]);
        } catch (Exception ignored) {
            endHour = 8;
        }
        // setHour/setMinute are only available from API 23 on
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            endTimePicker.setHour(endHour);
            endTimePicker.setMinute(endMinute);
        } else {
            endTimePicker.setCurrentHour(endHour);
            endTimePicker.setCurrentMinute(endMinute);
        }
        endTimePicker.setIs24HourView(DateUtils.is24HourFormat(context));

        tabs.findViewById(R.id.tabHost);
        // setup must run before tabs are added, because this TabHost is not hosted by a
        // TabActivity.
        tabs.setup();
        TabHost.TabSpec specs1 = tabs.newTabSpec("one");
        specs1.setContent(R.id.startTimeGroup);
        specs1.setIndicator(getTabIndicator(context, R.string.go_to_bed));
        TabHost.TabSpec specs2 = tabs.newTabSpec("two");
        specs2.setContent(R.id.endTimeGroup);
        specs2.setIndicator(getTabIndicator(context, R.string.wake_up));
        // The wake-up tab is added first, so it comes first and is the one shown when the dialog
        // opens.
        tabs.addTab(specs2);
        tabs.addTab(specs1);

    }

    private View getTabIndicator(Context context, int title) {
        // Builds a tab header from tab_layout with its text set to the given string resource.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

}
