/*
 * Robolectric tests that drive the launch, main, intro and manual-location activities, checking
 * their effects through the default shared preferences, the database file under the files
 * directory, started intents, result codes and shown dialogs. Main-screen tests go through
 * startMain, which seeds a saved location, builds the activity with a hot_link extra and drains
 * the main looper so posted work and dialogs exist before any assertion. dialog() finds a visible
 * MaterialDialog by the text of a string resource. One stub server is shared by the whole class,
 * and the update test waits on the API client's HTTP dispatcher before it looks for a dialog.
 */
package com.daldanor.azan.zikr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.daldanor.azan.zikr.StubServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.StubServerRule;
import com.daldanor.azan.zikr.api.ApiClient;
import com.daldanor.azan.zikr.fragment.IntroLocation;
import com.daldanor.azan.zikr.fragment.IntroPower;
import com.daldanor.azan.zikr.fragment.IntroPrayerOptions;
import com.daldanor.azan.zikr.fragment.MosqueFragment;
import com.daldanor.azan.zikr.fragment.Prayer_Fragment;
import com.daldanor.azan.zikr.fragment.QiblaCompassFragment;
import com.daldanor.azan.zikr.fragment.Zikr_Fragment;
import com.evernote.android.job.JobManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;


/** Launch, home screen, start-up checks, intro slides and manual location. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A class rule, so a single stub server is started for all tests here rather than one per
     * test.
     */
    @ClassRule
    public static final StubServerRule server = new StubServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same store the activities write to, so tests both seed it and read the activities'
     * choices back from it.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private void saveLocation() {
        // Coordinates and timezone are stored as the raw long bits of doubles, so readers must use
        // Double.longBitsToDouble; timezone 3 is stored as the bits of 3.0. commit() writes
        // synchronously, so an activity built right after sees the values.
        prefs.edit().putLong("latitude", Double.doubleToRawLongBits(21.4225))
                .putLong("longitude", Double.doubleToRawLongBits(39.8262))
                .putLong("timezone", Double.doubleToRawLongBits(3))
                .putString("cityName", "Saudi Arabia, Mecca").commit();
    }

    private MainActivity startMain(String hotLink) {
        saveLocation();
        // setup() runs the full create, start and resume sequence; a null hotLink still adds the
        // extra, with a null value.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("hot_link", hotLink)).setup().get();
        // Drains tasks posted during start-up, such as dialogs shown after layout, so callers can
        // look for them at once.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The shown MaterialDialog whose title or content is the given text, or null. */
    private static MaterialDialog dialog(int text) {
        // The text is resolved once and compared with both the title and the content, because a
        // dialog may carry it in either.
        String s = RuntimeEnvironment.getApplication().getString(text);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The isShowing check skips dialogs that were shown earlier and later dismissed.
            if (d instanceof MaterialDialog && d.isShowing()
                    && (s.equals(String.valueOf(((MaterialDialog) d).getTitleView().getText()))
                    || s.equals(String.valueOf(((MaterialDialog) d).getContentView().getText()))))
                return (MaterialDialog) d;
        }
        // Returning null lets tests assert that a dialog is absent; callers that click on the
        // result fail with an exception instead.
        return null;
    }

    @Test
    public void launchBuildsDatabaseAndRoutesByLocation() {
        // With no saved location, setup alone must leave a readable database whose category table
        // has rows.
        Splash_Screen splash = Robolectric.buildActivity(Splash_Screen.class).setup().get();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                new File(app.getFilesDir(), "data/city_zikr.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertTrue(db.rawQuery("SELECT * FROM category", null).getCount() > 0);
        db.close();
        // With no location, the splash starts the intro for a result instead of the main screen.
        Intent intro = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(MainIntroActivity.class.getName(), intro.getComponent().getClassName());
        // Cancelling the intro finishes the splash without starting anything else.
        shadowOf(splash).receiveResult(intro, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());

        splash = Robolectric.buildActivity(Splash_Screen.class).setup().get();
        // An OK result from a second intro leads to the main activity; it is read from the
        // application shadow, not the splash's.
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once a location is stored, the splash skips the intro, starts the main screen directly
        // and finishes.
        saveLocation();
        splash = Robolectric.buildActivity(Splash_Screen.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void hotLinkOpensItsTab() {
        // "compass" must select the fourth tab, index 3 in the order checked below.
        MainActivity main = startMain("compass");
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) pager.getAdapter();
        Class<?>[] expected = {Prayer_Fragment.class, Zikr_Fragment.class, MosqueFragment.class,
                QiblaCompassFragment.class};
        for (int i = 0; i < 4; i++) assertEquals(expected[i], tabs.getItem(i).getClass());
        assertEquals(3, pager.getCurrentItem());
        // The toolbar title is the entry of the tab-name array at the same index as the selected
        // tab.
        assertEquals(main.getResources().getStringArray(R.array.mani_tabs)[3],
                ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.GONE, main.findViewById(R.id.main_ads).getVisibility());

        // A hot link that names no tab falls back to the first tab.
        pager = startMain("unknown").findViewById(R.id.main_view_pager);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void recreatedMainKeepsTheTabPickedAfterTheWidgetLink() {
        saveLocation();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("hot_link", "compass")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) main.get().findViewById(R.id.main_view_pager)).setCurrentItem(1);
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation, the saved tab 1 must win over re-applying the hot link, which would
        // give 3.
        assertEquals(1, ((ViewPager) main.get().findViewById(R.id.main_view_pager)).getCurrentItem());
    }

    @Test
    public void xiaomiGetsBatteryAdviceUntilDontShow() {
        // Build.MANUFACTURER is a static final field, so it is changed through reflection.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        startMain(null);
        MaterialDialog advice = dialog(R.string.xiaomi_dialog_content);
        assertNotNull(advice);
        // Ticking the prompt checkbox before dismissing must record the preference that suppresses
        // the advice.
        advice.setPromptCheckBoxChecked(true);
        advice.dismiss();
        assertTrue(prefs.getBoolean("alert_battery_optimization", false));
        // A second launch with that preference set must show no advice dialog.
        startMain(null);
        assertNull(dialog(R.string.xiaomi_dialog_content));
    }

    @Test
    public void silentAfterAzanAsksForDoNotDisturbAccess() {
        prefs.edit().putBoolean("silent_after_azan_active", true).commit();
        MainActivity main = startMain(null);
        // The positive button must open the system screen for granting do-not-disturb access.
        dialog(R.string.silent_permission_dialog_content).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void updateDialogOnlyForANewerServerVersion() throws Exception {
        startMain(null); // app 1.0, server 1.0
        // The version check runs on OkHttp's dispatcher, so the test waits until no calls are
        // running before asserting.
        waitFor(() -> ApiClient.getInstance().getHttpClient().dispatcher().runningCallsCount() == 0);
        assertNull(dialog(R.string.update_title));

        // Lowering the installed version name to 0.9 makes the server's 1.0 newer, which must
        // trigger the update dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        startMain(null);
        waitFor(() -> ApiClient.getInstance().getHttpClient().dispatcher().runningCallsCount() == 0);
        assertNotNull(dialog(R.string.update_title));
    }

    @Test
    public void introSlidesInOrderAndLocationBlocksForward() {
        MainIntroActivity intro = Robolectric.buildActivity(MainIntroActivity.class).setup().get();
        // The intro's root holds the pager as its first child and a bar as its second, whose
        // second child is the next button.
        ViewGroup root = (ViewGroup) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
        ViewPager pager = (ViewPager) root.getChildAt(0);
        View next = ((ViewGroup) root.getChildAt(1)).getChildAt(1);
        FragmentPagerAdapter slides = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(5, slides.getCount());
        // Plain slides are recognised by the layout id passed in their "layout" argument.
        assertEquals(R.layout.intro_1_welcome, slides.getItem(0).getArguments().getInt("layout"));
        assertEquals(IntroLocation.class, slides.getItem(1).getClass());
        assertEquals(IntroPrayerOptions.class, slides.getItem(2).getClass());
        assertEquals(IntroPower.class, slides.getItem(3).getClass());
        assertEquals(R.layout.intro_enjoy, slides.getItem(4).getArguments().getInt("layout"));

        // The first click moves from 0 to 1; the second is held on the location slide, which
        // blocks moving forward.
        next.performClick();
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        // Starting from slide 1, four nextSlide calls must end on the last slide, so nextSlide
        // moves past the location slide and does not finish the activity.
        for (int i = 0; i < 4; i++) intro.nextSlide();
        assertEquals(4, pager.getCurrentItem());
        // Clicking next on the last slide finishes the intro with RESULT_OK.
        next.performClick();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }

    @Test
    public void manualLocationSavesAndSchedulesOrRejectsBadInput() {
        Manual_Location manual = Robolectric.buildActivity(Manual_Location.class).setup().get();
        EditText latitude = manual.findViewById(R.id.manual_latitude);
        ((EditText) manual.findViewById(R.id.manual_city)).setText("Saudi Arabia, Mecca");
        // A latitude of 95 must be rejected: the field shows an error, no location key is written
        // and the screen stays open.
        latitude.setText("95");
        ((EditText) manual.findViewById(R.id.manual_longitude)).setText("39.8262");
        manual.findViewById(R.id.manual_save).performClick();
        assertNotNull(latitude.getError());
        assertFalse(prefs.contains("latitude") || manual.isFinishing());

        latitude.setText("21.4225");
        manual.findViewById(R.id.manual_save).performClick();
        assertEquals(21.4225, Double.longBitsToDouble(prefs.getLong("latitude", 0)), 0);
        assertEquals(39.8262, Double.longBitsToDouble(prefs.getLong("longitude", 0)), 0);
        // A timezone of 3.0 is saved even though the form has no timezone field.
        assertEquals(3.0, Double.longBitsToDouble(prefs.getLong("timezone", 0)), 0);
        assertEquals("Saudi Arabia, Mecca", prefs.getString("cityName", null));
        // Saving must leave exactly one scheduled job tagged fajr_tag.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("fajr_tag").size());
        assertEquals(Activity.RESULT_OK, shadowOf(manual).getResultCode());
    }
}
