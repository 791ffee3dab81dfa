/*
 * Shows mosques near the saved location within a radius picked on a seek bar, fetched from the
 * Places nearby-search web service with Volley and listed by distance in a RecyclerView.
 * loadMosques checks network, Play Services and location permission. It then either reuses the
 * last first-page response cached in the "json" preferences or sends a request. showPlaces parses
 * the results, sorts them, and fills or extends the MosqueAdapter, which receives this fragment
 * and the next-page token so it can ask for the following page. Loads start when the page becomes
 * visible, when the seek bar is released, from the menu, and after a permission grant or a
 * location renewal.
 */
package com.daldanor.azan.zikr.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.SettingsActivity;
import com.daldanor.azan.zikr.adapter.MosqueAdapter;
import com.daldanor.azan.zikr.model.PrayerLocation;
import com.daldanor.azan.zikr.utils.LocationHelper;
import com.daldanor.azan.zikr.utils.AzanHelper;
import com.daldanor.azan.zikr.utils.AppUtils;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MosqueFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    private CoordinatorLayout coordinatorLayout;

    private RecyclerView recyclerView;
    private TextView distanceValueText;
    private TextView errorText;
    private SeekBar distanceSeekBar;
    private ProgressBar progressBar;
    /**
     * Created by the first network load and reused by every later one; onDestroy stops it.
     */
    private RequestQueue queue;

    public MosqueFragment() {

    }

    public static MosqueFragment newInstance() {
        return new MosqueFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mosque_fragment, container, false);

        coordinatorLayout = view.findViewById(R.id.snackbar_CoordinatorLayout);

        recyclerView = view.findViewById(R.id.mosque_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);

        distanceSeekBar = view.findViewById(R.id.distance_seekBar);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Progress is kilometers minus one: progress 0 shows "1 km" and searches 1000 m, and
        // progress 4 shows "5 km" and searches 5000 m.
        distanceSeekBar.setProgress(sharedPref.getInt("last_progress_value", 0));
        distanceSeekBar.setOnSeekBarChangeListener(this);

        distanceValueText = view.findViewById(R.id.distance_value_text);
        distanceValueText.setText(String.valueOf((sharedPref.getInt("last_progress_value", 0) + 1) + " km"));

        errorText = view.findViewById(R.id.mosque_error_text);
        progressBar = view.findViewById(R.id.mosque_progressBar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A page marked visible before its view existed loads here.
        if (getUserVisibleHint()) {
            loadMosques((distanceSeekBar.getProgress() + 1) * 1000, false, null);
        }
    }

    /**
     * Starts a load each time the page becomes visible to the user once its view exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getView() is null until onCreateView has run, and distanceSeekBar is set there, so an
        // earlier call leaves the load to onActivityCreated.
        if (isVisibleToUser && getView() != null) {
            loadMosques((distanceSeekBar.getProgress() + 1) * 1000, false, null);
        }
    }

    /**
     * radiusMeters is the radius in meters. With nextResult true, the token selects the following
     * page and its results are appended to the current list. Checks run in order: network, Play
     * Services, location permission. A failing check ends the load with a message or a permission
     * request.
     */
    public void loadMosques(final int radiusMeters, final boolean nextResult, String next_page_token) {
        if (AppUtils.isNetworkAvailable(requireActivity())) {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    progressBar.setVisibility(View.VISIBLE);
                    errorText.setVisibility(View.GONE);
                    // A first-page load clears the list while it loads; a next-page load keeps the
                    // adapter that showPlaces appends to.
                    if (!nextResult) {
                        recyclerView.setAdapter(null);
                    }
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    final SharedPreferences jsonPref = getActivity().getSharedPreferences("json", Context.MODE_PRIVATE);

                    // Coordinates are stored as raw double bits in longs; a missing key reads as 0
                    // bits, which is 0.0.
                    final double latitude = Double.longBitsToDouble(sharedPref.getLong("latitude", 0));
                    final double longitude = Double.longBitsToDouble(sharedPref.getLong("longitude", 0));

                    final double old_latitude = Double.longBitsToDouble(sharedPref.getLong("last_latitude", 0));
                    final double old_longitude = Double.longBitsToDouble(sharedPref.getLong("last_longitude", 0));
                    final int last_distance = sharedPref.getInt("last_distance", 0);

                    // Holds the body of the last first-page response whose status was OK, written
                    // in onResponse together with last_latitude, last_longitude and last_distance.
                    String json = jsonPref.getString("location_json", null);
                    // Reuse the cached response while location and radius are unchanged
                    if (latitude == old_latitude && longitude == old_longitude
                            && json != null && !nextResult && last_distance == ((distanceSeekBar.getProgress() + 1) * 1000)) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(json);
                        } catch (JSONException ignore) {
                        }
                        // The cached body came from a first page, so it is shown as a fresh list
                        // rather than appended.
                        showPlaces(jsonObject, latitude, longitude, false);
                    } else {
                        // Next-page URLs carry only the token, while first-page URLs carry
                        // location, radius, type and language.
                        final String url = buildSearchUrl(latitude, longitude, radiusMeters, nextResult, next_page_token);
                        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        String responseString = response.toString();
                                        if (responseString != null) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(responseString);
                                                // The service reports the outcome in status: OK
                                                // results are shown, ZERO_RESULTS and
                                                // OVER_QUERY_LIMIT get their own messages, and any
                                                // other status gets the generic error.
                                                String status = jsonObject.getString("status");
                                                if (status.equalsIgnoreCase("OK")) {
                                                    showPlaces(jsonObject, latitude, longitude, nextResult);
                                                    // Only first pages are cached, together with the
                                                    // coordinates and radius that the cache check
                                                    // compares, so a later first-page load with the same
                                                    // values skips the network.
                                                    if (!nextResult) {
                                                        jsonPref.edit().putString("location_json", responseString).apply();
                                                        // Written as raw bits to match the longBitsToDouble
                                                        // reads above, so an unchanged location compares
                                                        // equal on the next load.
                                                        sharedPref.edit().putLong("last_latitude", Double.doubleToRawLongBits(latitude)).apply();
                                                        sharedPref.edit().putLong("last_longitude", Double.doubleToRawLongBits(longitude)).apply();
                                                        sharedPref.edit().putInt("last_distance", ((distanceSeekBar.getProgress() + 1) * 1000)).apply();
                                                    }
                                                    return;
                                                } else if (status.equalsIgnoreCase("ZERO_RESULTS")) {
                                                    progressBar.setVisibility(View.GONE);
                                                    errorText.setVisibility(View.VISIBLE);
                                                    errorText.setText(getResources().getString(R.string.no_mosque_found));
                                                    return;
                                                } else if (status.equalsIgnoreCase("OVER_QUERY_LIMIT")) {
                                                    progressBar.setVisibility(View.GONE);
                                                    errorText.setVisibility(View.VISIBLE);
                                                    errorText.setText(getResources().getString(R.string.mosque_query_limit));
                                                    return;
                                                }
                                                progressBar.setVisibility(View.GONE);
                                                errorText.setVisibility(View.VISIBLE);
                                                errorText.setText(getResources().getString(R.string.no_mosque_error));
                                                return;
                                            } catch (Exception ignore) {
                                                // getString throws when status is missing, and
                                                // getResources throws once the fragment is detached,
                                                // so the views are touched only while isAdded() is
                                                // true.
                                                if (isAdded()) {
                                                    progressBar.setVisibility(View.GONE);
                                                    errorText.setVisibility(View.VISIBLE);
                                                    errorText.setText(getResources().getString(R.string.no_mosque_error));
                                                    return;
                                                } else {
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // The error may arrive after the fragment's views or
                                        // activity are gone; any exception from updating them is
                                        // dropped.
                                        try {
                                            progressBar.setVisibility(View.GONE);
                                            errorText.setVisibility(View.VISIBLE);
                                            errorText.setText(getResources().getString(R.string.no_mosque_error));
                                        } catch (Exception ignore) {
                                        }
                                    }
                                });
                        // One request queue serves every load of this fragment.
                        if (queue == null) {
                            queue = Volley.newRequestQueue(getActivity());
                        }
                        queue.add(request);
                    }
                } else {
                    // Request code 1 is answered in onRequestPermissionsResult, which reloads on
                    // grant; this load ends here.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    return;
                }
            } else {
                // Shown for 20000 ms; its action opens the Play Services store page through the
                // store app, and falls back to the web page when no app handles the market scheme.
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.download_play_service_msg), 20000)
                        .setAction(getResources().getString(R.string.download), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                                }
                            }
                        }).show();
            }

        } else {
            // Without a network the load stops with both a snackbar and the error text, and no
            // request is sent.
            Snackbar.make(coordinatorLayout, getResources().getString(R.string.no_connection), Snackbar.LENGTH_LONG).show();
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(getResources().getString(R.string.no_connection));
        }
    }

    /**
     * Turns each result into a PrayerLocation, putting vicinity in setTimeZone, name in
     * setCityName, rating in setAltitude and the distance from the user in meters in setAccuracy.
     * A result lacking geometry, location, lat, lng or name raises JSONException, which ends the
     * method with the list unchanged.
     */
    private void showPlaces(JSONObject jsonObject, double latitude, double longitude, boolean nextResult) {
        try {
            JSONArray results = jsonObject.getJSONArray("results");
            ArrayList<PrayerLocation> places = new ArrayList<PrayerLocation>();
            JSONObject resultObject = null;
            String next_page_token;

            for (int i = 0; i < results.length(); i++) {
                resultObject = results.getJSONObject(i);

                JSONObject geometry = resultObject.getJSONObject("geometry");
                JSONObject location = geometry.getJSONObject("location");

                PrayerLocation prayerLocation = new PrayerLocation();
                prayerLocation.setLatitude(location.getDouble("lat"));
                prayerLocation.setLongitude(location.getDouble("lng"));

                if (resultObject.has("vicinity")) {
                    prayerLocation.setTimeZone(resultObject.getString("vicinity"));
                }
                prayerLocation.setCityName(resultObject.getString("name"));

                if (resultObject.has("rating")) {
                    double ratingDouble = resultObject.getDouble("rating") ;
                    // BigDecimal.valueOf goes through the double's decimal text before floatValue,
                    // so a rating of 4.6 becomes 4.6f.
                    BigDecimal bigRating = BigDecimal.valueOf(ratingDouble);
                    prayerLocation.setAltitude(bigRating.floatValue());
                }

                float distance = distanceBetween(latitude, longitude, location.getDouble("lat"), location.getDouble("lng"));
                prayerLocation.setAccuracy(distance);

                places.add(prayerLocation);

            }
            // A missing token is passed on as null.
            if (jsonObject.has("next_page_token")) {
                next_page_token = jsonObject.getString("next_page_token");
            } else {
                next_page_token = null;
            }

            // Sorts nearest first by distance rounded to whole meters: 1234.4 and 1234.6 become
            // 1234 and 1235 and give -1, and distances on Earth stay far below int overflow.
            Collections.sort(places, new Comparator<PrayerLocation>() {
                @Override
                public int compare(PrayerLocation o1, PrayerLocation o2) {
                    return compareByAccuracy(o1, o2);
                }

                public int compareByAccuracy(PrayerLocation o1, PrayerLocation o2) {
                    return Math.round(o1.getAccuracy()) - Math.round(o2.getAccuracy());
                }
            });

            // For a next page the current adapter must already be a MosqueAdapter from a first
            // page; its token is replaced and the new places are added after the existing ones,
            // each page sorted on its own.
            if (!nextResult) {
                MosqueAdapter mAdapter = new MosqueAdapter(getActivity(), places, next_page_token, this);
                recyclerView.setAdapter(mAdapter);
            } else {
                ((MosqueAdapter) recyclerView.getAdapter()).nextPageToken = next_page_token;
                for (PrayerLocation prayerLocation : places) {
                    ((MosqueAdapter) recyclerView.getAdapter()).mosques.add(prayerLocation);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
        } catch (JSONException ignore) {
        }
    }


    /**
     * Location.distanceTo returns the distance in meters between the two points.
     */
    private float distanceBetween(double latitude1, double longitude1, double latitude2, double longitude2) {
        Location loc1 = new Location("");
        loc1.setLatitude(latitude1);
        loc1.setLongitude(longitude1);
        Location loc2 = new Location("");
        loc2.setLatitude(latitude2);
        loc2.setLongitude(longitude2);
        return loc1.distanceTo(loc2);
    }


    private String buildSearchUrl(double latitude, double longitude, int radiusMeters, boolean nextResult, String next_page_token) {
        StringBuilder url = new StringBuilder();
        // The base comes from the remote config key maps_domain and must end with a slash, since
        // the path is appended to it directly.
        url.append(FirebaseRemoteConfig.getInstance().getString("maps_domain"));
        url.append("maps/api/place/nearbysearch/json?");
        // A page token alone selects the next page, so location, radius and language are left out.
        if (nextResult) {
            url.append("pagetoken=");
            url.append(next_page_token);
        } else {
            // With latitude 10.5, longitude 20.25, radius 2000 and no saved language this adds
            // "location=10.5,20.25&radius=2000&type=mosque&language=ar".
            url.append("location=");
            url.append(latitude);
            url.append(",");
            url.append(longitude);
            url.append("&radius=");
            url.append(radiusMeters);
            url.append("&type=mosque");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            url.append("&language=" + (sharedPref.getString("Locale.Helper.Selected.Language", "ar")));
        }
        url.append("&key=YOUR_PLACES_API_KEY");
        return url.toString();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 comes from loadMosques and code 2 from the location dialog in
        // onOptionsItemSelected; both reload on grant and show a snackbar on denial.
        switch (requestCode) {
            case 1:
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    loadMosques((distanceSeekBar.getProgress() + 1) * 1000, false, null);

                } else {
                    Snackbar.make(coordinatorLayout, getResources().getString(R.string.must_give_location_permision_to_places), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so requests still queued are no longer sent
        // once the fragment is destroyed.
        if (queue != null) {
            queue.stop();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.mosque_fragment_menu, menu);
        // Tints the item at index 1, so the order of items in the menu resource decides which icon
        // changes.
        menu.getItem(1).setIcon(AppUtils.tintDrawable(getActivity(), R.color.PrimaryText, R.drawable.ic_location_on_black_24dp));
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.renew_location:
                // On success the new location and timezone are saved, prayer alarms rescheduled
                // and the city name updated. The reload waits for the city dialog to be dismissed,
                // so the coordinate check in loadMosques sees the new values.
                final LocationHelper locationHelper = new LocationHelper(getActivity(), this, getActivity());
                locationHelper.setLocationListener(new LocationHelper.LocationCallback2() {
                    @Override
                    public void onLocationFound(Location location) {
                        AzanHelper.saveLocationAndTimezone(getActivity(), location);
                        AzanHelper.scheduleAllPrayerAlarms(getActivity());
                        AzanHelper.updateCityName(getActivity(), true, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                loadMosques((distanceSeekBar.getProgress() + 1) * 1000, false, null);
                            }
                        });
                    }

                    @Override
                    public void onLocationFailed(int type) {
                        switch (type) {
                            case 4:
                                Toast.makeText(getActivity(), getString(R.string.error_location_network_not_present), Toast.LENGTH_SHORT).show();
                                break;
                            case 3:
                                Toast.makeText(getActivity(), getString(R.string.error_location), Toast.LENGTH_SHORT).show();
                                break;
                            case 5:
                                // This failure type shows a dialog whose button requests the
                                // permission with code 2, which onRequestPermissionsResult handles
                                // like code 1.
                                locationHelper.showGiveLocationDialog(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                                    }
                                });
                                break;
                            case 6:
                                Toast.makeText(getActivity(), getString(R.string.error_location_network_not_present), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                });
                locationHelper.requestCurrentLocation();
                break;
            case R.id.refresh_mosque:
                loadMosques((distanceSeekBar.getProgress() + 1) * 1000, false, null);
                break;
            case R.id.action_settings_prayer:
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.policy:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/privacy-policy")));
                break;
            case R.id.our_app_prayer:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example.Developer")));
                break;
        }
        // Every item, handled or not, also falls through to the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is saved on every step so the next onCreateView restores it. Only the label
        // changes here, and the search waits for onStopTrackingTouch, so one drag sends one
        // request.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        sharedPref.edit().putInt("last_progress_value", progress).apply();
        distanceValueText.setText(String.valueOf(progress + 1) + " km");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The radius in meters is progress plus one times 1000, e.g. progress 2 gives 3000.
        loadMosques((seekBar.getProgress() + 1) * 1000, false, null);
    }
}
