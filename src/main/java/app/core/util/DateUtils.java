/*
 * Date helpers: a same-calendar-day check and time or date formatting in the user's chosen format
 * for a given time zone.
 */
package app.core.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtils {
    private DateUtils() {
    }

    public static boolean isSameDay(Date first, Date second) {
        // Both calendars use the device's default time zone, unlike the formatters, which take
        // one. Year and day of year must both match: 31 December and 1 January differ, and day 5
        // of two different years also differs.
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** The time of day in the user's format. */
    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        // The zone is set on the formatter before formatting, so the same instant can show
        // different clock times per zone.
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /** The date in the user's format. */
    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        java.text.DateFormat format = DateFormat.getDateFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
