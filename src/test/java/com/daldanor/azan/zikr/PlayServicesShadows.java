/*
 * Three Robolectric shadows that make Play services calls answer at once without a bound service.
 * The availability check reports success. A location settings check completes successfully with
 * every state flag true. getLastLocation completes with whatever the static field holds. Each
 * shadow takes effect only for tests that list it in their shadow configuration. The field is
 * shared by every user of the class, so a test sets it before the code under test asks.
 */
package com.daldanor.azan.zikr;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services as on a phone that has them. Under Robolectric there is no signed Play services
 * package (the availability check answers SERVICE_INVALID) and no service to bind to.
 */
public class PlayServicesShadows {

    /**
     * This replaces the availability check for every GoogleApiAvailability instance.
     */
    @Implements(GoogleApiAvailability.class)
    public static class Available {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // SUCCESS lets code that gates on availability take its normal path.
            return ConnectionResult.SUCCESS;
        }
    }

    /** Location settings satisfied, network location present. */
    @Implements(SettingsClient.class)
    public static class SettingsOk {
        @Implementation
        protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            // The request is ignored, so every call gets the same response. It is built by hand
            // with a RESULT_SUCCESS status and all six state flags true.
            LocationSettingsResponse response = new LocationSettingsResponse();
            response.setResult(new LocationSettingsResult(Status.RESULT_SUCCESS,
                    new LocationSettingsStates(true, true, true, true, true, true)));
            // Tasks.forResult returns a task that is already successfully complete, so success
            // listeners run without waiting.
            return Tasks.forResult(response);
        }
    }

    /** getLastLocation answers {@link #location}. */
    @Implements(FusedLocationProviderClient.class)
    public static class LastLocation {
        /**
         * A null value still produces a successful task, but its result is null.
         */
        public static Location location;

        @Implementation
        protected Task<Location> getLastLocation() {
            return Tasks.forResult(location);
        }
    }
}
