/*
 * Exercises the prayer tab of MainActivity end to end under Robolectric, with Edinburgh's location
 * saved in default preferences and Joda-Time's clock frozen before the activity is built. Each
 * test reads the tab through its views (the six times, the header pager, the Hijri date, the month
 * timetable, the mute switch and the menu) and through the preferences and android-job requests
 * its clicks leave behind. The main looper is drained after every step that posts work, so
 * assertions see the settled screen. The frozen clock is released after each test so no later test
 * inherits it.
 */
package com.daldanor.azan.zikr.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.AudioLibrary;
import com.daldanor.azan.zikr.activity.EmsaketRamadan;
import com.daldanor.azan.zikr.activity.MainActivity;
import com.daldanor.azan.zikr.activity.SettingsActivity;
import com.daldanor.azan.zikr.utils.AzanHelper;
import com.evernote.android.job.JobManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The prayer tab (MainActivity, tab 0) for Edinburgh (UTC+0) on 1 January 2024 at 10:00. */
@RunWith(RobolectricTestRunner.class)
public class PrayerFragmentTest {

    /**
     * Application context from Robolectric; preferences written through it are the ones the
     * activity reads, and they start empty for each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences, used both to seed the location before setup and to check what
     * the screen's controls store.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Lifecycle driver kept so tests can pause, resume or recreate the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openPrayerTab() {
        // Coordinates and time zone are stored as raw double bits inside longs, so any reader must
        // turn them back with Double.longBitsToDouble.
        prefs.edit().putLong("latitude", Double.doubleToRawLongBits(55.95))
                .putLong("longitude", Double.doubleToRawLongBits(-3.19))
                .putLong("timezone", Double.doubleToRawLongBits(0))
                .putString("cityName", "UK, Edinburgh")
                .putBoolean("time_24h_format", true).commit();
        // Only Joda-Time's clock is fixed; System.currentTimeMillis and java.util.Calendar still
        // follow the real clock.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 1, 1, 10, 0).getMillis());
        // setup() runs create, start, resume and visible, so the prayer fragment is attached and
        // laid out before the assertions.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs main-looper tasks that are already due without moving the clock forward, so timed
        // work such as countdown ticks does not advance.
        idle();
    }

    @After
    public void realClock() {
        // Without this reset, later tests in the same JVM would still see the frozen Joda time.
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static void idle() {
        // Drains only the tasks that are due now; idleFor is used where time must pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int color(int id) {
        return context.getResources().getColor(id);
    }

    /**
     * Builds and binds a fresh holder for the given row, so a row can be checked even if the
     * RecyclerView never laid it out.
     */
    private View monthRow(int position) {
        RecyclerView list = activity.findViewById(R.id.month_prayers_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void todaysSixTimesWithDhuhrNextAndAlarmsArmed() {
        int[] views = {R.id.fajr_prayer_time, R.id.sunrise_prayer_time, R.id.duhr_prayer_time,
                R.id.asr_prayer_time, R.id.maghrib_prayer_time, R.id.isha_prayer_time};
        int[] labels = {R.string.fajr_with_time, R.string.sunrise_with_time, R.string.duhr_with_time,
                R.string.asr_with_time, R.string.magrib_with_time, R.string.isha_with_time};
        String[] times = {"06:12", "08:44", "12:16", "13:35", "15:49", "18:06"};
        // The three arrays are parallel, with index i naming the same prayer in each.
        for (int i = 0; i < 6; i++) {
            TextView view = activity.findViewById(views[i]);
            assertEquals(context.getString(labels[i], times[i]), view.getText().toString());
            // Index 2 is Dhuhr, the only one drawn in the primary colour, because 10:00 falls
            // after sunrise (08:44) and before Dhuhr (12:16).
            assertEquals(color(i == 2 ? R.color.PrimaryText : R.color.SecondaryText), view.getCurrentTextColor());
        }
        // Exactly one request per tag: opening the tab arms each prayer alarm once and does not
        // stack duplicates.
        for (String tag : new String[]{"fajr_tag", "sunrise_tag", "duhr_tag", "asr_tag", "maghrib_tag", "isha_tag"})
            assertEquals(tag, 1, JobManager.instance().getAllJobRequestsForTag(tag).size());
    }

    @Test
    public void headerOpensOnTheNextPrayerAndCountsDownToTheTappedOne() {
        ViewPager pager = activity.findViewById(R.id.header_viewPager);
        // The header opens on page 2, the same next prayer (Dhuhr) that the list highlights.
        assertEquals(2, pager.getCurrentItem());

        activity.findViewById(R.id.isha_prayer_time).performClick();
        idle();
        assertEquals(5, pager.getCurrentItem());
        String isha = context.getResources().getStringArray(R.array.prayer_names)[5];
        View page = null;
        // The pager's child order does not follow page order, so the Isha page is found by the
        // prayer name it shows.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (isha.equals(text(pager.getChildAt(i), R.id.header_prayer_name))) page = pager.getChildAt(i);
        assertEquals("18:06", text(page, R.id.header_prayer_time));
        assertEquals("UK, Edinburgh", text(page, R.id.header_city));
        // Page 5 counts down to slot 6 (Isha) of the real clock's day.
        String[] hms = text(page, R.id.header_prayer_next_time).replaceAll("[(\\-)]", "").split(":");
        long seconds = Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
        // The 5-second tolerance absorbs the time that passes between drawing the countdown and
        // computing the expected value.
        assertEquals(AzanHelper.getMillisUntilPrayers(context, 6).get(0) / 1000, seconds, 5);
    }

    @Test
    public void resumingLaterShowsThatDayAndItsNextPrayer() {
        // Moves the frozen clock to the next afternoon, after Asr, so the resumed screen must
        // recompute both the day and the next prayer.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 1, 2, 14, 0).getMillis());
        controller.pause().resume();
        idle();
        assertEquals("2", text(activity.getWindow().getDecorView(), R.id.day_num_melady));
        // Page 4 is Maghrib, the first prayer still ahead at 14:00.
        assertEquals(4, activity.<ViewPager>findViewById(R.id.header_viewPager).getCurrentItem());
        TextView maghrib = activity.findViewById(R.id.maghrib_prayer_time);
        assertEquals(color(R.color.PrimaryText), maghrib.getCurrentTextColor());
        assertEquals(color(R.color.SecondaryText), activity.<TextView>findViewById(R.id.duhr_prayer_time).getCurrentTextColor());
    }

    @Test
    public void headerPagesStopCountingWithTheirViewAndKeepTheirPrayerWhenRecreated() {
        ViewPager pager = activity.findViewById(R.id.header_viewPager);
        // Keeps a view from the first adapter's first page so it can be checked after that page
        // has been replaced.
        TextView oldCountdown = pager.getChildAt(0).findViewById(R.id.header_prayer_next_time);
        controller.pause().resume(); // a new adapter replaces the pages
        idle();
        String shown = oldCountdown.getText().toString();
        // Three seconds of looper time would have changed a live countdown, so an unchanged text
        // shows the old page's ticker stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, oldCountdown.getText().toString());

        controller.recreate();
        idle();
        List<String> names = Arrays.asList(context.getResources().getStringArray(R.array.prayer_names));
        // "android:switcher:<pagerId>:<position>" is the tag FragmentPagerAdapter gives its
        // fragments, so this finds the tab-0 fragment after recreation.
        Fragment prayer = controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_view_pager + ":0");
        // Each restored header page must still show a real prayer name and the saved city, not
        // empty or default text.
        for (Fragment header : prayer.getChildFragmentManager().getFragments()) {
            String name = text(header.getView(), R.id.header_prayer_name);
            assertTrue(name, names.contains(name));
            assertEquals("UK, Edinburgh", text(header.getView(), R.id.header_city));
        }
    }

    @Test
    public void hijriCorrectionIsStoredAndRedrawsTheDates() {
        // Before any correction the Hijri day for 1 January 2024 shows as 19.
        assertEquals("19", text(activity.getWindow().getDecorView(), R.id.day_num_hijri));
        activity.findViewById(R.id.date_hijri_layout).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.hijry_seekBar);
        bar.setProgress(7);
        // setProgress does not call the touch callbacks, so the listener's onStopTrackingTouch is
        // invoked by hand as a finished drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The test expects slider position 7 to be saved as a two-day adjustment, which moves the
        // Hijri day from 19 to 21 both in the header and in the month list's first row.
        assertEquals(2, prefs.getInt("hijri_adjust", 0));
        assertEquals(7, prefs.getInt("hijry_adjust_progress", 0));
        assertEquals("21", text(activity.getWindow().getDecorView(), R.id.day_num_hijri));
        assertEquals("01 / 21", text(monthRow(0), R.id.month_item_day));
    }

