/*
 * Converts dates between Date, Calendar and the string forms the app uses. These are the database
 * timestamp with zone offset, a slash-separated fallback form, day strings for parameters and
 * storage, localized display text, chart hour labels, UTC-shifted values and readable durations.
 * Database strings are parsed through parseDateInDBFormat, which the Calendar and display helpers
 * build on. It falls back to the current time on bad input, so it returns null only if an
 * unchecked exception escapes. Each method builds its own SimpleDateFormat per call, so no
 * formatter is shared between calls.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.format.DateFormat;

import fr.inria.mimove.quantifiedself.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Class to manage date and time transformations
 */
public class DateUtils {


    /**
     * Durations in milliseconds that fit in an int; getUTCHour uses LENGTH_HOUR to turn a zone
     * offset into whole hours.
     */
    public static final int LENGTH_DAY = 86400000;      // milliseconds in a day
    public static final int LENGTH_HOUR = 3600000;        // milliseconds in a hour
    public static final int LENGTH_MINUTE = 60000;      // milliseconds in a minute


    /**
     * Expects an hour of day from 0 to 23. In 24-hour mode 13 gives 13 h. Otherwise 0 and 12 are
     * special-cased to 12 AM and 12 PM, and 13 gives 13 % 12 = 1, so 1 PM.
     */
    public static String getHourLabel(boolean is24h, int hour) {
        if (is24h) {
            return String.valueOf(hour) + " h";
        }
        else {
            if (hour == 0) return "12 AM";
            if (hour == 12) return "12 PM";
            return (hour % 12) + " " + (hour >= 12 ? "PM" : "AM");
        }
    }

