/*
 * Runs the reset step about once a day. scheduleDaily books the first run and replaces any pending
 * request. Each run starts ResetService and then, in a finally block, books the next run, so the
 * chain continues even if starting the service throws.
 */
package com.daldanor.azan.zikr.job;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.daldanor.azan.zikr.service.ResetService;
import com.daldanor.azan.zikr.utils.TimeInterval;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.util.Calendar;

public class ResetJob extends Job {

    /**
     * Entry point for starting the chain; updateCurrent true replaces any pending "reset_tag"
     * request.
     */
    public static void scheduleDaily() {
        scheduleAt(true);
    }

    private static void scheduleAt(boolean updateCurrent) {
        // The current hour and minute are read at scheduling time, so each run's timing depends on
        // when the previous one was booked.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // TimeInterval receives the current hour and minute plus 24, 0 and 1; its durationMillis
        // becomes the exact delay below.
        TimeInterval interval = new TimeInterval(hour, minute,
                1 * 24, 0, 1);
        new JobRequest.Builder("reset_tag")
                .setExact(interval.durationMillis)
                .setUpdateCurrent(updateCurrent)
                .build()
                .schedule();
    }

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
        // Timed hold of 120 000 ms, released by the system on expiry.
        wakeLock.acquire(120 * 1000L);
        try {
            Intent serviceIntent = new Intent(getContext(), ResetService.class);
            ContextCompat.startForegroundService(getContext(), serviceIntent);
            return Result.SUCCESS;
        } finally {
            // always schedule the next run
            scheduleAt(false);
        }
    }
}
