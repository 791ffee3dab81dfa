/*
 * Follows each timed job of the app from android-job request to the started service and on to its
 * effects: sounds handed to ShadowMediaPlayer, foreground notifications, screens started, ringer
 * and volume changes, and the job it schedules next. Each test seeds Mecca's location and time
 * zone, schedules alarms, runs one stored request the way the platform job service would, and then
 * starts the service from the intent that run produced. prayerIn moves the saved time zone so that
 * a chosen prayer falls a set number of minutes from the real clock, which lets windowed behaviour
 * be tested. Every data source the media player is given is appended to a shared list, and each
 * clip lasts one second of looper time.
 */
package com.daldanor.azan.zikr.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.AzanActivity;
import com.daldanor.azan.zikr.service.BeforeAzanService;
import com.daldanor.azan.zikr.service.EqamaService;
import com.daldanor.azan.zikr.service.MsharatyService;
import com.daldanor.azan.zikr.service.PrayerService;
import com.daldanor.azan.zikr.service.ResetService;
import com.daldanor.azan.zikr.service.SilentService;
import com.daldanor.azan.zikr.utils.AzanHelper;
import com.daldanor.azan.zikr.utils.StorageMode;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The timed jobs: job tag → job run → service → what it plays, posts or schedules. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default preferences read by the scheduler and the services; tests write their options here
     * before scheduling.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Every data source passed to a media player, in the order given.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() {
        JobManager.instance().cancelAll(); // the job manager outlives each test's application
        prefs.edit().putLong("latitude", Double.doubleToRawLongBits(21.4225)) // Mecca
                .putLong("longitude", Double.doubleToRawLongBits(39.8262))
                .putLong("timezone", Double.doubleToRawLongBits(3)).commit();
        // Each source is recorded and reported as 1000 ms long with no preparation delay, so a
        // clip finishes only after a second of looper time passes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    /** Shifts the saved time zone so that prayer slot `slot` is `minutes` from now (negative: ago), ±1 min. */
    private void prayerIn(int slot, int minutes) {
        // Resets the time zone to 3 first so the prayer times read next are always Mecca's
        // unshifted times and repeated calls do not compound.
        prefs.edit().putLong("timezone", Double.doubleToRawLongBits(3)).commit();
        String[] time = AzanHelper.getPrayerTimes(app).get(slot).split(":");
        Calendar now = Calendar.getInstance();
        // Shift in minutes from the prayer's time to now plus `minutes`; for example, at 10:00
        // (600) with minutes 10 and Dhuhr at 12:20 (740), the shift is 600 + 10 - 740 = -130.
        int shift = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + minutes
                - Integer.parseInt(time[0]) * 60 - Integer.parseInt(time[1]);
        // Dividing by 60.0 keeps fractional hours, so -130 minutes gives a zone of 3 - 2.1667,
        // which puts Dhuhr at 10:10.
        prefs.edit().putLong("timezone", Double.doubleToRawLongBits(3 + shift / 60.0)).commit();
    }

    /** Runs the scheduled job of `tag` as android-job's platform service does; returns the service it started. */
    private Intent runJob(String tag) {
        // The job runs with a set-up PlatformJobService as its context and the id of the tag's one
        // stored request, as the platform service would.
        JobProxy.Common common = new JobProxy.Common(Robolectric.setupService(PlatformJobService.class),
                new JobCat(tag), scheduled(tag).getJobId());
        // Clears earlier starts so the intent returned below is the one this run started.
        shadowOf(app).clearStartedServices();
        // A run that does not report SUCCESS fails the test here, before any service is examined.
        assertEquals(Job.Result.SUCCESS, common.executeJobRequest(common.getPendingRequest(true, true), null));
        return shadowOf(app).getNextStartedService();
    }

    private static <T extends Service> T start(Class<T> type, Intent intent) {
        // create then startCommand with flags 0 and start id 1 sends the intent through
        // onStartCommand; idling afterwards runs work the service posted, without advancing time.
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Resource URI by raw name, for sounds the test expects to be addressed by name.
     */
    private static DataSource raw(String name) {
        return toDataSource("android.resource://com.daldanor.azan.zikr/raw/" + name);
    }

    /**
     * Resource URI by numeric id, for sounds the test expects to be addressed by R.raw id; the two
     * forms are different data sources.
     */
    private static DataSource raw(int id) {
        return toDataSource("android.resource://com.daldanor.azan.zikr/" + id);
    }

    private static JobRequest scheduled(String tag) {
        // The first stored request for the tag; throws if none is scheduled.
        return JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
    }

    private static int count(String tag) {
        return JobManager.instance().getAllJobRequestsForTag(tag).size();
    }

    @Test
    public void prayerJobsStartTheAzanAndReArm() {
        AzanHelper.scheduleAllPrayerAlarms(app);
        // Each row holds the tag, the expected prayer_name extra and the slot in getPrayerTimes
        // whose time the prayer_time extra must carry.
        String[][] jobs = {{"fajr_tag", "fajr", "0"}, {"duhr_tag", "duhr", "2"}, {"asr_tag", "asr", "3"},
                {"maghrib_tag", "maghrib", "5"}, {"isha_tag", "isha", "6"}};
        Intent fajr = null;
        for (String[] job : jobs) {
            Intent service = runJob(job[0]);
            assertEquals(job[1], service.getStringExtra("prayer_name"));
            assertEquals(AzanHelper.formatTime(AzanHelper.getPrayerTimes(app).get(Integer.parseInt(job[2])),
                    true, false), service.getStringExtra("prayer_time"));
            // After its run each job has re-armed itself exactly once.
            assertEquals(1, count(job[0]));
            // Keeps the Fajr intent, the first row, to start the service with below.
            if (fajr == null)
                fajr = service;
        }

        prefs.edit().putBoolean("azan_animation_active", true).commit();
        PrayerService service = start(PrayerService.class, fajr);
        // The prayer service goes foreground with notification id 100.
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(Arrays.asList(raw("nasser")), played); // default choice 4
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AzanActivity.class.getName(), screen.getComponent().getClassName());
        // The azan screen receives the breakpoint array that belongs to the sound it plays.
        assertArrayEquals(app.getResources().getStringArray(R.array.nasser_breakpoints),
                screen.getStringArrayExtra("breakpoints"));
    }

    @Test
    public void muteModeOnlyPostsTheNotification() {
        prefs.edit().putBoolean("play_sound_mute", true).putBoolean("azan_animation_active", true).commit();
        AzanHelper.scheduleAllPrayerAlarms(app);
        // Isha's intent reaches the service while the mute flag is set.
        PrayerService service = start(PrayerService.class, runJob("isha_tag"));
        // Mute mode plays nothing and starts no azan screen even though the animation option is
        // on.
        assertTrue(played.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // on API 26+ the "Azan" channel decides the sound (GAPS d); the notification is what remains
        assertNotNull(shadowOf(manager).getNotification(100));
        // With nothing to play, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void maghribPlaysTheChosenMadfa3FileFirst() throws Exception {
        // Temporary files stand in for user-picked sounds, since only the path reaches the player.
        File madfa3 = File.createTempFile("madfa3", ".mp3");
        File afterAzan = File.createTempFile("after", ".mp3");
        madfa3.deleteOnExit();
        afterAzan.deleteOnExit();
        prefs.edit().putBoolean("madfa3_enable", true).putInt("madfa3_sound_selected", 0)
                .putString("madfa3_sound_selected_file", madfa3.getPath())
                .putString("after_azan_sound_selected_file", afterAzan.getPath()).commit();
        AzanHelper.scheduleAllPrayerAlarms(app);
        start(PrayerService.class, runJob("maghrib_tag"));
        // Only the madfa3 file is recorded, because no looper time passes for it to finish and the
        // next sound to start.
        assertEquals(Arrays.asList(toDataSource(madfa3.getPath())), played);
    }

    @Test
    public void maghribStopsAfterTheMadfa3WhenTheAzanFileIsMissing() {
        prefs.edit().putBoolean("madfa3_enable", true).putInt("one_azan_sound_selected", 0)
                .putString("one_azan_sound_selected_file", new File(app.getCacheDir(), "gone.mp3").getPath()).commit();
        AzanHelper.scheduleAllPrayerAlarms(app);
        PrayerService service = start(PrayerService.class, runJob("maghrib_tag"));
        assertEquals(1, played.size()); // the bundled madfa3
        // Advancing three seconds lets the one-second madfa3 clip finish; with the azan file
        // missing, nothing else plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, played.size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sunrisePlaysItsToneWithoutAzanScreen() {
        prefs.edit().putInt("sunrise_sound_selected", 2).putBoolean("azan_animation_active", true).commit();
        AzanHelper.scheduleAllPrayerAlarms(app);
        // The sunrise job marks its intent with the "sunrise" extra, which the prayer service uses
        // to play a tone instead of the azan.
        Intent intent = runJob("sunrise_tag");
        assertTrue(intent.getBooleanExtra("sunrise", false));
        PrayerService service = start(PrayerService.class, intent);
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        // The test expects sunrise choice 2 to play the sunrise_tone clip, with no azan screen
        // even though the animation option is on.
        assertEquals(Arrays.asList(raw("sunrise_tone")), played);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, count("sunrise_tag"));
    }

    @Test
    public void beforeAzanPlaysTheClipOfTheComingPrayerAndReArms() {
        prefs.edit().putBoolean("before_azan", true).commit();
        prayerIn(2, 10); // Dhuhr in 10 minutes, within the default 15
        AzanHelper.scheduleAllPrayerAlarms(app);
        BeforeAzanService service = start(BeforeAzanService.class, runJob("before_azan_tag"));
        // The before-azan service uses foreground id 79 and plays the clip for the coming prayer,
        // Dhuhr here.
        assertEquals(79, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(Arrays.asList(raw(R.raw.zohrsoon)), played);
        // re-armed for Asr minus 15 minutes
        long asr = AzanHelper.getMillisUntilPrayers(app, -1).get(3);
        // A 5-second tolerance allows for the time between re-arming and this check.
        assertEquals(asr - 15 * 60000, scheduled("before_azan_tag").getStartMs(), 5000);
    }

    @Test
    public void beforeAzanStaysQuietWhenThePrayerIsFarOrTheReminderIsOff() {
        prefs.edit().putBoolean("before_azan", true).commit();
        // Dhuhr is an hour away, outside the 15-minute reminder window.
        prayerIn(2, 60);
        AzanHelper.scheduleAllPrayerAlarms(app);
        BeforeAzanService service = start(BeforeAzanService.class, runJob("before_azan_tag"));
        assertTrue(played.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Even when it stays silent, the service keeps the reminder armed.
        assertEquals(1, count("before_azan_tag"));

        prefs.edit().putBoolean("before_azan", false).commit();
        // Runs the request re-armed above, now with the reminder switched off.
        service = start(BeforeAzanService.class, runJob("before_azan_tag"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // With the reminder off, no new request is armed and the tag has none left.
        assertEquals(0, count("before_azan_tag"));
        assertTrue(played.isEmpty());
    }

    @Test
    public void eqamaPlaysOnlyWithinItsWindowAfterThePrayer() {
        // With eqama on, the Dhuhr azan arms the eqama job.
        prefs.edit().putBoolean("eqama_enable", true).commit();
        prayerIn(2, -2); // Dhuhr 2 minutes ago
        AzanHelper.scheduleAllPrayerAlarms(app);
        start(PrayerService.class, runJob("duhr_tag"));
        // The tolerance of two minutes covers the ±1 minute of prayerIn and the run time: 15 - 2 =
        // 13 minutes.
        assertEquals(13 * 60000, scheduled("eqama_tag").getStartMs(), 120000); // eqama_delay 15
        // Clears the azan played by the Dhuhr service so only the eqama sound is checked.
        played.clear();
        EqamaService service = start(EqamaService.class, runJob("eqama_tag"));
        // The eqama service goes foreground with id 68 and plays the bundled e1_hosary clip.
        assertEquals(68, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(Arrays.asList(raw(R.raw.e1_hosary)), played);

        prayerIn(2, -30); // past the 15 + 5 minute window
        // Arms eqama directly, one second away and for prayer 2, so the request exists without
        // running the azan again.
        AzanHelper.scheduleAlarmWithPrayerNum("eqama_tag", 1000, 2);
        played.clear();
        service = start(EqamaService.class, runJob("eqama_tag"));
        assertTrue(played.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void eqamaFileThatCannotBeDecodedStopsAndRestoresTheVolume() throws Exception {
        File sound = File.createTempFile("eqama", ".mp3");
        sound.deleteOnExit();
        // Setting this file as a source makes the shadow player throw IOException, as if the file
        // could not be decoded.
        ShadowMediaPlayer.addException(toDataSource(sound.getPath()), new IOException("not audio"));
        prefs.edit().putInt("eqama_sound_type", StorageMode.EXTERNAL.getCode())
                .putString("eqama_sound_selected_file", sound.getPath()).commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Sets music volume to 3 before the run so the test can check it is 3 again once the
        // service gives up.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        prayerIn(2, -2);
        AzanHelper.scheduleAlarmWithPrayerNum("eqama_tag", 1000, 2);
        EqamaService service = start(EqamaService.class, runJob("eqama_tag"));
        // The failed file ends the service rather than leaving it running.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void silentWindowSilencesThenRestoresTheRinger() {
        // Android limits changes of ringer mode without notification policy access; granting it
        // lets the silent service set the ringer to silent.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        prefs.edit().putBoolean("silent_after_azan_active", true).commit();
        prayerIn(2, -2);
        AzanHelper.scheduleAllPrayerAlarms(app);
        // The Dhuhr azan, with the silent option on, arms the silent_tag job.
        start(PrayerService.class, runJob("duhr_tag"));

        Intent silence = runJob("silent_tag"); // armed by the azan
        // The first silent run carries silent_state true and switches the ringer to silent.
        assertTrue(silence.getBooleanExtra("silent_state", false));
        start(SilentService.class, silence);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        Intent restore = runJob("silent_tag"); // armed by the silent service
        // The restoring run names the prayer it belongs to and sets the ringer back to normal.
        assertEquals("duhr", restore.getStringExtra("pray_name"));
        start(SilentService.class, restore);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void resetJobReschedulesTheDayAndReArmsAtMidnight() {
        // Arms the daily reset, then runs it once; the run re-arms it for the next midnight.
        ResetJob.scheduleDaily();
        Intent intent = runJob("reset_tag");
        // Next local midnight on the real clock; milliseconds are not cleared, which the tolerance
        // covers.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // 61 seconds of tolerance absorbs the unset milliseconds and the time between re-arming
        // and this check.
        assertEquals(midnight.getTimeInMillis() - System.currentTimeMillis(),
                scheduled("reset_tag").getStartMs(), 61000);

        ResetService service = start(ResetService.class, intent);
        // The reset service goes foreground with id 89, reschedules each of the six prayer alarms
        // once, then stops itself.
        assertEquals(89, shadowOf(service).getLastForegroundNotificationId());
        for (String tag : new String[]{"fajr_tag", "sunrise_tag", "duhr_tag", "asr_tag", "maghrib_tag", "isha_tag"})
            assertEquals(tag, 1, count(tag));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void msharatyPlaysItsCountAndReArms() {
        // The retry count is stored as a string; "2" is expected to play the alarm twice.
        prefs.edit().putBoolean("msharaty_enable", true).putString("msharaty_retry_count", "2").commit();
        AzanHelper.scheduleAllPrayerAlarms(app);
        MsharatyService service = start(MsharatyService.class, runJob("msharaty_tag"));
        assertEquals(97, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(1, count("msharaty_tag"));
        // Three seconds cover two one-second clips played in turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Both plays use the same msharaty_alarm resource, addressed by name.
        assertEquals(Arrays.asList(raw("msharaty_alarm"), raw("msharaty_alarm")), played);
        assertTrue(shadowOf(service).isStoppedBySelf());

        played.clear();
        prefs.edit().putBoolean("msharaty_enable", false).commit(); // turned off once re-armed
        // Runs the request armed by the first run, now with msharaty switched off.
        service = start(MsharatyService.class, runJob("msharaty_tag"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(played.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
