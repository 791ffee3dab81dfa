/*
 * Starts MsharatyService in the foreground under a partial wake lock that lasts at most two
 * minutes. It passes no extras, so the service gets only the start itself.
 */
package com.daldanor.azan.zikr.job;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.daldanor.azan.zikr.service.MsharatyService;
import com.evernote.android.job.Job;

public class MsharatyJob extends Job {
    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
        // The timed acquire is released by the system after 120 000 ms.
        wakeLock.acquire(120 * 1000L);

        Intent serviceIntent = new Intent(getContext(), MsharatyService.class);
        ContextCompat.startForegroundService(getContext(), serviceIntent);

        return Result.SUCCESS;
    }
}
