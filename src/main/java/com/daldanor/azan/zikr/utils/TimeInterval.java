package com.daldanor.azan.zikr.utils;

import java.util.concurrent.TimeUnit;

/**
 * Helper class to compute the delay between a start time and an end time in milliseconds.
 */

public class TimeInterval {

    /**
     * Never less than one minute. cachedDurationMillis always holds the same value.
     */
    public final long durationMillis;
    public final long cachedDurationMillis;

    /**
     * Converts the start ,end time or delay into milleseconds
     *
     * @param startHour           start hour 0 to 24
     * @param startMinute         start minute 0 to 59
     * @param endHour             end hour 0 to 24
     * @param endMinute           end minute 0 to 59
     * @param delayToStartMinutes minute
     */
    public TimeInterval(int startHour, int startMinute,
                        long endHour, long endMinute,
                        long delayToStartMinutes) {
        long startToEndHour = 0, startToEndMinute = 0;

        // If the start time and end time are on the same hour, the duration will be 23 hours and the delay minutes
        if ((endHour == startHour) && (endMinute <= startMinute)) {
            // If the end is in the same hour and its minute is not after the start, the interval
            // wraps to the next day. 8:30 to 8:10 gives 23 h here plus 40 min below. Equal times,
            // such as 8:00 to 8:00, give 23 h plus 60 min, a full day.
            startToEndHour = TimeUnit.HOURS.toMillis(23);
        } else {
            long hourDiff = endHour - startHour;

            // Edge case to handle exceeding 60 minute time, like 6:52
            if (hourDiff == 1) {
                // The start minute is used up here and reset to 0. 6:52 to 7:10 gives 8 min to the
                // hour plus 10 min below, 18 min in all.
                startToEndHour = TimeUnit.MINUTES.toMillis(60 - startMinute);
                startMinute = 0;
            } else if (endHour >= startHour) {
                startToEndHour = TimeUnit.HOURS.toMillis(endHour - startHour);
            } // If end time is smaller than start time, we assume this is the next day
            else {
                // An end hour before the start hour rolls into the next day. 22:00 to 05:00 gives
                // 7 h.
                startToEndHour = TimeUnit.HOURS.toMillis(24 + endHour - startHour);
            }
        }

        // If it is on the same hour then ...
        if (((endHour == startHour) && (endMinute == startMinute))) {
            // Same hour and minute counts as an hour, not zero... like 8:00 till 8:00
            startToEndMinute = TimeUnit.MINUTES.toMillis(60);
        } else {
            // Handle minutes
            if (endMinute >= startMinute) {
                startToEndMinute = TimeUnit.MINUTES.toMillis(endMinute - startMinute);
            } else {
                // Only the same-hour wrap (23 h above) borrows 60 minutes; elsewhere the hour
                // part already counts the borrowed hour, so 10:30 to 24:00 gives 13 h 30 min.
                startToEndMinute = TimeUnit.MINUTES.toMillis(
                        (endHour == startHour ? 60 : 0) + endMinute - startMinute);
            }
        }

        // At least one minute
        durationMillis = Math.max(startToEndHour + startToEndMinute, TimeUnit.MINUTES.toMillis(1));
        cachedDurationMillis = durationMillis;
    }
}
