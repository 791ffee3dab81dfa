/*
 * Draws a widget listing five prayer times, the city name and the adjusted Hijri date, with the
 * next prayer's line tinted in the accent color; tapping it opens Splash_Screen. Both the update
 * broadcast and onUpdate go through updateWidgets. updateWidgets reads preferences and AzanHelper
 * once and pushes one RemoteViews to every id it is given.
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
import android.widget.RemoteViews;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.Splash_Screen;
import com.daldanor.azan.zikr.utils.AzanHelper;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class Widget extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Looks up all ids of this provider, so every instance redraws even when the broadcast
        // names none.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            ComponentName thisWidget = new ComponentName(context.getPackageName(), this.getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            updateWidgets(context, appWidgetManager, appWidgetIds);
        }
    }

    private String getHijriDate(Context context) {

        String[] hijri_months_names_array = context.getResources().getStringArray(R.array.hijri_months_name);
        DateTime hijriDate = AzanHelper.adjustHijriDate(context, DateTime.now());

        // getMonthOfYear() minus one indexes hijri_months_name, so values from 1 to the array
        // length are expected. Any other value throws.
        return hijriDate.getDayOfMonth() + " " +
                hijri_months_names_array[hijriDate.getMonthOfYear() - 1] + " " +
                hijriDate.getYear();

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

                Intent intent = new Intent();
                intent.setClass(context, Splash_Screen.class);
                // With flags 0, an existing PendingIntent that matches this request code and
                // Intent is returned as it is.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String[] prayersName = context.getResources().getStringArray(R.array.prayer_names);
        String cityName = preferences.getString("cityName", "--");
        boolean time24h = preferences.getBoolean("time_24h_format", false);
        String date = getHijriDate(context);

        // Dropping index 4 and then index 1 leaves the original 0, 2, 3, 5 and 6 as 0 to 4; in the
        // other order, index 4 would first shift to 3. prayersTime keeps all its entries, so the
        // text lines below read it at the original indexes.
        ArrayList<Long> remainingTime = AzanHelper.getMillisUntilPrayers(context, -1);
        remainingTime.remove(4);
        remainingTime.remove(1);
        int minRemainingTimeIndex = AzanHelper.indexOfMinimum(remainingTime);
        ArrayList<String> prayersTime = AzanHelper.getPrayerTimes(context);

        for (int widgetId : appWidgetIds) {

            // Set the click action and the text
            remoteViews.setOnClickPendingIntent(R.id.widget_root,pendingIntent);

            remoteViews.setTextViewText(R.id.widget_fajr,
                    prayersName[0] + "\n" + AzanHelper.formatTime(prayersTime.get(0), false, time24h));

            remoteViews.setTextViewText(R.id.widget_dhur,
                    prayersName[2] + "\n" + AzanHelper.formatTime(prayersTime.get(2), false, time24h));

            remoteViews.setTextViewText(R.id.widget_asr,
                    prayersName[3] + "\n" + AzanHelper.formatTime(prayersTime.get(3), false, time24h));

            remoteViews.setTextViewText(R.id.widget_maghrib,
                    prayersName[4] + "\n" + AzanHelper.formatTime(prayersTime.get(5), false, time24h));

            remoteViews.setTextViewText(R.id.widget_isha,
                    prayersName[5] + "\n" + AzanHelper.formatTime(prayersTime.get(6), false, time24h));


            remoteViews.setTextViewText(R.id.widget_city, cityName);
            remoteViews.setTextViewText(R.id.widget_date, date);

            // All five lines are reset to white before one is tinted, because a later RemoteViews
            // action on the same view overrides an earlier one.
            remoteViews.setTextColor(R.id.widget_fajr,      Color.WHITE);
            remoteViews.setTextColor(R.id.widget_dhur,      Color.WHITE);
            remoteViews.setTextColor(R.id.widget_asr,       Color.WHITE);
            remoteViews.setTextColor(R.id.widget_maghrib,    Color.WHITE);
            remoteViews.setTextColor(R.id.widget_isha,      Color.WHITE);

            // Example: if the smallest remaining time is at shortened index 3 (original index 5),
            // the maghrib line, which shows prayersTime.get(5), gets colorAccent. A value outside
            // 0 to 4 tints no line.
            if (minRemainingTimeIndex == 0) {
                remoteViews.setTextColor(R.id.widget_fajr,
                        ContextCompat.getColor(context, R.color.colorAccent));

            }else if(minRemainingTimeIndex == 1 ) {
                remoteViews.setTextColor(R.id.widget_dhur,
                        ContextCompat.getColor(context, R.color.colorAccent));
            }else if(minRemainingTimeIndex == 2 ){
                remoteViews.setTextColor(R.id.widget_asr,
                        ContextCompat.getColor(context, R.color.colorAccent));
            }else if(minRemainingTimeIndex == 3 ){
                remoteViews.setTextColor(R.id.widget_maghrib,
                        ContextCompat.getColor(context, R.color.colorAccent));
            }else if(minRemainingTimeIndex == 4 ){
                remoteViews.setTextColor(R.id.widget_isha,
                        ContextCompat.getColor(context, R.color.colorAccent));
            }

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }
}
