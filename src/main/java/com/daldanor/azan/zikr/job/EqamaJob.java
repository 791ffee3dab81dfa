/*
 * Starts EqamaService in the foreground under a two-minute partial wake lock. The job's integer
 * "prayNum" extra is passed on to the service under the same key, so the service can tell which
 * prayer the run belongs to.
 */
package com.daldanor.azan.zikr.job;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.daldanor.azan.zikr.service.EqamaService;
import com.evernote.android.job.Job;

public class EqamaJob extends Job {
    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
        wakeLock.acquire(120 * 1000L);

        Intent serviceIntent = new Intent(getContext(), EqamaService.class);
        // If the job was scheduled without "prayNum" the service receives 0.
        serviceIntent.putExtra("prayNum", params.getExtras().getInt("prayNum", 0));
        ContextCompat.startForegroundService(getContext(), serviceIntent);

        return Result.SUCCESS;
    }
}
