/*
 * Computes daily and monthly prayer times and schedules exact jobs around them, using the
 * coordinates and hour offset that saveLocationAndTimezone stores in the default shared
 * preferences. Doubles are stored as raw long bits, because SharedPreferences has no double type,
 * and every reader converts them back with longBitsToDouble. Each time query builds a calculator
 * from the user's method, Asr, high-latitude and per-prayer offset settings, then asks it for
 * "HH:mm" strings in a fixed order of seven slots. The scheduling methods turn those strings into
 * delays from now and hand them to android-job JobRequests, keyed by tag, so a new request for a
 * tag replaces the pending one. Other helpers look up the city name through a geocoding request,
 * shift Hijri dates and refresh the timer widget.
 */
package com.daldanor.azan.zikr.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.job.ResetJob;
import com.daldanor.azan.zikr.widgets.TimerWidget;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.chrono.IslamicChronology;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AzanHelper {

    public static void saveLocationAndTimezone(Context context, Location location) {

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Raw long bits keep the exact double. Every reader must decode them with
        // Double.longBitsToDouble.
        editor.putLong("latitude", Double.doubleToRawLongBits(latitude));
        editor.putLong("longitude", Double.doubleToRawLongBits(longitude));


        TimeZone timeZone =
                TimeZone.getTimeZone(new TimeZoneResolver().getTimeZoneId(latitude , longitude));

        // Hours, with any half or quarter hour kept. getOffset already includes DST when it is in
        // effect, e.g. 19800000 ms / 1000 / 60 / 60 = 5.5.
        double offset = timeZone.getOffset(new Date().getTime()) / 1000.0 / 60 / 60;
        boolean daylight = timeZone.inDaylightTime(new Date());
        double daySaving = timeZone.getDSTSavings() / 1000.0 / 60 / 60;
        // The "daylight_saving" setting works as follows. "1" stores the current offset. "2" adds
        // one hour only while DST is off. "3" removes the zone's DST savings only while DST is on.
        // Any other value leaves the stored offset at 0.0. Example: offset 3.0 during DST with 1.0
        // hour of savings and setting "3" stores 2.0.
        String autoDaySaving = sharedPrefs.getString("daylight_saving", "1");
        double Timezone = 0.0;
        if (daylight) {
            if ("1".equals(autoDaySaving))//auto
                Timezone =  offset;
            else if ("2".equals(autoDaySaving))//summer time +1
                Timezone = offset;
            else if ("3".equals(autoDaySaving))//winter time -1
                Timezone =  (offset - daySaving);
        } else {
            if ("1".equals(autoDaySaving))//auto
                Timezone =  offset;
            else if ("2".equals(autoDaySaving))//summer time +1
                Timezone =  (offset + 1);
            else if ("3".equals(autoDaySaving))//winter time -1
                Timezone =  offset;
        }
        // The stored value is a snapshot for the current instant. A later DST change is only
        // picked up when this method runs again.
        editor.putLong("timezone", Double.doubleToRawLongBits(Timezone));

        editor.apply();

    }

    public static void updateCityName(final Context context , boolean isNewLocation,
                                      DialogInterface.OnDismissListener dismisslistener) {

        final MaterialDialog.Builder dialog;
        final MaterialDialog pDialog;
        // The progress dialog appears only for a new location. The listener passed in runs
        // whenever that dialog is dismissed.
        if (isNewLocation) {
            dialog = new MaterialDialog.Builder(context);
            dialog.title(R.string.please_wait).content(R.string.wait_get_city)
                    .progress(true, 0).progressIndeterminateStyle(true).dismissListener(dismisslistener);
            pDialog = dialog.show();
        } else pDialog = null;

        final SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // The coordinates come from preferences, so saveLocationAndTimezone must have run first;
        // otherwise both default to the bits of 0.
        double latitude = Double.longBitsToDouble(sharedPrefs.getLong("latitude", 0));
        double longitude = Double.longBitsToDouble(sharedPrefs.getLong("longitude", 0));

        // A queue for this one request; each callback stops it, which ends its dispatcher threads.
        final RequestQueue queue = Volley.newRequestQueue(context);
        String url = FirebaseRemoteConfig.getInstance().getString("maps_domain")
                + "maps/api/geocode/json?latlng=" + latitude
                + "," + longitude + "&sensor=false&key=YOUR_API_KEY";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        queue.stop();
                        parseCityName((JSONObject) response);
                    }

                    public void parseCityName(JSONObject response) {
                        String country = "", city = "";
                        String cityName = "--";
                        String responseText = response.toString();
                        try {
                            if (responseText != null) {

                                JSONObject json = new JSONObject(responseText);
                                String status = json.getString("status");
                                if (status.equalsIgnoreCase("OK")) {
                                    JSONArray results = json.getJSONArray("results");
                                    // The second entry of "results" (index 1) is read. A reply
                                    // with fewer than two results throws JSONException, which is
                                    // ignored, so no city name is written.
                                    JSONObject result = results.getJSONObject(1);
                                    JSONArray address_components = result.getJSONArray("address_components");

                                    for (int i = 0; i < address_components.length(); i++) {
                                        JSONObject component = address_components.getJSONObject(i);
                                        String long_name = component.getString("long_name");
                                        JSONArray types = component.getJSONArray("types");
                                        // Only the first type of each address component is
                                        // checked. The last component of each kind wins.
                                        String type = types.getString(0);

                                        if (type.equalsIgnoreCase("administrative_area_level_2")) {
                                            city = long_name;
                                        }
                                        if (type.equalsIgnoreCase("country")) {
                                            country = long_name;
                                        }
                                    }
                                }
                                if (country != null && city != null)
                                    cityName = country + ", " + city;
                                else if (country != null)
                                    cityName = country;
                                else if (city != null)
                                    cityName = city;

                                // The result is stored under "cityName" for other screens to read.
                                // This line runs even when the status is not "OK".
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.putString("cityName", cityName);
                                editor.apply();
                            }
                        } catch (JSONException ignore) { }
                        // The dialog is closed on both the success and the parse-failure paths,
                        // but only if it is still showing.
                        if (isNewLocation && pDialog != null && pDialog.isShowing())
                            pDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                // The error toast is shown only when a dialog was opened, so a background refresh
                // fails silently.
                if (isNewLocation && pDialog != null && pDialog.isShowing()) {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.error_get_city),
                            Toast.LENGTH_LONG).show();
                    pDialog.dismiss();
                }
            }
        });
        queue.add(request);
    }

    public static void scheduleBeforeAzan(final Context context , int before_azan_finalTune ,
                                          ArrayList<Long> millis) {
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        boolean before_azan_active =
                sharedPrefs.getBoolean("before_azan", false);

        if (before_azan_active) {
            // A lead of -1 means the lead is read from "before_azan_delay", a string of minutes
            // that defaults to 15. A non-numeric value would throw NumberFormatException.
            if (before_azan_finalTune == -1) {
                before_azan_finalTune = Integer.valueOf(sharedPrefs
                        .getString("before_azan_delay", "15"));
            }

            if (millis == null) millis = getMillisUntilPrayers(context , -1);

            // These are int literals, so ArrayList.remove(int) removes by position. Slot 4 is
            // removed before slot 1 so that the first removal does not shift the second. This
            // leaves five delays, and the caller's list is changed in place.
            millis.remove(4);
            millis.remove(1);

            int indexMin = indexOfMinimum(millis);

            // The alarm goes before the nearest remaining prayer when the lead fits in the time
            // left. Otherwise it targets the next slot in day order, wrapping to slot 0. Example:
            // with a 15-minute lead (900000 ms) and only 600000 ms to the nearest prayer, the
            // following prayer is used instead.
            if ((before_azan_finalTune * 60 * 1000) < millis.get(indexMin)) {

                scheduleAlarm("before_azan_tag",
                        (millis.get(indexMin) - (before_azan_finalTune * 60 * 1000)));

            } else {

                indexMin++;
                if (indexMin == millis.size()) {
                    scheduleAlarm("before_azan_tag", (millis.get(0) -
                            (before_azan_finalTune * 60 * 1000)));
                } else {
                    scheduleAlarm("before_azan_tag", (millis.get(indexMin) -
                            (before_azan_finalTune * 60 * 1000)));
                }
            }
        }
    }

    public static void scheduleSilentAfterAzan(Context context , String nextPray ,
                                               boolean state , long millis) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(applicationContext);

        // Nothing is scheduled without a prayer name, because the name builds the per-prayer
        // preference key.
        if (nextPray == null || "".equals(nextPray))
            return;

        boolean silent_after_azan_active =
                sharedPrefs.getBoolean("silent_after_azan_active", false);
        if (silent_after_azan_active) {
            // A prayer counts as enabled unless its own "<name>_active_silent" flag is false. The
            // global flag must also be on.
            boolean active = sharedPrefs
                    .getBoolean(nextPray+"_active_silent", true);
            if (active) {
                PersistableBundleCompat bundle = new PersistableBundleCompat();
                bundle.putBoolean("silent_state", state);
                bundle.putString("pray_name", nextPray);
                // Every prayer shares the "silent_tag" job. The extras carry the target state and
                // the prayer name, so the job knows what to do when it runs.
                new JobRequest.Builder("silent_tag")
                        .setExact(millis).setExtras(bundle).setUpdateCurrent(true).build().schedule();
            }
        }
    }

    public static ArrayList<Long> getMillisUntilPrayers(Context context , int type) {

        final Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        double latitude =
                Double.longBitsToDouble(sharedPrefs.getLong("latitude", 0));
        double longitude =
                Double.longBitsToDouble(sharedPrefs.getLong("longitude", 0));
        double timezone =
                Double.longBitsToDouble(sharedPrefs.getLong("timezone", 99));

        PrayerTimeCalculator calculator = buildPrayerCalculator(context);
        ArrayList<String> prayerTimes = calculator.getPrayerTimes(
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1,
                cal.get(Calendar.DATE), latitude, longitude, timezone);

        SimpleDateFormat sdf =
                new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        // The current time is reduced to time of day and parsed the same way as the prayer
        // strings, so both land on the same reference date. Subtracting them gives the time-of-day
        // difference.
        String nowTime = sdf.format(Calendar.getInstance().getTime());
        long now = DateTime.parse(nowTime, DateTimeFormat.forPattern("HH:mm:ss")).getMillis();

        ArrayList<Long> list = new ArrayList<>();

        if(type == -1) {
            //all prayers
            long time;
            // type -1 returns one delay for each of the seven slots, in slot order. Any other type
            // returns a single delay for that slot. Either way, the calculator must return at
            // least seven "HH:mm" strings, which the 24-hour format set in buildPrayerCalculator
            // provides.
            for (int i = 0; i < 7; i++) {
                time = DateTime.parse(prayerTimes.get(i), DateTimeFormat.forPattern("HH:mm")).getMillis();
                if (time > now) {
                    list.add(time - now);
                } else {
                    // A slot already passed today is taken from tomorrow's times and moved one day
                    // ahead. Example: at 22:00:00 with tomorrow's Fajr at 04:29, the delay is 6 h
                    // 29 min, which is 23340000 ms.
                    Calendar pivot = Calendar.getInstance();
                    pivot.setTime(new Date());
                    pivot.add(Calendar.DATE, 1);
                    ArrayList<String> tomorrowTimes = calculator.getPrayerTimes(
                            pivot.get(Calendar.YEAR), pivot.get(Calendar.MONTH) + 1,
                            pivot.get(Calendar.DATE), latitude, longitude, timezone);
                    time = DateTime.parse(tomorrowTimes.get(i),
                            DateTimeFormat.forPattern("HH:mm")).plusDays(1).getMillis();
                    list.add(time - now);
                }
            }
        } else{
            //single prayer
            long time;
            time = DateTime.parse(prayerTimes.get(type), DateTimeFormat.forPattern("HH:mm")).getMillis();
            if (time > now) {
                list.add(time - now);
            } else {
                Calendar pivot = Calendar.getInstance();
                pivot.setTime(new Date());
                pivot.add(Calendar.DATE, 1);
                ArrayList<String> tomorrowTimes = calculator.getPrayerTimes(
                        pivot.get(Calendar.YEAR), pivot.get(Calendar.MONTH) + 1,
                        pivot.get(Calendar.DATE), latitude, longitude, timezone);
                time = DateTime.parse(tomorrowTimes.get(type),
                        DateTimeFormat.forPattern("HH:mm")).plusDays(1).getMillis();
                list.add(time - now);
            }
        }

        return list;

    }

    public static ArrayList<String> getPrayerTimes(Context context) {
        final Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // The coordinates and offset are read the same way as in getMillisUntilPrayers, so both
        // methods agree on today's times.
        double latitude =
                Double.longBitsToDouble(sharedPrefs.getLong("latitude", 0));
        double longitude =
                Double.longBitsToDouble(sharedPrefs.getLong("longitude", 0));
        double timezone =
                Double.longBitsToDouble(sharedPrefs.getLong("timezone", 99));

        PrayerTimeCalculator calculator = buildPrayerCalculator(context);
        return calculator.getPrayerTimes(
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1,
                cal.get(Calendar.DATE), latitude, longitude, timezone);

    }

    public static Map<Integer , ArrayList<String>> getMonthPrayerTimes(Context context,
                                                                       DateTime startDate) {
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        double latitude =
                Double.longBitsToDouble(sharedPrefs.getLong("latitude", 0));
        double longitude =
                Double.longBitsToDouble(sharedPrefs.getLong("longitude", 0));
        double timezone =
                Double.longBitsToDouble(sharedPrefs.getLong("timezone", 99));

        PrayerTimeCalculator calculator = buildPrayerCalculator(context);
        // Only the year and month of startDate are used. Its day is ignored.
        final int initialMonth = startDate.getMonthOfYear();
        Map<Integer , ArrayList<String>> monthPrayerTimes = new HashMap<>();
        // Entries are keyed by day of month from 1. The loop stops once the next day falls in
        // another month, so February of a non-leap year yields 28 entries.
        for(int i=1 ; i<=31 ; i++) {
            DateTime pivot = new DateTime(
                    startDate.getYear(),
                    initialMonth,
                    i, 0, 0);
            ArrayList<String> prayerTimes = calculator.getPrayerTimes(
                    pivot.getYear(), pivot.getMonthOfYear(),
                    pivot.getDayOfMonth(), latitude, longitude, timezone);

            monthPrayerTimes.put(i , prayerTimes);
            DateTime pivot2 = pivot.plusDays(1);
            if(pivot2.getMonthOfYear() != initialMonth){
                break;
            }
        }
        return monthPrayerTimes;
    }

    public static PrayerTimeCalculator buildPrayerCalculator(Context context) {
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        PrayerTimeCalculator calculator = new PrayerTimeCalculator();

        // The 24-hour format is required, because every caller parses the results with "HH:mm".
        calculator.setTimeFormat(calculator.formatTwentyFourHour);
        // The method setting defaults to "2". A value outside "1" to "6" leaves the calculator's
        // default method in place.
        String calculationWay = sharedPrefs.getString("prayer_calculate_way", "2");
        if ("1".equals(calculationWay)) calculator.setCalculationMethod(calculator.methodMakkah);
        if ("2".equals(calculationWay)) calculator.setCalculationMethod(calculator.methodEgypt);
        else if ("3".equals(calculationWay)) calculator.setCalculationMethod(calculator.methodKarachi);
        else if ("4".equals(calculationWay)) calculator.setCalculationMethod(calculator.methodIsna);
        else if ("5".equals(calculationWay)) calculator.setCalculationMethod(calculator.methodMwl);
        else if ("6".equals(calculationWay)) calculator.setCalculationMethod(calculator.methodTehran);

        // These if statements are independent. An unrecognised value leaves the calculator's own
        // default.
        String asrWay = sharedPrefs.getString("mzhab_way", "1");
        if ("1".equals(asrWay)) calculator.setAsrJuristicMethod(calculator.asrShafii);
        if ("2".equals(asrWay)) calculator.setAsrJuristicMethod(calculator.asrHanafi);

        String methodPole = sharedPrefs.getString("north_country", "4");
        if ("1".equals(methodPole)) calculator.setHighLatitudeMethod(calculator.highLatitudeNone);
        if ("2".equals(methodPole)) calculator.setHighLatitudeMethod(calculator.highLatitudeMiddleNight);
        if ("3".equals(methodPole)) calculator.setHighLatitudeMethod(calculator.highLatitudeOneSeventh);
        if ("4".equals(methodPole)) calculator.setHighLatitudeMethod(calculator.highLatitudeAngleBased);

        // The seven offsets match the positions of the time slots. Slot 4 is fixed at 0 and has no
        // user setting.
        int[] tune = new int[]{
                sharedPrefs.getInt("fajr_final_tune", 0),
                sharedPrefs.getInt("sunrise_final_tune", 0),
                sharedPrefs.getInt("dhuhr_final_tune", 0),
                sharedPrefs.getInt("asr_final_tune", 0),
                0, sharedPrefs.getInt("maghrib_final_tune", 0),
                sharedPrefs.getInt("isha_final_tune", 0)};
        calculator.setManualOffsets(tune);

        return calculator;
    }

    public static DateTime adjustHijriDate(Context context, DateTime hijriDate) {

        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // "hijri_adjust" may be negative. Example: -1 moves the date back one day, and 2 moves it
        // forward two days.
        int adjust = sharedPrefs.getInt("hijri_adjust", 0);
        DateTime pivot = hijriDate.withChronology(IslamicChronology.getInstance());
        if(adjust >= 0) {
            pivot = pivot.plusDays(adjust);
        }
        else{
            adjust = adjust * -1;
            pivot = pivot.minusDays(adjust);
        }
        // The adjusted day is returned at midnight in the Islamic chronology, so any time of day
        // in the input is dropped.
        return new DateTime(
                pivot.getYear(), pivot.getMonthOfYear(), pivot.getDayOfMonth()
                , 0, 0 , IslamicChronology.getInstance());

    }

    public static void scheduleAllPrayerAlarms(Context context) {
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        boolean msharaty_state =
                sharedPrefs.getBoolean("msharaty_enable", false);

        // Both lists use the same slot order. Each tag gets its delay and its displayed time from
        // the same index, and slot 4 is skipped.
        ArrayList<Long> millis =
                getMillisUntilPrayers(context , -1);
        ArrayList<String> prayerTimes =
                getPrayerTimes(context);

        scheduleAlarmWithTime("fajr_tag" , prayerTimes.get(0) , millis.get(0));
        scheduleAlarmWithTime("sunrise_tag" , prayerTimes.get(1) , millis.get(1));
        scheduleAlarmWithTime("duhr_tag" , prayerTimes.get(2) , millis.get(2));
        scheduleAlarmWithTime("asr_tag" , prayerTimes.get(3) , millis.get(3));
        scheduleAlarmWithTime("maghrib_tag" , prayerTimes.get(5) , millis.get(5));
        scheduleAlarmWithTime("isha_tag" , prayerTimes.get(6) , millis.get(6));


        //before azan
        scheduleBeforeAzan(context , -1 , millis);

        //msharaty
        if(msharaty_state){
            // The msharaty alarm defaults to 02:00 when no time has been saved.
            int hour = sharedPrefs.getInt("mshraty_time_hour", 2);
            int minute = sharedPrefs.getInt("mshraty_time_minute", 0);
            scheduleMsharatyAlarm(hour , minute);
        }

        //reset alarm
        ResetJob.scheduleDaily();

    }

    public static void scheduleAlarm(String tag, long millis){
        // setExact takes a delay from now in milliseconds. setUpdateCurrent replaces any pending
        // job with the same tag, so repeated calls do not pile up.
        new JobRequest.Builder(tag)
        .setExact(millis)
        .setUpdateCurrent(true)
        .build()
        .schedule();
    }

    public static void scheduleAlarmForPrayer(Context context , String tag , int prayerNum){
        PersistableBundleCompat bundle = new PersistableBundleCompat();
        ArrayList<String> list = getPrayerTimes(context);
        // The extras carry today's time string for the slot, while the delay comes from
        // getMillisUntilPrayers for that slot.
        bundle.putString("time", list.get(prayerNum));
        new JobRequest.Builder(tag)
                .setExact(getMillisUntilPrayers(context , prayerNum).get(0))
                .setUpdateCurrent(true)
                .setExtras(bundle)
                .build()
                .schedule();
    }

    private static void scheduleAlarmWithTime(String tag, String time, long millis) {
        PersistableBundleCompat bundle = new PersistableBundleCompat();
        bundle.putString("time", time);
        new JobRequest.Builder(tag)
                .setExact(millis)
                .setUpdateCurrent(true)
                .setExtras(bundle)
                .build()
                .schedule();
    }

    public static void scheduleAlarmWithPrayerNum
            (String tag , long millisOfNextPray , int nextPra) {
        PersistableBundleCompat bundle = new PersistableBundleCompat();
        // The receiver gets the slot index in the extras, instead of a time string.
        bundle.putInt("prayNum", nextPra);
        new JobRequest.Builder(tag)
                .setExact(millisOfNextPray)
                .setUpdateCurrent(true)
                .setExtras(bundle)
                .build()
                .schedule();
    }

    public static void scheduleMsharatyAlarm(int hour, int minute) {
        SimpleDateFormat sdf =
                new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

        String nowTime = sdf.format(Calendar.getInstance().getTime());

        // The current time and the target are parsed onto the same reference date, as in
        // getMillisUntilPrayers.
        long now = DateTime.parse(nowTime, DateTimeFormat.forPattern("HH:mm:ss")).getMillis();

        String msharatyTime = String.format(Locale.ENGLISH,
                "%02d:%02d" , hour , minute);

        long time = DateTime.parse(msharatyTime, DateTimeFormat.forPattern("HH:mm")).getMillis();

        // A clock time already passed today is moved to tomorrow. Example: at 23:00 with a 02:00
        // target, the delay is 3 hours, which is 10800000 ms.
        if (time > now) {
            scheduleAlarm("msharaty_tag", time - now);
        } else {
            time = DateTime.parse(msharatyTime,
                    DateTimeFormat.forPattern("HH:mm")).plusDays(1).getMillis();
            scheduleAlarm("msharaty_tag", time - now);
        }

    }

    public static boolean hasTimerWidget(Context context) {
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        int ids[] = gm.getAppWidgetIds(new ComponentName(context,
                TimerWidget.class));
        // Returns true only when at least one TimerWidget instance is placed.
        return ids != null && ids.length > 0;
    }

    public static void updateTimerWidget(Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The update broadcast is limited to this app's package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static int indexOfMinimum(ArrayList<Long> list) {
        // Returns the first index holding the smallest value, so [5, 3, 3] gives 1. An empty list
        // throws IndexOutOfBoundsException.
        long min = list.get(0);
        int index = 0;

        for (int i = 1; i < list.size(); i++) {
            Long temp = list.get(i);
            if (temp < min) {
                min = list.get(i);
                index = i;
            }
        }
        return index;
    }

    /**
     * reformat time
     *
     * @param iTime time to format
     * @param has_suffix show Am/PM
     * @param is24HRS 24Hours Format
     * @return formatted time
     */
    public static String formatTime(String iTime,boolean has_suffix,boolean is24HRS){
        String oTime;
        SimpleDateFormat oSDF;
        // Input must be "HH:mm". is24HRS takes priority over has_suffix. Example: "13:05" with a
        // suffix and 12-hour output gives "1:05 PM", and without the suffix gives "1:05".
        SimpleDateFormat iSDF = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        if(has_suffix){
            oSDF = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
        } else{
            oSDF = new SimpleDateFormat("h:mm", Locale.ENGLISH);
        }
        try {
            Date date = iSDF.parse(iTime);
            if(is24HRS){
                oTime = iSDF.format(date);
            }
            else oTime = oSDF.format(date);
        } catch (ParseException e) {
            // Unparseable input returns "00:00" instead of throwing.
            oTime="00:00";
            e.printStackTrace();
        }
        return oTime;
    }

}
