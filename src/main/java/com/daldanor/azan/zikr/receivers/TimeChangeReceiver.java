package com.daldanor.azan.zikr.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.daldanor.azan.zikr.service.ConstNotificationService;
import com.daldanor.azan.zikr.utils.AzanHelper;

/**
 * After a clock change, the alarms, the location job, the widget and the ticking service are all
 * refreshed.
 */
public class TimeChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // re-schedule the alarms after changing the time
        AzanHelper.scheduleAllPrayerAlarms(context);


        // re-schedule location change job after changing the time
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("location_auto_change", false)) {
            long delay = 0;
            String time = prefs.getString("location_change_time", "4");
            // Same mapping as AutoStart: unknown values leave delay at 0, and "4" gives 3,600,000
            // ms with 4,800,000 as the second argument.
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

            new com.evernote.android.job.JobRequest.Builder("location_tag")
                    .setExecutionWindow(delay, delay + delay / 3)
                    .setRequiredNetworkType(com.evernote.android.job.JobRequest.NetworkType.CONNECTED)
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();
        } // end re-schedule location change job

        // update widget
        AzanHelper.updateTimerWidget(context);

        // start constant notification service
        // if it is enabled or there is a timer widget
        if (prefs.getBoolean("const_notification", false) ||
                AzanHelper.hasTimerWidget(context)) {
            Intent serviceIntent = new Intent(context, ConstNotificationService.class);
            serviceIntent.setAction("START_WITH_TICK");
            // START_WITH_TICK recomputes the times, so the countdown follows the new clock.
            ContextCompat.startForegroundService(context, serviceIntent);
        } // end start constant service

    }
}
