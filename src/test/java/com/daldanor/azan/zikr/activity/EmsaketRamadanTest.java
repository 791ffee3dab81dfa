/*
 * Checks the Ramadan timetable for a fixed location at UTC+0 by freezing the Joda clock. open()
 * saves the location and 24-hour format, fixes the clock, then builds the screen and returns its
 * list. row() binds one item straight through the adapter and joins five of its texts. Before
 * Ramadan the coming month is shown, 30 rows from its first day. Once it has passed, the next
 * year's Ramadan is shown.
 */
package com.daldanor.azan.zikr.activity;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The imsakiya for Edinburgh (UTC+0). */
@RunWith(RobolectricTestRunner.class)
public class EmsaketRamadanTest {

    /**
     * Preferences and the clock must be set before the activity is built, since the screen reads
     * them on creation.
     */
    private RecyclerView open(DateTime now) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("latitude", Double.doubleToRawLongBits(55.95))
                .putLong("longitude", Double.doubleToRawLongBits(-3.19))
                .putLong("timezone", Double.doubleToRawLongBits(0))
                .putBoolean("time_24h_format", true).commit();
        // This freezes the Joda clock that the screen's DateTime.now() reads.
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        return Robolectric.buildActivity(EmsaketRamadan.class).setup().get().findViewById(R.id.list);
    }

    @After
    public void realClock() {
        // Restores the real clock so later tests in the same JVM are not frozen.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Weekday, Ramadan day, date, imsak, iftar of one row. */
    private static String row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is created and bound outside layout, so any position works without scrolling.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        StringBuilder row = new StringBuilder();
        // Fields are joined with spaces in this order, and trim() drops the trailing space.
        for (int id : new int[]{R.id.dayName, R.id.ramadanDayNum, R.id.dateMelady, R.id.fajr, R.id.magrib})
            row.append(((TextView) holder.itemView.findViewById(id)).getText()).append(' ');
        return row.toString().trim();
    }

    @Test
    public void ramadanOfTheCurrentHijriYear() {
        RecyclerView list = open(new DateTime(2024, 1, 1, 10, 0)); // 19 Jumada II 1445
        assertEquals(30, list.getAdapter().getItemCount());
        // The weekday is formatted by Joda in the default locale, as the screen does, so the
        // expectation does not depend on language. The times are 24-hour because of the saved
        // format.
        assertEquals(new DateTime(2024, 3, 11, 0, 0).toString("EEEE") + " 1 11/03 04:21 18:09", row(list, 0));
        // Row 29 is the 30th and last day.
        assertEquals(new DateTime(2024, 4, 9, 0, 0).toString("EEEE") + " 30 09/04 02:40 19:08", row(list, 29));
    }

    @Test
    public void afterRamadanNextYearsIsShown() {
        RecyclerView list = open(new DateTime(2024, 5, 1, 10, 0)); // Shawwal 1445
        // 1 May 2024 falls after Ramadan 1445, so the first row is 1 March 2025.
        assertEquals(new DateTime(2025, 3, 1, 0, 0).toString("EEEE") + " 1 01/03 04:49 17:47", row(list, 0));
    }
}
