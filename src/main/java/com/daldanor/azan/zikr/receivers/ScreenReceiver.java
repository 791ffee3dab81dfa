/*
 * Reacts to screen-off and screen-on broadcasts by telling ConstNotificationService to stop or
 * start its per-minute countdown, so ticking happens only while the screen is on. When neither the
 * constant notification nor a timer widget is in use, it unregisters itself instead.
 */
package com.daldanor.azan.zikr.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.daldanor.azan.zikr.service.ConstNotificationService;
import com.daldanor.azan.zikr.utils.AzanHelper;

public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Checked before the action, so with both features off even a screen-on event only
        // unregisters the receiver.
        if (!prefs.getBoolean("const_notification", false) &&
                !AzanHelper.hasTimerWidget(context)) {

            // unregister this receiver
            context.unregisterReceiver(this);
        }

        else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
            // stop ticking
            Intent serviceIntent = new Intent(context, ConstNotificationService.class);
            serviceIntent.setAction("STOP_TICK");
            ContextCompat.startForegroundService(context, serviceIntent);
        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
            // start ticking
            Intent serviceIntent = new Intent(context, ConstNotificationService.class);
            serviceIntent.setAction("START_WITH_TICK");
            ContextCompat.startForegroundService(context, serviceIntent);
        }
    }
}