    public static Calendar convertStringToCalendar(String dateString) {
        Date date = null;
        try {
            // parseDateInDBFormat handles ParseException itself, so this catch sees only unchecked
            // exceptions, and only then is null returned.
            date = DateUtils.parseDateInDBFormat(dateString);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Element i of either array is getHourLabel(is24h, i), so there are 24 entries indexed by hour
     * of day.
     */
    public static  String[] getHourLabels(boolean is24h) {
        if (is24h) {
            return new String[] { getHourLabel(true, 0), getHourLabel(true, 1),
                    getHourLabel(true, 2), getHourLabel(true, 3),
                    getHourLabel(true, 4), getHourLabel(true, 5),
                    getHourLabel(true, 6), getHourLabel(true, 7),
                    getHourLabel(true, 8), getHourLabel(true, 9),
                    getHourLabel(true, 10), getHourLabel(true, 11),
                    getHourLabel(true, 12), getHourLabel(true, 13),
                    getHourLabel(true, 14), getHourLabel(true, 15),
                    getHourLabel(true, 16), getHourLabel(true, 17),
                    getHourLabel(true, 18), getHourLabel(true, 19),
                    getHourLabel(true, 20), getHourLabel(true, 21),
                    getHourLabel(true, 22), getHourLabel(true, 23) };
        }
        else {
            return   new String[] { getHourLabel(false, 0), getHourLabel(false, 1),
                    getHourLabel(false, 2), getHourLabel(false, 3),
                    getHourLabel(false, 4), getHourLabel(false, 5),
                    getHourLabel(false, 6), getHourLabel(false, 7),
                    getHourLabel(false, 8), getHourLabel(false, 9),
                    getHourLabel(false, 10), getHourLabel(false, 11),
                    getHourLabel(false, 12), getHourLabel(false, 13),
                    getHourLabel(false, 14), getHourLabel(false, 15),
                    getHourLabel(false, 16), getHourLabel(false, 17),
                    getHourLabel(false, 18), getHourLabel(false, 19),
                    getHourLabel(false, 20), getHourLabel(false, 21),
                    getHourLabel(false, 22), getHourLabel(false, 23) };
        }
    }

    public static boolean is24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }


    /**
     * Method to get a String representing the day of week, month and day of month from a calendar object.
     *
     * @param calendar
     * @param locale
     * @return
     */
    public static String getDateToDisplay(Calendar calendar, Locale locale) {
        SimpleDateFormat sdfDay = new SimpleDateFormat("EEE", locale);
        SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM", locale);
        SimpleDateFormat sdfDate = new SimpleDateFormat("d", locale);
        String dayOfWeek = sdfDay.format(calendar.getTime());
        String month = sdfMonth.format(calendar.getTime());
        String day = sdfDate.format(calendar.getTime());

        // French country codes put the day number before the month (EEE d MMM); every other
        // country gets EEE MMM d.
        if ("FR".equals(locale.getCountry())) {
            return dayOfWeek + " " + day + " " + month;
        }else {
            return dayOfWeek + " " + month + " " + day;
        }
    }

    /**
     * Unparseable input does not fail here: parseDateInDBFormat substitutes the current time, so
     * the current moment is displayed instead.
     */
    public static String getLocaleDisplayDateFromDBDate(String date, Context context) {
        return getDateInLocalizedViewFormat(parseDateInDBFormat(date), context);
    }

    public static String getGenericDisplayDateFromDBDate(String date) {
        return getDateInGenericViewFormat(parseDateInDBFormat(date));
    }


    public static String getDateInDBFormat(Date date) {
        // No locale is given, so the default locale and time zone apply; Z writes the zone as a
        // signed offset such as +0100.
        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return dbFormat.format(date);
    }


    public static String  getLocaleDay(Date d, Context context) {
        return android.text.format.DateUtils.formatDateTime(context, d.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    public static String  getLocaleDayPhoto(Date d, Context context) {
        return android.text.format.DateUtils.formatDateTime(context, d.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String getDateInLocalizedViewFormat(Date date, Context context) {
        String result;
        int currentapiVersion = Build.VERSION.SDK_INT;
        // getBestDateTimePattern exists only from API 18, so older devices fall back to the system
        // time format. The skeleton asks for hours, minutes and seconds, with an AM/PM marker only
        // in 12-hour mode, and the locale decides their order.
        if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            String skeleton = DateFormat.is24HourFormat(context) ? "Hms" : "hmsa";
            String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
            result = DateFormat.getMediumDateFormat(context).format(date) + " " + sdf.format(date);
        }
        else {
            result = DateFormat.getMediumDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
        }
        return result;
    }

    public static String  dayToParamFormat(Date d) {
        // Locale.US keeps digits and separators fixed whatever the device language. The parameter
        // form uses dashes, while dayToDBFormat and dayFromDBFormat use slashes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return sdf.format(d);
    }

    /**
     * Unlike parseDateInDBFormat, a bad string is not replaced by the current time: the
     * ParseException reaches the caller.
     */
    public static Date   dayFromParamFormat(String s) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return sdf.parse(s);
    }

    public static String  dayToDBFormat(Date d) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        return sdf.format(d);
    }

    public static Date   dayFromDBFormat(String s) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        return sdf.parse(s);
    }

    public static String  getDateInGenericViewFormat(Date date) {
        // Same pattern as the fallback in parseDateInDBFormat, so text produced here parses back
        // through it.
        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        return dbFormat.format(date);
    }

    public static Date  parseDateInDBFormat(String dateInDBFormatString) {
        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date date = null;
        try {
            // The zoned database form is tried first, then the slash form. If both fail, the first
            // exception is printed and the current time is returned.
            date = dbFormat.parse(dateInDBFormatString);
        } catch (ParseException pe) {

            try {
                dbFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                date = dbFormat.parse(dateInDBFormatString);
            }catch (ParseException e) {
                pe.printStackTrace();
                date = new Date();
            }
        }
        return date;
    }

    public static Calendar getUTCDate(Calendar localTime) {
        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(timeZone);
        int offset = timeZone.getOffset(calendar.getTimeInMillis());
        // Works on a clone so the caller's calendar is not changed. The offset is read for the
        // current moment, not for the instant in localTime. With a +3600000 offset, one hour is
        // subtracted.
        Calendar utcDate = (Calendar) localTime.clone();
        utcDate.add(Calendar.MILLISECOND, -offset);
        return utcDate;
    }

    public static int getUTCHour(Calendar localTime) {
        int hour = localTime.get(Calendar.HOUR_OF_DAY);
        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(timeZone);
        int offset = timeZone.getOffset(calendar.getTimeInMillis());
        // Integer division drops partial hours, so a +5:30 offset (19800000 ms) counts as 5.
        // Adding 24 keeps the value non-negative before the modulo: hour 1 with offset +2 h gives
        // (24 + 1 - 2) % 24 = 23, and hour 23 with offset -5 h gives 52 % 24 = 4.
        hour = (24 + hour - (offset / LENGTH_HOUR)) % 24;
        return hour;
    }

    /**
     * Method to get the time as String of a date object, adapted to country in case this is
     * France.
     *
     * @param context
     * @param date
     * @return
     */
    public static String getTimeString(Context context, Date date) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = configuration.locale;
        // HH:mm always gives 24-hour time, whatever the device setting; for French country codes
        // 18:05 becomes 18h05.
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", locale);
        String timeString = fmt.format(date);

        //convert time string in english country format (xx:yy) to French format (xxhyy)
        if ("FR".equals(locale.getCountry())) {
            return timeString.replace(":", "h");
        }else {
            return timeString;
        }
    }


