/*
 * Checks PlayAudioService under ShadowMediaPlayer. It must run in the foreground, and every player
 * it creates must reach END when replaced or when the service is destroyed. The tests also check
 * the states it reports after failed or stopped playback. Before each test, a create listener
 * collects each player and a local receiver collects the STATE extra of each state broadcast. play
 * registers media for the path, sends ACTION_PLAY and waits for STATE_PLAY.
 */
package com.daldanor.azan.zikr.service;

import static com.daldanor.azan.zikr.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** The playback service. */
@RunWith(RobolectricTestRunner.class)
public class PlayAudioServiceTest {

    private final List<String> states = new ArrayList<>();
    /**
     * Kept in creation order: index 0 is the first item's player and index 1 is its replacement.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void listen() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // LocalBroadcastManager is a single instance per process, so this receiver hears what the
        // service sends.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("STATE"));
            }
        }, new IntentFilter("com.daldanor.diarynote.receiver.playrecordreceiver"));
    }

    /** Starts the service on ACTION_PLAY of path and waits until it reports the player started. */
    private ServiceController<PlayAudioService> play(String path) throws Exception {
        // Without registered media info the shadow player rejects the path. 60000 is the duration
        // in milliseconds and 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<PlayAudioService> controller = Robolectric.buildService(PlayAudioService.class,
                new Intent("ACTION_PLAY").putExtra("AUDIO_PATH", path)).create().startCommand(0, 1);
        waitFor(() -> states.contains("STATE_PLAY"));
        return controller;
    }

    private static boolean released(MediaPlayer player) {
        // END is the shadow state a player reaches after release().
        return shadowOf(player).getState() == ShadowMediaPlayer.State.END;
    }

    @Test
    public void runsInForegroundAndStopsOnIntentWithoutAction() {
        ShadowService service = shadowOf(Robolectric.buildService(PlayAudioService.class, new Intent())
                .create().startCommand(0, 1).get());
        // Even an intent without an action goes through startForeground before stopSelf.
        assertEquals(15, service.getLastForegroundNotificationId());
        assertEquals("Audio", service.getLastForegroundNotification().getChannelId());
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void playersAreReleased() throws Exception {
        // A second item played while one plays replaces its player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/audio/azan.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<PlayAudioService> controller = play("/audio/takbeer.mp3");
        controller.withIntent(new Intent("ACTION_PLAY").putExtra("AUDIO_PATH", "/audio/azan.mp3")).startCommand(0, 2);
        // Waits for the replacement to be playing, by which point the first player should have
        // been released.
        waitFor(() -> players.size() == 2 && players.get(1).isPlaying());
        assertTrue(released(players.get(0)));
        // The system stops the service while it plays.
        controller.destroy();
        // destroy alone must release the player that is still playing.
        assertTrue(released(players.get(1)));
    }

    @Test
    public void endedPlaybackLeavesNoPlayer() throws Exception {
        // A file that cannot be read ends playback as a stop does.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/audio/missing.mp3"), new FileNotFoundException());
        // addException makes setDataSource throw FileNotFoundException for this path.
        ServiceController<PlayAudioService> missing = Robolectric.buildService(PlayAudioService.class,
                new Intent("ACTION_PLAY").putExtra("AUDIO_PATH", "/audio/missing.mp3")).create().startCommand(0, 1);
        waitFor(shadowOf(missing.get())::isStoppedBySelf);
        assertTrue(shadowOf(missing.get()).isStoppedBySelf());
        // STATE_STOP is reported even though playback never began.
        assertTrue(states.contains("STATE_STOP"));
        missing.destroy();

        // A reopened screen asks for the state after a stop, before the service is destroyed.
        ServiceController<PlayAudioService> controller = play("/audio/takbeer.mp3");
        controller.withIntent(new Intent("ACTION_STOP")).startCommand(0, 2);
        waitFor(shadowOf(controller.get())::isStoppedBySelf);
        // Cleared so that only replies to the state request below count.
        states.clear();
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("com.daldanor.azan.zikr.receiver.LastStateBroadcast"));
        // LocalBroadcastManager dispatches from the main looper, so idling it delivers both the
        // request and any reply.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(states.contains("STATE_PLAY"));
        controller.destroy();
    }
}
