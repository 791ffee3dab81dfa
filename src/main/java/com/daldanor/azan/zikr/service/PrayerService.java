/*
 * Plays the alert for one prayer or for sunrise as a foreground service. onStartCommand turns the
 * starting intent and the shared preferences into an AlertSettings, posts the notification, then
 * plays sound through a single MediaPlayer. Playback is asynchronous: prepareAndPlay asks for
 * audio focus and prepares the player, onPrepared starts it only once focus is held (otherwise a
 * handler retries every 200 ms), and onCompletion chains madfa3, then azan, then the after-azan
 * sound using the madfaPending and animationFinished flags. The close button, a face-down flip, a
 * player error and the end of the last sound all go through stopAndCleanup, which ends in
 * stopSelf. The same start also schedules the silent-mode switch and the eqama alarm.
 */
package com.daldanor.azan.zikr.service;

import android.annotation.TargetApi;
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.widget.RemoteViews;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.activity.AzanActivity;
import com.daldanor.azan.zikr.activity.Splash_Screen;
import com.daldanor.azan.zikr.model.AlertSettings;
import com.daldanor.azan.zikr.receivers.AudioFocusCallback;
import com.daldanor.azan.zikr.receivers.AudioFocusHelper;
import com.daldanor.azan.zikr.utils.AzanHelper;
import com.daldanor.azan.zikr.utils.StorageMode;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PrayerService extends Service implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        AudioFocusCallback,
        SensorEventListener {

    /**
     * Rebuilt on every start command and null only before the first one, which is how
     * onStartCommand tells a first start from a repeated start.
     */
    private AlertSettings alertSettings;
    private MediaPlayer mediaPlayer;
    private SharedPreferences prefs;
    /**
     * True while madfa3 plays ahead of the azan, so the next onCompletion starts the azan instead
     * of the after-azan sound.
     */
    private boolean madfaPending;
    /**
     * Set once the azan has completed and the after-azan sound has been started, so the following
     * completion takes the stop branch.
     */
    boolean animationFinished;
    /**
     * Set when there is nothing to play (muted, no sound chosen, silenced, or a missing external
     * file). It is checked at the end of onStartCommand and after madfa3 completes.
     */
    private boolean pendingStop;
    private Handler handler;
    private SensorManager sensorManager;
    private NotificationManager notificationManager;
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"LocationManagerService");
        // The timeout bounds how long the CPU stays awake if onDestroy is never reached: 10 * 60 *
        // 1000 = 600000 ms.
        wakeLock.acquire(10*60*1000L);
        focusHelper = new AudioFocusHelper(getApplicationContext(), this);
        handler = new PrayerService.ServiceHandler(this);
        // Receives the close button's broadcast from the notification built in showNotification;
        // onDestroy unregisters it.
        registerReceiver(stopReceiver, new IntentFilter("myFilter"));
    }

    /**
     * Fills alertSettings from intent extras and preferences, and assumes prefs and alertSettings
     * are already set. Sunrise and azan indexes share one scheme: 0 or past the end of the list
     * means a user file path from preferences, 1 means no sound, and n plays the raw resource at n
     * - 2. For example, sunrise index 3 plays sunrise_media_names[1].
     */
    private void applyIntentSettings(Intent intent) {
        boolean sunriseActive = intent.getBooleanExtra("sunrise", false);
        alertSettings.setSunrise(sunriseActive);
        int sunriseResId=prefs.getInt("sunrise_sound_selected",1);
        String[] sunriseMediaFiles = getResources().getStringArray(R.array.sunrise_media_names);
        String[] sunriseFiles = getResources().getStringArray(R.array.sunrise_sounds);
        if (sunriseResId==0 || sunriseResId>=sunriseFiles.length) {
            alertSettings.setSunriseSound(StorageMode.EXTERNAL.getCode(),prefs.getString("sunrise_sound_selected_file", ""));
        }
        else {
            if (sunriseResId==1)
                alertSettings.setSunriseSound(StorageMode.NONE.getCode(), null);
            else
                alertSettings.setSunriseSound(StorageMode.RAW.getCode(), "android.resource://com.daldanor.azan.zikr/raw/" + sunriseMediaFiles[sunriseResId - 2]);
        }
        boolean playInSilent = prefs.getBoolean("play_sound_in_silent", true);
        boolean playMute=prefs.getBoolean("play_sound_mute",false);
        int volumePercent = prefs.getInt("sound_seekBar_progress",100);
        String notificationText = intent.getStringExtra("notifiction_text");
        String prayerTime = intent.getStringExtra("prayer_time");
        int notificationImage = intent.getIntExtra("notifiction_image",0);
        alertSettings.setNotificationText(notificationText);
        alertSettings.setPrayerTime(prayerTime);
        alertSettings.setNotificationImage(notificationImage);
        alertSettings.setPlayInSilent(playInSilent);
        alertSettings.setPlayMute(playMute);
        // Scales the stored percent to the stream range with integer division: 50 percent of a
        // maximum of 15 gives 750 / 100 = 7.
        alertSettings.setVolume(volumePercent*focusHelper.getMaxVolume()/100);
        // A sunrise alert only needs the sunrise sound, so the azan, after-azan and madfa3 settings
        // are left unset.
        if (sunriseActive)
            return;
        String prayerName = intent.getStringExtra("prayer_name");
        // With one_azan_sound on, every prayer uses the shared azan choice. Otherwise the
        // per-prayer key is read, defaulting to 12 for fajr and 4 for the others; the external
        // file path is chosen the same way.
        boolean oneAzan = prefs.getBoolean("one_azan_sound",true);
        int azanResId=prefs.getInt("one_azan_sound_selected",4),tempIndex;
        if (prayerName.equals("fajr"))
            tempIndex=prefs.getInt(prayerName+"_azan_sound_selected",12);
        else
            tempIndex=prefs.getInt(prayerName+"_azan_sound_selected",4);
        if (!oneAzan)
            azanResId=tempIndex;
        //for external sound
        String azanExternal = prefs.getString("one_azan_sound_selected_file", "");
        String azanExternalTemp=prefs.getString(prayerName+"_azan_sound_selected_file", "");
        if (!oneAzan)
            azanExternal=azanExternalTemp;
        boolean activeDelay=prefs.getBoolean("after_azan",true);
        int activeDelayIndex=prefs.getInt("after_azan_sound_selected",1);
        String delayExternal=prefs.getString("after_azan_sound_selected_file","");
        final boolean animationActive  = prefs.getBoolean("azan_animation_active", false);
        // onCompletion reads the after-azan flag to decide whether the after-azan sound follows
        // the azan.
        alertSettings.setAfterAzan(activeDelay);
        String[] mediaFiles = getResources().getStringArray(R.array.azan_media_names);
        String[] azanFiles = getResources().getStringArray(R.array.azan_sounds);
        if (azanResId==0 || azanResId>=azanFiles.length) {
            alertSettings.setAzanSound(StorageMode.EXTERNAL.getCode(), azanExternal);
        }
        else {
            if (azanResId==1)
                alertSettings.setAzanSound(StorageMode.NONE.getCode(),null);
            else {
                alertSettings.setAzanSound(StorageMode.RAW.getCode(), "android.resource://com.daldanor.azan.zikr/raw/" + mediaFiles[azanResId - 2]);
                // Animation and breakpoints are only set in this built-in sound branch.
                alertSettings.setAnimationActive(animationActive);
                //add breakpoints
                alertSettings.setBreakpoints(getBreakpoints(azanResId));
            }
        }
        mediaFiles = getResources().getStringArray(R.array.after_media_names);
        azanFiles = getResources().getStringArray(R.array.after_azan_list);
        // After-azan has no index for no sound, because only a disabled after_azan gives NONE.
        // Index n plays after_media_names[n - 1], so index 2 plays entry 1.
        if (activeDelay)
            if (activeDelayIndex==0 || activeDelayIndex>=azanFiles.length)
                alertSettings.setAfterAzanSound(StorageMode.EXTERNAL.getCode(),delayExternal);
            else
                alertSettings.setAfterAzanSound(StorageMode.RAW.getCode(),"android.resource://com.daldanor.azan.zikr/raw/"+mediaFiles[activeDelayIndex-1]);
        else
            alertSettings.setAfterAzanSound(StorageMode.NONE.getCode(),null);
        // Madfa3 is read only for maghrib with madfa3_enable on, using the same n - 1 offset as
        // after-azan; every other case records NONE.
        if (prayerName.equals("maghrib") && prefs.getBoolean("madfa3_enable", false)){
            activeDelayIndex=prefs.getInt("madfa3_sound_selected",1);
            mediaFiles = getResources().getStringArray(R.array.madfa3_media_names);
            azanFiles = getResources().getStringArray(R.array.madfa3_sound_array);
            if (activeDelayIndex==0 || activeDelayIndex>=azanFiles.length)
                alertSettings.setMadfa3Sound(StorageMode.EXTERNAL.getCode(),prefs.getString("madfa3_sound_selected_file", ""));
            else
                alertSettings.setMadfa3Sound(StorageMode.RAW.getCode(),"android.resource://com.daldanor.azan.zikr/raw/"+mediaFiles[activeDelayIndex-1]);

        }
        else
            alertSettings.setMadfa3Sound(StorageMode.NONE.getCode(),null);
    }

    /**
     * Assumes a non-null intent carrying the extras applyIntentSettings reads. A start that
     * arrives while an alert is running stops the current sound and drops the foreground
     * notification before rebuilding the settings, so the newer alert replaces the older one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (alertSettings == null) {
            alertSettings = new AlertSettings();
            applyIntentSettings(intent);
        }
        else {
            stopPlayer();
            stopForeground(true);
            alertSettings = new AlertSettings();
            applyIntentSettings(intent);
        }
        // Goes foreground before any playback decision. This call also assigns
        // notificationManager, which isSilentMode reads on Android M and later.
        showNotification(true);
        // Sunrise plays its sound unless the mute option is set, no sound is chosen, or the
        // device is silenced and playing in silent mode is off. In each of those cases the service
        // stops once the follow-ups below are scheduled.
        if (alertSettings.getSunrise())
            if (!alertSettings.getPlayMute() && alertSettings.getSunriseSound().first != StorageMode.NONE.getCode() && (alertSettings.getPlayInSilent() || !isSilentMode()))
                playIfReady(alertSettings.getSunriseSound());
            else
                pendingStop = true;
        else if (!alertSettings.getPlayMute() && alertSettings.getAzanSound().first != StorageMode.NONE.getCode() && (alertSettings.getPlayInSilent() || !isSilentMode())) {
            // Madfa3 is only considered when the azan itself will be heard. A missing madfa3 file
            // skips straight to the azan instead of stopping.
            String prayerName = intent.getStringExtra("prayer_name");
            if (prayerName.equals("maghrib") && prefs.getBoolean("madfa3_enable", false) && (alertSettings.getMadfa3Sound().first != StorageMode.NONE.getCode())) {
                if (alertSettings.getMadfa3Sound().first == StorageMode.EXTERNAL.getCode() && !new File(alertSettings.getMadfa3Sound().second).exists())
                    showAzanActivity();
                else {
                    // The azan is deferred: when madfa3 ends, onCompletion sees madfaPending and
                    // starts the azan then.
                    madfaPending = true;
                    prepareAndPlay(alertSettings.getMadfa3Sound().second);
                }
            } else
                showAzanActivity();
        } else
            pendingStop = true;
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Face-down detection runs only with the phone_flip option; onSensorChanged stops the
        // alert and onDestroy unregisters the listener.
        if (prefs.getBoolean("phone_flip", false))
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        //update widget for immediate binding
        AzanHelper.updateTimerWidget(this);
        if (prefs.getBoolean("const_notification", false) || AzanHelper.hasTimerWidget(this)) {
            Intent serviceIntent = new Intent(this, ConstNotificationService.class);
            serviceIntent.setAction("START_WITH_TICK");
            // The constant-notification service is started in the foreground with the
            // START_WITH_TICK action whenever that option is on or a timer widget exists.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
        if (!alertSettings.getSunrise()&&prefs.getBoolean("silent_after_azan_active", false)) {
            String prayerName = intent.getStringExtra("prayer_name");
            if (prefs.getBoolean(prayerName + "_active_silent", true)) {
                // Converts minutes to milliseconds: 10 minutes gives 600000.
                int delayMillis = prefs.getInt(prayerName + "_silent_on_time", 10) * 60 * 1000; //converting to millis
                // millis is one day minus what getMillisUntilPrayers gives for this prayer's
                // index. The silent switch is scheduled only when millis is below the delay, and
                // only for the remainder: with a 10-minute delay and a millis of 60000, it fires
                // after 540000 ms.
                long millis = 24 * 60 * 60 * 1000 - AzanHelper.getMillisUntilPrayers(this, -1).get(widgetIconToIndex(alertSettings.getNotificationImage()));
                if (millis < delayMillis)
                    AzanHelper.scheduleSilentAfterAzan(this, prayerName, true, delayMillis - millis);
            }
        }
        if (!alertSettings.getSunrise()&&prefs.getBoolean("eqama_enable", false)){
            // The eqama delay is stored as a string and parsed: 15 minutes gives 900000 ms. The
            // alarm is then scheduled for that amount minus millis, computed as above, along with
            // the prayer index.
            int minutes=Integer.valueOf(prefs.getString("eqama_delay","15"));
            int delayMillis=minutes*1000*60;
            long millis= 24*60*60*1000-AzanHelper.getMillisUntilPrayers(this,-1).get(widgetIconToIndex(alertSettings.getNotificationImage()));
            if (millis<delayMillis)
                AzanHelper.scheduleAlarmWithPrayerNum("eqama_tag",delayMillis-millis,widgetIconToIndex(alertSettings.getNotificationImage()));
        }
        // Stopping waits until the follow-up work above has been scheduled, and the notification
        // is then reposted as a normal one.
        if (pendingStop)
            stopAndCleanup(true);
        // Not sticky, so the system does not restart this service with a null intent after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Starts the azan sound. Only when the sound could start and the animation option was set does
     * it open AzanActivity in a new task, passing the breakpoints and a scrolling text built from
     * the alert text, a label and the saved city name ('--' if unset).
     */
    private void showAzanActivity() {
        if (playIfReady(alertSettings.getAzanSound()) && alertSettings.getAnimationActive()) {
            Intent dialogIntent = new Intent(this, AzanActivity.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.putExtra("breakpoints", alertSettings.getBreakpoints());
            dialogIntent.putExtra("scroll_text",alertSettings.getNotificationText() + " " + getString(R.string.prayer_city_time) + " " + prefs.getString("cityName", "--"));
                startActivity(dialogIntent);
        }
    }

    /**
     * Returns false only for an external file that does not exist, and also marks pendingStop in
     * that case. Raw resource URIs are not checked. Callers rule out NONE first, since a NONE
     * sound carries a null path.
     */
    private boolean playIfReady(Pair<Integer, String> reminder) {
        if (reminder.first==StorageMode.EXTERNAL.getCode())
            if (!new File(reminder.second).exists()) {
                pendingStop = true;
                return false;
            }
            else
                prepareAndPlay(reminder.second);
        else
            prepareAndPlay(reminder.second);
        return true;
    }

    /**
     * Called once prepareAsync finishes. Without focus it posts message 1, so ServiceHandler
     * checks again 200 ms later and either starts playback or requests focus.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The media player is done preparing. That means we can start playing if we
        // have audio focus.
        if (focusState == PlaybackFocus.Focused)
            resumeOrPause();
        else
            handler.sendEmptyMessageDelayed(1, 200);
    }

    /**
     * Runs as each sound ends and picks the next step. After madfa3 comes the azan. After the
     * azan, if after-azan is enabled, comes the after-azan sound plus a broadcast that closes the
     * animation dialog. Any other completion stops the service.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The media player finished playing the current song, so we go ahead and start the next.
        if (madfaPending){
            showAzanActivity();
            madfaPending = false;
            // a missing external azan file leaves nothing to play after the madfa3
            if (pendingStop)
                stopAndCleanup(true);
        }
        else if (alertSettings.getAfterAzan()&&!animationFinished){
            // A missing after-azan file stops the service here.
            if (!playIfReady(alertSettings.getAfterAzanSound()))
                stopAndCleanup(true);
            if (alertSettings.getAnimationActive()) {
                try {
                    final Intent finishAlarm = new Intent("finish_animation_dialog");
                    this.sendBroadcast(finishAlarm);
                }
                catch (Exception e){
                }
            }
            // Marks the after-azan stage, so that sound's own completion reaches the final stop
            // branch.
            animationFinished = true;
        }
        else
            stopAndCleanup(true);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopAndCleanup(true);
        // Handled: returning false would make MediaPlayer also call onCompletion, which could
        // start the next sound after the service has stopped itself.
        return true;
    }

    /**
     * handle different sources of messages for the service handler
     */
    private static class ServiceHandler extends Handler {
        /**
         * Held weakly, so queued retry messages do not keep a finished service from being
         * collected.
         */
        private WeakReference<PrayerService> serviceWeakReference;
        ServiceHandler(PrayerService service) {
            serviceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            final PrayerService service = serviceWeakReference.get();
            // A collected service or a null message ends the retry loop.
            if (service == null || message ==null) {
                return;
            }
            // Message 1 is the only one handled: the 200 ms focus retry posted by onPrepared and
            // requestFocus.
            if (message.what == 1) {
                if (service.focusState == PlaybackFocus.Focused)
                    service.resumeOrPause();
                else
                    service.requestFocus();
            }
        }

    }

    /**
     * Created in onCreate with this service as its callback. It supplies the AudioManager, the
     * maximum volume, and the volume set and restore used around playback.
     */
    private AudioFocusHelper focusHelper = null;

    /**
     * Pending retries are cancelled before starting, so the handler does not drive playback a
     * second time.
     */
    @Override
    public void onFocusGained() {
        focusState = PlaybackFocus.Focused;
        handler.removeCallbacksAndMessages(null);
        resumeOrPause();
    }

    /**
     * Records whether ducking is allowed, though resumeOrPause pauses in both no-focus states.
     */
    @Override
    public void onFocusLost(boolean canDuck) {
        focusState = canDuck ? PlaybackFocus.NoFocusCanDuck
                : PlaybackFocus.NoFocusNoDuck;

        if (mediaPlayer != null && mediaPlayer.isPlaying())
            resumeOrPause();
    }

    /**
     * Gives focus back only while it is held; if abandoning fails, the state stays Focused.
     */
    private void releaseFocus() {
        if (focusState == PlaybackFocus.Focused && focusHelper != null && focusHelper.abandonFocus()) {
            focusState = PlaybackFocus.NoFocusNoDuck;
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Does nothing when focus is already held. On a failed request it posts message 1 so the
     * handler tries again after 200 ms.
     */
    private void requestFocus() {
        if (focusState != PlaybackFocus.Focused && focusHelper != null && focusHelper.requestFocus())
            focusState = PlaybackFocus.Focused;
        else if (focusState != PlaybackFocus.Focused && focusHelper != null && !focusHelper.requestFocus())
            handler.sendEmptyMessageDelayed(1, 200);
    }

    /**
     * Assumes mediaPlayer exists. The paused flag stops a second focus loss from pausing twice,
     * and lets startPlayer resume afterwards.
     */
    private void resumeOrPause() {
        if (focusState == PlaybackFocus.NoFocusNoDuck ||
                focusState == PlaybackFocus.NoFocusCanDuck) {
            // Without full audio focus we pause; playback resumes
            // once the focus comes back.
            if (mediaPlayer.isPlaying() && !paused) {
                mediaPlayer.pause();
                paused = true;
            }
        } else {
            // we have audio focus:
            mediaPlayer.setVolume(1.0f, 1.0f); // we can be loud
            startPlayer();
        }
    }

    private enum PlaybackFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused           // we have full audio focus
    }

    /**
     * Starts without focus and is changed only by the focus callbacks, requestFocus and
     * releaseFocus.
     */
    private PlaybackFocus focusState = PlaybackFocus.NoFocusNoDuck;
    /**
     * True after a focus-loss pause; startPlayer clears it.
     */
    private boolean paused;

    /**
     * Starts the player when it is idle or paused after a focus loss, so a call while the sound is
     * already playing does nothing.
     */
    private void startPlayer() {
        if (!mediaPlayer.isPlaying() || paused) {
            mediaPlayer.start();
            paused = false;
        }
    }

    /**
     * Builds and wires the player only once per service. Later calls reset it to the idle state,
     * which setDataSource in prepareAndPlay requires.
     */
    private void createPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            configureAudioAttributes();
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else
            mediaPlayer.reset();
    }

    /**
     * Silent means the ringer is in silent mode or, on Android M and later, any interruption
     * filter other than INTERRUPTION_FILTER_ALL, such as do-not-disturb. It reads
     * notificationManager, so showNotification must have run first.
     */
    private boolean isSilentMode() {
        boolean silent = false;
        AudioManager audioManager = focusHelper.getAudioManager();
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
            silent = true;
        int interruptFilter = NotificationManager.INTERRUPTION_FILTER_ALL;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            interruptFilter = notificationManager.getCurrentInterruptionFilter();
            if (interruptFilter == NotificationManager.INTERRUPTION_FILTER_ALL && !silent)
                silent=false;
            else
                silent=true;
        }
        return silent;
    }

    /**
     * Applies the saved volume and asks for focus before loading the URI. It then prepares
     * asynchronously, so onPrepared starts playback. A URI that cannot be opened stops the
     * service.
     */
    private void prepareAndPlay(String selectedValue) {
        // start playing selected song
        createPlayer();
        focusHelper.setVolume(alertSettings.getVolume());
        requestFocus();
        try {
            mediaPlayer.setDataSource(this, Uri.parse(selectedValue));
        } catch (IOException e) {
            e.printStackTrace();
            stopAndCleanup(true);
            return;
        }
        mediaPlayer.prepareAsync();
    }

    /**
     * Ignores any exception from stop, so cleanup continues whatever state the player is in.
     */
    private void stopPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                //do nothing
            }
        }
    }

    /**
     * Builds the custom-layout notification with id 100: its close button broadcasts 'myFilter' to
     * stopReceiver, and tapping it opens the splash screen. With foreground true it becomes the
     * service's foreground notification. False reposts it as a plain notification, used after
     * stopForeground has removed it.
     */
    private void showNotification(boolean foreground) {
        Intent notificationIntent = new Intent(this, Splash_Screen.class);
        PendingIntent pendingNotifictionIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Azan");
        builder.setSmallIcon(getNotificationIcon());
        // A muted alert still gets the default notification sound on the notification.
        if (alertSettings.getPlayMute())
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Intent closeIntent = new Intent("myFilter");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 200,
                closeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification);
        notificationView.setTextViewText(R.id.notifiction_text, alertSettings.getNotificationText());
        notificationView.setTextViewText(R.id.notification_time, alertSettings.getPrayerTime());
        notificationView.setImageViewResource(R.id.notifiction_image, alertSettings.getNotificationImage());
        notificationView.setOnClickPendingIntent(R.id.close_notifiction, pendingIntent);
        builder.setContent(notificationView);
        builder.setContentIntent(pendingNotifictionIntent);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the 'Azan' channel has to exist before the notification is
            // shown; creating an existing channel again changes nothing.
            NotificationChannel notificationChannel = new NotificationChannel("Azan", "Azan", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getString(R.string.app_name));
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if (foreground)
            startForeground(100, builder.build());
        else
            notificationManager.notify(100, builder.build());
    }

    /**
     * The close-button path stops the service without reposting the notification, so the
     * notification disappears.
     */
    protected BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopAndCleanup(false);
        }
    };

    /**
     * Exceptions from unregistering are ignored, so the player and the wake lock are still
     * released.
     */
    @Override
    public void onDestroy() {
        try {
            sensorManager.unregisterListener(this);
            unregisterReceiver(stopReceiver);
        }
        catch (Exception e){}
        if (mediaPlayer != null)
            mediaPlayer.release();
        // the 10-minute timeout may already have released it
        if (wakeLock.isHeld())
            wakeLock.release();
    }

    /**
     * The order matters. The volume is restored and the sound stopped first, then the animation
     * dialog is told to close. Pending focus retries are dropped before focus is released, and the
     * foreground notification is removed and optionally reposted. Any exception is swallowed, and
     * stopSelf in finally still ends the service.
     */
    private void stopAndCleanup(boolean showNotification) {
        try {
            focusHelper.restoreVolume();
            stopPlayer();
            if (alertSettings.getAnimationActive()) {
                try {
                    final Intent finishAlarm = new Intent("finish_animation_dialog");
                    this.sendBroadcast(finishAlarm);
                }
                catch (Exception e){
                }
            }
            handler.removeCallbacksAndMessages(null);
            releaseFocus();
            stopForeground(true);
            if (showNotification)
                showNotification(false);
        }
        catch (Exception e){
        }
        finally {
            stopSelf();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The ratio is the cosine between gravity and the screen's normal; below -0.9 the
            // device is within about 26 degrees of face down. For x=0, y=4, z=-9 it is -9 / 9.85 =
            // -0.91, which stops the alert. The tiny constant keeps an all-zero reading from
            // dividing by zero.
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // stop when the phone lies face down
            if (z / Math.sqrt(x * x + y * y + z * z + .000001) < -0.9)
                stopAndCleanup(false);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void configureAudioAttributes() {
        // Media usage is set through audio attributes on Lollipop and later, and through the
        // legacy music stream type before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
            attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            mediaPlayer.setAudioAttributes(attrBuilder.build());
        }
        else
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Maps a built-in azan index from 2 to 13 (the same n that picks azan_media_names[n - 2]) to
     * the breakpoint array passed to AzanActivity. Any other index falls back to the array used
     * for index 4, the default selection.
     */
    private String[] getBreakpoints(int azanResId) {
        if (azanResId==2)
            return getResources().getStringArray(R.array.basit_breakpoints);
        if (azanResId==3)
            return getResources().getStringArray(R.array.egypt_breakpoints);
        if (azanResId==4)
            return getResources().getStringArray(R.array.nasser_breakpoints);
        if (azanResId==5)
            return getResources().getStringArray(R.array.mashary_breakpoints);
        if (azanResId==6)
            return getResources().getStringArray(R.array.afasy_breakpoints);
        if (azanResId==7)
            return getResources().getStringArray(R.array.naghshbandi_breakpoints);
        if (azanResId==8)
            return getResources().getStringArray(R.array.menshawi_breakpoints);
        if (azanResId==9)
            return getResources().getStringArray(R.array.madina_breakpoints);
        if (azanResId==10)
            return getResources().getStringArray(R.array.makkah_breakpoints);
        if (azanResId==11)
            return getResources().getStringArray(R.array.hamad_breakpoints);
        if (azanResId==12)
            return getResources().getStringArray(R.array.afasy_fajr_breakpoints);
        if (azanResId==13)
            return getResources().getStringArray(R.array.takbeer_breakpoints);
        return getResources().getStringArray(R.array.nasser_breakpoints);
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.noticication_icon : R.mipmap.ic_launcher;
    }

    /**
     * Turns the notification drawable back into the prayer index used with getMillisUntilPrayers:
     * 0, 2, 3 and 5 for the four listed drawables, and 6 for anything else, including the extra's
     * default of 0. These match SilentService.getPrayerIndex for fajr, duhr, asr and maghrib.
     */
    private int widgetIconToIndex(@DrawableRes int drawableNumber){
        if (drawableNumber==R.drawable.dash_widget_0)
            return 0;
        if (drawableNumber==R.drawable.dash_widget_2)
            return 2;
        if (drawableNumber==R.drawable.dash_widget_3)
            return 3;
        if (drawableNumber==R.drawable.dash_widget_4)
            return 5;
        return 6;
    }
}
