/*
 * Plays the eqama sound as a foreground service shortly after a prayer time. onCreate registers
 * the close broadcast, posts a first notice and takes a 5-minute partial wake lock. onStartCommand
 * then checks that the prayer given by prayNum is still within the configured window, raises the
 * music volume to a preference percentage, and plays either a bundled raw sound or a stored file.
 * The close action, playback completion or error, a missing or unplayable file, an out-of-window
 * start and a face-down phone with phone_flip on all lead to stopPlayback, which restores the
 * volume and stops the service.
 */
package com.daldanor.azan.zikr.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;
import android.widget.RemoteViews;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.utils.AzanHelper;
import com.daldanor.azan.zikr.utils.StorageMode;

import java.io.File;

public class EqamaService extends Service implements SensorEventListener {
    /**
     * Created on each start command. It stays null when the window check fails or the file is
     * missing, and stopPlayback tolerates that.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Music stream volume read before it is raised; stopPlayback writes it back.
     */
    private int originalVolume;
    /**
     * Set only on the in-window path, so stopPlayback restores the volume only when it was
     * changed.
     */
    private AudioManager audioManager;
    private NotificationManager notificationManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set on every start. onDestroy unregisters this service from it whether or not the flip
     * listener was registered.
     */
    private SensorManager sensorManager;