    @Test
    public void monthTimetableFollowsTheArrows() {
        View root = activity.getWindow().getDecorView();
        // Formats the string resource with a literal "%s" to get a template that is later filled
        // with each month name.
        String title = context.getString(R.string.prayer_times_to_month, "%s");
        // new DateTime() reads the frozen Joda clock, so this is January 2024.
        assertEquals(String.format(title, new DateTime().toString("MMMM yyyy")), text(root, R.id.month_times_text));
        // January has 31 days, one row per day.
        assertEquals(31, activity.<RecyclerView>findViewById(R.id.month_prayers_list).getAdapter().getItemCount());
        View today = monthRow(0);
        // Row 0 is today and gets the accent background; other rows such as row 1 use the dark
        // primary colour.
        assertEquals(color(R.color.colorAccent_70), ((ColorDrawable) today.getBackground()).getColor());
        // The month list shows hours without a leading zero and on a 12-hour clock, so 06:12 reads
        // "6:12" and 18:06 reads "6:06".
        assertEquals("6:12", text(today, R.id.month_item_fajr));
        assertEquals("6:06", text(today, R.id.month_item_isha));
        assertEquals(color(R.color.colorPrimaryDark_75), ((ColorDrawable) monthRow(1).getBackground()).getColor());

        // One click back from January lands on December 2023.
        activity.findViewById(R.id.previous_month_times).performClick();
        assertEquals(String.format(title, new DateTime(2023, 12, 1, 0, 0).toString("MMMM yyyy")),
                text(root, R.id.month_times_text));

        // Without a high-latitude rule, June has no Fajr or Isha here: the row keeps only its day.
        prefs.edit().putString("north_country", "1").commit();
        // Six clicks forward from December 2023 reach June 2024.
        for (int i = 0; i < 6; i++) activity.findViewById(R.id.next_month_times).performClick();
        assertEquals(String.format(title, new DateTime(2024, 6, 1, 0, 0).toString("MMMM yyyy")),
                text(root, R.id.month_times_text));
        // June has 30 rows.
        assertEquals(30, activity.<RecyclerView>findViewById(R.id.month_prayers_list).getAdapter().getItemCount());
        View june = monthRow(0);
        assertTrue(text(june, R.id.month_item_day).startsWith("01 / "));
        assertEquals("", text(june, R.id.month_item_fajr));
        assertEquals("", text(june, R.id.month_item_isha));
    }

    @Test
    public void soundSwitchAndItsLabelWriteTheMuteFlag() {
        // The label toggles the mute flag as well as the switch; each check uses a default
        // opposite to the expected value, so a missing key fails.
        activity.findViewById(R.id.prayer_mute_text).performClick();
        assertTrue(prefs.getBoolean("play_sound_mute", false));
        activity.findViewById(R.id.prayer_mute_switch).performClick();
        assertFalse(prefs.getBoolean("play_sound_mute", true));
    }

    @Test
    public void menuItemsStartTheirScreens() {
        int[] items = {R.id.emsaket_ramadan, R.id.audio_library_menu, R.id.action_settings_prayer};
        Class<?>[] screens = {EmsaketRamadan.class, AudioLibrary.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            // getNextStartedActivity removes the intent it returns, so each iteration sees only
            // the activity its own click started.
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        for (int item : new int[]{R.id.our_app_prayer, R.id.policy}) {
            shadowOf(activity).clickMenuItem(item);
            // These two items open a web page through an ACTION_VIEW intent with an https address
            // instead of an in-app screen.
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.getDataString().startsWith("https://"));
        }
    }
}
