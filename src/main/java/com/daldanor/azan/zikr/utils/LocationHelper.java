/*
 * Finds the device's position through Google Play services and shows the related dialogs.
 * requestCurrentLocation first checks location settings asynchronously. If that check passes,
 * network location is present and both location permissions are granted, it shows a blocking
 * progress dialog and asks the fused provider for the last known location. Results reach the
 * LocationCallback2 listener as onLocationFound or onLocationFailed with 3, 4 or 5. The one
 * exception is the settings-resolution path, which hands control to the fragment or activity
 * instead. The other three public methods only build MaterialDialog prompts from the stored
 * context.
 */
package com.daldanor.azan.zikr.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.daldanor.azan.zikr.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class LocationHelper {
    private Context context;
    private FusedLocationProviderClient locationClient;
    /**
     * Must be set through setLocationListener before requestCurrentLocation, because every
     * reporting path calls it without a null check.
     */
    private LocationCallback2 locationListener;
    private Fragment fragment;
    private Activity activity;
    /**
     * This field stays referenced after dismissal, so it is non-null once any request has shown a
     * dialog, and later failure paths dismiss that one.
     */
    private MaterialDialog progressDialog;

    /**
     * Either fragment or activity may be null. When settings need user resolution the fragment is
     * tried first, then the activity, and with both null that prompt is skipped without notifying
     * the listener.
     */
    public LocationHelper(Context context, Fragment fragment, Activity activity) {
        this.context = context;
        this.fragment = fragment;
        this.activity = activity;
    }

    public interface LocationCallback2 {
        void onLocationFound(Location location);

        void onLocationFailed(int failedReason);
    }

    public void setLocationListener(LocationCallback2 locationListener) {
        this.locationListener = locationListener;
    }

    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        // The request only feeds the settings check. No location updates are requested with it,
        // since the fix itself comes from the last known location.
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        return locationRequest;
    }

    /**
     * The work runs asynchronously, so results arrive through the listener, not a return value.
     * Code 3 means no cached location or an unresolved settings problem, 4 means network location
     * is absent, and 5 means a location permission is missing.
     */
    public void requestCurrentLocation() {
        LocationRequest locationRequest = createLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult rethrows a failed settings check as ApiException, which sends
                    // control to the catch block instead of this branch.
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    // A null response or missing network location is reported as code 4, even if
                    // other providers are on.
                    if (response != null && response.getLocationSettingsStates().isNetworkLocationPresent()) {
                        // track the user Locations
                        locationClient = LocationServices.getFusedLocationProviderClient(context);

                        // Both fine and coarse permission are required, so holding only coarse
                        // still yields code 5.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            try {
                                // The dialog is only shown on this path. Any exception while
                                // building it is swallowed, so the lookup still runs without a
                                // dialog.
                                progressDialog = new MaterialDialog.Builder(context).title(R.string.please_wait).content(R.string.wait_get_location).progress(true, 0).progressIndeterminateStyle(true).cancelable(false).show();

                            } catch (Exception e) {
                            }
                            // Only success is observed here. The cached fix may be null when the
                            // device has none, and that case maps to code 3.
                            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener() {
                                @Override
                                public void onSuccess(Object o) {
                                    handleLocation((Location) o);
                                }

                                public void handleLocation(Location location) {
                                    if (location != null) {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        locationListener.onLocationFound(location);
                                    } else {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        locationListener.onLocationFailed(3);
                                    }
                                }
                            });

                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            locationListener.onLocationFailed(5);
                        }
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        locationListener.onLocationFailed(4);
                    }
                } catch (ApiException exception) {
                    // Every status reports code 3 except a resolvable one, which is handed to the
                    // user instead.
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException ex = (ResolvableApiException) exception;
                                // show dialog directly
                                if (fragment != null) {
                                    // Request code 0 and its result go to the fragment's or
                                    // activity's onActivityResult, and nothing in this class
                                    // handles them. The listener gets no call, so the caller must
                                    // request again after the user changes settings.
                                    fragment.startIntentSenderForResult(ex.getResolution().getIntentSender(), 0, null, 0, 0, 0, null);
                                } else if (activity != null) {
                                    ex.startResolutionForResult(activity, 0);
                                }
                            } catch (IntentSender.SendIntentException sie) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                locationListener.onLocationFailed(3);
                            } catch (ClassCastException cce) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                locationListener.onLocationFailed(3);
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            locationListener.onLocationFailed(3);
                            break;
                        default:
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            locationListener.onLocationFailed(3);
                            break;
                    }
                }
            }
        });
    }

    /**
     * With cancelable and autoDismiss both off, only the OK button closes this dialog, and it
     * dismisses explicitly.
     */
    public void showLocationDialog(final Location location, String cityCountry, double timezone) {
        new MaterialDialog.Builder(context)
                .cancelable(false).autoDismiss(false)
                .content(context.getResources().getString(R.string.done_get_location) + "\n"
                        + context.getResources().getString(R.string.latitude_text) + " " + location.getLatitude() + "\n"
                        + context.getResources().getString(R.string.longtude_text) + " " + location.getLongitude() + "\n"
                        + context.getResources().getString(R.string.timezone_text) + " " + timezone + "\n"
                        + context.getResources().getString(R.string.city_text) + " " + cityCountry)
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The caller's callback runs on OK, while Cancel only dismisses.
     */
    public void showGiveLocationDialog(MaterialDialog.SingleButtonCallback callback) {
        new MaterialDialog.Builder(context)
                .title(R.string.give_location_dialog_title)
                .content(R.string.give_location_dialog_content)
                .negativeText(R.string.cancel)
                .positiveText(R.string.ok)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(callback)
                .show();
    }

    public void showPlayServicesDialog() {
        new MaterialDialog.Builder(context)
                .title(R.string.download_play_service_title)
                .content(R.string.download_play_service_msg)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            // The store app page is tried first; if no app handles the market
                            // scheme, the web page is opened instead.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=com.google.android.gms")));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                        }
                    }
                })
                .show();
    }

}
