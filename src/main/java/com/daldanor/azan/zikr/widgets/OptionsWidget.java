/*
 * Draws a home-screen widget with four tap targets that open MainActivity, plus a line naming the
 * prayer with the least remaining time and today's adjusted Hijri date. Both the update broadcast
 * and onUpdate feed updateWidgets. updateWidgets reads preferences and AzanHelper once, builds one
 * RemoteViews and pushes it to every id it is given.
 */
package com.daldanor.azan.zikr.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.MainActivity;
import com.daldanor.azan.zikr.utils.AzanHelper;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class OptionsWidget extends AppWidgetProvider  {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // This branch looks up the ids of this provider itself rather than reading them from the
        // intent, so every instance redraws even when the broadcast names none.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            ComponentName thisWidget = new ComponentName(context.getPackageName(), this.getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            updateWidgets(context, appWidgetManager, appWidgetIds);
        }
    }

    /**
     * Builds "day month-name year" from AzanHelper's adjusted date; month 1 selects element 0 of
     * hijri_months_name.
     */
    private String getHijriDate(Context context) {

        String[] hijri_months_names_array = context.getResources().getStringArray(R.array.hijri_months_name);
        DateTime hijriDate = AzanHelper.adjustHijriDate(context, DateTime.now());

        return hijriDate.getDayOfMonth() + " " +
                hijri_months_names_array[hijriDate.getMonthOfYear() - 1] + " " +
                hijriDate.getYear();

    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // One Intent is reused, and each PendingIntent is taken before the next putExtra. The
        // distinct request codes 1 to 4 keep them as separate entries, because PendingIntent
        // matching ignores extras. The root opens MainActivity with no hot_link, and the three
        // buttons carry compass, mosque and azkar.
        Intent hotListIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingHotListIntent = PendingIntent.getActivity(context, 1, hotListIntent, 0);
        hotListIntent.putExtra("hot_link","compass");
        PendingIntent pendingCompassIntent = PendingIntent.getActivity(context, 2, hotListIntent, 0);
        hotListIntent.putExtra("hot_link","mosque");
        PendingIntent pendingMosquesIntent = PendingIntent.getActivity(context, 3, hotListIntent, 0);
        hotListIntent.putExtra("hot_link","azkar");
        PendingIntent pendingAzkarIntent = PendingIntent.getActivity(context, 4, hotListIntent, 0);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.options_widget);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String[] prayersName = context.getResources().getStringArray(R.array.prayer_names);
        boolean time24h = preferences.getBoolean("time_24h_format", false);
        String date = getHijriDate(context);

        // On an ArrayList, remove(4) picks the int overload and drops the element at index 4, not
        // a value. prayersTime drops the same index, so both lists stay aligned and
        // minRemainingTimeIndex points to the same prayer in each.
        ArrayList<Long> remainingTime = AzanHelper.getMillisUntilPrayers(context, -1);
        remainingTime.remove(4);
        int minRemainingTimeIndex = AzanHelper.indexOfMinimum(remainingTime);
        ArrayList<String> prayersTime = AzanHelper.getPrayerTimes(context);
        prayersTime.remove(4);

        for (int widgetId : appWidgetIds) {

            // Set the click actions and the text

            remoteViews.setOnClickPendingIntent(R.id.option_widget_root,pendingHotListIntent);
            remoteViews.setOnClickPendingIntent(R.id.option_compass,pendingCompassIntent);
            remoteViews.setOnClickPendingIntent(R.id.option_mosque,pendingMosquesIntent);
            remoteViews.setOnClickPendingIntent(R.id.option_azkar,pendingAzkarIntent);



            // Example: if the minimum of the shortened list is at index 2, the label is
            // prayersName[2], two spaces, then prayersTime.get(2) in 12 or 24 hour style per
            // time_24h_format.
            remoteViews.setTextViewText(R.id.option_widget_prayer,
                    prayersName[minRemainingTimeIndex] +
                    "  " + AzanHelper.formatTime(prayersTime.get(minRemainingTimeIndex),false,time24h));
            remoteViews.setTextViewText(R.id.option_widget_hijri, date);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }



}
