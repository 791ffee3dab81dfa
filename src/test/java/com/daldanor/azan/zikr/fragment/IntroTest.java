/*
 * Steps through MainIntroActivity's slides and checks what each slide does: how the location slide
 * gates its auto button, the location-update flow, the manual-location result, the preferences the
 * prayer options write, and the power slide's intents. slide advances with nextSlide, idles the
 * looper, then finds the fragment by type in the fragment manager. JUnit builds a new test
 * instance per test, so each test gets a freshly set-up intro. LocationUpdates shadows the fused
 * client and keeps the one registered callback, so a test can deliver a location and see whether
 * the slide unregisters.
 */
package com.daldanor.azan.zikr.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSpinner;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daldanor.azan.zikr.PlayServicesShadows;
import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.CommonQuestions;
import com.daldanor.azan.zikr.activity.MainIntroActivity;
import com.daldanor.azan.zikr.activity.Manual_Location;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.joda.time.DateTime;
import org.joda.time.chrono.IslamicChronology;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The intro's location, prayer-option and power slides. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built in the field initializer, so the intro is set up before any test body runs.
     */
    private final MainIntroActivity intro = Robolectric.buildActivity(MainIntroActivity.class).setup().get();

    /** The slide's fragment, after moving the intro forward `steps` slides. */
    private <T extends Fragment> T slide(Class<T> type, int steps) {
        // manualLocationResultMovesOn advances 1 step and then expects the pager at 1 or 2, so
        // steps map directly to pager positions there.
        for (int i = 0; i < steps; i++) intro.nextSlide();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : intro.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type);
    }

    private static String latestDialogTitle() {
        // The slide's dialogs are MaterialDialogs, so the title is read from its title view.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString();
    }

    @Test
    public void autoLocationChecksNetworkPermissionAndPlayServices() {
        IntroLocation location = slide(IntroLocation.class, 0);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The real network info is kept so it can be restored; a null active network is the
        // no-connection case checked first.
        shadowOf(cm).setActiveNetworkInfo(null);
        location.getView().findViewById(R.id.auto_button).performClick();
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        location.getView().findViewById(R.id.auto_button).performClick();
        // With a network but no location permission, the slide asks for it in a dialog; after the
        // grant, the default Robolectric environment makes it show the Play Services download
        // dialog instead.
        assertEquals(app.getString(R.string.give_location_dialog_title), latestDialogTitle());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location.getView().findViewById(R.id.auto_button).performClick();
        assertEquals(app.getString(R.string.download_play_service_title), latestDialogTitle());
    }

    /** Location updates as the fused client keeps them, one callback at a time; no last location. */
    @Implements(FusedLocationProviderClient.class)
    public static class LocationUpdates {
        /**
         * Static because the test cannot reach the shadow instance; it holds whichever callback
         * was registered last.
         */
        static LocationCallback callback;

        @Implementation
        protected Task<Location> getLastLocation() {
            // A null last location means the slide must fall back to requesting updates.
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            LocationUpdates.callback = callback;
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeLocationUpdates(LocationCallback callback) {
            // Clears only when the same callback is removed, so a null here shows that the slide
            // unregistered the one it added.
            if (LocationUpdates.callback == callback) LocationUpdates.callback = null;
            return Tasks.forResult(null);
        }
    }

    @Test
    @Config(shadows = {LocationUpdates.class, PlayServicesShadows.SettingsOk.class})
    public void acceptedLocationSettingsTakeOneUpdate() {
        IntroLocation location = slide(IntroLocation.class, 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent settings = new Intent();
        // All six states set to true are serialized under the key the location settings result is
        // read from.
        SafeParcelableSerializer.serializeToIntentExtra(new LocationSettingsStates(true, true, true, true, true, true),
                settings, "com.google.android.gms.location.LOCATION_SETTINGS_STATES");
        // A RESULT_OK carrying these states acts as an accepted settings dialog, after which the
        // slide requests updates.
        location.onActivityResult(0, Activity.RESULT_OK, settings);
        assertNotNull(LocationUpdates.callback);

        // A single result ends the request: the callback is removed, and for this Location with no
        // coordinates set the slide shows error_location.
        LocationUpdates.callback.onLocationResult(LocationResult.create(Collections.singletonList(new Location("fused"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_location), ShadowToast.getTextOfLatestToast());
        assertNull(LocationUpdates.callback);
    }

    @Test
    public void manualLocationResultMovesOn() {
        IntroLocation location = slide(IntroLocation.class, 1);
        ViewPager pager = (ViewPager) location.getView().getParent();
        location.getView().findViewById(R.id.manual_button).performClick();
        // The manual button starts Manual_Location for a result.
        Intent manual = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals(Manual_Location.class.getName(), manual.getComponent().getClassName());
        // A cancelled result leaves the pager on slide 1; the RESULT_OK below moves it to 2.
        shadowOf(intro).receiveResult(manual, Activity.RESULT_CANCELED, null);
        assertEquals(1, pager.getCurrentItem());

        location.getView().findViewById(R.id.manual_button).performClick();
        shadowOf(intro).receiveResult(shadowOf(intro).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void prayerOptionsWriteTheirPrefs() {
        IntroPrayerOptions options = slide(IntroPrayerOptions.class, 2);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ((AppCompatSpinner) options.getView().findViewById(R.id.prayer_calculate_way_spinner)).setSelection(5);
        ((AppCompatSpinner) options.getView().findViewById(R.id.mzhab_way_spinner)).setSelection(1);
        ((AppCompatSpinner) options.getView().findViewById(R.id.north_country_spinner)).setSelection(0);
        // Each spinner saves its 1-based position as a string: index 5 becomes "6", 1 becomes "2",
        // 0 becomes "1"; idling lets the selection callbacks run first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6", prefs.getString("prayer_calculate_way", null));
        assertEquals("2", prefs.getString("mzhab_way", null));
        assertEquals("1", prefs.getString("north_country", null));

        SeekBar hijri = options.getView().findViewById(R.id.seekBar);
        // For progress 8 the slide stores an adjustment of 3 days and shows today plus 3 days in
        // the Islamic calendar, with the month name taken at index month minus 1.
        hijri.setProgress(8);
        // setProgress does not call onStopTrackingTouch, where the slide saves, so the listener is
        // invoked directly.
        shadowOf(hijri).getOnSeekBarChangeListener().onStopTrackingTouch(hijri);
        DateTime date = DateTime.now().plusDays(3).withChronology(IslamicChronology.getInstance());
        assertEquals(date.getDayOfMonth() + " " + app.getResources().getStringArray(R.array.hijri_months_name)
                        [date.getMonthOfYear() - 1] + " " + date.getYear(),
                ((TextView) options.getView().findViewById(R.id.hjri_date)).getText().toString());
        assertEquals(3, prefs.getInt("hijri_adjust", 0));
        assertEquals(8, prefs.getInt("hijry_adjust_progress", 0));
    }

    @Test
    public void powerSlideOpensBatterySettingsAndHelp() {
        IntroPower power = slide(IntroPower.class, 3);
        // The optimize button opens the battery-optimization settings list, and help opens
        // CommonQuestions.
        power.getView().findViewById(R.id.optimize_button).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(intro).getNextStartedActivity().getAction());
        power.getView().findViewById(R.id.help_button).performClick();
        assertEquals(CommonQuestions.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
