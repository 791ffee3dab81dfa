/*
 * Runs at Fajr time and starts PrayerService with the Fajr text, image, formatted time and name.
 * It keeps a two-minute partial wake lock and reads the 24-hour preference. It asks AzanHelper for
 * the next "fajr_tag" alarm before starting the service in the foreground.
 */
package com.daldanor.azan.zikr.job;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.service.PrayerService;
import com.daldanor.azan.zikr.utils.AzanHelper;
import com.evernote.android.job.Job;

public class FajrJob extends Job {

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
        // Released automatically after 120 000 ms; no explicit release follows.
        wakeLock.acquire(120 * 1000L);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean _24hFormat = prefs.getBoolean("time_24h_format", false);

        Intent serviceIntent = new Intent(getContext(), PrayerService.class);
        serviceIntent.putExtra("notifiction_text", getContext().getResources().getString(R.string.fajr_alarm));
        serviceIntent.putExtra("notifiction_image", R.drawable.dash_widget_0);
        // A missing "time" extra is formatted as "0".
        serviceIntent.putExtra("prayer_time", AzanHelper.formatTime(params.getExtras().getString("time", "0"), true, _24hFormat));
        serviceIntent.putExtra("prayer_name", "fajr");
        // Index 0 marks Fajr, the first entry in the 0, 1, 2, 3, 5, 6 indices the prayer jobs use.
        AzanHelper.scheduleAlarmForPrayer(getContext(), "fajr_tag", 0);
        ContextCompat.startForegroundService(getContext(), serviceIntent);

        return Result.SUCCESS;
    }
}
