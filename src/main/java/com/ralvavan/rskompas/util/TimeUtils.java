package com.ralvavan.rskompas.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * Sets the calendar to 00:00:00.000 of its day.
     */
    public static void SetTodayMinimum(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Sets the calendar to 23:59:59.999 of its day.
     */
    public static void SetTodayMaximum(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    /**
     * Sets the calendar to the last millisecond of its month.
     */
    public static void SetMonthMaximum(Calendar calendar) {
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        SetTodayMaximum(calendar);
    }

    /**
     * True when the format gives the same text for millisA and for millisB + offset. With
     * "yyyyMMdd" and an offset of one day, A is the day after B.
     */
    public static boolean IsSameDay(long millisA, long millisB, SimpleDateFormat format, long offset) {
        return format.format(new Date(millisA)).equals(format.format(new Date(millisB + offset)));
    }
}
