package com.daldanor.azan.zikr.receivers;

/**
 * lowerVolume is true only for a loss that allows ducking.
 */
public interface AudioFocusCallback {

    /**
     * Called when the audio focus gained again
     * after losing it.
     */
    void onFocusGained();

    /**
     * Called when loses the audio focus
     *
     * @param lowerVolume should lower down the audio volume?
     */
    void onFocusLost(boolean lowerVolume);
}
