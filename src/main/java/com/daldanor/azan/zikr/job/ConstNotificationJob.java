/*
 * Starts ConstNotificationService in the foreground with the "START_WITH_TICK" action, so the
 * service knows why it was started. Unlike the other jobs it takes no wake lock.
 */
package com.daldanor.azan.zikr.job;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.daldanor.azan.zikr.service.ConstNotificationService;
import com.evernote.android.job.Job;

public class ConstNotificationJob extends Job {
    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        Intent serviceIntent = new Intent(getContext(), ConstNotificationService.class);
        // The action string is the only data sent; no extras are set.
        serviceIntent.setAction("START_WITH_TICK");
        ContextCompat.startForegroundService(getContext(), serviceIntent);

        return Result.SUCCESS;
    }
}
