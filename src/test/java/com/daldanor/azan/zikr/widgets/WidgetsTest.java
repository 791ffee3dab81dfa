/*
 * Renders each of the three home-screen widgets under ShadowAppWidgetManager and reads the views
 * built from their RemoteViews. The checks cover prayer labels, the colour marking the next
 * prayer, city, Hijri date, the timer countdown and progress, and click targets. The @Before
 * method saves a location, zone 0, a city and the 24-hour flag. It then computes the expected
 * times and Hijri texts from AzanHelper and IslamicChronology for the current clock, so the tests
 * hold on any day. next picks the upcoming slot among those a widget shows, and sendUpdate
 * delivers a timer update broadcast and drains the main looper.
 */
package com.daldanor.azan.zikr.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.MainActivity;
import com.daldanor.azan.zikr.activity.Splash_Screen;
import com.daldanor.azan.zikr.service.ConstNotificationService;
import com.daldanor.azan.zikr.utils.AzanHelper;

import org.joda.time.DateTime;
import org.joda.time.chrono.IslamicChronology;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;

/** The three home-screen widgets for Edinburgh, drawn for the real clock's day. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * createWidget instantiates a provider and runs its update. getViewFor returns the views last
     * applied for that id.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    /**
     * No name is used for slot 4. Slots 0 to 3 take names 0 to 3, and slots 5 and 6 take names 4
     * and 5.
     */
    private final String[] names = context.getResources().getStringArray(R.array.prayer_names);
    private ArrayList<String> times;
    private String hijriDay;
    private String hijriYear;

    @Before
    public void saveLocation() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("latitude", Double.doubleToRawLongBits(55.95))
                .putLong("longitude", Double.doubleToRawLongBits(-3.19))
                .putLong("timezone", Double.doubleToRawLongBits(0))
                .putString("cityName", "UK, Edinburgh")
                .putBoolean("time_24h_format", true).commit();
        times = AzanHelper.getPrayerTimes(context);
        DateTime hijri = DateTime.now().withChronology(IslamicChronology.getInstance());
        // Joda months run from 1 while the array runs from 0, hence the - 1.
        hijriDay = hijri.getDayOfMonth() + " "
                + context.getResources().getStringArray(R.array.hijri_months_name)[hijri.getMonthOfYear() - 1];
        hijriYear = " " + hijri.getYear();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The slot among the given ones whose time comes next. */
    private int next(int... slots) {
        // Millis until each time slot. Because the comparison is a strict <, a tie keeps the
        // earlier slot in the list.
        ArrayList<Long> millis = AzanHelper.getMillisUntilPrayers(context, -1);
        int next = slots[0];
        for (int slot : slots) if (millis.get(slot) < millis.get(next)) next = slot;
        return next;
    }

    private void sendUpdate(Intent update) {
        // The broadcast is made explicit to this package, so the manifest-declared providers
        // receive it.
        context.sendBroadcast(update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void prayerListWidget() {
        int id = widgets.createWidget(Widget.class, R.layout.widget);
        // The city is changed after the widget was first drawn, so only the redraw below can show
        // Leith.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("cityName", "UK, Leith").commit();
        AzanHelper.updateTimerWidget(context); // the app's redraw broadcast
        shadowOf(Looper.getMainLooper()).idle();
        View view = widgets.getViewFor(id);

        int[] labels = {R.id.widget_fajr, R.id.widget_dhur, R.id.widget_asr, R.id.widget_maghrib, R.id.widget_isha};
        int[] slots = {0, 2, 3, 5, 6};
        int next = next(slots);
        for (int i = 0; i < 5; i++) {
            TextView label = view.findViewById(labels[i]);
            // Each label is name, newline, time: position 1 shows names[2] with times.get(2).
            assertEquals(names[i == 0 ? 0 : i + 1] + "\n" + times.get(slots[i]), label.getText().toString());
            // Only the next prayer is accented; the rest stay white.
            assertEquals(slots[i] == next ? context.getResources().getColor(R.color.colorAccent) : Color.WHITE,
                    label.getCurrentTextColor());
        }
        assertEquals("UK, Leith", text(view, R.id.widget_city));
        assertEquals(hijriDay + hijriYear, text(view, R.id.widget_date));

        view.findViewById(R.id.widget_root).performClick();
        assertEquals(Splash_Screen.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timerWidget() {
        // Creating a timer widget starts ConstNotificationService twice: first to tick, then to
        // push a widget update.
        int id = widgets.createWidget(TimerWidget.class, R.layout.timer_widget);
        Intent enabled = shadowOf(context).getNextStartedService();
        assertEquals(ConstNotificationService.class.getName(), enabled.getComponent().getClassName());
        assertEquals("START_WITH_TICK", enabled.getAction());
        assertEquals("UPDATE_WIDGET", shadowOf(context).getNextStartedService().getAction());

        // 5400000 ms is 90 minutes, shown as 01:30. Progress 75 comes from 5400000 / 7200000 =
        // 0.75 of the total still left. An eqama count of 7 makes its line visible.
        sendUpdate(new Intent().putExtra("WIDGET_REMAINING_TIME", 5400000L)
                .putExtra("WIDGET_TOTAL_TIME", 7200000L).putExtra("WIDGET_EQAMA_REMAINING_TIME", 7));
        View view = widgets.getViewFor(id);
        assertEquals("01:30", text(view, R.id.timer_widget_time_remaining));
        assertEquals(75, ((ProgressBar) view.findViewById(R.id.timer_progressBar)).getProgress());
        assertEquals(View.VISIBLE, view.findViewById(R.id.timer_widget_eqama_remaining).getVisibility());
        assertEquals(context.getString(R.string.for_eqama, 7), text(view, R.id.timer_widget_eqama_remaining));
        assertEquals("UK, Edinburgh", text(view, R.id.timer_widget_city_name));
        // The timer widget's date has no year, unlike the other two widgets.
        assertEquals(hijriDay, text(view, R.id.timer_widget_hijri_date));
        int[] circles = {R.id.timer_widget_fajr, R.id.timer_widget_duhr, R.id.timer_widget_asr,
                R.id.timer_widget_magrib, R.id.timer_widget_isha};
        int[] slots = {0, 2, 3, 5, 6};
        int next = next(slots);
        for (int i = 0; i < 5; i++) {
            TextView circle = view.findViewById(circles[i]);
            assertEquals(names[i == 0 ? 0 : i + 1] + "\n" + times.get(slots[i]), circle.getText().toString());
            // Colours invert the list widget's scheme: the next circle is white and the others are
            // black.
            assertEquals(slots[i] == next ? Color.WHITE : Color.BLACK, circle.getCurrentTextColor());
        }

        // No eqama count: the line is hidden.
        sendUpdate(new Intent().putExtra("WIDGET_REMAINING_TIME", 60000L)
                .putExtra("WIDGET_TOTAL_TIME", 7200000L).putExtra("WIDGET_EQAMA_REMAINING_TIME", 0));
        // A count of 0 removes the line with GONE, not INVISIBLE.
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.timer_widget_eqama_remaining).getVisibility());
    }

    /** A device copies the Intent when the PendingIntent is made; Robolectric keeps the caller's object. */
    @Implements(PendingIntent.class)
    public static class CopyingPendingIntent extends ShadowPendingIntent {
        /**
         * Copies the Intent before handing it on. A provider that reuses and changes one Intent
         * for several buttons then still leaves each PendingIntent with the extras it had when it
         * was made.
         */
        @Implementation
        protected static PendingIntent getActivity(Context context, int code, Intent intent, int flags) {
            return ShadowPendingIntent.getActivity(context, code, new Intent(intent), flags);
        }
    }

    @Test
    @Config(shadows = CopyingPendingIntent.class)
    public void optionsWidget() {
        int id = widgets.createWidget(OptionsWidget.class, R.layout.options_widget);
        View view = widgets.getViewFor(id);
        // Slot 4 is left out because it has no name.
        int next = next(0, 1, 2, 3, 5, 6);
        // Mapping slot to name skips slot 4: next 5 gives names[4] and next 3 gives names[3]. The
        // name and time are joined by two spaces.
        assertEquals(names[next > 4 ? next - 1 : next] + "  " + times.get(next), text(view, R.id.option_widget_prayer));
        assertEquals(hijriDay + hijriYear, text(view, R.id.option_widget_hijri));

        int[] clicks = {R.id.option_widget_root, R.id.option_compass, R.id.option_mosque, R.id.option_azkar};
        // The root opens MainActivity with no hot_link extra, while each icon passes its own link.
        String[] links = {null, "compass", "mosque", "azkar"};
        for (int i = 0; i < 4; i++) {
            view.findViewById(clicks[i]).performClick();
            // getNextStartedActivity takes the start off the queue, so each click is checked
            // against its own start.
            Intent started = shadowOf(context).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(links[i], started.getStringExtra("hot_link"));
        }
    }
}
