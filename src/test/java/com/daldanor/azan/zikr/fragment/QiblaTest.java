/*
 * Drives the Qibla compass tab of MainActivity with Cairo saved as the location, under
 * Robolectric's sensor manager shadow. One test registers fake accelerometer and magnetometer
 * sensors, checks the bearing text and the calibration dialog, then feeds one reading from each
 * sensor and expects the compass view to be animated. The other tests cover a fragment made
 * visible before it is attached, and a device whose sensor listeners fail to register.
 */
package com.daldanor.azan.zikr.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Qibla compass from Cairo. */
@RunWith(RobolectricTestRunner.class)
public class QiblaTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's sensor manager, shared by the tests to add sensors, force
     * failures and push events.
     */
    private final ShadowSensorManager sensors =
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));

    private MainActivity openCompassTab() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("latitude", Double.doubleToRawLongBits(30.0444))
                .putLong("longitude", Double.doubleToRawLongBits(31.2357))
                .putString("cityName", "Egypt, Cairo").commit();
        // The "hot_link" extra set to "compass" makes MainActivity open on the compass tab.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("hot_link", "compass")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void bearingCalibrationAndSensors() {
        // Sensors must be added before the tab opens so the fragment can find them when it
        // registers its listeners.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        MainActivity activity = openCompassTab();
        String heading = ((TextView) activity.findViewById(R.id.tvHeading)).getText().toString();
        // The heading text is the saved city name, a line break, then the Qibla bearing from
        // Cairo's coordinates, expected to begin with 136.
        assertTrue(heading, heading.contains("Egypt, Cairo\n136."));

        // The first visit shows a calibration dialog; its positive button saves the
        // compass_calibration flag.
        MaterialDialog calibration = (MaterialDialog) ShadowDialog.getLatestDialog();
        calibration.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("compass_calibration", false));

        // Gravity along z only (device lying flat), followed by a magnetic reading; both kinds are
        // needed before a heading can be computed.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, 9.8f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{0, 20, -40}).build());
        assertNotNull(activity.findViewById(R.id.qibla_Compass).getAnimation());
    }

    @Test
    public void visibleBeforeAttachedShowsNothingYet() {
        // A pager marks its first page visible before the transaction that adds it is committed.
        QiblaCompassFragment.newInstance().setUserVisibleHint(true);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutSensorsTheTextSaysNotCompatible() {
        // With listener registration failing, the heading ends with the not-compatible text and
        // the calibration dialog is never shown.
        sensors.setForceListenersToFail(true);
        MainActivity activity = openCompassTab();
        String heading = ((TextView) activity.findViewById(R.id.tvHeading)).getText().toString();
        assertTrue(heading, heading.endsWith(app.getString(R.string.not_compatible)));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
