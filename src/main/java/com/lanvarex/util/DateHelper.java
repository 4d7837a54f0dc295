/*
 * Provides static date and duration helpers built on java.util.Calendar in the default time zone
 * and on Android's DateUtils. Calendar work goes through getDatePart, which truncates a date to
 * local midnight, and the time of day, day starts and ends, and day differences all derive from
 * it. splitUpTimestamp breaks a duration into hours, minutes, seconds and milliseconds. Those
 * parts are then formatted as clock strings, as durations with unit labels or as relative phrases,
 * using the app's string and plural resources.
 */
package com.lanvarex.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.lanvarex.feedtimer.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import trikita.log.Log;

public class DateHelper {
    private static final String TAG = DateHelper.class.getSimpleName();

    /**
     * These assume 24-hour days; a daylight-saving day is not 86,400,000 ms long, which is why
     * dayDiff corrects its estimate with Calendar.
     */
    public final static int MSEC_PER_DAY = 24 * 60 * 60 * 1000;
    public final static int MSEC_PER_HOUR = 60 * 60 * 1000;
    public final static int MSEC_PER_MIN = 60 * 1000;

    public final static int MIN_PER_DAY = 60 * 24;
    /**
     * Locale.US keeps the digits and the pattern fixed whatever the device locale.
     */
    private final static SimpleDateFormat tStampFormat = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US);

    public static String getCurrentTimeStamp() {
        return tStampFormat.format(new Date());
    }

    private static Calendar getDatePart(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    /**
     * The result is milliseconds since local midnight wrapped in a Date, not a real instant; for
     * example 14:30:05 gives 52,205,000 ms, which splitUpTimestamp reads as 14 h 30 min 5 s.
     */
    public static Date extractTime(Date date){
        Calendar cal = getDatePart(date);

        long datePartMsecs = cal.getTimeInMillis();
        return new Date(date.getTime() - datePartMsecs);
    }

    public static Date startOfDay(Date date) {
        Calendar cal = getDatePart(date);

        return cal.getTime();
    }

    public static int dayDiff(Date date1, Date date2) {
        Calendar cal1 = getDatePart(date1);
        Calendar cal2 = getDatePart(date2);

        // Starts one below the whole elapsed days so the estimate never overshoots, then steps day
        // by day until it reaches date2's midnight; for example 23:00 to 01:00 the next day starts
        // at -1 and returns 1.
        int dayCount = (int) ((date2.getTime() - date1.getTime()) / MSEC_PER_DAY) - 1;
        cal1.add(Calendar.DATE, dayCount);
        while (cal1.before(cal2)) {
            cal1.add(Calendar.DATE, 1);
            dayCount++;
        }

        return dayCount;
    }

    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    public static String getConvertedTime(long tstamp, boolean isSeconds) {
        long sec, min, hour;
        String convertedTime;

        long[] tarr = splitUpTimestamp(tstamp);
        hour = tarr[0];
        min = tarr[1];
        sec = tarr[2];

        // Zero-pads each part, but hours are not wrapped at 24, so 90,061,000 ms gives 25:01:01
        // with seconds.
        convertedTime = (hour <= 9 ? "0" : "") + String.valueOf((int) hour) + ":" +
                        (min <= 9 ? "0" : "") + String.valueOf((int) min);

        if (isSeconds) {
            convertedTime += ":" + (sec <= 9 ? "0" : "") + String.valueOf((int) sec);
        }

        return convertedTime;
    }

    /**
     * Negative input gets a leading minus and is measured as its absolute value. Under a minute
     * only seconds show; otherwise hours and minutes show, seconds are dropped and zero parts are
     * skipped. For example, 3,725,000 ms with abbrev is 1 plus the hr string followed by 2 plus
     * the min string, with no separator added between parts.
     */
    public static String getHumanReadableDuration(final Context context, long msTimestamp, boolean abbrev) {
        String result = "";
        String unit;

        if (msTimestamp < 0) {
            result = "-";
            msTimestamp *= -1;
        }

        long[] tarr = splitUpTimestamp(msTimestamp);
        long hour = tarr[0];
        long min = tarr[1];
        long sec = tarr[2];

        // Values below 2, so both 0 and 1, take the singular word.
        unit = abbrev ? context.getString(R.string.sec) :
                        sec < 2 ? context.getString(R.string.second) :
                                  context.getString(R.string.seconds);

        if (msTimestamp < DateHelper.MSEC_PER_MIN) {
            result += String.valueOf((int) sec) + unit;

        } else {
            if (hour > 0) {
                unit = abbrev ? context.getString(R.string.hr) :
                                hour < 2 ? context.getString(R.string.hour) :
                                           context.getString(R.string.hours);
                result += String.valueOf((int) hour) + unit;
            }
            if (min > 0) {
                unit = abbrev ? context.getString(R.string.min) :
                                min < 2 ? context.getString(R.string.minute) :
                                          context.getString(R.string.minutes);
                result += String.valueOf((int) min) + unit;
            }
        }

        Log.v(TAG, "getHRDuration(" + msTimestamp + ") h=" + hour + " m=" + min + " s=" + sec + " --> " + result);

        return result;
    }

    /**
     * Integer division splits a millisecond count, and hours are unbounded; for example 3,723,456
     * ms gives {1, 2, 3, 456}, and a negative input gives negative parts.
     */
    private static long[] splitUpTimestamp(long msTimestamp) {
        long msec = msTimestamp % 1000;
        long sec = msTimestamp / 1000;
        long min = sec / 60;
        sec = sec % 60;
        long hour = min / 60;
        min = min % 60;

        return new long[] { hour, min, sec, msec };
    }

    public static long[] splitUpTimestamp(Date d) {
        return splitUpTimestamp(d.getTime());
    }

    public static String getRelativeTimeFromNow(Context context, Date tstamp) {
        Date now = new Date();
        long diffMsec = now.getTime() - tstamp.getTime();
        long[] tarr = splitUpTimestamp(diffMsec);
        long hour = tarr[0];
        long min = tarr[1];

        // Future times, and times 18 hours or more in the past, fall back to a date string with
        // the time shown.
        if (diffMsec < 0) {
            return getHumanReadableDate(context, tstamp, null, true);
        }
        else if (diffMsec < DateUtils.MINUTE_IN_MILLIS) {
            return context.getString(R.string.just_now);
        }
        else if (diffMsec < DateUtils.HOUR_IN_MILLIS) {
            return context.getResources().getQuantityString(R.plurals.min_ago, (int) min, min);
        }

        // less than 18 hours ago
        else if (diffMsec < 18 * DateUtils.HOUR_IN_MILLIS) {
            if (min == 0) {
                return context.getResources().getQuantityString(R.plurals.hour_ago, (int) hour, hour);
            } else {
                // The plural form follows the minute count, not the hour, and hour and min are
                // passed as format arguments in that order.
                return context.getResources().getQuantityString(R.plurals.hourmin_ago, (int) min,
                                                                hour, min);
            }
        }
        else {
            return getHumanReadableDate(context, tstamp, null, true);
        }
    }

    public static Date endOfDay(Date date) {
        Calendar calDay = Calendar.getInstance();

        // Taking the next local midnight and stepping back 1 ms gives 23:59:59.999, even on days
        // longer or shorter than 24 hours.
        Date startOfDay = addDays(startOfDay(date), 1);

        calDay.setTime(startOfDay);
        calDay.add(Calendar.MILLISECOND, -1);

        return calDay.getTime();
    }

    public static String getHumanReadableDate(Context context, Date date, Date baseDate,
                                              boolean useToday) {
        Calendar calToday = Calendar.getInstance();
        Calendar calYesterday = Calendar.getInstance();
        calYesterday.add(Calendar.DATE, -1);

        if (baseDate != null) {
            calToday.setTime(baseDate);
        }

        Calendar calThatDay = Calendar.getInstance();
        calThatDay.setTime(date);

        String dateStr = "";
        int flags = (useToday ? DateUtils.FORMAT_SHOW_TIME : DateUtils.FORMAT_SHOW_DATE);

        // The today and yesterday labels apply only when baseDate is null; with useToday false the
        // label is returned alone, otherwise the time follows after a comma.
        if ((baseDate == null) &&
            (calToday.get(Calendar.YEAR) == calThatDay.get(Calendar.YEAR)) &&
            (calToday.get(Calendar.MONTH) == calThatDay.get(Calendar.MONTH)) &&
            (calToday.get(Calendar.DATE) == calThatDay.get(Calendar.DATE))
           ) {
            dateStr = context.getString(R.string.today);
            if (!useToday) return dateStr;
            dateStr += ", ";

        }
        else if ((baseDate == null) &&
                 (calYesterday.get(Calendar.YEAR) == calThatDay.get(Calendar.YEAR)) &&
                 (calYesterday.get(Calendar.MONTH) == calThatDay.get(Calendar.MONTH)) &&
                 (calYesterday.get(Calendar.DATE) == calThatDay.get(Calendar.DATE))
                ) {
            dateStr = context.getString(R.string.yesterday);
            if (!useToday) return dateStr;
            dateStr += ", ";

        }
        else flags |= DateUtils.FORMAT_SHOW_DATE;

        // The year is left out only when the date falls in the same year as calToday, which is now
        // or baseDate.
        if (calToday.get(Calendar.YEAR) == calThatDay.get(Calendar.YEAR)) {
            flags |= DateUtils.FORMAT_NO_YEAR;
        }

        dateStr += DateUtils.formatDateTime(context, date.getTime(), flags);

        return dateStr;
    }

    /**
     * Joins two short locale times with an en dash and drops the first marker when both are AM or
     * both PM, so 9:15 AM–10:30 AM becomes 9:15–10:30 AM; 24-hour output passes through unchanged.
     */
    public static String getTimeRangeStr(Date start, Date end) {

        String dateStr = DateFormat.getTimeInstance(DateFormat.SHORT).format(start) +
                         "–" +
                         DateFormat.getTimeInstance(DateFormat.SHORT).format(end);

        if (dateStr.matches(".* AM–.+AM$")) {
            dateStr = dateStr.replaceFirst(" AM–", "–");
        }
        if (dateStr.matches(".* PM–.+PM$")) {
            dateStr = dateStr.replaceFirst(" PM–", "–");
        }
        return dateStr;
    }

    public static String getDateStr(Date date) {
        return DateFormat.getDateInstance().format(date);
    }
}