    /**
     * Receives the "stop_stop" broadcast that both the notification action and the close view
     * send.
     */
    protected BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopPlayback();
        }
    };

    @Override
    public void onCreate() {
        // Registered before the notice that carries the close action is posted, so an immediate
        // tap is already handled.
        registerReceiver(stopReceiver, new IntentFilter("stop_stop"));
        // Index 0 gives the fajr text and image. This only puts the service in the foreground
        // quickly; onStartCommand posts the notice for the actual prayer under the same id.
        showNotification(getPrayerInfo(0));
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
        // The timeout makes the lock lapse by itself after 5 minutes, even if the service is still
        // running.
        wakeLock.acquire(5 * 60 * 1000L /*5 minutes*/);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        boolean flip = mPrefs.getBoolean("phone_flip", false);

        // The accelerometer is watched only when phone_flip is on. onSensorChanged then stops
        // playback when the screen faces down.
        if (flip)
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
        int prayNum = intent.getIntExtra("prayNum", 0);
        // The window is the eqama delay plus 5 minutes, so the default "15" gives 20 minutes.
        final int playWindowMinutes = Integer.valueOf(mPrefs.getString("eqama_delay", "15")) + 5;

        // One day in milliseconds minus the value for prayNum is the elapsed time tested below.
        // For example, a value of 85,800,000 leaves 600,000 ms, ten minutes, which is inside a
        // 20-minute window of 1,200,000 ms.
        long millisSincePrayer = 86400000L - AzanHelper.getMillisUntilPrayers(this, -1).get(prayNum);
        if (millisSincePrayer < (playWindowMinutes * 1000 * 60)) {

            showNotification(getPrayerInfo(prayNum));

            // Default type 3 is compared with StorageMode.RAW's code below; any other type means
            // the preference holds a file path.
            int soundType = mPrefs.getInt("eqama_sound_type", 3);

            try {
                // A percentage of the maximum music volume, 100 by default. Failures here are
                // ignored, and playback goes on at the current volume.
                int soundPercentage = mPrefs.getInt("sound_seekBar_progress", 100);
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Integer math truncates: a max of 15 at 60% gives 9, and at 50% gives 7.
                int newVolume = (maxVolume * soundPercentage) / 100;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
            } catch (Exception e) {
            }

            if (soundType == StorageMode.RAW.getCode()) {
                // In raw mode the preference is a resource name, which getRawResourceId resolves.
                String soundSelected = mPrefs.getString("eqama_sound_selected_file", "e1_hosary");
                mediaPlayer = MediaPlayer.create(this, getRawResourceId(soundSelected));
            } else {
                String selectedItem = mPrefs.getString("eqama_sound_selected_file", "");
                // A missing file ends the service here, and stopPlayback restores the volume that
                // was raised above.
                if (!new File(selectedItem).exists()) {
                    stopPlayback();
                    return START_NOT_STICKY;
                }
                mediaPlayer = MediaPlayer.create(this, Uri.parse(selectedItem));
            }
            try {
                // Playback is routed to the music stream, the same stream whose volume was set
                // above. Failures in this step are ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    mediaPlayer.setAudioAttributes(audioAttributes);
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
            } catch (Exception e) {
            }
            try {
                mediaPlayer.start();
            } catch (Exception e) {
                // also when the file could not be decoded and create returned no player
                stopPlayback();
                return START_NOT_STICKY;
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayback();
                }
            });
            // Returning false from onError makes MediaPlayer also call the completion listener, so
            // stopPlayback can run twice; its try block absorbs the second stop and release.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stopPlayback();
                    return false;
                }
            });
        } else {
            // Started too late after the prayer: nothing plays, and the service stops.
            stopPlayback();
        }
        return START_NOT_STICKY;
    }

    /**
     * getIdentifier returns 0 when no raw resource has that name.
     */
    private int getRawResourceId(String selectedEqama) {
        return getResources().getIdentifier(selectedEqama, "raw", getPackageName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the custom notice with the prayer's text and image and makes it the foreground notice
     * under id 68. A later call replaces it.
     */
    private void showNotification(Pair<String, Integer> prayerInfo) {
        Intent stopIntent = new Intent("stop_stop");
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 433. The same
        // intent serves both the action button and the close view.
        PendingIntent pi = PendingIntent.getBroadcast(this, 433, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "eqama")
                .setContentTitle(getString(R.string.eqama_time_notification_title))

                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(getNotificationIcon())
                .addAction(R.drawable.ic_close, getString(R.string.close), pi);

        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification);

        if (prayerInfo != null) {
            mRemoteViews.setTextViewText(R.id.notifiction_text, prayerInfo.first);
            mRemoteViews.setImageViewResource(R.id.notifiction_image, prayerInfo.second);
        }

        mRemoteViews.setOnClickPendingIntent(R.id.close_notifiction, pi);
        builder.setContent(mRemoteViews);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("eqama",
                    "eqama",
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getString(R.string.app_name));
            notificationManager.createNotificationChannel(notificationChannel);
        }
        startForeground(68, builder.build());
    }

    private int getNotificationIcon() {
        // From Lollipop on, the dedicated notification drawable is used; older versions get the
        // launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.noticication_icon : R.mipmap.ic_launcher;
    }


    /**
     * Exceptions from stop and release are swallowed, which covers a null player and one already
     * released. The volume is restored only if onStartCommand changed it.
     */
    private void stopPlayback() {
        try {
            mediaPlayer.stop();
            mediaPlayer.release();
        } catch (Exception e) {
        }
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
        // The foreground notice is removed, then stopSelf leads to onDestroy, which drops the wake
        // lock and unregisters the receiver and sensor.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the 5-minute timeout may already have released it
        if (wakeLock.isHeld())
            wakeLock.release();
        try {
            unregisterReceiver(stopReceiver);
            // If onStartCommand never ran, sensorManager is null, and the exception is caught
            // here.
            sensorManager.unregisterListener(this);
        } catch (Exception e) {

        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            final float x = event.values[0];
            final float y = event.values[1];
            final float z = event.values[2];

            // z over the vector's length is the cosine between the device's z axis and the
            // measured acceleration. The tiny 0.000001 keeps the root above zero when all axes
            // read 0.
            double gravityNorm = Math.sqrt(x * x + y * y + z * z + 0.000001);
            // Lying flat face down at rest reads about (0, 0, -9.8), which gives -1.0 and stops
            // playback. Tilted to (0, 4.9, -8.5), the length is about 9.81 and the ratio -0.866,
            // above -0.9, so playback continues.
            double normalizationForSilence = z / gravityNorm;

            // phone turned face down
            if (normalizationForSilence < -0.9)
                stopPlayback();
        }
    }

    /**
     * Maps a prayer index to notice text and image: 0 fajr, 2 duhr, 3 asr, 5 magrib. Every other
     * index, such as 1, 4 or 6, falls through to isha.
     */
    private Pair<String, Integer> getPrayerInfo(int index) {
        if (index == 0) {
            return new Pair<>(getString(R.string.fajr_eqama), R.drawable.dash_widget_0);
        } else if (index == 2) {
            return new Pair<>(getString(R.string.duhr_eqama), R.drawable.dash_widget_2);
        } else if (index == 3) {
            return new Pair<>(getString(R.string.asr_eqama), R.drawable.dash_widget_3);
        } else if (index == 5) {
            return new Pair<>(getString(R.string.magrib_eqama), R.drawable.dash_widget_4);
        }
        return new Pair<>(getString(R.string.isha_eqama), R.drawable.dash_widget_5);
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, int accuracy) {
    }
}
