/*
 * Plays one audio file at a time in a foreground service with a media-style notification, driven
 * by start intents whose action names the command. onStartCommand turns each action into a
 * numbered message for PlaybackHandler, which runs on a private HandlerThread and calls the
 * matching play, pause, resume, stop or seek method. Every state change is reported through one
 * reused local broadcast intent, and while playing, a message-5 loop sends the position once per
 * second until pause clears it. PlaybackStateReceiver answers requests for the current state. The
 * synchronized methods and onDestroy share the service's lock around mediaPlayer.
 */
package com.daldanor.azan.zikr.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;

import com.daldanor.azan.zikr.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class PlayAudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private String audioPath = "", audioName = "";
    /**
     * Last state reported, read by PlaybackStateReceiver; it stays empty until the first play,
     * resume or pause broadcast.
     */
    String playbackState = "";
    /**
     * notificationId is shared by startForeground and both notify calls, so each replaces the
     * previous notification. The three request codes give the pause, stop and resume pending
     * intents separate slots.
     */
    private int notificationId = 15, itemPosition = 0, seekProgress = 0, pauseRequestCode = 2, stopRequestCode = 4, resumeRequestCode = 5;
    private MediaPlayer mediaPlayer = null;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder playingNotification = null, pausedNotification = null;
    private PlaybackHandler handler = null;
    /**
     * One Intent reused for every state broadcast. Each call overwrites STATE and the keys it
     * sets, and extras from earlier calls stay on it.
     */
    private Intent stateIntent;
    private LocalBroadcastManager localBroadcastManager = null;
    private PlaybackStateReceiver stateReceiver;
    private MediaSessionCompat mediaSession;
    private Looper serviceLooper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Commands run on this thread rather than the main thread, so the synchronous prepare in
        // prepareMedia blocks only this thread.
        HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName());
        handlerThread.start();
        serviceLooper = handlerThread.getLooper();
        handler = new PlaybackHandler(this, serviceLooper);
        stateIntent = new Intent("com.daldanor.diarynote.receiver.playrecordreceiver");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        ComponentName mediaButtonReceiver = new ComponentName(this, MediaButtonReceiver.class);
        // The session's token is attached to both notification styles, and its flags declare that
        // it handles media buttons and transport controls.
        mediaSession = new MediaSessionCompat(this, "PlayAudioSession", mediaButtonReceiver, null);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        stateReceiver = new PlaybackStateReceiver();
        // Another component asks for the current state with this action, and the receiver replies
        // through stateIntent.
        localBroadcastManager.registerReceiver(stateReceiver, new IntentFilter("com.daldanor.azan.zikr.receiver.LastStateBroadcast"));
        // The channel must exist before showForegroundNotification posts to it on Android O and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        showForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message message = handler.obtainMessage();
        // A start with no action only stops; if a player exists, that also broadcasts STATE_STOP.
        if (intent.getAction() == null) {
            stopPlayback();
            return Service.START_NOT_STICKY;
        }
        // Codes are 1 play, 2 pause, 3 resume, 4 stop and 6 seek, while 5 is the internal progress
        // tick. Any other action posts nothing and leaves the service running.
        switch (intent.getAction()) {
            case "ACTION_PLAY":
                // Path, name and position are stored in fields on the calling thread; the
                // handler's case 1 reads audioPath from the field, not from the message.
                audioPath = intent.getStringExtra("AUDIO_PATH");
                audioName = intent.getStringExtra("AUDIO_NAME");
                itemPosition = intent.getIntExtra("ITEM_POSITION", 0);
                message.arg1 = startId;
                message.obj = intent;
                message.what = 1;
                handler.sendMessage(message);
                break;
            case "ACTION_PAUSE":
                message.arg1 = startId;
                message.obj = intent;
                message.what = 2;
                handler.sendMessage(message);
                break;
            case "ACTION_STOP":
                message.arg1 = startId;
                message.obj = intent;
                message.what = 4;
                handler.sendMessage(message);
                break;
            case "ACTION_RESUME":
                message.arg1 = startId;
                message.obj = intent;
                message.what = 3;
                handler.sendMessage(message);
                break;
            case "ACTION_SEEK":
                // Target position in milliseconds, used by seekToPosition when message 6 runs.
                // Without a player, the seek is skipped.
                seekProgress = intent.getIntExtra("SEEK_PROGRESS", 0);
                message.arg1 = startId;
                message.obj = intent;
                message.what = 6;
                handler.sendMessage(message);
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * prepare is synchronous, so this blocks the handler thread until the file is ready; the
     * listeners are attached afterwards.
     */
    private synchronized void prepareMedia(String audioPath) {
        // A play request while a player exists replaces it, so the old one is released first.
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (IOException e) {
            // A missing or unreadable file: the player is dropped and playback ends as on stop.
            mediaPlayer.release();
            mediaPlayer = null;
            broadcastStop();
            stopSelf();
        }
    }

    private void seekToPosition() {
        if (mediaPlayer != null)
            mediaPlayer.seekTo(seekProgress);

    }

    /**
     * With isLastState false, the method reschedules itself through message 5 every 1000 ms, which
     * forms the progress loop; true sends one update only. It returns without broadcasting when no
     * player exists, which also ends the loop.
     */
    private synchronized void broadcastSeekUpdate(boolean isLastState) {
        if (mediaPlayer == null)
            return;
        stateIntent.putExtra("STATE", "STATE_SEEK_UPDATE");
        stateIntent.putExtra("ITEM_POSITION", itemPosition);
        stateIntent.putExtra("MEDIA_CURRENT_POSITION", mediaPlayer.getCurrentPosition());
        stateIntent.putExtra("MEDIA_DURATION", mediaPlayer.getDuration());
        localBroadcastManager.sendBroadcast(stateIntent);
        if (!isLastState)
            handler.sendEmptyMessageDelayed(5, 1000L);
    }

    /**
     * Without a player no STOP broadcast is sent, but the service still stops.
     */
    private synchronized void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            broadcastStop();
        }
        stopSelf();
    }

    /**
     * The PAUSE broadcast goes out even when nothing was playing or no player exists, so the
     * listeners and playbackState end up paused either way.
     */
    private void pausePlayback() {
        if (mediaPlayer != null)
            if (mediaPlayer.isPlaying())
                mediaPlayer.pause();
        broadcastPaused();
    }

    /**
     * Only an existing player that is not playing restarts and is reported; otherwise nothing is
     * broadcast and the progress loop stays off.
     */
    private void resumePlayback() {
        if (mediaPlayer != null)
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                broadcastResume();
            }
    }

    private void broadcastResume() {
        stateIntent.putExtra("STATE", "STATE_RESUME");
        localBroadcastManager.sendBroadcast(stateIntent);
        // Restarts the progress loop that broadcastPaused cleared.
        handler.sendEmptyMessageDelayed(5, 1000L);
        playbackState = "STATE_PLAY";
    }

    private void broadcastStop() {
        stateIntent.putExtra("STATE", "STATE_STOP");
        localBroadcastManager.sendBroadcast(stateIntent);
    }

    private void broadcastPaused() {
        stateIntent.putExtra("STATE", "STATE_PAUSE");
        localBroadcastManager.sendBroadcast(stateIntent);
        // Clears every pending message on the handler. This stops the message-5 loop and also
        // drops any command already queued.
        handler.removeCallbacksAndMessages(null);
        playbackState = "STATE_PAUSE";

    }

    /**
     * Reports STATE_PLAY with duration and list position, both when playback starts and when
     * PlaybackStateReceiver asks for the current state.
     */
    private synchronized void broadcastPlaying() {
        if (mediaPlayer == null)
            return;
        stateIntent.putExtra("STATE", "STATE_PLAY");
        stateIntent.putExtra("ITEM_POSITION", itemPosition);
        stateIntent.putExtra("MEDIA_DURATION", mediaPlayer.getDuration());
        localBroadcastManager.sendBroadcast(stateIntent);
        playbackState = "STATE_PLAY";
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        broadcastPlaying();
        // The first progress update follows after 100 ms; broadcastSeekUpdate then repeats every
        // second.
        handler.sendEmptyMessageDelayed(5, 100L);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reports STATE_STOP and ends the service without going through stopPlayback.
        broadcastStop();
        stopSelf();
    }

    /**
     * Builds both notification variants once and shows the playing one in the foreground;
     * notifyPaused and notifyPlaying later swap between them under the same id. In the compact
     * view, actions 0 and 1 are pause or play, then stop.
     */
    private void showForegroundNotification() {
        Context context = getApplicationContext();
        // Each button starts this service again with an action, which onStartCommand routes like
        // any other command.
        PendingIntent piPause = PendingIntent.getService(context, pauseRequestCode, createActionIntent(this, "ACTION_PAUSE"), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent piResume = PendingIntent.getService(context, resumeRequestCode, createActionIntent(this, "ACTION_RESUME"), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent piClose = PendingIntent.getService(context, stopRequestCode, createActionIntent(this, "ACTION_STOP"), PendingIntent.FLAG_UPDATE_CURRENT);
        if (playingNotification == null) {
            playingNotification = new NotificationCompat.Builder(context, "Audio");
            playingNotification.setSmallIcon(R.drawable.library_music)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setOngoing(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(R.drawable.ic_pause, getString(R.string.pause), piPause)
                    .addAction(R.drawable.ic_stop, getString(R.string.stop), piClose)
                    .setShowWhen(false)
                    .setWhen(0L)
                    .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1).setMediaSession(mediaSession.getSessionToken()));
        }
        playingNotification.setTicker(audioName);
        playingNotification.setContentText(audioName);
        if (pausedNotification == null) {
            pausedNotification = new NotificationCompat.Builder(context, "Audio");
            pausedNotification.setSmallIcon(R.drawable.library_music)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setOngoing(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(R.drawable.ic_play, getString(R.string.play), piResume)
                    .addAction(R.drawable.ic_stop, getString(R.string.stop), piClose)
                    .setShowWhen(false)
                    .setWhen(0L)
                    .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1).setMediaSession(mediaSession.getSessionToken()));
        }
        pausedNotification.setContentText(audioName);
        pausedNotification.setTicker(audioName);
        startForeground(notificationId, playingNotification.build());
    }

    private void notifyPaused() {
        notificationManager.notify(notificationId, pausedNotification.build());
    }

    private void notifyPlaying() {
        notificationManager.notify(notificationId, playingNotification.build());
    }

    private Intent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, PlayAudioService.class);
        intent.setAction(action);
        return intent;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper first discards pending messages, so no queued command or progress
        // tick starts after teardown begins.
        serviceLooper.quit();
        localBroadcastManager.unregisterReceiver(stateReceiver);
        // The player is still here after completion, or when the system stops the service.
        synchronized (this) {
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaSession.release();
        super.onDestroy();
    }

    private void createNotificationChannel() {
        CharSequence name = getString(R.string.app_name);
        String channelId = "Audio";
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
        // Created only once; later service starts find the existing channel.
        if (notificationManager.getNotificationChannel(channelId) == null)
            notificationManager.createNotificationChannel(channel);
    }

    class PlaybackStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An empty playbackState matches no case and sends nothing.
            switch (playbackState) {
                case "STATE_PAUSE":
                    broadcastSeekUpdate(true);
                    // When paused, one position update goes out, then message 2 a second later
                    // runs pausePlayback and notifyPaused again. That resends STATE_PAUSE and
                    // reposts the paused notification.
                    handler.sendEmptyMessageDelayed(2, 1000L);
                    break;
                case "STATE_PLAY":
                    broadcastPlaying();
                    break;
            }
        }
    }

    /**
     * Holds the service weakly and drops messages once it is gone.
     */
    private class PlaybackHandler extends Handler {
        private WeakReference<PlayAudioService> serviceWeakReference;

        PlaybackHandler(PlayAudioService service, Looper looper) {
            super(looper);
            serviceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PlayAudioService service = serviceWeakReference.get();
            if (service == null || msg == null)
                return;
            switch (msg.what) {
                case 1:
                    service.prepareMedia(audioPath);
                    break;
                case 2:
                    service.pausePlayback();
                    service.notifyPaused();
                    break;
                case 4:
                    service.stopPlayback();
                    break;
                case 3:
                    service.resumePlayback();
                    service.notifyPlaying();
                    break;
                case 5:
                    service.broadcastSeekUpdate(false);
                    break;
                case 6:
                    service.seekToPosition();
                    break;
            }
        }
    }
}
