/*
 * Sends the boot, clock-change and screen on/off broadcasts to the application and checks what the
 * receivers leave behind: the JobManager requests per tag, the action ConstNotificationService was
 * started with, and the widget update broadcast. setUp cancels all jobs and saves a location. Each
 * test sets the preference flags that decide whether location and tick work is expected.
 */
package com.daldanor.azan.zikr.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.daldanor.azan.zikr.service.ConstNotificationService;
import com.evernote.android.job.JobManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The broadcast receivers: boot, clock change, screen on/off. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private static final String[] PRAYER_TAGS =
            {"fajr_tag", "sunrise_tag", "duhr_tag", "asr_tag", "maghrib_tag", "isha_tag", "reset_tag"};

    @Before
    public void setUp() {
        JobManager.instance().cancelAll(); // the job manager outlives each test's application
        // Doubles go in as raw long bits. commit, unlike apply, has finished writing before the
        // test goes on.
        prefs.edit().putLong("latitude", Double.doubleToRawLongBits(21.4225))
                .putLong("longitude", Double.doubleToRawLongBits(39.8262))
                .putLong("timezone", Double.doubleToRawLongBits(3)).commit();
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Receivers run from the main looper, so idling it makes their service starts, jobs and
        // broadcasts visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int scheduled(String tag) {
        // Since setUp cancels every job, a count of 1 means the tag was scheduled exactly once.
        return JobManager.instance().getAllJobRequestsForTag(tag).size();
    }

    /** The action of the first ConstNotificationService start, or null. */
    private String tickAction() {
        // Starts of other services are skipped. Tests clear the list first so that an earlier
        // start is not picked up.
        for (Intent intent : shadowOf(app).getAllStartedServices())
            if (ConstNotificationService.class.getName().equals(intent.getComponent().getClassName()))
                return intent.getAction();
        return null;
    }

    @Test
    public void bootReschedulesEverything() {
        // With both flags on, boot should also schedule the location job and start the tick.
        prefs.edit().putBoolean("location_auto_change", true).putBoolean("const_notification", true).commit();
        send(Intent.ACTION_BOOT_COMPLETED);
        for (String tag : PRAYER_TAGS)
            assertEquals(tag, 1, scheduled(tag));
        assertEquals(1, scheduled("location_tag"));
        assertEquals("START_WITH_TICK", tickAction());
    }

    @Test
    public void clockChangeReschedulesAndUpdatesTheWidget() {
        send(Intent.ACTION_TIME_CHANGED);
        for (String tag : PRAYER_TAGS)
            assertEquals(tag, 1, scheduled(tag));
        assertEquals(0, scheduled("location_tag"));
        assertNull(tickAction());
        // Keeps the last APPWIDGET_UPDATE broadcast. If none was sent, update stays null and the
        // package check throws.
        Intent update = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()))
                update = intent;
        assertEquals(app.getPackageName(), update.getPackage()); // reaches the manifest widgets on API 26+
    }

    @Test
    public void screenOffStopsAndScreenOnRestartsTheTick() {
        prefs.edit().putBoolean("const_notification", true).commit();
        // The service is started directly so it is ticking before the screen events. The clear
        // below keeps this start from counting as one made by a receiver.
        Robolectric.buildService(ConstNotificationService.class,
                new Intent(app, ConstNotificationService.class).setAction("START_WITH_TICK"))
                .create().startCommand(0, 1);
        shadowOf(app).clearStartedServices();
        send(Intent.ACTION_SCREEN_OFF);
        assertEquals("STOP_TICK", tickAction());
        shadowOf(app).clearStartedServices();
        send(Intent.ACTION_SCREEN_ON);
        assertEquals("START_WITH_TICK", tickAction());

        prefs.edit().putBoolean("const_notification", false).commit(); // nothing left to tick for
        shadowOf(app).clearStartedServices();
        // With the flag off, neither event may start the service.
        send(Intent.ACTION_SCREEN_OFF);
        send(Intent.ACTION_SCREEN_ON);
        assertNull(tickAction());
    }
}
