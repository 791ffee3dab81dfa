/*
 * Hosts the app's settings as a header list whose entries open one preference fragment per
 * section: location, prayer times, sounds, silent mode, zikr, Ramadan, madfa3 and msharaty. Header
 * clicks either load a fragment, which isValidFragment must allow, or run custom actions such as
 * the language dialog. Most fragments read and write the default SharedPreferences directly, and
 * on some changes also schedule or cancel evernote jobs by tag or start and stop services. The
 * sound-related fragments share one pattern: a single-choice list of bundled sounds followed by
 * files imported into the app's audio folder, with a live preview MediaPlayer per fragment. Each
 * fragment's "home" item relaunches SettingsActivity.
 */
package com.daldanor.azan.zikr.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.service.ConstNotificationService;
import com.daldanor.azan.zikr.utils.AppUtils;
import com.daldanor.azan.zikr.utils.Azan_sound_level_dialog;
import com.daldanor.azan.zikr.utils.AzanHelper;
import com.daldanor.azan.zikr.utils.Hijry_adjust_dialog;
import com.daldanor.azan.zikr.utils.LocaleHelper;
import com.daldanor.azan.zikr.utils.LocationHelper;
import com.daldanor.azan.zikr.utils.Manual_prayer_time_dialog;
import com.daldanor.azan.zikr.utils.MyPreference;
import com.daldanor.azan.zikr.utils.StorageMode;
import com.daldanor.azan.zikr.utils.TimeZoneResolver;
import com.daldanor.azan.zikr.utils.Zikr_font_size_dialog;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Header-based preference screen; the nested static fragments reach the activity only through
 * getActivity(), casting it to SettingsActivity where they need its connectivityManager.
 */
