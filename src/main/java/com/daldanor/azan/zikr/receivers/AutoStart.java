/*
 * Rebuilds the app's scheduled work after boot, after an app update or after a package-change
 * broadcast. It reschedules the prayer alarms and, if enabled, a network-bound location-change job
 * whose delay comes from a preference code. It then starts ConstNotificationService with the tick
 * action when the constant notification is on or a timer widget exists. Broadcasts with any other
 * action do nothing.
 */
package com.daldanor.azan.zikr.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.daldanor.azan.zikr.service.ConstNotificationService;
import com.daldanor.azan.zikr.utils.AzanHelper;

public class AutoStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                || intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                || intent.getAction().equals(Intent.ACTION_PACKAGE_CHANGED)) {

            // re-schedule the alarms after reboot
            AzanHelper.scheduleAllPrayerAlarms(context);

            // re-schedule location change job
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean("location_auto_change", false)) {
                long delay = 0;
                // Preference code to delay: the default "4" gives 60 * 60 * 1000 = 3,600,000 ms. A
                // code outside "1" to "7" leaves the delay at 0.
                String time = prefs.getString("location_change_time", "4");
                if ("1".equals(time)) {
                    delay = 10 * 60 * 1000; // 10 minutes
                } else if ("2".equals(time)) {
                    delay = 20 * 60 * 1000; // 20 minutes
                } else if ("3".equals(time)) {
                    delay = 30 * 60 * 1000; // 30 minutes
                } else if ("4".equals(time)) {
                    delay = 60 * 60 * 1000; // 1 hour
                } else if ("5".equals(time)) {
                    delay = 120 * 60 * 1000; // 2 hours
                } else if ("6".equals(time)) {
                    delay = 180 * 60 * 1000; // 3 hours
                } else if ("7".equals(time)) {
                    delay = 240 * 60 * 1000; // 4 hours
                }

                // The window runs from the delay to the delay plus a third, e.g. 3,600,000 to
                // 4,800,000 ms for one hour, and a delay of 0 gives a 0 to 0 window.
                // setUpdateCurrent replaces an already scheduled job with the same tag instead of
                // adding a second one.
                new com.evernote.android.job.JobRequest.Builder("location_tag")
                        .setExecutionWindow(delay, delay + delay / 3)
                        .setRequiredNetworkType(com.evernote.android.job.JobRequest.NetworkType.CONNECTED)
                        .setUpdateCurrent(true)
                        .build()
                        .schedule();
            } // end re-schedule location change job


            // start constant notification service
            // if it is enabled
            if (prefs.getBoolean("const_notification", false) ||
                    AzanHelper.hasTimerWidget(context)) {
                // Same action that ScreenReceiver sends on screen-on, so the service recomputes
                // its times and restarts its countdown.
                Intent serviceIntent = new Intent(context, ConstNotificationService.class);
                serviceIntent.setAction("START_WITH_TICK");
                // Started as a foreground service; ConstNotificationService posts its ongoing
                // notification in onCreate on Android O and later.
                ContextCompat.startForegroundService(context, serviceIntent);
            } // end start constant service


        }
    }
}
