/*
 * Refreshes the location on a repeating schedule. When the "location_auto_change" preference is
 * on, it first schedules the next "location_tag" run from the chosen interval. Only then does it
 * start LocationService, and only if a network connection is active. Because the next run is
 * booked before the connectivity check, a run without network still keeps the chain going.
 */
package com.daldanor.azan.zikr.job;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.daldanor.azan.zikr.service.LocationService;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

public class LocationJob extends Job {

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
        wakeLock.acquire(60 * 1000L /*1 minute*/);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean isAutoChange = sharedPrefs.getBoolean("location_auto_change", false);
        if (isAutoChange) {
            // The preference holds a code from "1" to "7"; "4", one hour, is the default when
            // nothing is stored.
            String changeTime = sharedPrefs.getString("location_change_time", "4");

            // A code outside "1" to "7" leaves the delay at 0.
            long delay = 0;
            if ("1".equals(changeTime)) {
                // Example: code "1" gives 10 × 60 × 1000 = 600 000 ms, ten minutes.
                delay = 10 * 60 * 1000L;
            } else if ("2".equals(changeTime)) {
                delay = 20 * 60 * 1000L;
            } else if ("3".equals(changeTime)) {
                delay = 30 * 60 * 1000L;
            } else if ("4".equals(changeTime)) {
                delay = 60 * 60 * 1000L;
            } else if ("5".equals(changeTime)) {
                delay = 120 * 60 * 1000L;
            } else if ("6".equals(changeTime)) {
                delay = 180 * 60 * 1000L;
            } else if ("7".equals(changeTime)) {
                delay = 240 * 60 * 1000L;
            }

            // reschedule the next location update
            new JobRequest.Builder("location_tag")
                    .setExecutionWindow(delay, delay + delay / 3)
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();
        }
        // getActiveNetworkInfo returns null when there is no default network, so it is
        // null-checked first.
        ConnectivityManager cm = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isAvailable() &&
                cm.getActiveNetworkInfo().isConnected()) {

            Intent serviceIntent = new Intent(getContext(), LocationService.class);
            // The service is started only with a connected network; otherwise this run does no
            // update but still reports success.
            ContextCompat.startForegroundService(getContext(), serviceIntent);
        }
        // SUCCESS is returned whether or not the service was started.
        return Result.SUCCESS;
    }
}
