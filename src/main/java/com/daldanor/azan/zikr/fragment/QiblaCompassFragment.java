/*
 * Shows a compass dial and a second image that points toward a fixed destination coordinate, using
 * the device's accelerometer and magnetometer. onCreateView reads the saved latitude and longitude
 * from shared preferences and computes the great-circle bearing to that coordinate once. onResume
 * registers both sensors. onSensorChanged smooths each reading, then turns a pair of readings into
 * an azimuth that rotates both images. If either sensor can't be registered, the destination image
 * is turned once to the bare bearing and a notice is shown instead. The options menu opens
 * settings or external links.
 */
package com.daldanor.azan.zikr.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.SettingsActivity;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class QiblaCompassFragment extends Fragment implements SensorEventListener {

  private ImageView compassImage;
  private ImageView qiblaImage;
  TextView headingView;
  private SensorManager sensorManager;

  // record the compass picture angle turned
  private float currentAzimuth = 0f;


  /**
   * Degrees clockwise from north in [0, 360), set once in onCreateView and added as a fixed offset
   * to every dial rotation.
   */
  float qiblaBearing = 0f;

  /**
   * Latest smoothed readings, null until their sensor reports and reset to null after each
   * successful update, so each new orientation needs a fresh reading from both sensors.
   */
  private float[] accelValues = null;
  private float[] magnetValues = null;

  /**
   * Running low-pass state: the first sample becomes the state itself, and later samples are
   * blended into it in place.
   */
  protected float[] filteredAccel, filteredMagnet;
  /**
   * Starts true and is cleared when either registration fails; nothing sets it back. It also gates
   * the calibration dialog.
   */
  boolean sensorsAvailable = true;
  String cityName;

  public QiblaCompassFragment() {

    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of this fragment.
   */
  public static QiblaCompassFragment newInstance() {
    return new QiblaCompassFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.qibla_fragment, container, false);
    compassImage = rootView.findViewById(R.id.imageViewCompass);
    qiblaImage = rootView.findViewById(R.id.qibla_Compass);
    headingView = rootView.findViewById(R.id.tvHeading);
    sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // The coordinates are stored as the raw long bits of a double, so a missing key gives bits 0,
    // which decodes to 0.0, and the bearing is then taken from latitude 0, longitude 0.
    double currentLatitude = Double.longBitsToDouble(settings.getLong("latitude", 0));
    double currentLongitude = Double.longBitsToDouble(settings.getLong("longitude", 0));
    cityName = settings.getString("cityName", "--");
    // get Qibla Bearing
    qiblaBearing = (float) calculateBearing(currentLatitude, currentLongitude, 21.423333, 39.823333);
    // The bearing is printed as the raw float, not rounded.
    headingView.setText(getResources().getString(R.string.compass_city) + cityName
      + "\n" + qiblaBearing + "\u00ba" + "\n" + getResources().getString(R.string.from_north));

    return rootView;
  }

  @Override
  public void onResume() {

    super.onResume();
    // registerListener returns false when the sensor can't be registered, including when
    // getDefaultSensor finds none; both sensors share this listener and are told apart by type.
    if (!sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)) {
      sensorsAvailable = false;
    }
    if (!sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME)) {
      sensorsAvailable = false;
    }
    // Without live heading, the destination image is rotated once from currentAzimuth to the
    // bearing, which is how it would look with the device facing north.
    if (!sensorsAvailable) {
      headingView.setText(getResources().getString(R.string.compass_city) + cityName + "\n" + qiblaBearing + "\u00ba" + "\n"
        + getResources().getString(R.string.from_north) + "\n" + getResources().getString(R.string.not_compatible));
      Snackbar.make(getView().findViewById(R.id.snackbar_CoordinatorLayout),
        getResources().getString(R.string.not_compatible),
        Snackbar.LENGTH_LONG).show();
      final RotateAnimation qiblaRotation = new RotateAnimation(
        currentAzimuth,
        qiblaBearing,
        Animation.RELATIVE_TO_SELF,
        0.5f,
        Animation.RELATIVE_TO_SELF,
        0.5f
      );
      qiblaRotation.setDuration(210L);
      // Keeps the image at the end angle after the animation finishes instead of snapping back.
      qiblaRotation.setFillAfter(true);
      qiblaImage.startAnimation(qiblaRotation);
    }
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {

    super.setUserVisibleHint(isVisibleToUser);
    // The pager can set the hint before the fragment is attached, when there is no activity yet.
    if (isVisibleToUser && sensorsAvailable && getActivity() != null) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      // The flag is only set true from the positive button, so closing the dialog any other way
      // shows it again the next time the page becomes visible.
      boolean firstTime = prefs.getBoolean("compass_calibration", false);
      if (!firstTime) {
        new MaterialDialog.Builder(getActivity())
          .customView(R.layout.compass_calibration_dialog, false)
          .positiveText(R.string.get_it)
          .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
              dialog.dismiss();
              prefs.edit().putBoolean("compass_calibration", true).apply();
            }
          })
          .show();
      }
    }
  }

  @Override
  public void onPause() {

    super.onPause();
    // One call drops both sensor registrations; onResume adds them again.
    sensorManager.unregisterListener(this);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    //low-pass filter //
    //get and filter the values from the sensors
    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      // The event's array is cloned so the filter state never shares it, and a separate 3-element
      // copy is kept as the reading for this update.
      filteredAccel = lowPass(event.values.clone(), filteredAccel);
      accelValues = new float[3];
      System.arraycopy(filteredAccel, 0, accelValues, 0, 3);
    } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
      filteredMagnet = lowPass(event.values.clone(), filteredMagnet);
      magnetValues = new float[3];
      System.arraycopy(filteredMagnet, 0, magnetValues, 0, 3);
    }
    if (accelValues == null || magnetValues == null) {
      return;
    }
    float[] rotationMatrix = new float[9];
    // getRotationMatrix returns false for unusable readings. The readings are then kept, and the
    // next event from either sensor retries with them.
    boolean success = SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magnetValues);

    if (success) {
      float[] orientationValues = new float[3];
      SensorManager.getOrientation(rotationMatrix, orientationValues);
      // get the angle around the z-ases rotated
      float azimuth = (float) Math.toDegrees(orientationValues[0]);

      // reverse direction
      azimuth = -azimuth;

      // create a rotation animation (reverse turn degree degrees)
      final RotateAnimation compassRotateAnimation = new RotateAnimation(
        currentAzimuth, azimuth,
        Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f);

      // how long the animation will take place
      compassRotateAnimation.setDuration(210L);
      // set the animation after the end of the reservation status
      compassRotateAnimation.setFillAfter(true);
      // start the animation
      compassImage.startAnimation(compassRotateAnimation);

      // Same turn plus the fixed bearing: heading 90 and bearing 135 rotate the image to -90 + 135
      // = 45.
      final RotateAnimation qiblaRotateAnimation = new RotateAnimation(
        currentAzimuth + qiblaBearing, azimuth + qiblaBearing,
        Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f);
      qiblaRotateAnimation.setDuration(210L);
      qiblaRotateAnimation.setFillAfter(true);
      qiblaImage.startAnimation(qiblaRotateAnimation);

      // The next animations start from this angle.
      currentAzimuth = azimuth;
      // reset to null for the next readings
      magnetValues = null;
      accelValues = null;
    }
  }

  /**
   * Exponential smoothing with factor 0.1: state 10 and input 20 give 10 + 0.1 * (20 - 10) = 11.
   * With no state yet, the input array is returned and becomes the state. The output array is
   * modified in place and must be at least as long as the input.
   */
  protected float[] lowPass(float[] input, float[] output) {

    if (output == null)
      return input;

    for (int i = 0; i < input.length; i++) {
      output[i] = output[i] + 0.1f * (input[i] - output[i]);
    }
    return output;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

    // not used
  }


  /**
   * Initial great-circle bearing: atan2(sin Δλ·cos φ2, cos φ1·sin φ2 − sin φ1·cos φ2·cos Δλ), in
   * degrees. Adding 360 and taking % 360 maps atan2's -180..180 range onto 0..360, so -45 becomes
   * 315. For example, from (0, 0) to (0, 90) x is 1 and y is 0, which gives 90.
   */
  protected double calculateBearing(double currentLatitude, double currentLongitude,
                                    double destLatitude, double destLongitude) {

    double lat1Rad = Math.toRadians(currentLatitude);
    double lat2Rad = Math.toRadians(destLatitude);
    double dLong = Math.toRadians(destLongitude - currentLongitude);

    double x = Math.sin(dLong) * Math.cos(lat2Rad);
    double y = Math.cos(lat1Rad) * Math.sin(lat2Rad) - (Math.sin(lat1Rad) * Math.cos(lat2Rad) * Math.cos(dLong));

    double qiblaBearing = (Math.toDegrees(Math.atan2(x, y)) + 360) % 360;

    return qiblaBearing;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    inflater.inflate(R.menu.qibla_fragment_menu, menu);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();
    if (id == R.id.action_settings_qibla) {
      startActivity(new Intent(getActivity(), SettingsActivity.class));
    } else if (id == R.id.policy) {
      // ACTION_VIEW with an https URI leaves opening the link to whichever app handles it.
      startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://policy.example/privacy-policy")));
    } else if (id == R.id.our_app_qibla) {
      startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")));
    }

    return super.onOptionsItemSelected(item);
  }

}
