/*
 * Draws a countdown widget showing five prayer times with the next one highlighted, the city name,
 * the Hijri day and month, the remaining time, an eqama counter and a progress bar. The countdown
 * values come only from extras on update broadcasts, kept in fields and passed to updateWidgets.
 * When the first instance is enabled, the widget starts ConstNotificationService as a foreground
 * service with START_WITH_TICK. onUpdate sends that service UPDATE_WIDGET, and it is stopped when
 * the last instance is disabled.
 */
package com.daldanor.azan.zikr.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.Splash_Screen;
import com.daldanor.azan.zikr.service.ConstNotificationService;
import com.daldanor.azan.zikr.utils.AzanHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class TimerWidget extends AppWidgetProvider {

    /**
     * formatTime reads remainingTime as milliseconds, and totalTime is used only as its divisor.
     * Each field is overwritten only when its extra is present, so an absent extra leaves whatever
     * this instance last held, zero at first.
     */
    private long remainingTime;
    private long totalTime ;
    private int eqamaRemainingTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Only update broadcasts redraw here, and the ids come from a lookup of this provider, not
        // from the intent.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            if (intent.hasExtra("WIDGET_REMAINING_TIME"))
                remainingTime = intent.getExtras().getLong("WIDGET_REMAINING_TIME");

            if (intent.hasExtra("WIDGET_EQAMA_REMAINING_TIME"))
                eqamaRemainingTime = intent.getExtras().getInt("WIDGET_EQAMA_REMAINING_TIME");

            if (intent.hasExtra("WIDGET_TOTAL_TIME")) {
                totalTime = intent.getExtras().getLong("WIDGET_TOTAL_TIME");
            }

            ComponentName thisWidget = new ComponentName(context.getPackageName(), this.getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            updateWidgets(context, appWidgetManager, appWidgetIds,remainingTime,totalTime,eqamaRemainingTime);
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance of this widget is removed.
        Intent i = new Intent(context, ConstNotificationService.class);
        context.stopService(i);
    }

    @Override
    public void onEnabled(Context context) {

        // ContextCompat falls back to startService before API 26; on newer versions the started
        // service must promote itself to the foreground soon after.
        Intent i = new Intent(context, ConstNotificationService.class);
        i.setAction("START_WITH_TICK");
        ContextCompat.startForegroundService(context, i);

    }

    /**
     * Returns the day and month name only, with no year; month 1 selects element 0 of
     * hijri_months_name.
     */
    private String getHijriDate(Context context) {

        String[] hijri_months_names_array = context.getResources().getStringArray(R.array.hijri_months_name);
        DateTime hijriDate = AzanHelper.adjustHijriDate(context, DateTime.now());

        return hijriDate.getDayOfMonth() + " " +
                hijri_months_names_array[hijriDate.getMonthOfYear() - 1];

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // onUpdate does not call updateWidgets; it only sends the service the UPDATE_WIDGET
        // action.
        Intent i = new Intent(context, ConstNotificationService.class);
        i.setAction("UPDATE_WIDGET");
        ContextCompat.startForegroundService(context, i);
    }



    /**
     * Public so callers holding the countdown values can redraw. The ids come from the caller, and
     * a null array returns without drawing, although preferences and prayer data are read first.
     */
    public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds,long remainingTime,long totalTime , int eqamaRemainingTime) {

        Intent intent = new Intent();
        intent.setClass(context, Splash_Screen.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.timer_widget);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String[] prayersName = context.getResources().getStringArray(R.array.prayer_names);
        String cityName = preferences.getString("cityName", "--");
        boolean time24h = preferences.getBoolean("time_24h_format", false);
        String date = getHijriDate(context);

        // remove(4) runs before remove(1) so the second index stays valid; removing index 1 first
        // would shift the old index 4 to 3. The original indexes 0, 2, 3, 5 and 6 become 0 to 4,
        // matching the five prayersTime entries drawn below and the five highlight branches.
        ArrayList<Long> remainingTimes = AzanHelper.getMillisUntilPrayers(context, -1);
        remainingTimes.remove(4);
        remainingTimes.remove(1);
        int minRemainingTimeIndex = AzanHelper.indexOfMinimum(remainingTimes);
        ArrayList<String> prayersTime = AzanHelper.getPrayerTimes(context);


        if(appWidgetIds == null ){
            return;
        }
            for (int widgetId : appWidgetIds) {

                // Set the click action and the text

                remoteViews.setOnClickPendingIntent(R.id.timer_widget_root,pendingIntent);

                remoteViews.setTextViewText(R.id.timer_widget_fajr,
                        prayersName[0] + "\n" + AzanHelper.formatTime(prayersTime.get(0), false, time24h));

                remoteViews.setTextViewText(R.id.timer_widget_duhr,
                        prayersName[2] + "\n" + AzanHelper.formatTime(prayersTime.get(2), false, time24h));

                remoteViews.setTextViewText(R.id.timer_widget_asr,
                        prayersName[3] + "\n" + AzanHelper.formatTime(prayersTime.get(3), false, time24h));

                remoteViews.setTextViewText(R.id.timer_widget_magrib,
                        prayersName[4] + "\n" + AzanHelper.formatTime(prayersTime.get(5), false, time24h));

                remoteViews.setTextViewText(R.id.timer_widget_isha,
                        prayersName[5] + "\n" + AzanHelper.formatTime(prayersTime.get(6), false, time24h));


                remoteViews.setTextViewText(R.id.timer_widget_city_name, cityName);
                remoteViews.setTextViewText(R.id.timer_widget_hijri_date, date);

                // Shows the hours and minutes of remainingTime, with seconds dropped.
                remoteViews.setTextViewText(R.id.timer_widget_time_remaining, formatTime(remainingTime));

                // The eqama text is always set, but it is only visible while the count is
                // positive.
                remoteViews.setViewVisibility(R.id.timer_widget_eqama_remaining,eqamaRemainingTime > 0 ? View.VISIBLE : View.GONE);
                remoteViews.setTextViewText(R.id.timer_widget_eqama_remaining,context.getString(R.string.for_eqama,eqamaRemainingTime));

                // set progress bar
                double rt = remainingTime;
                double tt = totalTime ;
                // The double division avoids integer truncation: 30 minutes left of 120 gives 0.25
                // * 100 = 25. A totalTime of 0 yields NaN or Infinity, which the int cast turns
                // into 0 or Integer.MAX_VALUE.
                remoteViews.setProgressBar(R.id.timer_progressBar , 100 , (int)((rt/tt)*100) , false);

                // Every cell is reset to black text on the plain circle first. RemoteViews applies
                // actions in order, so the branch below overrides only the selected cell.
                remoteViews.setTextColor(R.id.timer_widget_fajr,      Color.BLACK);
                remoteViews.setTextColor(R.id.timer_widget_duhr,      Color.BLACK);
                remoteViews.setTextColor(R.id.timer_widget_asr,       Color.BLACK);
                remoteViews.setTextColor(R.id.timer_widget_magrib,    Color.BLACK);
                remoteViews.setTextColor(R.id.timer_widget_isha,      Color.BLACK);

                remoteViews.setInt(R.id.timer_widget_fajr,"setBackgroundResource", R.drawable.timer_widget_child_white_circle);
                remoteViews.setInt(R.id.timer_widget_duhr,"setBackgroundResource", R.drawable.timer_widget_child_white_circle);
                remoteViews.setInt(R.id.timer_widget_asr,"setBackgroundResource", R.drawable.timer_widget_child_white_circle);
                remoteViews.setInt(R.id.timer_widget_magrib,"setBackgroundResource", R.drawable.timer_widget_child_white_circle);
                remoteViews.setInt(R.id.timer_widget_isha,"setBackgroundResource", R.drawable.timer_widget_child_white_circle);

                // indexOfMinimum works on the shortened list, so 0 to 4 map to the fajr, duhr,
                // asr, magrib and isha cells, and any other value highlights none.
                if (minRemainingTimeIndex == 0) {
                    remoteViews.setTextColor(R.id.timer_widget_fajr,      Color.WHITE);
                    remoteViews.setInt(R.id.timer_widget_fajr,"setBackgroundResource", R.drawable.timer_widget_child_white_circle_selected);
                }else if(minRemainingTimeIndex == 1 ) {
                    remoteViews.setTextColor(R.id.timer_widget_duhr,      Color.WHITE);
                    remoteViews.setInt(R.id.timer_widget_duhr,"setBackgroundResource", R.drawable.timer_widget_child_white_circle_selected);
                }else if(minRemainingTimeIndex == 2 ){
                    remoteViews.setTextColor(R.id.timer_widget_asr,      Color.WHITE);
                    remoteViews.setInt(R.id.timer_widget_asr,"setBackgroundResource", R.drawable.timer_widget_child_white_circle_selected);
                }else if(minRemainingTimeIndex == 3 ){
                    remoteViews.setTextColor(R.id.timer_widget_magrib,      Color.WHITE);
                    remoteViews.setInt(R.id.timer_widget_magrib,"setBackgroundResource", R.drawable.timer_widget_child_white_circle_selected);
                }else if(minRemainingTimeIndex == 4 ){
                    remoteViews.setTextColor(R.id.timer_widget_isha,      Color.WHITE);
                    remoteViews.setInt(R.id.timer_widget_isha,"setBackgroundResource", R.drawable.timer_widget_child_white_circle_selected);
                }

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Hours are not wrapped at 24, and minutes are taken mod 60: 5,400,000 ms gives 1 hour and 90
     * minutes, printed "01:30". Locale.ENGLISH keeps ASCII digits whatever the device locale.
     */
    private String formatTime (long millis){
        return String.format(Locale.ENGLISH, "%02d:%02d",

                TimeUnit.MILLISECONDS.toHours(millis),

                TimeUnit.MILLISECONDS.toMinutes(millis) % 60);
    }

}
