/*
 * Foreground service that plays a short reminder sound a set number of minutes before the next
 * prayer and schedules the next reminder. onCreate posts a low-priority notification and takes a
 * ten-minute partial wake lock. onStartCommand checks the setting, schedules the reminder for the
 * following prayer, and plays only if the next prayer is within the delay. It raises the music
 * volume to a percentage from preferences and restores the saved original on completion, error or
 * destroy. Each exit path in onStartCommand, and both player listeners, end with stopSelf.
 */
package com.daldanor.azan.zikr.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.utils.AzanHelper;

import java.util.ArrayList;

public class BeforeAzanService extends Service {

    private MediaPlayer player;
    private AudioManager audioManager = null;
    private int originalVolume = 0;
    private PowerManager.WakeLock wakeLock;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        showForegroundNotification();

        // get partial wakelock
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
        // Timed acquire, so the lock lapses after ten minutes even if the service is never
        // destroyed.
        wakeLock.acquire(10 * 60 * 1000 /*10 minutes*/);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Feature disabled: the service stops without scheduling another alarm, which ends the
        // chain of reminders.
        if (!prefs.getBoolean("before_azan", false)) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // get minutes before azan
        int minutes = Integer.valueOf(prefs.getString("before_azan_delay", "15"));


        ArrayList<Long> allRemainingTimesToday = AzanHelper.getMillisUntilPrayers(this, -1);
        // remove(int) removes by index. Index 4 is removed before index 1 so that the first
        // removal does not shift the entry at position 1.
        allRemainingTimesToday.remove(4);
        allRemainingTimesToday.remove(1);


        // The smallest remaining time is taken as the next prayer.
        int indexOfNextPrayer = AzanHelper.indexOfMinimum(allRemainingTimesToday);
        long nextPrayerRemainingTime = allRemainingTimesToday.get(indexOfNextPrayer);

        // remaining time until the prayer after the next one
        long remainingTime;
        // If the next prayer is the last entry, this wraps to the first entry, so the alarm
        // targets the prayer after the next one.
        if (indexOfNextPrayer + 1 == allRemainingTimesToday.size()) {
            remainingTime = allRemainingTimesToday.get(0);
        } else {
            remainingTime = allRemainingTimesToday.get(indexOfNextPrayer + 1);
        }

        // schedule the alarm for the following prayer
        remainingTime -= minutes * 60 * 1000;
        // The alarm fires the set number of minutes before that following prayer. For example, a
        // 15-minute delay subtracts 15 * 60 * 1000 = 900,000 ms from its remaining time.
        AzanHelper.scheduleAlarm("before_azan_tag", remainingTime);


        // Started too early: the next alarm is already scheduled, so the service stops without
        // playing. For example, with 20 minutes left and a 15-minute delay it stops here.
        if (nextPrayerRemainingTime > minutes * 60 * 1000) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        int audioResourceId = 0;
        // Values 1 to 4 select fixed intro clips, and 5 (the default) selects a clip for the
        // next-prayer index. 0 or any value above 5 plays the user file stored under
        // before_azan_sound_selected_file.
        int azanSelected = prefs.getInt("before_azan_sound_selected", 5);
        if (azanSelected == 1) {
            audioResourceId = R.raw.a1_intro_azan;
        } else if (azanSelected == 2) {
            audioResourceId = R.raw.a2_intro_azan;
        } else if (azanSelected == 3) {
            audioResourceId = R.raw.a3_intro_azan;
        } else if (azanSelected == 4) {
            audioResourceId = R.raw.a4_intro_azan;
        } else if (azanSelected == 5) {

            if (indexOfNextPrayer == 0) {
                audioResourceId = R.raw.fagrsoon;
            } else if (indexOfNextPrayer == 1) {
                audioResourceId = R.raw.zohrsoon;
            } else if (indexOfNextPrayer == 2) {
                audioResourceId = R.raw.asrsoon;
            } else if (indexOfNextPrayer == 3) {
                audioResourceId = R.raw.maghribsoon;
            } else if (indexOfNextPrayer == 4) {
                audioResourceId = R.raw.eshaasoon;
            }
        }

        // set volume (of selected azan sound)
        try {
            // Progress is a percentage of the maximum index. For example, 50 with a maximum of 15
            // gives 50 * 15 / 100 = 7 by integer division. If this fails, the error is ignored and
            // playback goes ahead.
            int progress = prefs.getInt("sound_seekBar_progress", 100);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress * maxVolume / 100, 0);
        } catch (Exception ignore) {
        }
        // end set volume


        // play the sound
        try {
            // MediaPlayer.create returns null when the source cannot be prepared. The next call on
            // a null player then throws, and the catch turns that into a stop.
            if (azanSelected == 0 || azanSelected > 5) {
                player = MediaPlayer.create(this, // Context
                        // get audio resource
                        Uri.parse(prefs.getString("before_azan_sound_selected_file", ""))
                );
            } else {
                player = MediaPlayer.create(this,
                        audioResourceId
                );
            }

            // set the audio stream based on
            // the build version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                player.setAudioAttributes(audioAttributes);
            } else {
                // noinspection deprecation
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        } catch (Exception e) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Completion restores the volume and stops the service; onDestroy then releases the player
        // and writes the saved volume again.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // restore original volume
                if (audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                }
                stopForeground(true);
                stopSelf();
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // restore original volume
                if (audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                }
                stopForeground(true);
                stopSelf();
                // Returning false tells MediaPlayer the error was not handled, so it also calls
                // the completion listener.
                return false;
            }
        });

        player.start();

        return START_NOT_STICKY;
    }

    private void showForegroundNotification() {
        // Uses the "silent" channel, which is created below on Android O and later before the
        // notification is posted.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                "silent")
                .setContentTitle(getString(R.string.before_azan_notification_title))
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(getNotificationIcon());

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE
            );
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = "silent";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(
                    "silent", name, importance
            );
            mChannel.setDescription(getString(R.string.app_name));
            notificationManager.createNotificationChannel(mChannel);
        }

        // ID 79 identifies this notification; stopForeground(true) on each exit path removes it.
        startForeground(79, builder.build());
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        // Lollipop and later use the drawable small icon; earlier versions use the launcher
        // mipmap.
        return useWhiteIcon ? R.drawable.noticication_icon : R.mipmap.ic_launcher;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (player != null) {
            player.stop();
            player.release();
        }

        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }

        wakeLock.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
