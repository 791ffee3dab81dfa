/*
 * Plays the alarm sound as a foreground service that holds a partial wake lock. onStartCommand
 * reads the saved preferences, schedules the next alarm, sets the music stream volume, optionally
 * listens to the accelerometer and picks either a raw resource or a user file. startPlayback then
 * prepares the player asynchronously, and onPrepared starts it. Each completion replays the sound
 * until the retry count runs out, and the notification's close button, a face-down flip or a
 * player error all lead to stopPlayback. onDestroy releases the wake lock, restores the volume and
 * unregisters the receiver and sensor listener.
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
import android.widget.RemoteViews;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.utils.AzanHelper;

import java.io.File;
import java.io.IOException;

public class MsharatyService extends Service implements SensorEventListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private AudioManager audioManager;
    private int originalVolume, retryCount;
    private String soundPath;
    private MediaPlayer mediaPlayer;
    private SensorManager sensorManager;
    private NotificationManager notificationManager;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        // Registered before the notification is built, so the close button's broadcast, which uses
        // this same action, is handled for the whole life of the service.
        registerReceiver(stopReceiver, new IntentFilter("stop_msharaty"));
        startForegroundNotification();
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
        // The 10-minute timeout releases the lock even if onDestroy never runs. onDestroy releases
        // it earlier while it is still held.
        wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
    }

    protected BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopPlayback();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored as a string and parsed here; it is the total number of plays, which onCompletion
        // counts down.
        retryCount = Integer.valueOf(preferences.getString("msharaty_retry_count", "1"));
        // Every enabled start schedules the next alarm from the saved hour and minute, which
        // default to 2:00. A start while the alarm is turned off ends the service silently.
        if (preferences.getBoolean("msharaty_enable", false))
            AzanHelper.scheduleMsharatyAlarm(preferences.getInt("mshraty_time_hour", 2), preferences.getInt("mshraty_time_minute", 0));
        else {
            stopPlayback();
            return START_NOT_STICKY;
        }
        try {
            int volumeProgress = preferences.getInt("sound_seekBar_progress", 100);
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // The current level is saved first so onDestroy can put it back.
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Maps the 0–100 slider onto the stream's range with integer division. For example,
            // max 15 and progress 60 give 900 / 100 = 9, and progress 33 gives 495 / 100 = 4.
            int calculatedVolume = (maxVolume * volumeProgress) / 100;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, calculatedVolume, 0);
        } catch (Exception ignored) {
        }
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // With flip enabled, accelerometer readings arrive at game rate and onSensorChanged
        // decides when to stop.
        if (preferences.getBoolean("phone_flip", false)) {
            Sensor flipSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, flipSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        int selectedSound = preferences.getInt("msharaty_sound_selected", 1);
        String soundFilesName[] = getResources().getStringArray(R.array.msharaty_media_names);
        String soundNames[] = getResources().getStringArray(R.array.msharaty_sound_array);
        // Index 0 selects the user's own file. Positions from 1 map to soundFilesName[selectedSound
        // - 1], so entry 1 plays the first raw resource. Values at or above soundNames.length also
        // fall through to the saved file path.
        if (selectedSound != 0 && selectedSound < soundNames.length)
            soundPath = "android.resource://com.daldanor.azan.zikr/raw/" + soundFilesName[selectedSound - 1];
        else {
            soundPath = preferences.getString("msharaty_sound_selected_file", "");
            // A saved path that names no existing file ends the service before any player is made.
            if (!new File(soundPath).exists()) {
                stopPlayback();
                return START_NOT_STICKY;
            }
        }
        startPlayback(soundPath);
        // START_NOT_STICKY at every return means the system does not recreate the service after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Creates the player once, with its attributes, wake mode and listeners. On a replay from
     * onCompletion it resets the existing player to the idle state, so startPlayback can set the
     * data source again.
     */
    private void preparePlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            configureAudioAttributes();
            // The player holds its own partial wake lock while playing, separate from the timed
            // lock taken in onCreate.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else
            mediaPlayer.reset();
    }

    @SuppressWarnings("deprecation")
    private void configureAudioAttributes() {
        // Lollipop and later take AudioAttributes, while older releases only accept a stream type.
        // Both route the sound through the music stream whose volume onStartCommand changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Uri.parse handles both the android.resource URI and a plain file path. prepareAsync returns
     * at once; onPrepared starts playback, or onError ends it.
     */
    private void startPlayback(String path) {
        preparePlayer();
        try {
            mediaPlayer.setDataSource(this, Uri.parse(path));
        } catch (IOException e) {
            e.printStackTrace();
            stopPlayback();
            return;
        }
        mediaPlayer.prepareAsync();
    }

    /**
     * Shared end path for every stop trigger. The catch also covers a call made before any player
     * exists, as on a disabled alarm or a missing file, and a player that has already been
     * released.
     */
    private void stopPlayback() {
        stopForeground(true);
        try {
            mediaPlayer.stop();
            mediaPlayer.release();
        } catch (Exception ignored) {
        }
        stopSelf();
    }

    private void startForegroundNotification() {
        Intent iStopMshrarty = new Intent("stop_msharaty");
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 43 before the
        // button is wired to it.
        PendingIntent piStopMshrarty = PendingIntent.getBroadcast(this, 43, iStopMshrarty, PendingIntent.FLAG_CANCEL_CURRENT);
        String channel = "mshraty";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel).setContentTitle(getString(R.string.msharaty_time_notification_title)).setPriority(NotificationCompat.PRIORITY_HIGH).setSmallIcon(getNotificationIcon());
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.msharaty_notification);
        contentView.setOnClickPendingIntent(R.id.close_msharaty_notification, piStopMshrarty);
        builder.setContent(contentView);
        // From Android O a notification must name an existing channel, so the channel is created
        // before startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getString(R.string.app_name));
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // stopPlayback's stopForeground(true) removes this notification, id 97.
        startForeground(97, builder.build());
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.noticication_icon : R.mipmap.ic_launcher;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the 10-minute timeout may already have released it
        if (wakeLock.isHeld())
            wakeLock.release();
        // audioManager is set only after the enabled check, so a service that ended as disabled
        // never touches the volume.
        if (audioManager != null)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        // sensorManager is null if no start reached the sensor step; the catch absorbs that and an
        // already unregistered receiver.
        try {
            unregisterReceiver(stopReceiver);
            sensorManager.unregisterListener(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With retryCount 3, the first completion replays and leaves 2, the second replays and
        // leaves 1, and the third stops, so there are three plays in all; a count of 1 or less
        // plays once.
        if (retryCount > 1) {
            startPlayback(soundPath);
            retryCount--;
        } else
            stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Any playback error ends playback and the service.
        stopPlayback();
        return false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // The small constant keeps the magnitude above zero even when all three axes read 0.
            // For example, x 0, y 0, z -9.8 gives a ratio near -1, and the -0.9 threshold allows a
            // tilt of about 26 degrees from flat.
            double magnitude = Math.sqrt((x * x) + (y * y) + (z * z) + 1e-6);
            // phone lies face down when gravity points almost fully along -z
            if (z / magnitude < -0.9)
                stopPlayback();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
