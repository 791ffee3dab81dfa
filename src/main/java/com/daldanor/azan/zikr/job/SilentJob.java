/*
 * Starts SilentService in the foreground under a two-minute partial wake lock. It forwards the
 * prayer name and the silent on/off state from the job's extras, so one job type can both turn
 * silencing on and turn it off for any prayer.
 */
package com.daldanor.azan.zikr.job;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.daldanor.azan.zikr.service.SilentService;
import com.evernote.android.job.Job;

public class SilentJob extends Job {
    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
        wakeLock.acquire(120 * 1000L);

        Intent serviceIntent = new Intent(getContext(), SilentService.class);
        // A job scheduled without "pray_name" is treated as "fajr".
        serviceIntent.putExtra("pray_name", params.getExtras().getString("pray_name", "fajr"));
        // A missing "silent_state" is sent as false.
        serviceIntent.putExtra("silent_state", params.getExtras().getBoolean("silent_state", false));
        ContextCompat.startForegroundService(getContext(), serviceIntent);

        return Result.SUCCESS;
    }
}
