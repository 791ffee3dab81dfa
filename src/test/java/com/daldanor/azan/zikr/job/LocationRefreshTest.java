/*
 * Tests the periodic location refresh: the app's job creator makes the job for location_tag,
 * running it starts LocationService, and the service saves the new coordinates and city name. Play
 * Services calls are replaced by the configured shadows, whose last known location a test can set,
 * and a stub server rule is set up once for the class. One test grants location permissions and
 * supplies a Cairo fix, then waits for the city name to be saved; the other runs with no
 * permission and then with no network.
 */
package com.daldanor.azan.zikr.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.daldanor.azan.zikr.PlayServicesShadows;
import com.daldanor.azan.zikr.StubServerRule;
import com.daldanor.azan.zikr.service.LocationService;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;


/** Location refresh: job location_tag → LocationService → location and city name saved. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadows.SettingsOk.class, PlayServicesShadows.LastLocation.class})
public class LocationRefreshTest {

    @ClassRule
    public static final StubServerRule server = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Runs the job the creator makes for location_tag; returns the service it started, if any. */
    private Intent runLocationJob() throws Exception {
        // The job comes from the app's own creator, so the tag-to-job mapping is tested as well.
        Job job = new AzanJobCreator().create("location_tag");
        // setContext is not public, so reflection gives the job the application context, as the
        // job manager would before a run.
        Method setContext = Job.class.getDeclaredMethod("setContext", Context.class);
        setContext.setAccessible(true);
        setContext.invoke(job, app);
        // Null parameters: the test relies on this job's run not reading them.
        assertEquals(Job.Result.SUCCESS, ((LocationJob) job).onRunJob(null));
        // Returns null when the run started no service.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void savesTheFixAndTheCityNameAndRearms() throws Exception {
        prefs.edit().putBoolean("location_auto_change", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The shadow's last known location is the fix the service will read.
        PlayServicesShadows.LastLocation.location = new Location("fused");
        PlayServicesShadows.LastLocation.location.setLatitude(30.0444); // Cairo
        PlayServicesShadows.LastLocation.location.setLongitude(31.2357);

        Intent service = runLocationJob();
        // The job re-arms itself once while starting the service.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("location_tag").size());
        ServiceController<LocationService> controller =
                Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        // The city name is resolved away from the main thread, so the loop sleeps real time and
        // drains the main looper, waiting at most 100 × 50 ms = 5 seconds.
        for (int i = 0; i < 100 && !prefs.contains("cityName"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Latitude is read back from its raw long bits; a delta of 0 means it must match exactly.
        assertEquals(30.0444, Double.longBitsToDouble(prefs.getLong("latitude", 0)), 0);
        assertEquals("Egypt, Cairo", prefs.getString("cityName", null));
        // the lookup outlasted the one-minute wake lock: destroying it is no crash
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        controller.destroy();
    }

    @Test
    public void noPermissionOrNoNetworkNoFix() throws Exception {
        // No location permission has been granted in this test.
        LocationService service = Robolectric.buildService(LocationService.class, runLocationJob())
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Without permission nothing is saved and the service stops itself.
        assertFalse(prefs.contains("latitude"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // With no active network the job starts no service at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(runLocationJob());
    }
}
