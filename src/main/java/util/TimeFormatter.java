package util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Dates and times as the phone's locale and 12/24-hour setting show them. */
public class TimeFormatter {

    /** Date and time, e.g. "3/14/24 9:05 PM". */
    public static String format(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    /** A clock time of the day in the phone's 12/24-hour style. */
    public static String formatTime(Context context, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }

    /** month is 0-based, as in Calendar. */
    public static String formatDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(calendar.getTime());
    }

    /** "HH:mm", e.g. 7 and 5 give "07:05". */
    public static String formatHourMinute(int hour, int minute) {
        return String.format(Locale.ROOT, "%02d:%02d", hour, minute);
    }

    /** A play position in milliseconds as "mm:ss", e.g. 75000 gives "01:15". */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
