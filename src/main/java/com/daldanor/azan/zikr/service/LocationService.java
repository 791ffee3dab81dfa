/*
 * Refreshes the saved location in a short foreground run. onStartCommand checks network access and
 * permissions, and requestLastLocation checks location settings, then asks the fused provider for
 * the last known location. A found location is saved with its timezone and prayer alarms are
 * rescheduled. fetchCityName then reverse-geocodes the saved coordinates through a URL built from
 * remote config, stores the resulting place name and updates the timer widget. A failed check
 * along the way stops the service, and the geocoding callbacks stop it at the end. A one-minute
 * partial wake lock taken in onCreate covers the run.
 */
package com.daldanor.azan.zikr.service;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.utils.AppUtils;
import com.daldanor.azan.zikr.utils.AzanHelper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service {

    /**
     * Created once the settings check passes; it is used only for getLastLocation.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Partial wake lock from onCreate with a one-minute timeout; onDestroy releases it if still
     * held.
     */
    private PowerManager.WakeLock wakeLock;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Posted first in onCreate, before any check, so the service is in the foreground even
        // when onStartCommand stops it at once.
        showForegroundNotification();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
        wakeLock.acquire(60000L /*1 minute*/);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Work starts only with network access and both location permissions. Otherwise, the
        // service stops at once.
        if (AppUtils.isNetworkAvailable(this)
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestLastLocation();
        } else {
            finishService();
        }

        // Not sticky: after the process is killed, the service is not recreated until it is
        // started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Balanced power accuracy. This request is used only to check location settings; the location
     * itself comes from getLastLocation.
     */
    protected LocationRequest createLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return locationRequest;
    }

    /**
     * Starts the asynchronous chain and returns at once. The service stays alive until a callback
     * stops it.
     */
    private void requestLastLocation() {

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(createLocationRequest());

        // Check whether location settings are satisfied
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        final Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult rethrows a settings failure as ApiException, which is caught below
                    // and stops the service.
                    LocationSettingsResponse locationSettingsResponse = task.getResult(ApiException.class);
                    // Network location must be present; a missing response, or one without it,
                    // stops the service.
                    if (locationSettingsResponse == null || !locationSettingsResponse.getLocationSettingsStates().isNetworkLocationPresent()) {
                        finishService();
                        return;
                    }
                    locationClient = LocationServices.getFusedLocationProviderClient(LocationService.this);
                    // Permissions are checked again right before getLastLocation. The service
                    // stops here only when both are denied.
                    if (ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        finishService();
                        return;
                    }
                    // The raw listener receives an Object that is cast to Location.
                    // getLastLocation gives null when no recent location is known.
                    locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object object) {
                            handleLocation((Location) object);
                        }

                        public void handleLocation(Location location) {
                            if (location != null) {
                                // fetchCityName reads its coordinates back from the latitude and
                                // longitude preferences, not from this Location, so it runs after
                                // the save.
                                AzanHelper.saveLocationAndTimezone(LocationService.this, location);
                                AzanHelper.scheduleAllPrayerAlarms(LocationService.this);
                                fetchCityName();
                            } else {
                                finishService();
                                return;
                            }
                        }
                    });
                } catch (ApiException exception) {

                    finishService();
                }
            }
        });
    }

    /**
     * Stops without touching stored data; onDestroy then releases the wake lock.
     */
    private void finishService() {
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the one-minute timeout may already have released it
        if (wakeLock.isHeld())
            wakeLock.release();
    }

    /**
     * Reverse-geocodes the stored coordinates with a one-off Volley queue. Both listeners stop
     * that queue before stopping the service.
     */
    public void fetchCityName() {
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Coordinates are stored as the raw long bits of doubles, so they are decoded with
        // longBitsToDouble.
        final double latitude = Double.longBitsToDouble(mPrefs.getLong("latitude", 0));
        final double longitude = Double.longBitsToDouble(mPrefs.getLong("longitude", 0));
        final RequestQueue mRequestQueue = Volley.newRequestQueue(this);
        // For example, latitude 30.0444 and longitude 31.2357 append
        // "maps/api/geocode/json?latlng=30.0444,31.2357&sensor=false" to the maps_domain value,
        // which is used as given, with no separator added.
        String url = FirebaseRemoteConfig.getInstance().getString("maps_domain")
                + "maps/api/geocode/json?latlng=" + latitude + ","
                + longitude + "&sensor=false";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        String city = null, country = null;
                        String cityName = "--";

                        // The response is serialized and parsed again into respJson before its
                        // fields are read.
                        String responseStr = response.toString();
                        if (responseStr != null) {
                            JSONObject respJson;
                            try {
                                respJson = new JSONObject(responseStr);
                                String status = respJson.getString("status");
                                // Any status other than OK skips the components, so both parts
                                // stay null and "--" is stored.
                                if (status.equalsIgnoreCase("OK")) {
                                    JSONArray results = respJson.getJSONArray("results");
                                    // Components are read from the second result, or from the
                                    // only one. No result throws JSONException, which leaves
                                    // cityName unchanged, but the widget still updates and the
                                    // service still stops.
                                    JSONArray address = results.getJSONObject(results.length() > 1 ? 1 : 0).getJSONArray("address_components");

                                    for (int i = 0; i < address.length(); i++) {
                                        JSONObject elem = address.getJSONObject(i);
                                        String longName = elem.getString("long_name");
                                        JSONArray types = elem.getJSONArray("types");
                                        // Only the first type of each component is compared; a
                                        // component that lists the level as a later type does not
                                        // match.
                                        String type = types.getString(0);
                                        // A later matching component overwrites an earlier one, so
                                        // the last match of each type wins.
                                        if (type.equalsIgnoreCase("administrative_area_level_2"))
                                            city = longName;
                                        if (type.equalsIgnoreCase("country"))
                                            country = longName;
                                    }
                                }
                                // The country comes first, so "Egypt" and "Giza" give "Egypt,
                                // Giza". When only one of them is found, that one is stored alone.
                                if (country != null && city != null)
                                    cityName = country + ", " + city;
                                else if (country != null)
                                    cityName = country;
                                else if (city != null)
                                    cityName = city;
                                SharedPreferences.Editor editor = mPrefs.edit();
                                editor.putString("cityName", cityName);
                                editor.apply();
                            } catch (JSONException e) {
                            }
                        }
                        // The widget is updated and the service stopped whether or not parsing
                        // succeeded. The error listener below stops without updating the widget.
                        AzanHelper.updateTimerWidget(LocationService.this);
                        mRequestQueue.stop();
                        stopForeground(true);
                        stopSelf();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mRequestQueue.stop();
                        stopForeground(true);
                        stopSelf();
                    }
                }
                );
        // add starts the queue's own threads, and Volley delivers the response on the main thread.
        mRequestQueue.add(jsObjRequest);
    }

    /**
     * Posts the foreground notice under id 79 on a low-importance "silent" channel, which is
     * created first on Android O and later.
     */
    private void showForegroundNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "silent")
                .setContentTitle(getString(R.string.location_auto_change))
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(getNotificationIcon());

        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("silent",
                    "silent",
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getString(R.string.app_name));
            notificationManager.createNotificationChannel(notificationChannel);
        }
        startForeground(79, builder.build());
    }

    private int getNotificationIcon() {
        // From Lollipop on, the dedicated notification drawable is used; older versions get the
        // launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.noticication_icon : R.mipmap.ic_launcher;
    }
}
