/*
 * Receives playback-state broadcasts and relays them to a TaskListener through a Handler.
 * onReceive accepts only intents that carry a STATE extra. It drops any message still queued and
 * puts the new one at the front, so only the newest state is delivered. The handler holds the
 * receiver weakly, reads the state and position extras, and calls the matching listener method.
 * Nothing is delivered until setListener has been called.
 */
package com.daldanor.azan.zikr.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.daldanor.azan.zikr.utils.TaskListener;

import java.lang.ref.WeakReference;

public class PlayAudioReceiver extends BroadcastReceiver {

    private Handler handler = null;
    private TaskListener listener = null;

    public PlayAudioReceiver() {
        // The no-argument Handler binds to the constructing thread's looper, so listener calls run
        // on that thread.
        handler = new PlayHandler(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String state = intent.getStringExtra("STATE");
        if (state == null) {
            return;
        }

        Message msg = handler.obtainMessage();
        msg.obj = intent;

        // Clearing pending messages first collapses a burst of broadcasts into the newest one.
        handler.removeCallbacksAndMessages(null);
        handler.sendMessageAtFrontOfQueue(msg);
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    static private class PlayHandler extends Handler {

        /**
         * Weak, so a queued message does not keep the receiver alive.
         */
        private WeakReference<PlayAudioReceiver> receiver;

        PlayHandler(PlayAudioReceiver receiverRef) {
            receiver = new WeakReference<>(receiverRef);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            PlayAudioReceiver playAudioReceiver = receiver.get();

            // If the receiver has been collected or has no listener, the message is dropped
            // silently.
            if (playAudioReceiver == null || playAudioReceiver.listener == null) {
                return;
            }

            Intent intent = (Intent) msg.obj;

            // States not listed are ignored; STATE_RESUME is reported through onFinish.
            switch (intent.getStringExtra("STATE")) {
                case "STATE_PLAY":
                    // Missing extras default to 0 for the position and the duration.
                    playAudioReceiver.listener.onProgress(
                            intent.getIntExtra("ITEM_POSITION", 0),
                            intent.getIntExtra("MEDIA_DURATION", 0)
                    );
                    break;
                case "STATE_SEEK_UPDATE":
                    playAudioReceiver.listener.onUpdate(
                            intent.getIntExtra("ITEM_POSITION", 0),
                            intent.getIntExtra("MEDIA_CURRENT_POSITION", 0),
                            intent.getIntExtra("MEDIA_DURATION", 0)
                    );
                    break;
                case "STATE_PAUSE":
                    playAudioReceiver.listener.onPlaybackPaused();
                    break;
                case "STATE_RESUME":
                    playAudioReceiver.listener.onFinish();
                    break;
                case "STATE_STOP":
                    playAudioReceiver.listener.onCancel();
                    break;
            }
        }
    } // end of the audio handler class
}
