package com.daldanor.azan.zikr.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The delay rules behind the daily reset (ResetJob: now → 24:00). */
public class TimeIntervalTest {

    private static long delay(int startHour, int startMinute, int endHour, int endMinute) {
        return new TimeInterval(startHour, startMinute, endHour, endMinute, 1).durationMillis / 60000;
    }

    @Test
    public void delayInMinutesBetweenTwoClockTimes() {
        assertEquals(13 * 60 + 30, delay(10, 30, 24, 0)); // minute borrow takes the hour off
        assertEquals(23 * 60 + 40, delay(8, 30, 8, 10));  // same hour, earlier minute: next day
        assertEquals(18, delay(6, 52, 7, 10));
        assertEquals(7 * 60, delay(22, 0, 5, 0));
        assertEquals(24 * 60, delay(8, 0, 8, 0));
    }
}
