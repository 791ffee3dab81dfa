/*
 * Requests and abandons audio focus on the music stream and passes focus changes on to a callback.
 * It also saves the music-stream volume once, at construction, so the volume can be put back
 * later. setVolume changes the volume and restoreVolume writes the saved value back, which also
 * overwrites any change made after the helper was built. onAudioFocusChange turns platform focus
 * codes into the callback's two methods.
 */
package com.daldanor.azan.zikr.receivers;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.FROYO)
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private AudioManager audioManager = null;
    /**
     * Volume index read once in the constructor; restoreVolume writes exactly this value back.
     */
    private int originalVolume = 0;
    private AudioFocusCallback callback = null;

    public AudioFocusHelper(Context context, AudioFocusCallback callback) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        this.callback = callback;
    }

    public boolean requestFocus() {
        // Returns true only when the platform grants focus. This object is registered as the
        // listener, so later focus changes arrive in onAudioFocusChange.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        // Passes the same listener as requestFocus, which identifies the request to release.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.abandonAudioFocus(this);
    }

    /**
     * Gets the maximum volume index of the media stream.
     */
    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    /**
     * Sets the device media volume to the given index.
     *
     * @param volume volume index of the media stream
     */
    public void setVolume(int volume) {
        // Flag 0 sets the index without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Restores the original device's volume.
     */
    public void restoreVolume() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // With a null callback the helper still handles volume and focus requests but ignores
        // focus changes.
        if (callback == null) {
            return;
        }

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                callback.onFocusGained();
                break;
            // Ducking loss: the callback is told to lower the volume rather than stop.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callback.onFocusLost(true); // lower volume
                break;
            // Transient and permanent losses both report false; any other code matches no case and
            // calls nothing.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                callback.onFocusLost(false); // pause
                break;
        }
    }
}
