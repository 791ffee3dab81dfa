/*
 * Starts ConstNotificationService with START_WITH_TICK and then with UPDATE_WIDGET, and checks
 * both outputs. The first is notification 111, whose content view names the next prayer and shows
 * the hours and minutes left. The second is the APPWIDGET_UPDATE broadcast, whose extras carry the
 * remaining, total and eqama times. The timezone is shifted so that Asr falls about 90 minutes
 * after the real clock, so the expected values do not depend on when the test runs. Destroying the
 * service must stop any further widget updates.
 */
package com.daldanor.azan.zikr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.utils.AzanHelper;
import com.daldanor.azan.zikr.widgets.TimerWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** The countdown notification and the timer widget's update broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ConstNotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the last APPWIDGET_UPDATE recorded since the list was cleared, or null if there is
     * none.
     */
    private Intent lastWidgetUpdate() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = null;
        for (Intent intent : sent)
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()))
                last = intent;
        return last;
    }

    @Test
    public void countdownNotificationAndWidgetUpdate() {
        // Mecca, with the time zone chosen so that Asr is 90 minutes away
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("latitude", Double.doubleToRawLongBits(21.4225))
                .putLong("longitude", Double.doubleToRawLongBits(39.8262))
                .putLong("timezone", Double.doubleToRawLongBits(3)).commit();
        // Index 3 is taken as Asr and split from its HH:mm text.
        String[] asr = AzanHelper.getPrayerTimes(app).get(3).split(":");
        Calendar now = Calendar.getInstance();
        // Minutes to add to the zone so that Asr lands 90 minutes after now. At 10:00 with Asr at
        // 15:30, 600 + 90 - 930 = -240, so the zone becomes 3 - 4 = -1 and Asr moves to 11:30.
        // Dividing by 60.0 keeps fractional hours.
        int shift = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 90
                - Integer.parseInt(asr[0]) * 60 - Integer.parseInt(asr[1]);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("timezone", Double.doubleToRawLongBits(3 + shift / 60.0)).commit();
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(TimerWidget.class, R.layout.timer_widget);

        ServiceController<ConstNotificationService> controller = Robolectric.buildService(
                ConstNotificationService.class,
                new Intent(app, ConstNotificationService.class).setAction("START_WITH_TICK"));
        controller.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle(); // first tick

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(111);
        // Inflates the RemoteViews into real views so their TextViews can be read.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Asr", ((TextView) view.findViewById(R.id.notification_next_prayer)).getText().toString());
        // About 90 minutes are left, so the hours read 01. The minutes are not pinned to a value.
        assertTrue(((TextView) view.findViewById(R.id.notification_remaining_time)).getText().toString()
                .matches("01 H : \\d\\d M"));

        // Clears earlier broadcasts so that lastWidgetUpdate sees only the one caused by
        // UPDATE_WIDGET.
        shadowOf(app).clearBroadcastIntents();
        controller.withIntent(new Intent(app, ConstNotificationService.class).setAction("UPDATE_WIDGET"))
                .startCommand(0, 2);
        Intent update = lastWidgetUpdate();
        assertEquals(app.getPackageName(), update.getPackage());
        long remaining = update.getLongExtra("WIDGET_REMAINING_TIME", 0);
        assertEquals(90 * 60000, remaining, 2 * 60000); // whole minutes of the prayer times
        assertTrue(update.getLongExtra("WIDGET_TOTAL_TIME", 0) > remaining);
        // The -1 default tells a missing extra apart from an eqama count of 0.
        assertEquals(0, update.getIntExtra("WIDGET_EQAMA_REMAINING_TIME", -1));

        // destroyed after its 10 s wake locks lapsed: no crash, and the countdown ends with it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        controller.destroy();
        shadowOf(app).clearBroadcastIntents();
        // Any tick still scheduled after destroy would run within these three minutes and
        // broadcast an update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertNull(lastWidgetUpdate());
    }
}
