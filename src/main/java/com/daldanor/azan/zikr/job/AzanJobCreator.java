/*
 * Turns a job tag into a new job instance for the job library, one case per tag. Each tag here
 * must match, character for character, the tag used when the job was scheduled, such as "duhr_tag"
 * or "CONST_NOTIFICATION".
 */
package com.daldanor.azan.zikr.job;

import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class AzanJobCreator implements JobCreator {

    @Override
    public Job create(@NonNull String tag) {
        // Each call builds a fresh job object, so jobs keep no state between runs.
        switch (tag) {
            case "fajr_tag":
                return new FajrJob();
            case "sunrise_tag":
                return new SunriseJob();
            case "duhr_tag":
                return new DhuhrJob();
            case "asr_tag":
                return new AsrJob();
            case "maghrib_tag":
                return new MaghribJob();
            case "isha_tag":
                return new IshaJob();
            case "before_azan_tag":
                return new BeforeAzanJob();
            case "silent_tag":
                return new SilentJob();
            case "location_tag":
                return new LocationJob();
            case "reset_tag":
                return new ResetJob();
            case "CONST_NOTIFICATION":
                return new ConstNotificationJob();
            case "eqama_tag":
                return new EqamaJob();
            case "msharaty_tag":
                return new MsharatyJob();
            default:
                // Returning null tells the job library that this creator has no job for that tag.
                return null;
        }
    }
}
