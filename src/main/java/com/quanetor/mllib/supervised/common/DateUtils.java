/*
 * Sorts a time span into a coarse category and formats a timestamp with a pattern chosen by that
 * category. Shorter spans get time-of-day detail and longer ones a date only.
 * findTimeIntervalCategory measures the span, getFormattedTime maps the category to a
 * SimpleDateFormat pattern, and estimateTimeSizeInChars chains both to get a label's length.
 */
package com.quanetor.mllib.supervised.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static final int SAME_YEAR = 1;
    public static final int SAME_MONTH = 2;
    public static final int SAME_DAY = 3;
    public static final int MANY_YEARS = 4;
    public static final int SAME_WEEK = 5;

    protected DateUtils() {
    }

    public static int findTimeIntervalCategory(long startTime, long endTime) {
        // An empty or reversed span gives -1, which getFormattedTime answers with null.
        if ( endTime <= startTime )
            return -1;
        long delta = endTime - startTime;

        // The times are in milliseconds, as getFormattedTime reads them: a day is 86400000, a week
        // 604800000, a 28-day month 2419200000 and a 365-day year 31536000000.
        long day = 24 * 60 * 60 * 1000L;
        long month = 28 * day;
        long year = 365 * day;
        long week = 7 * day;
        // Thresholds are tested smallest first and the first match wins. A 3-day span (259200000)
        // is not under a day but is under a week, so it is SAME_WEEK.
        if (delta < day )
            return SAME_DAY;
        if (delta < week )
            return SAME_WEEK;
        else
            if (delta < month) {
                return SAME_MONTH;
            } else {
                if (delta < year) {
                    return SAME_YEAR;
                }
                else {
                    return MANY_YEARS;
                }
            }
    }

    public static String getFormattedTime(long timeVal, int timeIntCategory) {
        if (timeVal <= 0)
            return null;
        Date d = new Date(timeVal);
        SimpleDateFormat sdf = null;
        // SAME_YEAR, SAME_MONTH and MANY_YEARS all use the date-only pattern; each call builds its
        // own formatter in the default time zone.
        switch (timeIntCategory) {
            case SAME_YEAR:
            case SAME_MONTH:
                sdf = new SimpleDateFormat("MM/dd/yy");
                return sdf.format(d);
            case SAME_DAY:
                sdf = new SimpleDateFormat("HH:mm:ss");
                return sdf.format(d);
            case MANY_YEARS:
                sdf = new SimpleDateFormat("MM/dd/yy");
                return sdf.format(d);
            case SAME_WEEK:
                sdf = new SimpleDateFormat("MM/dd/yy:HH");
                return sdf.format(d);
            default:
                return null;
        }
    }

    public static int estimateTimeSizeInChars(long startTime, long endTime) {
        // Needs a positive startTime before endTime, since otherwise getFormattedTime returns null
        // here.
        return getFormattedTime(startTime, findTimeIntervalCategory(startTime, endTime)).length();
    }

    public static void main(String args[]) {
        System.out.println(getFormattedTime(new Date().getTime(), DateUtils.SAME_MONTH));
        System.out.println(getFormattedTime(new Date().getTime(), DateUtils.SAME_DAY));
        System.out.println(getFormattedTime(new Date().getTime(), DateUtils.SAME_YEAR));
        System.out.println(getFormattedTime(new Date().getTime(), DateUtils.SAME_WEEK));
    }

}