public class SettingsActivity extends AppCompatPreferenceActivity{
    /**
     * Set in onCreate and read by locationPreferenceFragment through its activity reference to
     * check network state before a location lookup.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isLargeScreen(Context context) {
        // Masks out every screenLayout bit except the size class before comparing, so the other
        // layout flags stored in the same int cannot change the result.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Every preference type goes through toString here, so checkbox values arrive as
            // "true"/"false" and list values as their stored entry value.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the stored value is not one of the list's entry
                // values, for example an empty string on first launch, and the summary is then
                // cleared to null rather than showing a wrong entry.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {

                } else {
                    // An empty ringtone value falls through the empty branch above and leaves the
                    // summary as it was; only a non-empty value is parsed as a Uri and looked up.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    // getRingtone yields null when the Uri cannot be resolved, so the summary is
                    // cleared instead of calling getTitle on nothing.
                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the preference persist the new value; the listeners later in
            // this class that return false keep the framework from storing it.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     */
    private static void bindSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }
    /**
     * The activity itself only prepares the action bar and the connectivity service; its content
     * comes from the headers loaded in onBuildHeaders.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables vector drawables loaded from resources on older platforms, which the language
        // dialog icon uses through AppCompatResources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setupActionBar();
        // Fetched once here so each click on location_from_net can query the active network
        // without another service lookup.
        connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // The stored language is applied to the base context first and the font wrapper is then
        // placed around that localized context, so both the locale and the custom fonts take
        // effect for every view this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(LocaleHelper.applyLanguage(newBase)));
    }

    /**
     * Shows the Up button in the action bar, if there is one.
     */
    private void setupActionBar() {

        // getSupportActionBar may return null when the theme has no action bar. The Up button is
        // then simply not shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onIsMultiPane() {
        // Two-pane header layout is used only when isLargeScreen reports an extra-large screen;
        // smaller devices show headers and fragments one at a time.
        return isLargeScreen(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {

        // The header ids R.id.Language, R.id.pref_header_about and R.id.audio_library from this
        // resource are matched in onHeaderClick; other headers open the fragment named in the XML.
        loadHeadersFromResource(R.xml.pref_headers, target);

    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the fragment classes listed here can be opened from a header or intent; any new
        // settings fragment added to pref_headers must also be added to this chain or the activity
        // will refuse to show it.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || locationPreferenceFragment.class.getName().equals(fragmentName)
                || prayer_timesPreferenceFragment.class.getName().equals(fragmentName)
                || soundPreferenceFragment.class.getName().equals(fragmentName)
                || zikr_settingPreferenceFragment.class.getName().equals(fragmentName)
                || silentPreferenceFragment.class.getName().equals(fragmentName)
                || ramadan_settingPreferenceFragment.class.getName().equals(fragmentName)
                || madfa3_settingPreferenceFragment.class.getName().equals(fragmentName)
                || msharaty_settingPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        // The default handling runs first so headers that name a fragment still open it; the
        // checks below only add actions for headers identified by id.
        super.onHeaderClick(header, position);
        // The language header has no fragment; it opens a single-choice dialog whose choice is
        // stored under "Locale.Helper.Selected.Language", the key LocaleHelper reads in
        // attachBaseContext.
        if(header.id == R.id.Language){

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean notArabic;
            // With no stored language the default is "ar", so a fresh install preselects item 0;
            // any stored value other than "ar" preselects item 1.
            if(prefs.getString("Locale.Helper.Selected.Language", "ar").equals("ar")){
                notArabic = false;
            }else{
                notArabic = true;
            }
             // alwaysCallSingleChoiceCallback makes a tap on an item call onSelection at once, so
             // choosing a language applies it immediately instead of waiting for the OK button.
             new MaterialDialog.Builder(this).title(R.string.language).items(R.array.languages).icon(AppCompatResources.getDrawable(this, R.drawable.ic_language_black_24dp)).alwaysCallSingleChoiceCallback()
                    .itemsCallbackSingleChoice(notArabic ? 1 : 0, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {

                            SharedPreferences.Editor editor = prefs.edit();

                            // Item positions are tied to the order of R.array.languages: 0 stores
                            // "ar" and 1 stores "en". The activity is finished and restarted with
                            // its own intent because the locale is only applied when a new
                            // instance runs attachBaseContext.
                            if(position == 0){
                                editor.putString("Locale.Helper.Selected.Language", "ar");
                                editor.apply();
                                finish();
                                startActivity(getIntent());
                            }else if(position == 1){
                                editor.putString("Locale.Helper.Selected.Language", "en");
                                editor.apply();
                                finish();
                                startActivity(getIntent());
                            }
                            // Returning true accepts the selection; the dismiss closes the dialog
                            // even when the tapped position is neither 0 nor 1.
                            dialog.dismiss();
                            return true;
                        }

                    })
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .show();
        }else if(header.id == R.id.pref_header_about){
            // The about header opens a separate activity rather than a fragment.
            startActivity(new Intent(this, about.class));
        }else if(header.id == R.id.audio_library){
            // The audio library header also opens its own activity.
            startActivity(new Intent(this, AudioLibrary.class));
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar Up button closes this activity instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * This fragment shows location preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class locationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.location_pref);
            // Needed so this fragment's onOptionsItemSelected receives the Up button.
            setHasOptionsMenu(true);
            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindSummaryToValue(findPreference("location_change_time"));

            // These three preferences only get click listeners; their values are not bound to
            // summaries.
            Preference location_from_net = findPreference("location_from_net");
            Preference location_manual = findPreference("location_manual");
            Preference change_city_manual = findPreference("change_city_manual");
            final SettingsActivity activity = (SettingsActivity) getActivity();
            final ListPreference changeTime = (ListPreference) findPreference("location_change_time");
            // This fixed text replaces the summary set by bindSummaryToValue just above, and
            // because changeTime gets its own change listener further down, which replaces
            // summaryChangeListener, the summary stays this fixed text after later changes.
            changeTime.setSummary(getActivity().getResources().getString(R.string.location_change_time_summary));
            final CheckBoxPreference autoChange = (CheckBoxPreference) findPreference("location_auto_change");
            // The interval list is only usable while automatic location change is on; the
            // autoChange listener keeps this enabled state in step with the checkbox.
            if(autoChange.isChecked()){
                changeTime.setEnabled(true);
            }else{
                changeTime.setEnabled(false);
            }
            // This listener always returns false, so the framework never stores newValue itself;
            // every branch calls setChecked, which persists the checkbox state. The box therefore
            // ends up checked only when Play Services are present and the location permission is
            // already granted.
            autoChange.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue.toString().equals("true")) {
                        // Automatic location updates depend on Google Play Services; any result
                        // other than SUCCESS turns the option back off and offers to install them.
                        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                        int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
                        if (result != ConnectionResult.SUCCESS) {
                            autoChange.setChecked(false);
                            changeTime.setEnabled(false);
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.download_play_service_title)
                                    .content(R.string.download_play_service_msg)
                                    .positiveText(R.string.ok)
                                    .negativeText(R.string.cancel)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {

                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            // The market: Uri opens the Play Store app; if no
                                            // activity can handle it, ActivityNotFoundException is
                                            // caught and the same page is opened as a web URL
                                            // instead.
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            // Runtime permission checks only apply from Android M; earlier
                            // versions skip straight to scheduling.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                /**not granted LOCATION permission*/
                                autoChange.setChecked(false);
                                changeTime.setEnabled(false);
                                // The box is left unchecked while permission is requested with
                                // code 1, so after granting, the user must tick it again to reach
                                // the scheduling branch.
                                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                            } else {
                                autoChange.setChecked(true);
                                changeTime.setEnabled(true);
                             //set job to get location and calculate azan time
                                long time = 0;
                                SharedPreferences prefs =   PreferenceManager.getDefaultSharedPreferences(getActivity());
                                // The stored interval key maps "1".."7" to a period; the default
                                // "4" gives AlarmManager.INTERVAL_HOUR, 3,600,000 ms. A value
                                // outside "1".."7" leaves time at 0.
                                String location_change_time = prefs.getString("location_change_time", "4");
                                if ("1".equals(location_change_time)) {
                                        time =  AlarmManager.INTERVAL_HOUR / 6;
                                } else if ("2".equals(location_change_time)) {
                                        time =  AlarmManager.INTERVAL_HOUR / 3;
                                } else if ("3".equals(location_change_time)) {
                                        time =  AlarmManager.INTERVAL_HALF_HOUR;
                                } else if ("4".equals(location_change_time)) {
                                        time =  AlarmManager.INTERVAL_HOUR;
                                } else if ("5".equals(location_change_time)) {
                                        time =  AlarmManager.INTERVAL_HOUR * 2;
                                } else if ("6".equals(location_change_time)) {
                                        time =  AlarmManager.INTERVAL_HOUR * 3;
                                } else if ("7".equals(location_change_time)) {
                                        time =  AlarmManager.INTERVAL_HOUR * 4;
                                }
                                // The job runs between time and time plus a third of it, for
                                // example "2" gives 1,200,000 ms (20 minutes) to 1,600,000 ms, and
                                // only with a network connection. setUpdateCurrent(true) replaces
                                // a pending job with the same "location_tag", so re-enabling does
                                // not stack jobs.
                                new JobRequest.Builder("location_tag")
                                        .setExecutionWindow(time , time + time/3)
                                        .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                                        .setUpdateCurrent(true)
                                        .build()
                                        .schedule();

                            }
                        }

                    } else {
                        autoChange.setChecked(false);
                        changeTime.setEnabled(false);
                        // Turning the option off cancels every pending job tagged "location_tag",
                        // the same tag scheduled above and in the interval listener.
                        JobManager.instance().cancelAllForTag("location_tag");
                    }
                    // False keeps the preference from storing newValue; the setChecked calls above
                    // already decided the persisted state.
                    return false;
                }
            });
            // Reached only while changeTime is enabled, that is while automatic change is checked,
            // and reschedules the "location_tag" job with the newly chosen interval.
            changeTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // "1".equals(newValue) works because ListPreference passes its new value as a
                        // String. Same table as the one in the checkbox listener.
                        long time = 0;
                        // Same value-to-interval table as in the checkbox listener; for example
                        // "7" gives INTERVAL_HOUR * 4 = 14,400,000 ms and a window up to
                        // 19,200,000 ms, and an unknown value leaves time at 0 so the window is 0
                        // to 0.
                        if ("1".equals(newValue)) {
                            time =  AlarmManager.INTERVAL_HOUR / 6;
                        } else if ("2".equals(newValue)) {
                            time =  AlarmManager.INTERVAL_HOUR / 3;
                        } else if ("3".equals(newValue)) {
                            time =  AlarmManager.INTERVAL_HALF_HOUR;
                        } else if ("4".equals(newValue)) {
                            time =  AlarmManager.INTERVAL_HOUR;
                        } else if ("5".equals(newValue)) {
                            time =  AlarmManager.INTERVAL_HOUR * 2;
                        } else if ("6".equals(newValue)) {
                            time =  AlarmManager.INTERVAL_HOUR * 3;
                        } else if ("7".equals(newValue)) {
                            time =  AlarmManager.INTERVAL_HOUR * 4;
                        }
                    // setUpdateCurrent(true) makes this request replace the job scheduled by the
                    // checkbox listener instead of running beside it.
                    new JobRequest.Builder("location_tag")
                            .setExecutionWindow(time , time + time/3)
                            .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                            .setUpdateCurrent(true)
                            .build()
                            .schedule();
                    // True lets the ListPreference store the new interval, which the checkbox
                    // listener reads back the next time it schedules.
                    return true;
                }
            });
            location_from_net.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The null test comes first so the later isAvailable and isConnected calls
                    // never run on a missing network; each check calls getActiveNetworkInfo again.
                    if ((activity.connectivityManager.getActiveNetworkInfo() == null) || !activity.connectivityManager.getActiveNetworkInfo().isAvailable() || !activity.connectivityManager.getActiveNetworkInfo().isConnected()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                    } else {
                        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                        int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
                        // Same Play Services gate as the checkbox listener, but here nothing is
                        // unchecked since this is a one-off lookup.
                        if (result != ConnectionResult.SUCCESS) {

                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.download_play_service_title)
                                    .content(R.string.download_play_service_msg)
                                    .positiveText(R.string.ok)
                                    .negativeText(R.string.cancel)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {

                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                                            }
                                        }
                                    })
                                    .show();

                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                /**not granted LOCATION permission*/
                                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                            } else {
                                /**location permission is granted*/
                                final LocationHelper locationHelper = new LocationHelper(getActivity(), null, getActivity());
                                locationHelper.setLocationListener(new LocationHelper.LocationCallback2() {
                                    @Override
                                    public void onLocationFound(Location location) {
                                        // The order matters: the location and timezone are saved
                                        // first, prayer alarms are then scheduled from the saved
                                        // values, and the city name is looked up last.
                                        AzanHelper.saveLocationAndTimezone(getActivity(), location);
                                        AzanHelper.scheduleAllPrayerAlarms(getActivity());
                                        // The dismiss listener runs when the city lookup's dialog
                                        // closes and shows the found location with the city name
                                        // and offset that the earlier steps stored.
                                        AzanHelper.updateCityName(getActivity(), true, new DialogInterface.OnDismissListener(){

                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                                // The timezone offset is stored as the raw long bits
                                                // of a double, so it is decoded with
                                                // longBitsToDouble; a missing key falls back to the
                                                // bits of 99L.
                                                double timezoneoffset = Double.longBitsToDouble(prefs.getLong("timezone", 99L));
                                                locationHelper.showLocationDialog(location, prefs.getString("cityName", "--"), timezoneoffset);
                                            }
                                        });
                                    }
                                    @Override
                                    public void onLocationFailed(int type) {
                                        // Failure types 4 and 6 show the same network message,
                                        // type 5 asks for location permission through a dialog
                                        // using request code 2, type 3 shows a general error, and
                                        // any other type is ignored.
                                        switch (type) {
                                            case 3:
                                                //can't detect location by any way
                                                Toast.makeText(getActivity(), getString(R.string.error_location), Toast.LENGTH_SHORT).show();
                                                break;
                                            case 4:
                                                Toast.makeText(getActivity(), getString(R.string.error_location_network_not_present), Toast.LENGTH_SHORT).show();
                                                break;
                                            case 5:
                                                // ask the user to grant the location permission
                                                locationHelper.showGiveLocationDialog(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                                                    }
                                                });
                                                break;
                                            case 6:
                                                Toast.makeText(getActivity(), getString(R.string.error_location_network_not_present), Toast.LENGTH_SHORT).show();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                                locationHelper.requestCurrentLocation();

                            }

                        }
                    }

                    // The click is reported as handled whichever branch ran, including the
                    // no-connection toast.
                    return true;
                }
            });
            location_manual.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Manual location entry is handled by a separate activity.
                    startActivity(new Intent(getActivity(), Manual_Location.class));

                    return true;
                }
            });

            change_city_manual.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // The dialog is prefilled with the stored city name, or left empty when none
                    // is stored.
                    String cityName = preference.getSharedPreferences().getString("cityName", "");
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.pref_change_city_manual)
                            .input(getString(R.string.city_name), cityName, new MaterialDialog.InputCallback() {

                                // The input is read from the dialog's edit text when OK is
                                // pressed, so this callback does nothing with each change.
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {

                                }
                            })
                            .positiveText(R.string.ok)
                            .negativeText(R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
                                    String city_name = dialog.getInputEditText().getText().toString();
                                    // The new name is stored under "cityName", the key the
                                    // location dialog and the azan animation text also read, and
                                    // the timer widget is then refreshed so it shows the name.
                                    preference.getEditor().putString("cityName", city_name).apply();
                                    AzanHelper.updateTimerWidget(getActivity());
                                }
                            })
                            .show();
                    return true;
                }
            });

        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up starts a new SettingsActivity on the header list rather than popping back
                // through the fragment.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }
    /**
     * This fragment shows Prayer_times preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class prayer_timesPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prayer_timespreference);
            setHasOptionsMenu(true);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindSummaryToValue(findPreference("prayer_calculate_way"));
            // Each call attaches the shared summary listener and fills the summary from the stored
            // value right away.
            bindSummaryToValue(findPreference("mzhab_way"));

            bindSummaryToValue(findPreference("north_country"));

            // The summary listener bound for daylight_saving is replaced below by a listener that
            // recomputes the stored timezone, so that listener also sets the summary itself.
            bindSummaryToValue(findPreference("daylight_saving"));

            findPreference("manual_prayer_time").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Manual prayer times are edited in a separate dialog fragment shown through
                    // the activity's fragment manager.
                    new Manual_prayer_time_dialog().show(getActivity().getFragmentManager(), "Manual_prayer_time_dialog");
                    return true;
                }
            });

            findPreference("hijri_adjust").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Hijri date adjustment likewise opens its own dialog fragment.
                    new Hijry_adjust_dialog().show(getActivity().getFragmentManager(), "Hijry_adjust_dialog");
                    return true;
                }
            });
            final ListPreference daylight_saving = (ListPreference) findPreference("daylight_saving");
            // Recomputes the stored timezone offset whenever the daylight saving choice changes,
            // using the zone found for the stored coordinates rather than the device's zone.
            daylight_saving.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The application context is used so the same default preferences file is read
                    // regardless of which fragment instance is running.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    SharedPreferences.Editor editor = sp.edit();
                    //get location
                    double latitude = Double.longBitsToDouble(sp.getLong("latitude", 0));
                    // Coordinates are stored as double bits like the timezone; a missing key reads
                    // 0, which decodes to 0.0.
                    double longitude = Double.longBitsToDouble(sp.getLong("longitude", 0));

                    //get timezone based on location

                    TimeZoneResolver timeZoneResolver = new TimeZoneResolver();
                    // The zone id comes from the stored latitude and longitude;
                    // TimeZone.getTimeZone falls back to GMT when the id is not recognised.
                    String tz = timeZoneResolver.getTimeZoneId(latitude, longitude);

                    //get new offset by selected setting
                    TimeZone tzone = TimeZone.getTimeZone(tz);
                    // In hours with the fraction kept: a UTC+3 zone gives 10,800,000 ms / 1000 / 60
                    // / 60 = 3, and a +5:30 zone gives 5.5.
                    double offset = tzone.getOffset(new Date().getTime()) / 1000.0 / 60 / 60;

                    // The DST saving is converted to hours the same way as the offset, so a
                    // 3,600,000 ms saving becomes 1.0.
                    boolean inDaylightTime = tzone.inDaylightTime(new Date());
                    double dstSaving = (tzone.getDSTSavings() / 1000.0 / 60 / 60);
                    //IDT
                    if (inDaylightTime) {
                        // While DST is in effect, value "3" removes the saving that getOffset
                        // already includes: a zone at +3 with a one-hour saving stores 2.0, and
                        // values "1" and "2" keep 3.0.
                        if (newValue.toString().equals("1")) {
                            offset = offset;
                        } else if (newValue.toString().equals("2")) {
                            offset = offset;
                        } else if (newValue.toString().equals("3")) {
                            offset = offset - dstSaving;
                        }
                    } else {
                        // Outside DST, value "2" adds one hour to the standard offset, so +2
                        // becomes 3.0, while "1" and "3" keep 2.0.
                        if (newValue.toString().equals("1")) {
                            offset = offset;
                        } else if (newValue.toString().equals("2")) {
                            offset = offset + 1;
                        } else if (newValue.toString().equals("3")) {
                            offset = offset;
                        }
                    }
                    //save new
                    editor.putLong("timezone", Double.doubleToRawLongBits(offset));
                    // The offset is stored as the raw long bits of a double, matching
                    // the longBitsToDouble read in the location fragment.
                    editor.apply();



                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list.
                    ListPreference listPreference = daylight_saving;
                    String stringValue = newValue.toString();
                    // This repeats the list handling of summaryChangeListener, since that listener
                    // was replaced on this preference.
                    int index = listPreference.findIndexOfValue(stringValue);

                    // Set the summary to reflect the new value.
                    preference.setSummary(
                            index >= 0
                                    ? listPreference.getEntries()[index]
                                    : null);
                    // True lets the list store the new choice, which bindSummaryToValue reads back
                    // next time the screen opens.
                    return true;
                }

            });

        }


        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }


    }
    /**
     * This fragment shows sound preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class soundPreferenceFragment extends PreferenceFragment {
        /**
         * One preview player shared by every sound chooser in this fragment; stopPlayback releases
         * it before each new preview, so at most one sound plays at a time.
         */
        MediaPlayer mediaPlayer;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.sound_preference);
            setHasOptionsMenu(true);
            // Some of these preferences are also looked up again by key below; both routes reach
            // the same preference objects in this screen.
            final CheckBoxPreference oneAzanSound = (CheckBoxPreference) findPreference("one_azan_sound");
            final CheckBoxPreference eqama_enable = (CheckBoxPreference) findPreference("eqama_enable");
            final CheckBoxPreference const_notification_enable = (CheckBoxPreference) findPreference("const_notification");
            final CheckBoxPreference play_sound_mute = (CheckBoxPreference) findPreference("play_sound_mute");
            final CheckBoxPreference before_azan = (CheckBoxPreference) findPreference("before_azan");
            final ListPreference before_azan_delay = (ListPreference) findPreference("before_azan_delay");
            final MyPreference azanSound = (MyPreference) findPreference("azan_sound");
            final Preference eqamaSound = findPreference("eqama_sound");
            // Turning the persistent notification on starts ConstNotificationService with the
            // action "START_WITH_TICK" through ContextCompat, which uses the foreground-service
            // start on versions that require it; turning it off stops the service.
            const_notification_enable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (newValue.toString().equals("true")){
                                Intent intent = new Intent(getActivity(), ConstNotificationService.class);
                                intent.setAction("START_WITH_TICK");
                                ContextCompat.startForegroundService(getActivity(), intent);
                            }else{
                                getActivity().stopService(new Intent(getActivity(), ConstNotificationService.class));
                            }

                            return true;
                        }
                    });
            //switch on/off azan sound
            oneAzanSound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The single azan sound chooser is usable only while one_azan_sound is
                    // checked.
                    if(newValue.toString().equals("true")){

                        azanSound.setEnabled(true);
                    }else{
                        azanSound.setEnabled(false);
                    }
                    return true;
                }
            });
            //activate eqama sound
            eqama_enable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Both the eqama sound and its delay depend on eqama being enabled; the same
                    // pair is set from the stored state after the listeners are attached.
                    if(newValue.toString().equals("true")){
                        eqamaSound.setEnabled(true);
                        findPreference("eqama_delay").setEnabled(true);
                    }else{
                        eqamaSound.setEnabled(false);
                        findPreference("eqama_delay").setEnabled(false);
                    }
                    return true;
                }
            });
            // Opens the eqama chooser; returning false leaves any further click handling to the
            // framework.
            eqamaSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showEqamaSoundDialog();
                    return false;
                }

            });

            // Sets the starting enabled state from the stored checkbox value, since the change
            // listener only runs on later changes.
            if(eqama_enable.isChecked()){
                findPreference("eqama_sound").setEnabled(true);
                findPreference("eqama_delay").setEnabled(true);
            }else{
                findPreference("eqama_sound").setEnabled(false);
                findPreference("eqama_delay").setEnabled(false);
            }

            // When play_sound_mute is checked, every sound-related option in the screen is
            // disabled. The same list of keys is toggled in the play_sound_mute listener below, so
            // a key added to one list must be added to the other.
            if(play_sound_mute.isChecked()){
                findPreference("play_sound_in_silent").setEnabled(false);
                findPreference("phone_flip").setEnabled(false);
                findPreference("azan_animation_active").setEnabled(false);
                findPreference("before_azan_delay").setEnabled(false);
                findPreference("fajr_azan_sound").setEnabled(false);
                findPreference("dhuhr_azan_sound").setEnabled(false);
                findPreference("asr_azan_sound").setEnabled(false);
                findPreference("maghrib_azan_sound").setEnabled(false);
                findPreference("isha_azan_sound").setEnabled(false);
                findPreference("before_azan").setEnabled(false);
                findPreference("before_azan_list").setEnabled(false);
                findPreference("after_azan").setEnabled(false);
                findPreference("after_azan_list").setEnabled(false);
                findPreference("one_azan_sound").setEnabled(false);
                findPreference("azan_sound").setEnabled(false);
                findPreference("azan_sound_level").setEnabled(false);
                findPreference("sunrise_sound").setEnabled(false);


            }else{
                findPreference("play_sound_in_silent").setEnabled(true);
                findPreference("phone_flip").setEnabled(true);
                findPreference("azan_animation_active").setEnabled(true);
                findPreference("before_azan_delay").setEnabled(true);
                findPreference("fajr_azan_sound").setEnabled(true);
                findPreference("dhuhr_azan_sound").setEnabled(true);
                findPreference("asr_azan_sound").setEnabled(true);
                findPreference("maghrib_azan_sound").setEnabled(true);
                findPreference("isha_azan_sound").setEnabled(true);
                findPreference("before_azan").setEnabled(true);
                findPreference("before_azan_list").setEnabled(true);
                findPreference("after_azan").setEnabled(true);
                findPreference("after_azan_list").setEnabled(true);
                findPreference("one_azan_sound").setEnabled(true);
                findPreference("azan_sound").setEnabled(true);
                findPreference("azan_sound_level").setEnabled(true);
                findPreference("sunrise_sound").setEnabled(true);
            }
            // Opens AzanActivity in test mode with a sample scrolling text built from the asr
            // alarm string, a connecting string and the stored city name ("--" when none is
            // stored).
            findPreference("azan_animation").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    Intent intent_act = new Intent(getActivity(), AzanActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is added to the intent before starting the activity.
                    intent_act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent_act.putExtra("test_play", true);
                    intent_act.putExtra("scroll_text", getResources().getString(R.string.asr_alarm)+" "+ getString(R.string.prayer_city_time) +" "+prefs.getString("cityName", "--"));
                    startActivity(intent_act);
                    return false;
                }
            });
            // Enabling schedules the before-azan job through AzanHelper with -1 in place of the
            // delay that before_azan_delay passes; disabling cancels every job tagged
            // "before_azan_tag".
            before_azan.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(newValue.toString().equals("true")){
                        AzanHelper.scheduleBeforeAzan(getActivity(), -1, null);
                    }else{
                        JobManager.instance().cancelAllForTag("before_azan_tag");
                    }
                    return true;
                }
            });
            before_azan_delay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The list value is parsed as an integer before scheduling; a non-numeric
                    // entry value would throw NumberFormatException here.
                    AzanHelper.scheduleBeforeAzan(getActivity(), Integer.valueOf(newValue.toString()), null);
                    return true;
                }
            });

            // Keeps the enabled state of the sound options in step with the checkbox; the key list
            // must match the initial block above.
            play_sound_mute.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(newValue.toString().equals("true")){
                        findPreference("play_sound_in_silent").setEnabled(false);
                        findPreference("phone_flip").setEnabled(false);
                        findPreference("azan_animation_active").setEnabled(false);
                        findPreference("before_azan_delay").setEnabled(false);
                        findPreference("fajr_azan_sound").setEnabled(false);
                        findPreference("dhuhr_azan_sound").setEnabled(false);
                        findPreference("asr_azan_sound").setEnabled(false);
                        findPreference("maghrib_azan_sound").setEnabled(false);
                        findPreference("isha_azan_sound").setEnabled(false);
                        findPreference("before_azan").setEnabled(false);
                        findPreference("before_azan_list").setEnabled(false);
                        findPreference("after_azan").setEnabled(false);
                        findPreference("after_azan_list").setEnabled(false);
                        findPreference("one_azan_sound").setEnabled(false);
                        findPreference("azan_sound").setEnabled(false);
                        findPreference("azan_sound_level").setEnabled(false);
                        findPreference("sunrise_sound").setEnabled(false);

                    }else{
                        findPreference("play_sound_in_silent").setEnabled(true);
                        findPreference("phone_flip").setEnabled(true);
                        findPreference("azan_animation_active").setEnabled(true);
                        findPreference("before_azan_delay").setEnabled(true);
                        findPreference("fajr_azan_sound").setEnabled(true);
                        findPreference("dhuhr_azan_sound").setEnabled(true);
                        findPreference("asr_azan_sound").setEnabled(true);
                        findPreference("maghrib_azan_sound").setEnabled(true);
                        findPreference("isha_azan_sound").setEnabled(true);
                        findPreference("before_azan").setEnabled(true);
                        findPreference("before_azan_list").setEnabled(true);
                        findPreference("after_azan").setEnabled(true);
                        findPreference("after_azan_list").setEnabled(true);
                        findPreference("one_azan_sound").setEnabled(true);
                        findPreference("azan_sound").setEnabled(true);
                        findPreference("azan_sound_level").setEnabled(true);
                        findPreference("sunrise_sound").setEnabled(true);
                    }

                    return true;
                }
            });
            // The chooser lists the bundled before-azan sounds first and then the imported files,
            // so list positions past the bundled entries index into externalSounds. The stored
            // index defaults to 5.
            findPreference("before_azan_list").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // rawResources holds raw resource names and is offset by one from
                    // staticSounds, whose item 0 is the file-picker entry rather than a sound.
                    String[] rawResources = getResources().getStringArray(R.array.before_media_names);
                    String[] staticSounds = getResources().getStringArray(R.array.before_azan_list);
                    ArrayList<String> externalSounds = AppUtils.listSupportedFiles(getActivity().getFilesDir().getAbsolutePath() + "/audio");
                    ArrayList<String> mergedList = mergeLists(staticSounds, externalSounds);
                    showSoundChooser(mergedList, preferences.getInt("before_azan_sound_selected", 5), (dialog, itemView, position, text) -> {
                        // Position 0 opens the file picker; without storage permission it asks
                        // with code 2, and onRequestPermissionsResult then opens the picker for
                        // "before_azan".
                        if (position == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                                stopPlayback();
                                dialog.dismiss();
                            } else {
                                stopPlayback();
                                dialog.dismiss();
                                startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "before_azan"));
                            }
                        } else if (position < staticSounds.length) {
                            stopPlayback();
                            mediaPlayer = MediaPlayer.create(getActivity(), getRawResourceId(rawResources[position - 1]));
                            mediaPlayer.start();
                        } else {
                            stopPlayback();
                            mediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(new File(getActivity().getFilesDir() + "/audio/" + externalSounds.get(position - staticSounds.length))));
                            mediaPlayer.start();
                        }
                        return true;
                    }, (dialog, which) -> {
                        // On OK the chosen source type, the resource name or absolute file path,
                        // and the list index are stored; the index is what the chooser preselects
                        // next time.
                        if (dialog.getSelectedIndex() < staticSounds.length) {
                            preferences.edit().putInt("before_sound_type", StorageMode.RAW.getCode()).apply();
                            preferences.edit().putString("before_azan_sound_selected_file", rawResources[dialog.getSelectedIndex() - 1]).apply();
                        } else {
                            preferences.edit().putInt("before_sound_type", StorageMode.EXTERNAL.getCode()).apply();
                            preferences.edit().putString("before_azan_sound_selected_file", getActivity().getFilesDir() + "/audio/" + externalSounds.get(dialog.getSelectedIndex() - staticSounds.length)).apply();
                        }
                        preferences.edit().putInt("before_azan_sound_selected", dialog.getSelectedIndex()).apply();
                        stopPlayback();
                        dialog.dismiss();
                    });
                    return false;
                }
            });
            // Same chooser pattern as before_azan_list, with its own arrays, keys, default index 1
            // and request code 3.
            findPreference("after_azan_list").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String[] rawResources = getResources().getStringArray(R.array.after_media_names);
                    String[] staticSounds = getResources().getStringArray(R.array.after_azan_list);
                    // list the audio files imported into the app
                    ArrayList<String> externalSounds = AppUtils.listSupportedFiles(getActivity().getFilesDir().getAbsolutePath() + "/audio");
                    ArrayList<String> mergedList = mergeLists(staticSounds, externalSounds);
                    // The stored index preselects the list item; showSoundChooser clears the
                    // preselection when it is past the end of the list.
                    showSoundChooser(mergedList, preferences.getInt("after_azan_sound_selected", 1), (dialog, itemView, position, text) -> {
                        if (position == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                                stopPlayback();
                                dialog.dismiss();
                            } else {
                                stopPlayback();
                                dialog.dismiss();
                                startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "after_azan"));
                            }
                        } else if (position < staticSounds.length) {
                            stopPlayback();
                            mediaPlayer = MediaPlayer.create(getActivity(), getRawResourceId(rawResources[position - 1]));
                            mediaPlayer.start();
                        } else {
                            stopPlayback();
                            mediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(new File(getActivity().getFilesDir() + "/audio/" + externalSounds.get(position - staticSounds.length))));
                            mediaPlayer.start();
                        }
                        return true;
                    }, (dialog, which) -> {
                        // As in the before-azan chooser, indexes below the bundled count are
                        // stored as RAW with rawResources[index - 1], others as EXTERNAL with the
                        // full file path.
                        if (dialog.getSelectedIndex() < staticSounds.length) {
                            preferences.edit().putInt("after_sound_type", StorageMode.RAW.getCode()).apply();
                            preferences.edit().putString("after_azan_sound_selected_file", rawResources[dialog.getSelectedIndex() - 1]).apply();
                        } else {
                            preferences.edit().putInt("after_sound_type", StorageMode.EXTERNAL.getCode()).apply();
                            preferences.edit().putString("after_azan_sound_selected_file", getActivity().getFilesDir() + "/audio/" + externalSounds.get(dialog.getSelectedIndex() - staticSounds.length)).apply();
                        }
                        preferences.edit().putInt("after_azan_sound_selected", dialog.getSelectedIndex()).apply();
                        stopPlayback();
                        dialog.dismiss();
                    });
                    return false;
                }
            });
            // The sunrise list has two special entries: position 0 opens the file picker and
            // position 1 means no sound, so bundled sounds start at position 2.
            MyPreference sunriseSound = (MyPreference) findPreference( "sunrise_sound");
            sunriseSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                    String[] rawResources = getResources().getStringArray(R.array.sunrise_media_names);
                    String[] staticSounds = getResources().getStringArray(R.array.sunrise_sounds);
                    // list the audio files imported into the app
                    ArrayList<String> externalSounds = AppUtils.listSupportedFiles(getActivity().getFilesDir().getAbsolutePath() + "/audio");

                    ArrayList<String> mergedList = mergeLists(staticSounds, externalSounds);
                    showSoundChooser(mergedList, preferences.getInt("sunrise_sound_selected", 1), (dialog, itemView, position, text) -> {
                        if(position == 0){
                            //Android M need to get permission in runtime to read external storage
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                                /**not granted read External Storage permission*/
                                //Ask for the permission
                                requestPermissions(
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        10);
                                stopPlayback();
                                dialog.dismiss();
                            }else {
                                stopPlayback();
                                dialog.dismiss();
                                startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "sunrise"));
                            }
                        }else if(position == 1){
                            // Choosing "no sound" only stops any preview.
                            stopPlayback();
                        }else if(position < staticSounds.length) {
                            stopPlayback();
                            // The bundled offset is 2 here because of the extra no-sound entry:
                            // position 4 plays rawResources[2].
                            mediaPlayer = MediaPlayer.create(getActivity(), getRawResourceId(rawResources[position - 2]));
                            mediaPlayer.start();
                        }else{
                            stopPlayback();
                            mediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(new File(getActivity().getFilesDir() + "/audio/" + externalSounds.get(position - staticSounds.length))));
                            mediaPlayer.start();
                        }
                        return true;
                    }, (dialog, which) -> {
                        // Index 1 stores StorageMode.NONE and leaves sunrise_sound_selected_file
                        // unchanged; indexes 2 and up below the bundled count are RAW, the rest
                        // EXTERNAL.
                        if(dialog.getSelectedIndex() == 1) {
                            preferences.edit().putInt("sunrise_sound_type", StorageMode.NONE.getCode()).apply();
                        }else if(dialog.getSelectedIndex() < staticSounds.length && dialog.getSelectedIndex() > 1){
                            preferences.edit().putInt("sunrise_sound_type", StorageMode.RAW.getCode()).apply();
                            preferences.edit().putString("sunrise_sound_selected_file", rawResources[dialog.getSelectedIndex() - 2]).apply();
                        }else{
                            preferences.edit().putInt("sunrise_sound_type", StorageMode.EXTERNAL.getCode()).apply();
                            preferences.edit().putString("sunrise_sound_selected_file", getActivity().getFilesDir() + "/audio/" + externalSounds.get(dialog.getSelectedIndex() - staticSounds.length)).apply();
                        }
                        preferences.edit().putInt("sunrise_sound_selected", dialog.getSelectedIndex()).apply();
                        stopPlayback();
                        dialog.dismiss();

                    });
                    return false;
                }
            });
            azanSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The single azan sound uses the "one" prefix, default index 4 and permission
                    // request code 4.
                    showAzanSoundDialog("one", 4, 4);
                    return false;
                }
            });
            MyPreference fajrAzanSound = (MyPreference) findPreference("fajr_azan_sound");
            MyPreference dhuhrAzanSound = (MyPreference) findPreference("dhuhr_azan_sound");
            MyPreference asrAzanSound = (MyPreference) findPreference("asr_azan_sound");
            MyPreference maghribAzanSound = (MyPreference) findPreference("maghrib_azan_sound");
            MyPreference ishaAzanSound = (MyPreference) findPreference("isha_azan_sound");
            fajrAzanSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Each prayer passes its key prefix, a default list index and a distinct
                    // request code from 5 to 9 that onRequestPermissionsResult maps back to that
                    // prayer's picker tag.
                    showAzanSoundDialog("fajr", 12, 5);
                    return false;
                }
            });
            dhuhrAzanSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The dhuhr keys and picker tag use the prefix "duhr", matching the
                    // "duhr_azan" tag in onRequestPermissionsResult.
                    showAzanSoundDialog("duhr", 4, 6);
                    return false;
                }
            });
            asrAzanSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showAzanSoundDialog("asr", 4, 7);
                    return false;
                }
            });
            maghribAzanSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showAzanSoundDialog("maghrib", 4, 8);
                    return false;
                }
            });
            ishaAzanSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showAzanSoundDialog("isha", 4, 9);
                    return false;
                }
            });
            findPreference("azan_sound_level").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Sound level is adjusted in its own dialog fragment.
                    new Azan_sound_level_dialog().show(getActivity().getFragmentManager(), "Azan_sound_level_dialog");
                    return true;
                }
            });
        }
        /**
         * Shows the azan chooser for one prayer: name builds the per-prayer keys
         * name+"_azan_sound_selected" and name+"_azan_sound_selected_file" and the picker tag
         * name+"_azan", defaultValue is the index preselected when none is stored, and requestCode
         * must match a case in onRequestPermissionsResult. Like the sunrise list, position 1 means
         * no sound and bundled sounds start at 2. The source type is written to the single key
         * "azan_sound_type" whatever name is passed.
         */
        private void showAzanSoundDialog(String name, final int defaultValue, final int requestCode){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String[] rawResources = getResources().getStringArray(R.array.azan_media_names);
            String[] staticSounds = getResources().getStringArray(R.array.azan_sounds);
            // list the audio files imported into the app
            ArrayList<String> externalSounds = AppUtils.listSupportedFiles(getActivity().getFilesDir().getAbsolutePath() + "/audio");

            ArrayList<String> mergedList = mergeLists(staticSounds, externalSounds);
            showSoundChooser(mergedList, preferences.getInt(name+"_azan_sound_selected", defaultValue), (dialog, itemView, position, text) -> {
                if(position == 0){
                    //Android M need to get permission in runtime to read external storage
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        /**not granted read External Storage permission*/
                        //Ask for the permission
                        requestPermissions(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                requestCode);
                        stopPlayback();
                        dialog.dismiss();
                    }else {
                        stopPlayback();
                        dialog.dismiss();
                        startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", name+"_azan"));
                    }
                }else if(position == 1){
                    // Selecting no sound stops the preview without starting a new one.
                    stopPlayback();
                }else if(position < staticSounds.length) {
                    stopPlayback();
                    // Bundled azan sounds sit two positions after their raw names, so position 5
                    // plays rawResources[3].
                    mediaPlayer = MediaPlayer.create(getActivity(), getRawResourceId(rawResources[position - 2]));
                    mediaPlayer.start();
                }else{
                    stopPlayback();
                    mediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(new File(getActivity().getFilesDir() + "/audio/" + externalSounds.get(position - staticSounds.length))));
                    mediaPlayer.start();
                }
                return true;
            }, (dialog, which) -> {
                // Index 1 records StorageMode.NONE and keeps the previous file key; bundled
                // indexes from 2 record the raw name, and later indexes record the full path of
                // the imported file.
                if(dialog.getSelectedIndex() == 1) {
                    preferences.edit().putInt("azan_sound_type", StorageMode.NONE.getCode()).apply();
                }else if(dialog.getSelectedIndex() < staticSounds.length && dialog.getSelectedIndex() > 1){
                    preferences.edit().putInt("azan_sound_type", StorageMode.RAW.getCode()).apply();
                    preferences.edit().putString(name+"_azan_sound_selected_file", rawResources[dialog.getSelectedIndex() - 2]).apply();
                }else{
                    preferences.edit().putInt("azan_sound_type", StorageMode.EXTERNAL.getCode()).apply();
                    preferences.edit().putString(name+"_azan_sound_selected_file", getActivity().getFilesDir() + "/audio/" + externalSounds.get(dialog.getSelectedIndex() - staticSounds.length)).apply();
                }
                preferences.edit().putInt(name+"_azan_sound_selected", dialog.getSelectedIndex()).apply();
                stopPlayback();
                dialog.dismiss();
            });
        }
        /**
         * Shows the eqama chooser: only position 0 is special, bundled sounds map to
         * rawResources[position - 1], and the picker permission uses request code 20.
         */
        private void showEqamaSoundDialog(){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String[] rawResources = getResources().getStringArray(R.array.eqama_media_names);
            String[] staticSounds = getResources().getStringArray(R.array.eqama_sound_array);
            // list the audio files imported into the app
            ArrayList<String> externalSounds = AppUtils.listSupportedFiles(getActivity().getFilesDir().getAbsolutePath() + "/audio");
            // Builds the same bundled-then-imported list that mergeLists produces.
            ArrayList<String> mergedList = new ArrayList<>();
            Collections.addAll(mergedList, staticSounds);

            mergedList.addAll(externalSounds);
            showSoundChooser(mergedList, preferences.getInt("eqama_sound_selected", 1), (dialog, itemView, position, text) -> {
                if(position == 0){
                    //Android M need to get permission in runtime to read external storage
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        /**not granted read External Storage permission*/
                        //Ask for the permission
                        requestPermissions(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                20);
                        stopPlayback();
                        dialog.dismiss();
                    }else {
                        stopPlayback();
                        dialog.dismiss();
                        startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "eqama"));
                    }
                }else if(position < staticSounds.length) {
                    stopPlayback();
                    mediaPlayer = MediaPlayer.create(getActivity(), getRawResourceId(rawResources[position - 1]));
                    mediaPlayer.start();
                }else{
                    stopPlayback();
                    mediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(new File(getActivity().getFilesDir() + "/audio/" + externalSounds.get(position - staticSounds.length))));
                    mediaPlayer.start();
                }
                return true;
            }, (dialog, which) -> {
                // OK stores the source type, the resource name or file path, and the chosen index
                // under the eqama keys.
                if(dialog.getSelectedIndex() < staticSounds.length) {
                    preferences.edit().putInt("eqama_sound_type", StorageMode.RAW.getCode()).apply();
                    preferences.edit().putString("eqama_sound_selected_file", rawResources[dialog.getSelectedIndex() - 1]).apply();
                }else{
                    preferences.edit().putInt("eqama_sound_type", StorageMode.EXTERNAL.getCode()).apply();
                    preferences.edit().putString("eqama_sound_selected_file", getActivity().getFilesDir() + "/audio/" + externalSounds.get(dialog.getSelectedIndex() - staticSounds.length)).apply();
                }
                preferences.edit().putInt("eqama_sound_selected", dialog.getSelectedIndex()).apply();
                stopPlayback();
                dialog.dismiss();
            });
        }

        /**
         * Bundled items come first and imported files after them; the callbacks rely on this order
         * when they subtract staticSounds.length to index externalSounds.
         */
        private ArrayList<String> mergeLists(String[] staticSounds, ArrayList<String> externalSounds) {
            ArrayList<String> mergedList = new ArrayList<>();
            Collections.addAll(mergedList, staticSounds);
            mergedList.addAll(externalSounds);
            return mergedList;
        }
        /**
         * Looks up a raw resource id by name in this app's package; getIdentifier returns 0 when
         * no raw resource has that name.
         */
        private int getRawResourceId(String name){
            return getResources().getIdentifier(name, "raw", getActivity().getPackageName());
        }
        /**
         * autoDismiss(false) keeps the buttons from closing the dialog on their own, so each path
         * calls stopPlayback and then dismiss itself. alwaysCallSingleChoiceCallback makes each
         * tap run onSelection immediately, which is what starts the preview. A stored index past
         * the end of the list, for example 9 when the audio folder now holds fewer files and the
         * list has 7 items, becomes -1 and nothing is preselected.
         */
        private void showSoundChooser(ArrayList<String> sounds, int selected, MaterialDialog.ListCallbackSingleChoice onSelection, MaterialDialog.SingleButtonCallback onPositive){
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.choose_sound)
                    .autoDismiss(false)
                    .alwaysCallSingleChoiceCallback()
                    .items(sounds)
                    .itemsCallbackSingleChoice(selected > sounds.size()-1 ? (-1) : selected, onSelection)
                    .negativeText(R.string.cancel)
                    .positiveText(R.string.ok)
                    .onPositive(onPositive)
                    .onNegative((dialog, which) -> {
                        stopPlayback();
                        dialog.dismiss();
                    })
                    .show();
        }
        /**
         * Maps each request code used by the choosers back to its picker tag: 2 before_azan, 3
         * after_azan, 4 to 9 the azan prefixes, 10 sunrise and 20 eqama. Only the first result is
         * checked because each request asks for a single permission; a denial opens nothing.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // an interrupted request delivers no results
            if (grantResults.length == 0) {
                return;
            }
            if (requestCode == 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "before_azan"));
            }else if(requestCode == 3
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "after_azan"));
            }else if(requestCode == 4
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "one_azan"));
            }else if(requestCode == 5
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "fajr_azan"));
            }else if(requestCode == 6
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "duhr_azan"));
            }else if(requestCode == 7
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "asr_azan"));
            }else if(requestCode == 8
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "maghrib_azan"));
            }else if(requestCode == 9
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                 startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "isha_azan"));
            }else if(requestCode == 10
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "sunrise"));
            }else if(requestCode == 20
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "eqama"));
            }
        }
        /**
         * Stop, release, then null: the null check makes repeated calls harmless, and clearing the
         * field keeps an already released player from being stopped or released again.
         */
        private void stopPlayback(){
            if(mediaPlayer != null){
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up reopens the header list in a new SettingsActivity.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }
    /**
     * This fragment shows Ramadan preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ramadan_settingPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.ramadan_preference);
            // The imsak schedule is shown by a separate activity; returning false leaves further
            // click handling to the framework.
            findPreference("emsaket_ramadan").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), EmsaketRamadan.class));
                    return false;
                }
            });
        }
    }
    /**
     * This fragment shows madfa3 preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class madfa3_settingPreferenceFragment extends PreferenceFragment {
        /**
         * Preview player for the madfa3 chooser; this fragment has its own copies of the chooser
         * helpers, so its player is separate from the sound fragment's.
         */
        MediaPlayer mediaPlayer;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.madfa3_preference);
            // Same bundled-then-imported chooser as the eqama sound: position 0 is the file
            // picker, asked for with request code 22, and bundled sounds map to
            // rawResources[position - 1].
            findPreference("madfa3_sound").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String[] rawResources = getResources().getStringArray(R.array.madfa3_media_names);
                    String[] staticSounds = getResources().getStringArray(R.array.madfa3_sound_array);
                    // list the audio files imported into the app
                    ArrayList<String> externalSounds = AppUtils.listSupportedFiles(getActivity().getFilesDir().getAbsolutePath() + "/audio");
                    ArrayList<String> mergedList = new ArrayList<>();
                    Collections.addAll(mergedList, staticSounds);
                    mergedList.addAll(externalSounds);
                    showSoundChooser(mergedList, preferences.getInt("madfa3_sound_selected", 1), (dialog, itemView, position, text) -> {
                        if(position == 0){
                            //Android M need to get permission in runtime to read external storage
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                                /**not granted read External Storage permission*/
                                //Ask for the permission
                                requestPermissions(
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        22);
                                stopPlayback();
                                dialog.dismiss();
                            }else {
                                stopPlayback();
                                dialog.dismiss();
                                startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "madfa3"));
                            }
                        }else if(position < staticSounds.length) {
                            stopPlayback();
                            mediaPlayer = MediaPlayer.create(getActivity(), getRawResourceId(rawResources[position - 1]));
                            mediaPlayer.start();
                        }else{
                            stopPlayback();
                            mediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(new File(getActivity().getFilesDir() + "/audio/" + externalSounds.get(position - staticSounds.length))));
                            mediaPlayer.start();
                        }
                        return true;
                    }, (dialog, which) -> {
                        // OK stores the source type, the raw name or full path, and the chosen
                        // index under the madfa3 keys.
                        if(dialog.getSelectedIndex() < staticSounds.length) {
                            preferences.edit().putInt("madfa3_sound_type", StorageMode.RAW.getCode()).apply();
                            preferences.edit().putString("madfa3_sound_selected_file", rawResources[dialog.getSelectedIndex() - 1]).apply();
                        }else{
                            preferences.edit().putInt("madfa3_sound_type", StorageMode.EXTERNAL.getCode()).apply();
                            preferences.edit().putString("madfa3_sound_selected_file", getActivity().getFilesDir() + "/audio/" + externalSounds.get(dialog.getSelectedIndex() - staticSounds.length)).apply();
                        }
                        preferences.edit().putInt("madfa3_sound_selected", dialog.getSelectedIndex()).apply();
                        stopPlayback();
                        dialog.dismiss();
                    });

                    return false;
                }
            });
        }
        /**
         * Same behavior as the sound fragment's chooser, including clearing the preselection when
         * the stored index is past the end of the list.
         */
        private void showSoundChooser(ArrayList<String> sounds, int selected, MaterialDialog.ListCallbackSingleChoice onSelection, MaterialDialog.SingleButtonCallback onPositive){
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.choose_sound)
                    .autoDismiss(false)
                    .alwaysCallSingleChoiceCallback()
                    .items(sounds)
                    .itemsCallbackSingleChoice(selected > sounds.size()-1 ? (-1) : selected, onSelection)
                    .negativeText(R.string.cancel)
                    .positiveText(R.string.ok)
                    .onPositive(onPositive)
                    .onNegative((dialog, which) -> {
                        stopPlayback();
                        dialog.dismiss();
                    })
                    .show();
        }
        private int getRawResourceId(String name){
            return getResources().getIdentifier(name, "raw", getActivity().getPackageName());
        }
        /**
         * Releases this fragment's preview player; the null check makes it safe to call on every
         * dialog path.
         */
        private void stopPlayback(){
            if(mediaPlayer != null){
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        /**
         * Opens the file picker once the storage permission that the chooser asked for (code 22)
         * is granted.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // The length check comes before reading grantResults[0], since an interrupted request
            // delivers an empty array.
            if (requestCode == 22 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "madfa3"));
        }
    }

    /**
     * This fragment shows msharaty preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class msharaty_settingPreferenceFragment extends PreferenceFragment {
        MediaPlayer mediaPlayer;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.msharaty_preference);

            // Turning msharaty on schedules its alarm from the stored hour and minute, defaulting
            // to 2 and 0; turning it off cancels every job tagged "msharaty_tag". The time keys
            // are spelled "mshraty_time_hour" and "mshraty_time_minute" here and in the time
            // picker below, and must stay identical.
            CheckBoxPreference msharaty_enable = (CheckBoxPreference) findPreference("msharaty_enable");
            msharaty_enable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue.toString().equals("true")){
                        AzanHelper.scheduleMsharatyAlarm(preference.getSharedPreferences().getInt("mshraty_time_hour", 2), preference.getSharedPreferences().getInt("mshraty_time_minute", 0));
                    }else{
                        JobManager.instance().cancelAllForTag("msharaty_tag");
                    }
                    return true;
                }
            });

            findPreference("msharaty_sound").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String[] rawResources = getResources().getStringArray(R.array.msharaty_media_names);
                    String[] staticSounds = getResources().getStringArray(R.array.msharaty_sound_array);
                    // list the audio files imported into the app
                    ArrayList<String> externalSounds = AppUtils.listSupportedFiles(getActivity().getFilesDir().getAbsolutePath() + "/audio");
                    ArrayList<String> mergedList = new ArrayList<>();
                    Collections.addAll(mergedList, staticSounds);
                    mergedList.addAll(externalSounds);
                    // Written with anonymous classes rather than lambdas but following the same
                    // chooser steps as madfa3, including request code 22 for the picker
                    // permission.
                    showSoundChooser(mergedList, preferences.getInt("msharaty_sound_selected", 1), new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            if(position == 0){
                                //Android M need to get permission in runtime to read external storage
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                        && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                                    /**not granted read External Storage permission*/
                                    //Ask for the permission
                                    requestPermissions(
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                            22);
                                    stopPlayback();
                                    dialog.dismiss();
                                }else {
                                    stopPlayback();
                                    dialog.dismiss();
                                    startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "msharaty"));
                                }
                            }else if(position < staticSounds.length) {
                                stopPlayback();
                                mediaPlayer = MediaPlayer.create(getActivity(), getRawResourceId(rawResources[position - 1]));
                                mediaPlayer.start();
                            }else{
                                stopPlayback();
                                mediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(new File(getActivity().getFilesDir() + "/audio/" + externalSounds.get(position - staticSounds.length))));
                                mediaPlayer.start();
                            }
                            return true;
                        }
                    }, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Indexes below the bundled count are stored as RAW with
                            // rawResources[index - 1], others as EXTERNAL with the file path under
                            // the app's audio folder.
                            if(dialog.getSelectedIndex() < staticSounds.length) {
                                preferences.edit().putInt("msharaty_sound_type", StorageMode.RAW.getCode()).apply();
                                preferences.edit().putString("msharaty_sound_selected_file", rawResources[dialog.getSelectedIndex() - 1]).apply();
                            }else{
                                preferences.edit().putInt("msharaty_sound_type", StorageMode.EXTERNAL.getCode()).apply();
                                preferences.edit().putString("msharaty_sound_selected_file", getActivity().getFilesDir() + "/audio/" + externalSounds.get(dialog.getSelectedIndex() - staticSounds.length)).apply();
                            }
                            preferences.edit().putInt("msharaty_sound_selected", dialog.getSelectedIndex()).apply();
                            stopPlayback();
                            dialog.dismiss();
                        }
                    });

                    return false;
                }
            });

            // Read once in onCreate for the initial summary; the picker listener below reads the
            // same prefs object again so it opens on the latest stored time.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final int storedHour = prefs.getInt("mshraty_time_hour", 2);
            final int storedMinute = prefs.getInt("mshraty_time_minute", 0);
            // The summary is unpadded hour:minute, so 2:00 shows as "2:0" and 14:05 as "14:5".
            findPreference("msharaty_time").setSummary("" + storedHour +":"+ storedMinute);
            // The picker opens on the stored time in 12-hour mode, since the last argument is
            // false.
            findPreference("msharaty_time").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            // The new time is shown, stored under the mshraty keys and passed to
                            // scheduleMsharatyAlarm, whether or not msharaty_enable is checked.
                            findPreference("msharaty_time").setSummary(""+hour+":"+minute);
                            prefs.edit().putInt("mshraty_time_hour", hour).apply();
                            prefs.edit().putInt("mshraty_time_minute", minute).apply();
                            AzanHelper.scheduleMsharatyAlarm(hour, minute);
                        }
                    }, prefs.getInt("mshraty_time_hour", 2), prefs.getInt("mshraty_time_minute", 0), false).show();
                    return false;
                }
            });
        }
        private void showSoundChooser(ArrayList<String> sounds, int selected, MaterialDialog.ListCallbackSingleChoice onSelection, MaterialDialog.SingleButtonCallback onPositive){
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.choose_sound)
                    .autoDismiss(false)
                    .alwaysCallSingleChoiceCallback()
                    .items(sounds)
                    .itemsCallbackSingleChoice(selected > sounds.size()-1 ? (-1) : selected, onSelection)
                    .negativeText(R.string.cancel)
                    .positiveText(R.string.ok)
                    .onPositive(onPositive)
                    .onNegative((dialog, which) -> {
                        stopPlayback();
                        dialog.dismiss();
                    })
                    .show();
        }
        private int getRawResourceId(String name){
            return getResources().getIdentifier(name, "raw", getActivity().getPackageName());
        }
        private void stopPlayback(){
            if(mediaPlayer != null){
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        /**
         * Opens the file picker once the storage permission that the chooser asked for (code 22)
         * is granted.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Opens the msharaty picker only after a granted result for code 22; the length check
            // guards the empty result of an interrupted request.
            if (requestCode == 22 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startActivity(new Intent(getActivity(), FileDialogActivity.class).putExtra("tag", "msharaty"));
        }
    }

    /**
     * This fragment shows Silent preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class silentPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.silent_pref);
            setHasOptionsMenu(true);
            final CheckBoxPreference silent_after_azan_active = (CheckBoxPreference) findPreference("silent_after_azan_active");
            Preference fajr_silent_setting = findPreference("fajr_silent_setting");
            Preference dhuhr_silent_setting = findPreference("dhuhr_silent_setting");
            Preference asr_silent_setting = findPreference("asr_silent_setting");
            Preference maghrib_silent_setting = findPreference("maghrib_silent_setting");
            Preference isha_silent_setting = findPreference("isha_silent_setting");
            // Turning silent mode off cancels every job tagged "silent_tag". Turning it on from
            // Android N without do-not-disturb access shows a dialog leading to that system
            // setting and returns false, so the box stays unchecked until access is granted and
            // the user ticks it again.
            silent_after_azan_active.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue.toString().equals("false")) {
                        JobManager.instance().cancelAllForTag("silent_tag");
                    }else {
                        NotificationManager notificationManager =
                                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        // access to the do not disturb settings needs a special permission
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                                !notificationManager.isNotificationPolicyAccessGranted()) {
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.attention)
                                    .content(R.string.silent_permission_dialog_content)
                                    .positiveText(R.string.settings)
                                    .negativeText(R.string.cancel)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {

                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                            startActivity(intent);
                                        }
                                    })
                                    .show();

                            return false;
                        }
                    }
                    return true;
                }
            });
            fajr_silent_setting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Each prayer passes its key prefix and default start and end minutes; maghrib
                    // defaults to 5 and 25, the others to 10 and 30.
                    showSilentSettingDialog("fajr", 10,30);
                    return false;
                }
            });
            dhuhr_silent_setting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The dhuhr keys use the prefix "duhr".
                    showSilentSettingDialog("duhr", 10,30);
                    return false;
                }
            });
            asr_silent_setting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showSilentSettingDialog("asr", 10,30);
                    return false;
                }
            });
            maghrib_silent_setting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showSilentSettingDialog("maghrib", 5, 25);
                    return false;
                }
            });
            isha_silent_setting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showSilentSettingDialog("isha", 10, 30);
                    return false;
                }
            });


        }
        /**
         * Edits one prayer's silent window in a custom dialog: an on/off checkbox and two seek
         * bars for the start and end minutes, stored under prefix+"_active_silent" (default true),
         * prefix+"_silent_on_time" and prefix+"_silent_off_time". The dialog is built before it is
         * shown so the custom view can be wired up first.
         */
        private void showSilentSettingDialog(final String prefix, int defaultStart, int defaultEnd){
            final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.silent_dialog_title)
                    .customView(R.layout.silent_setting_dialog, true)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .build();

            View view = dialog.getCustomView();
            CheckBox checkBox = view.findViewById(R.id.silent_checkBox);
            final SeekBar start_seekbar = view.findViewById(R.id.start_silent_seekbar);
            final SeekBar end_seekbar = view.findViewById(R.id.end_silent_seekbar);
            final TextView start_value_seekbar = view.findViewById(R.id.start_silent_value);
            final TextView end_value_seekbar = view.findViewById(R.id.end_silent_value);
            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final int start_value = defaultSharedPreferences.getInt(prefix+"_silent_on_time", defaultStart);
            final int end_value = defaultSharedPreferences.getInt(prefix+"_silent_off_time", defaultEnd);
            // Progress is set before the seek bar listeners are attached, so the starting values
            // neither trigger the clamping below nor update the labels, which are therefore filled
            // in by hand next.
            start_seekbar.setProgress(start_value);
            end_seekbar.setProgress(end_value);

            start_value_seekbar.setText(start_value+" "+getResources().getString(R.string.minute));
            end_value_seekbar.setText(end_value+" "+getResources().getString(R.string.minute));

            checkBox.setChecked(defaultSharedPreferences.getBoolean(prefix+"_active_silent", true));
            // The seek bars follow the checkbox, but their values are saved on OK whether or not
            // they are enabled.
            if(checkBox.isChecked()){
                start_seekbar.setEnabled(true);
                end_seekbar.setEnabled(true);
            }else{
                start_seekbar.setEnabled(false);
                end_seekbar.setEnabled(false);
            }
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked){
                        start_seekbar.setEnabled(true);
                        end_seekbar.setEnabled(true);
                    }else {
                        start_seekbar.setEnabled(false);
                        end_seekbar.setEnabled(false);
                    }
                }
            });
            start_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    start_value_seekbar.setText(seekBar.getProgress() + " " +getResources().getString(R.string.minute));
                    //keep the end seekbar from falling below the start seekbar
                    if(end_seekbar.getProgress() < seekBar.getProgress()){
                        end_seekbar.setProgress(seekBar.getProgress());
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            end_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    end_value_seekbar.setText(seekBar.getProgress() + " " +getResources().getString(R.string.minute));
                    //keep the start seekbar from going above the end seekbar
                    if(start_seekbar.getProgress() > seekBar.getProgress()){
                        start_seekbar.setProgress(seekBar.getProgress());
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Attached through getBuilder because the dialog was already built to reach its custom
            // view; nothing is written unless OK is pressed.
            dialog.getBuilder().onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // The checkbox state and both progress values are stored with separate edits
                    // under the prayer's prefixed keys.
                    defaultSharedPreferences.edit().putBoolean(prefix+"_active_silent", checkBox.isChecked()).apply();
                    defaultSharedPreferences.edit().putInt(prefix+"_silent_on_time", start_seekbar.getProgress()).apply();
                    defaultSharedPreferences.edit().putInt(prefix+"_silent_off_time", end_seekbar.getProgress()).apply();
                }
            });

            dialog.show();
        }
    }
    /**
     * This fragment shows zikr preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class zikr_settingPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.zikr_settingpreference);
            setHasOptionsMenu(true);
            // Font size for the zikr text is chosen in its own dialog fragment.
            findPreference("zikr_font_size").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new Zikr_font_size_dialog().show(getActivity().getFragmentManager(), "Zikr_font_size_dialog");
                    return true;
                }
            });

        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up reopens the header list in a new SettingsActivity, as in the other fragments.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

}
