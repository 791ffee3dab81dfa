/*
 * Runs the before-azan step by keeping the CPU awake for up to one minute and starting
 * BeforeAzanService in the foreground with no extras. It passes no data from the job's params to
 * the service.
 */
package com.daldanor.azan.zikr.job;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.daldanor.azan.zikr.service.BeforeAzanService;
import com.evernote.android.job.Job;

public class BeforeAzanJob extends Job {
    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
        // Only a one-minute timed hold is taken, half the two minutes used by the prayer jobs; the
        // system releases it on expiry.
        wakeLock.acquire(60 * 1000L /*1 minute*/);

        Intent serviceIntent = new Intent(getContext(), BeforeAzanService.class);
        ContextCompat.startForegroundService(getContext(), serviceIntent);

        return Result.SUCCESS;
    }
}
