/*
 * Intro slide that gets the user's location, either automatically through LocationHelper and the
 * fused location provider or by hand through the Manual_Location activity, then moves the intro to
 * its next slide. The auto button checks network, then location permission, then Play Services
 * before asking the helper for the current location. Results come back through LocationCallback2:
 * onLocationFound saves location and time zone, updates the city name and advances on dismiss,
 * while onLocationFailed turns error codes into toasts or a new permission prompt. Activity
 * results and permission results feed back into the same helper.
 */
package com.daldanor.azan.zikr.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.button.MaterialButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.Manual_Location;
import com.daldanor.azan.zikr.utils.AppUtils;
import com.daldanor.azan.zikr.utils.AzanHelper;
import com.daldanor.azan.zikr.utils.LocationHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsStates;
import com.heinrichreimersoftware.materialintro.app.IntroActivity;

public class IntroLocation extends Fragment implements LocationHelper.LocationCallback2

{
    private MaterialButton autoButton;
    private MaterialButton manualButton;
    private LocationHelper mLocationHelper;
    /**
     * Request code for Manual_Location; as a final int set to a constant it can serve as a case
     * label in onActivityResult, where it must differ from 0.
     */
    final int locationRequestCode = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intro_2_location, container, false);

        autoButton = view.findViewById(R.id.auto_button);
        manualButton = view.findViewById(R.id.manual_button);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate so it exists before onActivityCreated wires the buttons; this fragment
        // is passed to the constructor and set again as the location listener.
        mLocationHelper = new LocationHelper(getActivity(), this, requireActivity());
        mLocationHelper.setLocationListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read once when the activity is created; the click handler uses this captured value
        // rather than checking again.
        final int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable
                (getActivity());

        autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first check that fails stops the flow, so a missing connection is reported
                // even when permission is also missing.
                if (!AppUtils.isNetworkAvailable(requireActivity())) {
                    Toast.makeText(requireActivity(), getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                } else if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Reached only when neither fine nor coarse location is granted; the dialog
                    // button asks for fine location with code 2, which onRequestPermissionsResult
                    // handles.
                    mLocationHelper.showGiveLocationDialog(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                        }
                    });
                } else if (playServicesStatus != ConnectionResult.SUCCESS) {
                    mLocationHelper.showPlayServicesDialog();
                } else {
                    mLocationHelper.requestCurrentLocation();
                }
            }
        });

        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Manual_Location.class);
                // The result returns under locationRequestCode, and only RESULT_OK advances the
                // slide.
                startActivityForResult(intent, locationRequestCode);
            }
        });
    }

    /**
     * Balanced power accuracy is used for the single update requested after the settings
     * resolution in onActivityResult.
     */
    protected LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = LocationRequest.create();

        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        return mLocationRequest;
    }

    private void finishIntro() {
        // When the host is not an IntroActivity, or getActivity() is null, instanceof is false and
        // nothing happens.
        if (getActivity() instanceof IntroActivity) {
            ((IntroActivity) getActivity()).nextSlide();
        }
    }

    @Override
    public void onLocationFound(Location location) {
        // The callback can arrive after the fragment is detached; returning early avoids calls on
        // a null activity.
        if (getActivity() == null || !isAdded()) return;
        AzanHelper.saveLocationAndTimezone(getActivity(), location);
        // The slide advances from the dismiss listener passed here, not right after the location
        // is saved.
        AzanHelper.updateCityName(getActivity(), true, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishIntro();
            }
        });
    }

    @Override
    public void onLocationFailed(int type) {
        // Codes 4 and 6 show the same message; codes not listed are ignored.
        switch (type) {
            case 3:
                Toast.makeText(getActivity(), getString(R.string.error_location),
                        Toast.LENGTH_SHORT).show();
                break;
            case 5:
                // permission missing: ask for it again
                mLocationHelper.showGiveLocationDialog(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                    }
                });
                break;
            case 4:
                Toast.makeText(getActivity(), getString(R.string.error_location_network_not_present),
                        Toast.LENGTH_SHORT).show();
                break;
            case 6:
                Toast.makeText(getActivity(), getString(R.string.error_location_network_not_present),
                        Toast.LENGTH_SHORT).show();
                break;
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // result of the location settings resolution
                final LocationSettingsStates states = LocationSettingsStates.fromIntent(data);

                // Cancel is reported as failure code 6; OK goes on only if the returned states
                // report a network location, otherwise code 4.
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        onLocationFailed(6);
                        break;
                    case Activity.RESULT_OK:
                        if (states.isNetworkLocationPresent()) {
                            // Unlike the auto button, this prompts when either permission is
                            // missing, not only when both are.
                            if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED
                                    || ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED)
                            {
                                mLocationHelper.showGiveLocationDialog(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                                    }
                                });

                            } else {

                                FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity());
                                // The first update, delivered on the main looper, ends the updates
                                // and calls requestCurrentLocation.
                                mFusedLocationProviderClient.requestLocationUpdates(createLocationRequest(), new LocationCallback() {
                                    @Override
                                    public void onLocationResult(LocationResult locationResult) {
                                        super.onLocationResult(locationResult);
                                        mFusedLocationProviderClient.removeLocationUpdates(this);

                                        mLocationHelper.requestCurrentLocation();

                                    }
                                }, Looper.getMainLooper());
                            }

                        } else {
                            onLocationFailed(4);
                        }

                        break;
                    default:
                        break;
                }
                break;

            case locationRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    finishIntro();
                }
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only code 2 with its first result granted fetches the location; a denial or an empty
        // result shows a toast and the prompt again, so refusing loops back to the dialog.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


            mLocationHelper.requestCurrentLocation();

        } else {
            Toast.makeText(requireActivity(), getResources().getString(R.string.must_give_location_permision), Toast.LENGTH_LONG).show();
            mLocationHelper.showGiveLocationDialog(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);

                }
            });
        }
    }

}
