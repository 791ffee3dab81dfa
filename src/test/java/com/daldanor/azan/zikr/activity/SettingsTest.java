/*
 * Drives SettingsActivity and its preference fragments as a user would. It opens fragments through
 * EXTRA_SHOW_FRAGMENT, taps preferences with performClick, picks rows in MaterialDialog lists and
 * presses dialog buttons. It then checks saved preferences, started activities and services, and
 * JobManager requests counted by tag. Helpers idle the main looper after each action, so dialogs
 * and their callbacks finish before assertions run. Location is saved as raw long bits of doubles,
 * matching how the app reads it.
 */
package com.daldanor.azan.zikr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.service.ConstNotificationService;
import com.daldanor.azan.zikr.utils.AzanHelper;
import com.daldanor.azan.zikr.utils.Zikr_font_size_dialog;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;

/** The settings screens, opened and tapped as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by open() or by a test, and used by shownDialog and for string look-ups.
     */
    private SettingsActivity activity;

    @Before
    public void playableSounds() {
        // ShadowMediaPlayer prepares only sources it has info for, so a provider that answers
        // every source lets any sound preview play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * EXTRA_SHOW_FRAGMENT makes PreferenceActivity show that fragment directly instead of the
     * headers, so the first fragment in the manager is the requested one.
     */
    private PreferenceFragment open(Class<?> fragment) {
        Intent intent = new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    private static void tap(PreferenceFragment fragment, String key) {
        // performClick with the screen runs the normal click path. A checkbox toggles and its
        // listeners fire. idle() then lets any dialog show.
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MaterialDialog dialog() {
        // The cast assumes the latest dialog is a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** A tap on row i of a list dialog. */
    private static void pick(MaterialDialog dialog, int i) {
        // Like a list row, the dialog's list has holders only after layout. A 1000×5000 layout
        // gives every row used here a holder.
        RecyclerView list = dialog.getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void ok(MaterialDialog dialog) {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next activity start recorded for the application, removing it from the queue.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static int jobs(String tag) {
        return JobManager.instance().getAllJobRequestsForTag(tag).size();
    }

    private void saveMecca() {
        // Mecca with a UTC+3 offset, in the same raw-bits form the app reads.
        prefs.edit().putLong("latitude", Double.doubleToRawLongBits(21.4225))
                .putLong("longitude", Double.doubleToRawLongBits(39.8262))
                .putLong("timezone", Double.doubleToRawLongBits(3)).commit();
    }

    @Test
    public void headersOpenTheirScreensAndUpFinishes() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListAdapter headers = activity.getListAdapter();
        // There are 11 headers. Index 0 opens the location fragment, 8 starts AudioLibrary, 9 is
        // the language choice and 10 starts the about screen.
        assertEquals(11, headers.getCount());
        activity.onHeaderClick((PreferenceActivity.Header) headers.getItem(0), 0);
        // Draining the looper lets the fragment transaction started by the header click complete.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().getFragments().get(0)
                instanceof SettingsActivity.locationPreferenceFragment);
        activity.onHeaderClick((PreferenceActivity.Header) headers.getItem(8), 8);
        assertEquals(AudioLibrary.class.getName(), started().getComponent().getClassName());
        activity.onHeaderClick((PreferenceActivity.Header) headers.getItem(10), 10);
        assertEquals(about.class.getName(), started().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void englishIsStoredAndTheScreenRestarts() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.onHeaderClick((PreferenceActivity.Header) activity.getListAdapter().getItem(9), 9);
        // Row 1 of the language dialog stores "en". The screen then finishes and starts itself
        // again so the language takes effect.
        pick(dialog(), 1);
        assertEquals("en", prefs.getString("Locale.Helper.Selected.Language", null));
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void autoLocationJobFollowsTheIntervalAndTheBox() {
        PreferenceFragment fragment = open(SettingsActivity.locationPreferenceFragment.class);
        ListPreference interval = (ListPreference) fragment.findPreference("location_change_time");
        // The change listener is called directly. For value "1" it schedules one job with a
        // 600000–800000 ms window that needs a connected network.
        assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "1"));
        JobRequest job = JobManager.instance().getAllJobRequestsForTag("location_tag").iterator().next();
        assertEquals(600000, job.getStartMs());
        assertEquals(800000, job.getEndMs());
        assertEquals(JobRequest.NetworkType.CONNECTED, job.requiredNetworkType());

        CheckBoxPreference auto = (CheckBoxPreference) fragment.findPreference("location_auto_change");
        // The box is set on first, so the tap turns it off and cancels the job.
        auto.setChecked(true);
        tap(fragment, "location_auto_change");
        assertEquals(0, jobs("location_tag"));
        // on again, but this device has no Play services: the box stays off, the install dialog shows
        tap(fragment, "location_auto_change");
        assertFalse(auto.isChecked());
        assertFalse(interval.isEnabled());
        // The box is reverted and the interval disabled, and the dialog shown is the Play services
        // download one.
        assertEquals(activity.getString(R.string.download_play_service_title),
                dialog().getTitleView().getText().toString());
    }

    @Test
    public void detectNowChecksNetworkThenPlayServices() {
        PreferenceFragment fragment = open(SettingsActivity.locationPreferenceFragment.class);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Offline, detection stops at the no_connection toast. With the network restored, it goes
        // on to the Play services check, which fails here, so the download dialog shows.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(fragment, "location_from_net");
        assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        tap(fragment, "location_from_net");
        assertEquals(activity.getString(R.string.download_play_service_title),
                dialog().getTitleView().getText().toString());
    }

    @Test
    public void manualLocationAndCityNameEdit() {
        // The saved city name prefills the edit dialog, and OK saves the edited text.
        prefs.edit().putString("cityName", "Cairo").commit();
        PreferenceFragment fragment = open(SettingsActivity.locationPreferenceFragment.class);
        tap(fragment, "location_manual");
        assertEquals(Manual_Location.class.getName(), started().getComponent().getClassName());
        tap(fragment, "change_city_manual");
        MaterialDialog dialog = dialog();
        assertEquals("Cairo", dialog.getInputEditText().getText().toString());
        dialog.getInputEditText().setText("Giza");
        ok(dialog);
        assertEquals("Giza", prefs.getString("cityName", null));
    }

    @Test
    public void calculationSummariesAndDaylightSavingTimezone() {
        saveMecca();
        // The method is saved before opening, so its summary is already set when the fragment is
        // created.
        prefs.edit().putString("prayer_calculate_way", "1").commit();
        PreferenceFragment fragment = open(SettingsActivity.prayer_timesPreferenceFragment.class);
        ListPreference way = (ListPreference) fragment.findPreference("prayer_calculate_way");
        // The summary is the entry label matching value "1".
        assertEquals(way.getEntries()[way.findIndexOfValue("1")], way.getSummary());
        ListPreference saving = (ListPreference) fragment.findPreference("daylight_saving");
        // The listener is called directly; it must return true for the value to be accepted.
        assertTrue(saving.getOnPreferenceChangeListener().onPreferenceChange(saving, "2"));
        // Mecca keeps UTC+3 all year; "2" adds an hour outside DST
        assertEquals(4.0, Double.longBitsToDouble(prefs.getLong("timezone", 0)), 0);
        assertEquals(saving.getEntries()[saving.findIndexOfValue("2")], saving.getSummary());
    }

    @Test
    public void daylightSavingKeepsAHalfHourZone() {
        // Only coordinates are saved; no timezone is stored before the change.
        prefs.edit().putLong("latitude", Double.doubleToRawLongBits(28.6139))
                .putLong("longitude", Double.doubleToRawLongBits(77.209)).commit(); // New Delhi
        ListPreference saving = (ListPreference) open(SettingsActivity.prayer_timesPreferenceFragment.class)
                .findPreference("daylight_saving");
        assertTrue(saving.getOnPreferenceChangeListener().onPreferenceChange(saving, "1"));
        // The stored offset is 5.5, so the half hour is kept through the change.
        assertEquals(5.5, Double.longBitsToDouble(prefs.getLong("timezone", 0)), 0);
    }

    @Test
    public void soundSwitches() {
        PreferenceFragment fragment = open(SettingsActivity.soundPreferenceFragment.class);
        // The first tap starts ConstNotificationService with START_WITH_TICK, and the second stops
        // it.
        tap(fragment, "const_notification");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ConstNotificationService.class.getName(), service.getComponent().getClassName());
        assertEquals("START_WITH_TICK", service.getAction());
        tap(fragment, "const_notification");
        assertEquals(ConstNotificationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // After the tap, azan_sound is disabled. Enabling eqama enables both its sound and its
        // delay.
        tap(fragment, "one_azan_sound");
        assertFalse(fragment.findPreference("azan_sound").isEnabled());
        tap(fragment, "eqama_enable");
        assertTrue(fragment.findPreference("eqama_sound").isEnabled());
        assertTrue(fragment.findPreference("eqama_delay").isEnabled());
        // Muting disables every key in the list. The key is passed as the assertion message, so a
        // failure names the preference.
        tap(fragment, "play_sound_mute");
        for (String key : ("play_sound_in_silent phone_flip azan_animation_active before_azan_delay"
                + " fajr_azan_sound dhuhr_azan_sound asr_azan_sound maghrib_azan_sound isha_azan_sound"
                + " before_azan before_azan_list after_azan after_azan_list one_azan_sound azan_sound"
                + " azan_sound_level sunrise_sound").split(" ")) {
            assertFalse(key, fragment.findPreference(key).isEnabled());
        }
    }

    @Test
    public void soundChooserStoresThePickAndRowZeroOpensThePicker() throws Exception {
        File audio = new File(app.getFilesDir(), "audio");
        audio.mkdirs();
        // A downloaded file is added after the built-in sounds, so the dialog has one extra row at
        // index statics.
        new File(audio, "mine.mp3").createNewFile();
        SettingsActivity.soundPreferenceFragment fragment = (SettingsActivity.soundPreferenceFragment)
                open(SettingsActivity.soundPreferenceFragment.class);
        tap(fragment, "after_azan_list");
        MaterialDialog dialog = dialog();
        int statics = app.getResources().getStringArray(R.array.after_azan_list).length;
        assertEquals(statics + 1, dialog.getItems().size());
        pick(dialog, statics);
        // Picking a row plays a preview on the fragment's mediaPlayer; OK stops it and sets the
        // field to null.
        assertTrue(fragment.mediaPlayer.isPlaying());
        ok(dialog);
        assertNull(fragment.mediaPlayer);
        // The picked index and the file's path are saved under after_azan keys.
        assertEquals(statics, prefs.getInt("after_azan_sound_selected", -1));
        assertEquals(new File(audio, "mine.mp3").getPath(), prefs.getString("after_azan_sound_selected_file", null));

        tap(fragment, "fajr_azan_sound");
        dialog = dialog();
        pick(dialog, 2);
        ok(dialog);
        // Built-in row 2 saves a sound name, "basit", not a file path.
        assertEquals("basit", prefs.getString("fajr_azan_sound_selected_file", null));

        // With storage permission granted, row 0 opens the file picker, tagged with the preference
        // it picks for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(fragment, "sunrise_sound");
        pick(dialog(), 0);
        assertEquals("sunrise", started().getStringExtra("tag"));
    }

    @Test
    public void pickedFileIsStoredForItsTag() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File song = new File(Environment.getExternalStorageDirectory(), "song.mp3");
        song.getParentFile().mkdirs();
        song.createNewFile();
        FileDialogActivity picker = Robolectric.buildActivity(FileDialogActivity.class,
                new Intent(app, FileDialogActivity.class).putExtra("tag", "madfa3")).setup().get();
        MaterialDialog dialog = dialog();
        // The row is found by name, because the picker lists other entries before and among the
        // files.
        pick(dialog, dialog.getItems().indexOf("song.mp3"));
        // Saved keys are prefixed with the tag: index 0, type 1 and the file's path. The file name
        // is shown as a toast.
        assertEquals(0, prefs.getInt("madfa3_sound_selected", -1));
        assertEquals(1, prefs.getInt("madfa3_sound_type", -1));
        assertEquals(song.getPath(), prefs.getString("madfa3_sound_selected_file", null));
        assertEquals("song.mp3", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());

        picker = Robolectric.buildActivity(FileDialogActivity.class,
                new Intent(app, FileDialogActivity.class).putExtra("tag", "eqama")).setup().get();
        // Cancelling the dialog finishes the picker without saving anything.
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void beforeAzanReminderIsRescheduledAndCancelled() {
        saveMecca();
        // The location and the switch are saved first, so changing the delay schedules exactly one
        // before_azan_tag job.
        prefs.edit().putBoolean("before_azan", true).commit();
        PreferenceFragment fragment = open(SettingsActivity.soundPreferenceFragment.class);
        ListPreference delay = (ListPreference) fragment.findPreference("before_azan_delay");
        assertTrue(delay.getOnPreferenceChangeListener().onPreferenceChange(delay, "30"));
        assertEquals(1, jobs("before_azan_tag"));
        // Turning the switch off cancels that job.
        tap(fragment, "before_azan");
        assertEquals(0, jobs("before_azan_tag"));
    }

    @Test
    public void azanAnimationPreview() {
        prefs.edit().putString("cityName", "Mecca").commit();
        PreferenceFragment fragment = open(SettingsActivity.soundPreferenceFragment.class);
        // The preview starts AzanActivity in a new task with test_play set. Its scroll text is the
        // asr string, then prayer_city_time, then the saved city.
        tap(fragment, "azan_animation");
        Intent intent = started();
        assertEquals(AzanActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(intent.getBooleanExtra("test_play", false));
        assertEquals(activity.getString(R.string.asr_alarm) + " " + activity.getString(R.string.prayer_city_time)
                + " Mecca", intent.getStringExtra("scroll_text"));
    }

    @Test
    public void ramadanOpensTheTimetable() {
        tap(open(SettingsActivity.ramadan_settingPreferenceFragment.class), "emsaket_ramadan");
        assertEquals(EmsaketRamadan.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void madfa3ChooserStoresTheCannon() {
        PreferenceFragment fragment = open(SettingsActivity.madfa3_settingPreferenceFragment.class);
        tap(fragment, "madfa3_sound");
        MaterialDialog dialog = dialog();
        // Row 1 plays a preview. OK saves index 1, type 3 and the sound name "madfa3_cannon".
        pick(dialog, 1);
        assertTrue(((SettingsActivity.madfa3_settingPreferenceFragment) fragment).mediaPlayer.isPlaying());
        ok(dialog);
        assertEquals(1, prefs.getInt("madfa3_sound_selected", -1));
        assertEquals(3, prefs.getInt("madfa3_sound_type", -1));
        assertEquals("madfa3_cannon", prefs.getString("madfa3_sound_selected_file", null));
    }

    @Test
    public void msharatyAlarmFollowsTheBoxAndTheTime() {
        PreferenceFragment fragment = open(SettingsActivity.msharaty_settingPreferenceFragment.class);
        // Turning the alarm on schedules one msharaty_tag job; turning it off below cancels it.
        tap(fragment, "msharaty_enable");
        assertEquals(1, jobs("msharaty_tag"));
        tap(fragment, "msharaty_time");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Saves hour 4 and minute 30, and the summary reads "4:30" with no zero before the hour.
        picker.updateTime(4, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(4, prefs.getInt("mshraty_time_hour", -1));
        assertEquals(30, prefs.getInt("mshraty_time_minute", -1));
        assertEquals("4:30", fragment.findPreference("msharaty_time").getSummary());
        // The alarm's delay runs to the next 4:30. At 10:00, today's 4:30 has passed, so the
        // target is tomorrow: 18.5 h, or 66600000 ms. The 60000 ms tolerance covers the time
        // between scheduling and this line.
        LocalDateTime now = LocalDateTime.now(), at = now.with(LocalTime.of(4, 30));
        long expected = Duration.between(now, at.isAfter(now) ? at : at.plusDays(1)).toMillis();
        long start = JobManager.instance().getAllJobRequestsForTag("msharaty_tag").iterator().next().getStartMs();
        assertEquals(expected, start, 60000);
        tap(fragment, "msharaty_enable");
        assertEquals(0, jobs("msharaty_tag"));
    }

    @Test
    public void silentAfterAzan() {
        // A silent_tag job is scheduled and the box is saved on, so the first tap turns it off and
        // must cancel the job.
        AzanHelper.scheduleAlarm("silent_tag", 60000);
        prefs.edit().putBoolean("silent_after_azan_active", true).commit();
        PreferenceFragment fragment = open(SettingsActivity.silentPreferenceFragment.class);
        CheckBoxPreference active = (CheckBoxPreference) fragment.findPreference("silent_after_azan_active");
        tap(fragment, "silent_after_azan_active");
        assertEquals(0, jobs("silent_tag"));
        // on, without Do Not Disturb access: the box stays off and the dialog leads to the access screen
        tap(fragment, "silent_after_azan_active");
        assertFalse(active.isChecked());
        // OK in the access dialog opens the notification policy access settings.
        ok(dialog());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started().getAction());

        tap(fragment, "fajr_silent_setting");
        MaterialDialog dialog = dialog();
        ((SeekBar) dialog.getCustomView().findViewById(R.id.start_silent_seekbar)).setProgress(40);
        ok(dialog);
        assertEquals(40, prefs.getInt("fajr_silent_on_time", -1));
        assertEquals(40, prefs.getInt("fajr_silent_off_time", -1));
    }

    @Test
    public void zikrFontSize() {
        tap(open(SettingsActivity.zikr_settingPreferenceFragment.class), "zikr_font_size");
        // The font dialog is a DialogFragment found by its tag.
        Zikr_font_size_dialog size = (Zikr_font_size_dialog)
                activity.getFragmentManager().findFragmentByTag("Zikr_font_size_dialog");
        AlertDialog dialog = (AlertDialog) size.getDialog();
        SeekBar bar = dialog.findViewById(R.id.font_seekBar);
        bar.setProgress(25);
        // onStopTrackingTouch is called by hand, since setProgress alone is not a drag. Progress
        // 25 is saved as is, and the font size saved is 30.
        size.onStopTrackingTouch(bar);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, prefs.getInt("zikr_font_size", -1));
        assertEquals(25, prefs.getInt("zikr_font_size_progress", -1));
    }

    /** A press of a D-pad arrow on a focused bar, which moves it without any drag. */
    private static void arrow(SeekBar bar, int keyCode) {
        // The key event moves the bar by its key step and reports the change as from the user.
        bar.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog shownDialog(String tag) {
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test // Bars moved by keys save what they show
    public void soundLevelAndManualTimesMovedByKeys() {
        // One left press changes the shown level to 95, and OK saves 95 as the progress.
        tap(open(SettingsActivity.soundPreferenceFragment.class), "azan_sound_level");
        AlertDialog level = shownDialog("Azan_sound_level_dialog");
        arrow(level.findViewById(R.id.sound_seekBar), KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("95", ((TextView) level.findViewById(R.id.sound_level_text)).getText().toString());
        level.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(95, prefs.getInt("sound_seekBar_progress", -1));

        tap(open(SettingsActivity.prayer_timesPreferenceFragment.class), "manual_prayer_time");
        AlertDialog manual = shownDialog("Manual_prayer_time_dialog");
        SeekBar fajr = manual.findViewById(R.id.fajr_manual_seekBar);
        // Two right presses make the Fajr text show 12. OK saves progress 72 and fine tune 12, so
        // the saved progress is 60 above the shown value.
        arrow(fajr, KeyEvent.KEYCODE_DPAD_RIGHT);
        arrow(fajr, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("12", ((TextView) manual.findViewById(R.id.fajr_seekbar_manual_changes)).getText().toString());
        manual.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(72, prefs.getInt("fajr_manual_seekBar_progress", -1));
        assertEquals(12, prefs.getInt("fajr_final_tune", -1));
    }
}
