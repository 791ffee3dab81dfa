/*
 * Switches the ringer to silent after a prayer and back to normal later, handling one switch per
 * start command. With silent_state set, it silences the ringer only while still inside that
 * prayer's silent window, and schedules the next switch through AzanHelper for the time left.
 * Without silent_state, it sets the normal ringer. It becomes a foreground service in onCreate
 * under a ten-minute wake lock, and stops itself after every command.
 */
package com.daldanor.azan.zikr.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.utils.AzanHelper;

public class SilentService extends Service {
    private AudioManager audioManager;
    private PowerManager.WakeLock wakeLock;
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        showForegroundNotification();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"LocationManagerService");
        wakeLock.acquire(10*60*1000L /*10 minutes*/);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int minutes;
        long millis;
        // A null intent changes nothing; the service simply stops.
        if (intent != null) {
            if (intent.getBooleanExtra("silent_state", false)) {
                String prayerName=intent.getStringExtra("pray_name");
                // A per-prayer opt-out, with every prayer active by default.
                if (prefs.getBoolean(prayerName+"_active_silent", true)){
                    minutes=prefs.getInt(prayerName+"_silent_off_time", 30);
                    millis=24*60*60*1000-AzanHelper.getMillisUntilPrayers(this,-1).get(getPrayerIndex(prayerName));
                    long windowMillis=(long)minutes*60*1000; //converting to millis
                    // millis is one day minus the time getMillisUntilPrayers gives for this
                    // prayer. With a 30-minute window (1800000 ms) and millis of 600000, the
                    // ringer is silenced and the next switch is scheduled 1200000 ms later;
                    // outside the window nothing changes.
                    if (millis<windowMillis) {
                        silenceRinger();
                        AzanHelper.scheduleSilentAfterAzan(this, prayerName, false, windowMillis - millis);
                    }
                }
            } else //restore mode
                restoreRinger();
        }
        // Leaves the foreground, which removes notification 79, and stops after every command,
        // whether or not anything changed.
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }
    
    /**
     * Called from onCreate, so the service is in the foreground before onStartCommand runs. The
     * 'silent' channel is created first on Android O and later.
     */
    private void showForegroundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "silent")
                .setContentTitle(getString(R.string.silent_notification_title))
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(getNotificationIcon());

        if (notificationManager ==null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("silent", "silent", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getString(R.string.app_name));
            notificationManager.createNotificationChannel(notificationChannel);
        }
        startForeground(79, builder.build());
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.noticication_icon : R.mipmap.ic_launcher;
    }

    /**
     * From Android N the ringer is changed only when notification policy access is granted;
     * otherwise the call is skipped. On KitKat through Lollipop MR1 the mode is set a second time
     * from a background thread after 300 ms.
     */
    private void silenceRinger(){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            if (((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted())
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
        else {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1){
            // set the ringer mode a second time after a short delay
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Mirrors silenceRinger for RINGER_MODE_NORMAL, with the same access check and delayed second
     * call. It always sets normal rather than the mode the device had before.
     */
    private void restoreRinger(){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            if (((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted())
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
        else {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1){
            // set the ringer mode a second time after a short delay
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Maps a prayer name to its index in the list getMillisUntilPrayers returns. The indexes skip
     * 1 and 4, and any other name, including null, gives 6.
     */
    private int getPrayerIndex(String prayer){
        if ("fajr".equals(prayer))
            return 0;
        if ("duhr".equals(prayer))
            return 2;
        if ("asr".equals(prayer))
            return 3;
        if ("maghrib".equals(prayer))
            return 5;
        return 6;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        wakeLock.release();
    }
}
