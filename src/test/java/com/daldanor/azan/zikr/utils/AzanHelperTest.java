/*
 * Checks AzanHelper's calculations and formatting. It compares one day's seven times from
 * getMonthPrayerTimes with published ones, checks the fractional timezone that
 * saveLocationAndTimezone stores, shifts the Hijri date by the hijri_adjust preference, and tests
 * formatTime. saveLocation goes through the helper, so the helper writes the location and timezone
 * preferences itself.
 */
package com.daldanor.azan.zikr.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.joda.time.DateTime;
import org.joda.time.chrono.IslamicChronology;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The core that the prayer tab, widgets and alarms rest on. */
@RunWith(RobolectricTestRunner.class)
public class AzanHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private void saveLocation(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        AzanHelper.saveLocationAndTimezone(context, location);
    }

    @Test
    public void meccaUmmAlQuraTimesOfNewYearsDay2024() {
        // apply is enough here: the default SharedPreferences instance updates its in-memory
        // values at once.
        prefs.edit().putString("prayer_calculate_way", "1").apply();
        saveLocation(21.4225, 39.8262);
        ArrayList<String> day = AzanHelper.getMonthPrayerTimes(context,
                new DateTime(2024, 1, 1, 0, 0)).get(1);
        // Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib, Isha (Maghrib + 90 min by Umm al-Qura), as
        // published for Mecca, within two minutes.
        String[] published = {"05:39", "06:58", "12:24", "15:30", "17:50", "17:50", "19:20"};
        assertEquals(7, day.size());
        for (int i = 0; i < 7; i++) {
            // Times are compared in minutes since midnight with a delta of 2. For example, 05:41
            // against 05:39 is 341 against 339 and passes.
            assertEquals(day.toString(), minutes(published[i]), minutes(day.get(i)), 2);
        }
    }

    @Test
    public void halfHourZoneKeepsItsHalfHour() {
        saveLocation(28.6139, 77.2090); // Delhi, UTC+5:30 all year
        // A delta of 0 demands exactly 5.5, not 5 or 6.
        assertEquals(5.5, Double.longBitsToDouble(prefs.getLong("timezone", 0)), 0);
    }

    /**
     * For example, 19:20 gives 19 * 60 + 20 = 1160.
     */
    private static int minutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    @Test
    public void hijriDateFollowsTheAdjustment() {
        DateTime day = new DateTime(2024, 3, 11, 12, 0); // 1 Ramadan 1445
        DateTime hijri = AzanHelper.adjustHijriDate(context, day);
        assertEquals(Arrays.asList(1445, 9, 1),
                Arrays.asList(hijri.getYear(), hijri.getMonthOfYear(), hijri.getDayOfMonth()));

        // Going back 2 days crosses the month boundary. Month 8 has 29 days in IslamicChronology,
        // so day 1 of month 9 becomes day 28 of month 8.
        prefs.edit().putInt("hijri_adjust", -2).apply();
        hijri = AzanHelper.adjustHijriDate(context, day);
        assertEquals(Arrays.asList(1445, 8, 28),
                Arrays.asList(hijri.getYear(), hijri.getMonthOfYear(), hijri.getDayOfMonth()));
        // The result keeps IslamicChronology, so its fields are Hijri.
        assertEquals(IslamicChronology.getInstance(), hijri.getChronology());
    }

    @Test
    public void formatTimeIn12And24Hours() {
        assertEquals("1:05 PM", AzanHelper.formatTime("13:05", true, false));
        assertEquals("13:05", AzanHelper.formatTime("13:05", false, true));
        // Unparseable input gives 00:00 rather than an exception.
        assertEquals("00:00", AzanHelper.formatTime("bad", false, true));
    }
}
