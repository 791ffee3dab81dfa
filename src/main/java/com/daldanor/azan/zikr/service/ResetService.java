/*
 * Reschedules every prayer alarm and refreshes the timer widget in a single start command, then
 * stops itself. onCreate first makes it a foreground service with a low-priority 'reset'
 * notification and takes a partial wake lock with a one-minute timeout, which onDestroy releases.
 */
package com.daldanor.azan.zikr.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.utils.AzanHelper;

public class ResetService extends Service {

    private PowerManager.WakeLock wakeLock;
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The service is starting, due to a call to startService()
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //reset the alarms
        AzanHelper.scheduleAllPrayerAlarms(this);
        //update widget for immediate binding
        AzanHelper.updateTimerWidget(this);
        // Removes the foreground notification (id 89) before stopping, so each start command
        // finishes its work and ends the service.
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // Goes foreground before any work. The 'reset' channel is created first on Android O and
        // later, where a notification needs an existing channel.
        showForegroundNotification();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"LocationManagerService");
        // The 60000 ms timeout bounds the wake lock if onDestroy is not reached.
        wakeLock.acquire(60*1000L);
    }

    private void showForegroundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "reset")
                .setContentTitle(getString(R.string.reset_notification_title))
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(getNotificationIcon());
        if (notificationManager ==null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("reset","reset", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getString(R.string.app_name));
            notificationManager.createNotificationChannel(notificationChannel);
        }
        startForeground(89, builder.build());
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.noticication_icon : R.mipmap.ic_launcher;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        wakeLock.release();
    }
}
