/*
 * Enumerates three playback states: playing, paused and normal.
 */
package com.daldanor.azan.zikr.utils;

public enum PlaybackState {
    PLAYING,
    PAUSED,
    NORMAL
}