    /**
     * Method to get a string representation of a long value representing milliseconds.
     *
     * @param ms
     * @param context
     * @return
     */
    public static String millisToString(long ms, Context context) {

        // Below one second the raw count is returned, for example 532 ms.
        if (ms < 1000) {
            return String.format(ms + "%s", " ms");
        }else {
            final String resStrings[] = {context.getResources().getString(R.string.day_lowercase),
                    "h", "min" , "s"};
            final long resMillis[] = new long[4];
            StringBuilder sb = new StringBuilder();
            // Whole days are converted back to milliseconds so the subtraction below leaves only
            // the remainder; each later unit repeats this step.
            resMillis[0] = TimeUnit.MILLISECONDS.convert(TimeUnit.DAYS.convert(ms, TimeUnit.MILLISECONDS), TimeUnit.DAYS);
            if (resMillis[0] > 0) {
                sb.append(String.format("%d %s ", TimeUnit.DAYS.convert(ms,
                                TimeUnit.MILLISECONDS),
                        resStrings[0]));
            }
            ms -= resMillis[0];

            resMillis[1] = TimeUnit.MILLISECONDS.convert(TimeUnit.HOURS.convert(ms,
                    TimeUnit.MILLISECONDS), TimeUnit.HOURS);
            if (resMillis[1] > 0) {
                sb.append(String.format("%d %s ", TimeUnit.HOURS.convert(ms,
                                TimeUnit.MILLISECONDS),
                        resStrings[1]));
            }
            ms -= resMillis[1];
            resMillis[2] = TimeUnit.MILLISECONDS.convert(TimeUnit.MINUTES.convert(ms,
                    TimeUnit.MILLISECONDS), TimeUnit.MINUTES);
            // Returns as soon as the minute part is non-zero, so seconds are added only when it is
            // zero. Example: 3725000 ms gives 1 h, then 125000 ms remain, giving 2 min, and the
            // result is 1 h 2 min without the 5 s.
            if (resMillis[2] > 0) {
                return sb.append(String.format("%d %s ", TimeUnit.MINUTES.convert(ms,
                                TimeUnit.MILLISECONDS),
                        resStrings[2])).toString();
            }
            ms -= resMillis[2];
            resMillis[3] = TimeUnit.MILLISECONDS.convert(TimeUnit.SECONDS.convert(ms,
                    TimeUnit.MILLISECONDS), TimeUnit.SECONDS);
            if (resMillis[3] > 0) {
                sb.append(String.format("%d %s ", TimeUnit.SECONDS.convert(ms,
                                TimeUnit.MILLISECONDS),
                        resStrings[3]));
            }


            // Each appended part ends with a space, so a non-empty result has a trailing space.
            return sb.toString();
        }

    }

    /**
     * Method to get a String representing the month, the day of the month and the year from a calendar object.
     *
     * @param calendar
     * @param locale
     * @return
     */
    public static String getDateToDisplayPhoto(Calendar calendar, Locale locale) {
        SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM", locale);
        SimpleDateFormat sdfDate = new SimpleDateFormat("d", locale);
        SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy", locale);
        String month = sdfMonth.format(calendar.getTime());
        String day = sdfDate.format(calendar.getTime());
        String year = sdfYear.format(calendar.getTime());

        // French country codes give d MMM yyyy; others give MMM d, yyyy with a comma before the
        // year.
        if ("FR".equals(locale.getCountry())) {
            return day + " " + month + " " + year;
        }else {
            return month + " " + day + ", " + year;
        }
    }


}
