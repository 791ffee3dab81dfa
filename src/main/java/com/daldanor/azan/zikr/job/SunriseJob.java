/*
 * Runs at sunrise and starts PrayerService with the sunrise text, image and formatted time. It
 * holds a one-minute partial wake lock and reads the 24-hour preference. It asks AzanHelper for
 * the next "sunrise_tag" alarm before starting the service in the foreground.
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

public class SunriseJob extends Job {
    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
        // A one-minute timed hold, shorter than the two minutes the prayer jobs use; the system
        // releases it on expiry.
        wakeLock.acquire(60 * 1000L /*1 minute*/);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        Intent serviceIntent = new Intent(getContext(), PrayerService.class);
        serviceIntent.putExtra("notifiction_text", getContext().getResources().getString(R.string.sunrise_alarm));
        serviceIntent.putExtra("notifiction_image", R.drawable.dash_widget_1);
        boolean _24hFormat = sharedPrefs.getBoolean("time_24h_format", false);
        // Unlike the prayer jobs, this sets a "sunrise" flag and no "prayer_name" extra, so the
        // service receives no prayer name.
        serviceIntent.putExtra("sunrise", true);
        // Formats "0" when the job carries no "time" extra.
        serviceIntent.putExtra("prayer_time", AzanHelper.formatTime(params.getExtras().getString("time", "0"), true, _24hFormat));

        // Index 1 places sunrise between Fajr at 0 and Dhuhr at 2.
        AzanHelper.scheduleAlarmForPrayer(getContext(), "sunrise_tag", 1);
        ContextCompat.startForegroundService(getContext(), serviceIntent);

        return Result.SUCCESS;
    }
}
